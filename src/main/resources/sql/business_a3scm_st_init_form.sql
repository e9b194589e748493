-- SQL the opening-stock form (020 st_init) names in its plug-in properties.

-- matRefer
-- ScmstInitGridRefer sqlid: the material a code picks (one ? = the code), its unit, precision and batch/guarantee flags
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, m.cUnitGUID, u.cName as cUnitName, m.iPrecision, m.iBatchFlag,
	m.iGuaranteeFlag, m.iGuaranteePeriod as iGuaranteeDays
from CM_Material m left join CM_Unit u on u.cGUID = m.cUnitGUID
where m.cMatCode = ? and m.iStatus = 1

-- matList
-- ScmstInitGridRefer vagsqlid: the materials offered while a code is typed
select m.cMatCode as code, m.cMatName as name from CM_Material m where m.iStatus = 1 order by m.cMatCode

-- sumByStore
-- QcKcSumPlugin SqiId: the opening stock of the bus's store (all stores when none), one row per store and material
select h.cStoreGUID, s.cName as cStoreName, l.cMatGUID, m.cMatCode, m.cMatName, sum(l.iUnitQTY) as iQTY, sum(l.iAMT) as iAMT,
	sum(case when h.iAuditStatus = 1 then l.iUnitQTY else 0 end) as iCheckedQTY
from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
	left join CM_Storehouse s on s.cGUID = h.cStoreGUID left join CM_Material m on m.cGUID = l.cMatGUID
where h.cBillType = '030' and h.iInitFlag = 1 and (coalesce(:cStoreGUID, '') = '' or h.cStoreGUID = :cStoreGUID)
group by h.cStoreGUID, s.cName, l.cMatGUID, m.cMatCode, m.cMatName
order by s.cName, m.cMatCode
