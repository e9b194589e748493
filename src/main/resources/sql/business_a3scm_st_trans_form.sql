-- SQL the stock-transfer form (020 st_trans) names in its plug-in properties.

-- matRefer
-- PurOrdGridRefer sqlid: the material a code picks (one ? = the code): main and sub unit (rate 1), class, bar code, flags
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, m.cUnitGUID, m.cUnitGUID as cAUnitGUID, u.cName as cUnitName, 1 as iChangeRate,
	m.cClassGUID, m.cBarCode, m.iPrecision, m.iSubUnit, m.iBatchFlag, m.iGuaranteeFlag
from CM_Material m left join CM_Unit u on u.cGUID = m.cUnitGUID
where m.cMatCode = ? and m.iStatus = 1

-- matList
-- PurOrdGridRefer vagsqlid: the materials offered while a code is typed
select m.cMatCode as code, m.cMatName as name from CM_Material m where m.iStatus = 1 order by m.cMatCode
