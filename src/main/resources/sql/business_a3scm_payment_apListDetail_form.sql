-- The payment list, one row per line (015 InitPaymentListPlugin dataSqlid).

-- getList
-- the payments from dVouDateLower on (all when it is empty), with the bills their lines settle
select p.cGUID, p.cVouCode, p.dVouDate, s.cName as cSupName, p.iPayAMT, l.cVouCode as cBillCode, l.iAMT
from AP_Payment p left join CM_Supplier s on s.cGUID = p.cSupGUID left join AP_PaymentLine l on l.cHeadGUID = p.cGUID
where p.cFlag = 'AP' and p.dVouDate >= coalesce(cast(:dVouDateLower as date), p.dVouDate)
order by p.dVouDate, p.cVouCode, l.cVouCode
