-- Receipts (015, cFlag AR; cSupGUID holds the customer): a customer's balance, a user's list template.

-- get_payBalacne
-- what the customer still owes: its audited AR vouchers and audited bills, less its receipts
select coalesce((select sum(iPayableAMT) from AP_APVoucher where cFlag = 'AR' and iAuditStatus = 1 and cSupGUID = :cSupGUID), 0)
	+ coalesce((select sum(l.iTotal) from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
		where h.iAuditStatus = 1 and h.cCustGUID = :cSupGUID), 0)
	- coalesce((select sum(iPayAMT) from AP_Payment where cFlag = 'AR' and cSupGUID = :cSupGUID), 0) as iBalance

-- insertTPLConfig
-- the user's list template of the subsystem
insert into AP_TPLConfig (cGUID, cUserGUID, cSubSysCode, cTPLGUID) values (:CGUID, :CUSERGUID, :cSubSysCode, :CTPLGUID)
