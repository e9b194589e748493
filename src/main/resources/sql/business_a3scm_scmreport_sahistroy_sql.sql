-- sa_list
-- audited sales-out (020), sales-return (022), retail (025) and retail-return (026) bills; returns (iRSFlag 1, in) count negative
select t.cMatGUID as cGUID, m.cMatCode, m.cMatName, m.cSpec, u.cName as cMUnitName, m.iPrecision sumpart
from (select v.cMatGUID replacepart
	from (select r.dDate, l.cMatGUID, case when r.iRSFlag = 1 then -l.iUnitQTY else l.iUnitQTY end as iUnitQTY,
			case when r.iRSFlag = 1 then -l.iTotal else l.iTotal end as iTotal, case when r.iRSFlag = 1 then -l.iAMT else l.iAMT end as iAMT,
			case when r.iRSFlag = 1 then -l.iCost else l.iCost end as iCost
		from ST_StkRecord r join ST_StkRecordLine l on l.cHeadGUID = r.cGUID
		where r.cBillType in ('020', '022', '025', '026') and r.iAuditStatus = 1) v
	where 1 = 1 datepart) t
left join CM_Material m on m.cGUID = t.cMatGUID
left join CM_Unit u on u.cGUID = m.cUnitGUID
group by t.cMatGUID, m.cMatCode, m.cMatName, m.cSpec, u.cName, m.iPrecision
order by m.cMatCode
