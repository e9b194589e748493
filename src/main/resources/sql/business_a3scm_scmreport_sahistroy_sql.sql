-- sa_list
select t.cMatGUID as cGUID, m.cMatCode, m.cMatName, m.cSpec, u.cName as cMUnitName, m.iPrecision sumpart
from (select v.cMatGUID replacepart
	from (select r.dDate, l.cMatGUID, l.iUnitQTY, l.iTotal, l.iAMT, l.iCost
		from ST_StkRecord r join ST_StkRecordLine l on l.cHeadGUID = r.cGUID
		where r.cBillType = '025' and r.iAuditStatus = 1) v
	where 1 = 1 datepart) t
left join CM_Material m on m.cGUID = t.cMatGUID
left join CM_Unit u on u.cGUID = m.cUnitGUID
group by t.cMatGUID, m.cMatCode, m.cMatName, m.cSpec, u.cName, m.iPrecision
order by m.cMatCode
