-- SQL of the stock-transfer bill (020 StTransBillConductorPlugin).

-- mainLoadInOutSql
-- the transfer on the bus (cGUID): its date and the out and in stores of the bills it makes
select t.cGUID, t.cBillCode, t.dDate, t.cOutStoreGUID, t.cInStoreGUID, t.cDeptGUID, t.cEmpGUID from ST_StkTrans t where t.cGUID = :cGUID

-- subLoadInOutSql
-- the transfer's rows, each with what the in and out bills check of its material (name, batch and guarantee flags)
select l.*, m.cMatCode, m.cMatName, m.iBatchFlag, m.iGuaranteeFlag
from ST_StkTransLine l left join CM_Material m on m.cGUID = l.cMatGUID
where l.cHeadGUID = :cGUID
order by l.iNumber

-- isunchecked
-- the in or out bill made from the transfer (one ? = its cGUID) is still audited, so the transfer may not be unaudited
select 1 from ST_StkRecord where cGUID = ? and iAuditStatus = 1

-- subLoadSql
-- the transfer's rows as its grid shows them
select l.*, m.cMatCode, m.cMatName, m.cSpec, m.iPrecision, u.cName as cUnitName, au.cName as cAUnitName
from ST_StkTransLine l left join CM_Material m on m.cGUID = l.cMatGUID left join CM_Unit u on u.cGUID = l.cUnitGUID
	left join CM_Unit au on au.cGUID = l.cAUnitGUID
where l.cHeadGUID = :cGUID
order by l.iNumber
