-- getResAccRecord
select sub.cGUID from IA_Tmp_SubsidiaryLedger sub
where sub.cStkLineGUID in (select cGUID from IA_ST_Tmp_StkRecordLine)
	or sub.cJustGUID in (select l.cGUID from IA_Tmp_AdjustLine l join IA_Tmp_Adjust a on a.cGUID = l.cHeadGUID where a.cBillType = '092')
order by case when sub.cJustGUID is null then 0 else 1 end desc, sub.dDate desc, sub.cGUID desc
-- getResAccRecordMap
select sub.cGUID, sl.cHeadGUID, sub.cBillCode, sub.cBillType, sub.iRSFlag, 0 as iType, m.iCalWay, sub.iSelfPriceFlag, sub.cStkLineGUID,
	cast(null as varchar(40)) as cJustGUID, sub.cStkLineGUID as cJustInId, coalesce(sub.iInQTY, sub.iOutQTY) as iQTY,
	coalesce(sub.iInAMT, sub.iOutAMT) as iAMT
from IA_Tmp_SubsidiaryLedger sub
join IA_ST_Tmp_StkRecordLine sl on sl.cGUID = sub.cStkLineGUID
left join CM_Material m on m.cGUID = sub.cMatGUID
where sub.cGUID = ?
union all
select sub.cGUID, l.cHeadGUID, sub.cBillCode, sub.cBillType, sub.iRSFlag, 1, m.iCalWay, sub.iSelfPriceFlag, sub.cStkLineGUID,
	l.cGUID, l.cJustInId, cast(null as decimal(21,6)), l.iAMT
from IA_Tmp_SubsidiaryLedger sub
join IA_Tmp_AdjustLine l on l.cGUID = sub.cJustGUID
left join CM_Material m on m.cGUID = sub.cMatGUID
where sub.cGUID = ?
-- getAdjCodeByJustInId
select distinct a.cBillCode from IA_Tmp_Adjust a join IA_Tmp_AdjustLine l on l.cHeadGUID = a.cGUID
where l.cJustInId = ? and l.iAccountflag = 1 order by a.cBillCode
-- upStkLineClearPA
update IA_ST_Tmp_StkRecordLine set iUnitPrice = null, iAMT = null, cTimeStamp = ? where cGUID = ?
-- upStkLineResPA
update IA_ST_Tmp_StkRecordLine set iUnitPrice = null, iAMT = null, cTimeStamp = ? where cGUID = ?
-- clearAdjLineAccFlag
update IA_Tmp_AdjustLine set iAccountflag = 0, cTimeStamp = ? where cGUID = ?
-- clearAdjAccFlag
update IA_Tmp_Adjust set iAccountflag = 0, cPosterGUID = null, dAccountDate = null, cTimeStamp = ?
where cGUID = ? and exists (select 1 from IA_Tmp_AdjustLine where cHeadGUID = ? and coalesce(iAccountflag, 0) = 0)
-- clearStkLineAcctFlag
update IA_ST_Tmp_StkRecordLine set iAccountflag = 0, cTimeStamp = ? where cGUID = ?
-- clearStkAcctFlag
update IA_ST_Tmp_StkRecord set iAccountflag = 0, cPosterGUID = null, dAccountDate = null, cTimeStamp = ? where cGUID = ?
