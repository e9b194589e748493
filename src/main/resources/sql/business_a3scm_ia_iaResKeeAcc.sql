-- getResAccRecord
select sub.cGUID, sl.cHeadGUID, sub.cBillCode, sub.cBillType, sub.iRSFlag, 0 as iType, m.iCalWay, sub.iSelfPriceFlag, sub.cStkLineGUID,
	cast(null as varchar(40)) as cJustGUID, sub.cStkLineGUID as cJustInId, coalesce(sub.iInQTY, sub.iOutQTY) as iQTY,
	coalesce(sub.iInAMT, sub.iOutAMT) as iAMT, sl.iNumber
from IA_SubsidiaryLedger sub
join ST_StkRecordLine sl on sl.cGUID = sub.cStkLineGUID
left join CM_Material m on m.cGUID = sub.cMatGUID
where sl.cHeadGUID = ?
union all
select sub.cGUID, l.cHeadGUID, sub.cBillCode, sub.cBillType, sub.iRSFlag, 1, m.iCalWay, sub.iSelfPriceFlag, sub.cStkLineGUID,
	l.cGUID, l.cJustInId, cast(null as decimal(21,6)), l.iAMT, 0
from IA_SubsidiaryLedger sub
join IA_AdjustLine l on l.cGUID = sub.cJustGUID
left join CM_Material m on m.cGUID = sub.cMatGUID
where l.cHeadGUID = ?
order by iNumber desc, cGUID desc
-- getAdjCodeByJustInId
select distinct a.cBillCode from IA_Adjust a join IA_AdjustLine l on l.cHeadGUID = a.cGUID
where l.cJustInId = ? and l.iAccountflag = 1 order by a.cBillCode
-- upStkLineClearPA
update ST_StkRecordLine set iUnitPrice = null, iAMT = null, cTimeStamp = ? where cGUID = ?
-- upStkLineResPA
update ST_StkRecordLine set iUnitPrice = null, iAMT = null, cTimeStamp = ? where cGUID = ?
-- clearAdjLineAccFlag
update IA_AdjustLine set iAccountflag = 0, cTimeStamp = ? where cGUID = ?
-- clearAdjAccFlag
update IA_Adjust set iAccountflag = 0, cPosterGUID = null, dAccountDate = null, cTimeStamp = ?
where cGUID = ? and exists (select 1 from IA_AdjustLine where cHeadGUID = ? and coalesce(iAccountflag, 0) = 0)
-- clearStkLineAcctFlag
update ST_StkRecordLine set iAccountflag = 0, cTimeStamp = ? where cGUID = ?
-- clearStkAcctFlag
update ST_StkRecord set iAccountflag = 0, cPosterGUID = null, dAccountDate = null, cTimeStamp = ? where cGUID = ?
