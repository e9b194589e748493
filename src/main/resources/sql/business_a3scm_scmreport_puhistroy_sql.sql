-- pu_list
select k.cSupGUID, k.cSupCode, k.cSupName, k.cMatGUID, k.cMatCode, k.cMatName, k.cSpec, k.cMUnitName, max(k.iPrecision) as iPrecision replacepart1
from (select t.cSupGUID, s.cCode as cSupCode, s.cName as cSupName, b.cMatGUID, m.cMatCode, m.cMatName, m.cSpec, u.cName as cMUnitName,
		m.iPrecision replacepart
	from ST_StkRecord t
	join (select l.cHeadGUID, l.cMatGUID, case when h.iRSFlag = 0 then -l.iUnitQTY else l.iUnitQTY end as iUnitQTY,
			case when h.iRSFlag = 0 then -l.iTotal else l.iTotal end as iTotal
		from ST_StkRecordLine l join ST_StkRecord h on h.cGUID = l.cHeadGUID) b on b.cHeadGUID = t.cGUID
	left join CM_Supplier s on s.cGUID = t.cSupGUID
	left join CM_Material m on m.cGUID = b.cMatGUID
	left join CM_Unit u on u.cGUID = m.cUnitGUID
	where t.cBillType in ('010', '011') and t.iAuditStatus = 1
		and (cast(:dDateLower as date) is null or t.dDate >= cast(:dDateLower as date))
		and (cast(:dDateUpper as date) is null or t.dDate <= cast(:dDateUpper as date))
	union all
	select t.cSupGUID, s.cCode, s.cName, b.cMatGUID, m.cMatCode, m.cMatName, m.cSpec, u.cName, m.iPrecision replacepart2
	from ST_CSESettleBillAssistLine cssbal
	join ST_StkRecordLine b on b.cGUID = cssbal.cSettleObjectLineGUID
	join ST_StkRecord t on t.cGUID = b.cHeadGUID
	left join CM_Supplier s on s.cGUID = t.cSupGUID
	left join CM_Material m on m.cGUID = b.cMatGUID
	left join CM_Unit u on u.cGUID = m.cUnitGUID
	where t.cBillType in ('013', '014') and t.iAuditStatus = 1
		and (cast(:dDateLower as date) is null or t.dDate >= cast(:dDateLower as date))
		and (cast(:dDateUpper as date) is null or t.dDate <= cast(:dDateUpper as date))) k
group by k.cSupGUID, k.cSupCode, k.cSupName, k.cMatGUID, k.cMatCode, k.cMatName, k.cSpec, k.cMUnitName
order by k.cSupCode, k.cMatCode
