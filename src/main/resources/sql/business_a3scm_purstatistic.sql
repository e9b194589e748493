-- ordercount
select * from (select replacepart4 sum(cnt.iUnitQTY) as iUnitQTY, sum(cnt.iTotal) as iTotal, sum(cnt.iSettleQTY) as iSettleQTY,
		sum(cnt.iSettleTotal) as iSettleTotal
	from (select replacepart1 b.iUnitQTY, b.iTotal, 0 as iSettleQTY, 0 as iSettleTotal
		from ST_StkRecord t
		join (select l.cHeadGUID, l.cMatGUID, l.cStoreGUID, case when h.iRSFlag = 0 then -l.iUnitQTY else l.iUnitQTY end as iUnitQTY,
				case when h.iRSFlag = 0 then -l.iTotal else l.iTotal end as iTotal
			from ST_StkRecordLine l join ST_StkRecord h on h.cGUID = l.cHeadGUID) b on b.cHeadGUID = t.cGUID
		left join CM_Material m on m.cGUID = b.cMatGUID
		left join CM_Unit u on u.cGUID = m.cUnitGUID
		left join CM_MatClass cm on cm.cGUID = m.cMatCGUID
		left join CM_Supplier gys on gys.cGUID = t.cSupGUID
		left join CM_SupplierClass gysclass on gysclass.cGUID = gys.cClassGUID
		left join CM_Department dep on dep.cGUID = t.cDeptGUID
		left join CM_Employee emp on emp.cGUID = t.cEmpGUID
		left join CM_Area area on area.cGUID = gys.cAreaGUID
		left join CM_Storehouse st on st.cGUID = b.cStoreGUID
		where t.cBillType in ('010', '011', '013', '014') and t.iAuditStatus = 1
			and (cast(:dDateLower as date) is null or t.dDate >= cast(:dDateLower as date))
			and (cast(:dDateUpper as date) is null or t.dDate <= cast(:dDateUpper as date))
		union all
		select replacepart6 0, 0, cssbal.iSettleQTY, cssbal.iSettleTotal
		from ST_CSESettleBillAssistLine cssbal
		join ST_StkRecordLine b on b.cGUID = cssbal.cSettleObjectLineGUID
		join ST_StkRecord t on t.cGUID = b.cHeadGUID
		left join CM_Material m on m.cGUID = b.cMatGUID
		left join CM_Unit u on u.cGUID = m.cUnitGUID
		left join CM_MatClass cm on cm.cGUID = m.cMatCGUID
		left join CM_Supplier gys on gys.cGUID = t.cSupGUID
		left join CM_SupplierClass gysclass on gysclass.cGUID = gys.cClassGUID
		left join CM_Department dep on dep.cGUID = t.cDeptGUID
		left join CM_Employee emp on emp.cGUID = t.cEmpGUID
		left join CM_Area area on area.cGUID = gys.cAreaGUID
		left join CM_Storehouse st on st.cGUID = cssbal.cStoreGUID
		where t.cBillType in ('013', '014') and t.iAuditStatus = 1
			and (cast(:dDateLower as date) is null or t.dDate >= cast(:dDateLower as date))
			and (cast(:dDateUpper as date) is null or t.dDate <= cast(:dDateUpper as date))) cnt
	group by replacepart2) k
order by replacepart3
