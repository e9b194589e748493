-- The receipt list, one row per line (015 InitPaymentListPlugin dataSqlid).

-- getList
-- the receipts from dVouDateLower on (all when it is empty), with the bills their lines settle
select p.cGUID, p.cVouCode, p.dVouDate, c.cName as cCustName, p.iPayAMT, l.cVouCode as cBillCode, l.iAMT
from AP_Payment p left join CM_Customer c on c.cGUID = p.cSupGUID left join AP_PaymentLine l on l.cHeadGUID = p.cGUID
where p.cFlag = 'AR' and p.dVouDate >= coalesce(cast(:dVouDateLower as date), p.dVouDate)
order by p.dVouDate, p.cVouCode, l.cVouCode
