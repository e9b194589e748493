-- Checks of a payment or receipt (015 ValidatePlugin, ValidVoucherPlugin).

-- ApAmtValid
-- the AP bill a line settles (billGUID: voucher, bill or consignment settlement): its amount and what no payment line has settled yet
select b.iVouAMT, b.iVouAMT - coalesce((select sum(l.iAMT) from AP_PaymentLine l where l.cVouGUID = b.cGUID), 0) as iBalanceAMT
from (select cGUID, iPayableAMT as iVouAMT from AP_APVoucher where cFlag = 'AP'
	union all select h.cGUID, (select sum(l.iTotal) from ST_StkRecordLine l where l.cHeadGUID = h.cGUID) from ST_StkRecord h
	union all select h.cGUID, (select sum(l.iTotal) from PU_CSESettleBillLine l where l.cHeadGUID = h.cGUID) from PU_CSESettleBill h) b
where b.cGUID = :billGUID

-- ArAmtValid
-- the AR bill a line settles (billGUID: voucher, bill or consignment settlement): its amount and what no receipt line has settled yet
select b.iVouAMT, b.iVouAMT - coalesce((select sum(l.iAMT) from AP_PaymentLine l where l.cVouGUID = b.cGUID), 0) as iBalanceAMT
from (select cGUID, iPayableAMT as iVouAMT from AP_APVoucher where cFlag = 'AR'
	union all select h.cGUID, (select sum(l.iTotal) from ST_StkRecordLine l where l.cHeadGUID = h.cGUID) from ST_StkRecord h
	union all select cGUID, iARTotal from SA_CSSettleBill) b
where b.cGUID = :billGUID

-- ExistValid
-- the payment is saved
select cGUID from AP_Payment where cGUID = :cGUID

-- VoucherValid
-- the vouchers made from the payment
select cDMainID from CO_RelationMain where cSMainID = :cGUID and cCreateType in ('1130', '1140', '1150')

-- CashValid
-- what else was made from the payment: its entries of the cash and bank journal
select cDMainID from CO_RelationMain where cSMainID = :cGUID and cCreateType not in ('1130', '1140', '1150')

-- InvValid
-- the payment was not made by a bill (a bill's own payment is changed through the bill)
select cGUID from AP_Payment where cGUID = :cGUID and (cInvGUID is null or cInvGUID = '')
