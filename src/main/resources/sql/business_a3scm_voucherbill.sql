-- AR and AP vouchers (021): AP_APVoucher, and the AR/AP account settings AcctUtil reads (AP_AcctSetLine).

-- selectAPVoucherByID
select * from AP_APVoucher where cGUID = :cGUID

-- updateAuditDate
-- the audit date of a voucher (values: date, cGUID)
update AP_APVoucher set dAuditDate = ? where cGUID = ?

-- unAuditDate
-- clears the audit date of a voucher
update AP_APVoucher set dAuditDate = null where cGUID = ?

-- acctSetType
-- the accounts a setting kind gives an object (values: kind, object)
select * from AP_AcctSetLine where cSetName = ? and cCurrentGUID = ?

-- acctSetTypeBasic
-- the accounts of the basic setting (value: its kind)
select * from AP_AcctSetLine where cSetName = ?

-- AreaClass
-- the area class of a supplier or customer
select coalesce(s.cAreaGUID, c.cAreaID) as cAreaGUID
from (select cast(? as varchar(40)) as cGUID) p left join CM_Supplier s on s.cGUID = p.cGUID left join CM_Customer c on c.cGUID = p.cGUID
