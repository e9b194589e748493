-- getMatInfo
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, m.cUnitGUID, u.cName as cUnitName, 1 as iChangeRate, m.iPrecision,
	m.iBatchFlag, m.iGuaranteeFlag, m.iSubUnit, m.iRateFlag
from CM_Material m left join CM_Unit u on u.cGUID = m.cUnitGUID
where m.cMatCode = ?

-- getBomMatInfo
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, m.cUnitGUID, u.cName as cUnitName, 1 as iChangeRate,
	cast(:ISTDQTY as decimal(21,6)) as iUnitQTY, cast(:ISTDQTY as decimal(21,6)) as iQTY, m.iPrecision
from CM_Material m left join CM_Unit u on u.cGUID = m.cUnitGUID
where m.cGUID = :CMATGUID

-- getStore
select s.cGUID as cStoreGUID, s.cName as cStoreName, s.iCtrlStoreQTY as isOrNotCtrlStore from CM_Storehouse s where s.cCode = :code

-- storeList
select s.cGUID, s.cCode, s.cName from CM_Storehouse s where s.cGUID in (:cGUIDs) order by s.cCode

-- matList
select m.cMatCode, m.cMatName, m.cSpec from CM_Material m where m.iStatus = 1 order by m.cMatCode
