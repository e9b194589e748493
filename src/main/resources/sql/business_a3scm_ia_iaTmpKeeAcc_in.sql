-- getSrcRecord
select x.cBillType, x.cStkLineGUID, x.cJustGUID from (
	select s.cBillType, sl.cGUID as cStkLineGUID, cast(null as varchar(40)) as cJustGUID, s.dDate, 0 as iKind, s.iRSFlag, s.cBillCode,
		sl.iNumber, sl.cGUID
	from IA_ST_Tmp_StkRecord s join IA_ST_Tmp_StkRecordLine sl on sl.cHeadGUID = s.cGUID join ST_StkRecordLine p on p.cGUID = sl.cGUID
	where p.iAccountflag = 1 and coalesce(sl.iAccountflag, 0) = 0
	union all
	select a.cBillType, cast(null as varchar(40)), l.cGUID, a.dDate, 1, a.iRSFlag, a.cBillCode, 0, l.cGUID
	from IA_Tmp_Adjust a join IA_Tmp_AdjustLine l on l.cHeadGUID = a.cGUID join IA_AdjustLine p on p.cGUID = l.cGUID
	where a.cBillType = '092' and p.iAccountflag = 1 and coalesce(l.iAccountflag, 0) = 0) x
order by x.dDate, x.iKind, x.iRSFlag desc, x.cBillCode, x.iNumber, x.cGUID
-- getSrcStRecord
select s.cGUID as cHeadGUID, s.cBillCode, s.cBillType, s.cBusType, s.dDate, sl.iNumber, s.iRSFlag, coalesce(s.iRedFlag, 0) as iRedFlag,
	0 as iAdjust, 0 as iAuto, coalesce(sl.cStoreGUID, s.cStoreGUID) as cStoreGUID, s.cDeptGUID, s.cEmpGUID, s.cSupGUID, s.cCustGUID,
	s.cIOTypeID as cIOTypeGUID, s.cCreatorGUID, s.cRemark as cHeadRemark, sl.cGUID, sl.cGUID as cStkLineGUID,
	cast(null as varchar(40)) as cJustGUID, cast(null as varchar(40)) as cJustInId, sl.cMatGUID, m.cMatCode, m.cMatName, m.iCalWay,
	sl.cBatchGUID, coalesce(sl.iUnitQTY, sl.iQTY) as iInQTY,
	case when s.cBillType in ('020', '022', '023', '024', '025', '026', '050') then sl.iUnitCost
		else sl.iUnitPrice / coalesce(nullif(sl.iChangeRate, 0), 1) end as iInUnitPrice,
	case when s.cBillType in ('020', '022', '023', '024', '025', '026', '050') then sl.iCost else sl.iAMT end as iInAMT,
	sl.cRemark, cast(null as varchar(40)) as cItemClassGUID, cast(null as varchar(40)) as cItemGUID
from IA_ST_Tmp_StkRecord s
join IA_ST_Tmp_StkRecordLine sl on sl.cHeadGUID = s.cGUID
left join CM_Material m on m.cGUID = sl.cMatGUID
where sl.cGUID = ?
-- getSrcAdRecord
select a.cGUID as cHeadGUID, a.cBillCode, a.cBillType, cast(null as varchar(20)) as cBusType, a.dDate, 0 as iNumber, a.iRSFlag,
	0 as iRedFlag, 1 as iAdjust, coalesce(a.iAuto, 0) as iAuto, a.cStoreGUID, a.cDeptGUID, a.cEmpGUID, cast(null as varchar(40)) as cSupGUID,
	cast(null as varchar(40)) as cCustGUID, cast(null as varchar(40)) as cIOTypeGUID, a.cCreator as cCreatorGUID, a.cRemark as cHeadRemark,
	sl.cGUID, sl.cGUID as cStkLineGUID, sl.cGUID as cJustGUID, sl.cJustInId, sl.cMatGUID, m.cMatCode, m.cMatName, m.iCalWay,
	sl.cBatchGUID, cast(null as decimal(21,6)) as iInQTY, cast(null as decimal(21,6)) as iInUnitPrice, sl.iAMT as iInAMT,
	cast(null as varchar(400)) as cRemark, sl.cItemClassGUID, sl.cItemGUID
from IA_Tmp_Adjust a
join IA_Tmp_AdjustLine sl on sl.cHeadGUID = a.cGUID
left join CM_Material m on m.cGUID = sl.cMatGUID
where sl.cGUID = ?
-- getReferCost
select iRefPrice from CM_Material where cGUID = ?
-- getLastOutCost
select top 1 iOutUnitPrice from IA_Tmp_SubsidiaryLedger where cMatGUID = ? and iRSFlag = 0 and iOutQTY is not null
order by dDate desc, dAccountDate desc, cGUID desc
-- getApartStLastOutCost
select top 1 iOutUnitPrice from IA_Tmp_SubsidiaryLedger where cStoreGUID = ? and cMatGUID = ? and iRSFlag = 0 and iOutQTY is not null
order by dDate desc, dAccountDate desc, cGUID desc
-- getOnHandCost
select case when sum(iQTY) <> 0 then sum(iAMT) / sum(iQTY) end from IA_Tmp_GeneralLedger where cMatGUID = ?
-- getApartStOnHandCost
select case when sum(iQTY) <> 0 then sum(iAMT) / sum(iQTY) end from IA_Tmp_GeneralLedger where cStoreGUID = ? and cMatGUID = ?
-- getLastInCost
select top 1 iInUnitPrice from IA_Tmp_SubsidiaryLedger where cMatGUID = ? and iRSFlag = 1 and iInQTY is not null
order by dDate desc, dAccountDate desc, cGUID desc
-- getApartStLastInCost
select top 1 iInUnitPrice from IA_Tmp_SubsidiaryLedger where cStoreGUID = ? and cMatGUID = ? and iRSFlag = 1 and iInQTY is not null
order by dDate desc, dAccountDate desc, cGUID desc
