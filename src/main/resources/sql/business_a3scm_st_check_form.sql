-- SQL the stock-check form (020 st_check) names in its plug-in properties.

-- matRefer
-- StCheckGridRefer sqlid: the material a code picks (one ? = the code): unit, class, precision, sub-unit and batch/guarantee flags
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, m.cUnitGUID, m.cUnitGUID as cMUnitGUID, u.cName as cMUnitName,
	1 as iChangeRate, m.cClassGUID, m.iPrecision, m.iSubUnit, m.iBatchFlag, m.iGuaranteeFlag, m.iGuaranteePeriod as iGuaranteeDays
from CM_Material m left join CM_Unit u on u.cGUID = m.cUnitGUID
where m.cMatCode = ? and m.iStatus = 1

-- matList
-- StCheckGridRefer vagsqlid: the materials offered while a code is typed
select m.cMatCode as code, m.cMatName as name from CM_Material m where m.iStatus = 1 order by m.cMatCode

-- storeOptions
-- GridDYComboxFetcher sqlid: the stores to pick for a check
select s.cGUID as code, s.cName as name from CM_Storehouse s order by s.cCode
