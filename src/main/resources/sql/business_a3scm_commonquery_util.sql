-- getCode
select cc.cCode from CM_Customer c join CM_CustomerClass cc on c.cClassGUID = cc.cGUID where c.cGUID = ?
-- getCodeById
select cCode from CM_CustomerClass where cGUID = ?
-- getID
select cGUID from CM_CustomerClass where cCode = ?
-- getMatGUID
select cc.cCode from CM_Material m join CM_MatClass cc on m.cMatCGUID = cc.cGUID where m.cGUID = ?
-- getMatTree
select c.cCode as code, coalesce(p.cCode, '000000') as p from CM_MatClass c left join CM_MatClass p on c.cParentID = p.cGUID where c.cCode = ?
-- getSupGUID
select cc.cCode from CM_Supplier s join CM_SupplierClass cc on s.cClassGUID = cc.cGUID where s.cGUID = ?
-- getSupTree
select c.cCode as code, coalesce(p.cCode, '000000') as p from CM_SupplierClass c left join CM_SupplierClass p on c.cParentID = p.cGUID where c.cCode = ?
-- getCusGUID
select cc.cCode from CM_Customer c join CM_CustomerClass cc on c.cClassGUID = cc.cGUID where c.cGUID = ?
-- getCusTree
select c.cCode as code, coalesce(p.cCode, '000000') as p from CM_CustomerClass c left join CM_CustomerClass p on c.cParentID = p.cGUID where c.cCode = ?
