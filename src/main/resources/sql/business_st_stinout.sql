-- SQL of the other-in and other-out bills (020 qtrkd / qtckd) and their material look-ups.

-- all_Material_refer
-- the material of a row (one ? = its cGUID): main unit (row unit = main unit, rate 1), unit class, precision and flags
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, m.cUnitGUID, m.cUnitGUID as cMUnitGUID, u.cName as cMUnitName,
	1 as iChangeRate, m.cUnitClassGUID as uClass, m.iPrecision, m.iSubUnit, m.iRateFlag, m.iBatchFlag, m.iGuaranteeFlag
from CM_Material m left join CM_Unit u on u.cGUID = m.cUnitGUID
where m.cGUID = ? and m.iStatus = 1

-- inBillSubLoadSql
-- the rows of the bill on the bus (cGUID) as the bill's grid shows them
select l.*, m.cMatCode, m.cMatName, m.cSpec, m.iPrecision, m.iBatchFlag, m.iGuaranteeFlag, u.cName as cMUnitName
from ST_StkRecordLine l left join CM_Material m on m.cGUID = l.cMatGUID left join CM_Unit u on u.cGUID = l.cMUnitGUID
where l.cHeadGUID = :cGUID
order by l.iNumber

-- checkiCSE
-- rows of the out bill (cGUID) a consignment settlement has already taken quantity from
select 1 from ST_StkRecordLine l where l.cHeadGUID = :cGUID and coalesce(l.iSettleQTY, 0) <> 0
