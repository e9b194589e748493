-- mainLoadSql
select sum(isnull(l.iPayAMT, 0)) as iPayMentMate, sum(isnull(l.iTotal, 0)) as iGiveMate from PU_CSESettleBillLine l where l.cHeadGUID = ?
-- searchMatInfo
select distinct l.cMatGUID, l.cBatchGUID from PU_CSESettleBillLine l where l.cHeadGUID = :cGUID order by l.cMatGUID, l.cBatchGUID
-- searchLess0Info
select l.cGUID, l.iNumber, m.cName as cMatName, l.iUnitQTY, l.iUnitPrice, l.iTaxPrice, isnull(l.iChangeRate, 1) as iChangeRate,
	isnull(m.iPrecision, 0) as iPrecision
from PU_CSESettleBillLine l left join CM_Material m on m.cGUID = l.cMatGUID
where l.cHeadGUID = :cGUID and l.cMatGUID = :cMatGUID and isnull(l.cBatchGUID, '') = isnull(cast(:cBatchGUID as varchar(60)), '') and l.iUnitQTY < 0
order by l.iNumber
-- searchThan0Info
select l.cGUID, l.iNumber, m.cName as cMatName, l.iUnitQTY, l.iUnitPrice, l.iTaxPrice, isnull(l.iChangeRate, 1) as iChangeRate,
	isnull(m.iPrecision, 0) as iPrecision
from PU_CSESettleBillLine l left join CM_Material m on m.cGUID = l.cMatGUID
where l.cHeadGUID = :cGUID and l.cMatGUID = :cMatGUID and isnull(l.cBatchGUID, '') = isnull(cast(:cBatchGUID as varchar(60)), '') and l.iUnitQTY > 0
order by l.iNumber
-- searchReturnInfo
select r.cGUID as cSettleObjectGUID, s.cGUID as cSettleObjectLineGUID, r.cStoreGUID, s.iMUnitPrice,
	s.iUnitQTY - isnull((select sum(a.iSettleQTY) from ST_CSESettleBillAssistLine a where a.cSettleObjectLineGUID = s.cGUID and a.iSettleObject = '3'), 0) as iNSettleQTY
from ST_StkRecordLine s join ST_StkRecord r on r.cGUID = s.cHeadGUID
where r.cBillType = '014' and r.iAuditStatus = 1 and r.cSupGUID = :cSupGUID and s.cMatGUID = :cMatGUID
	and isnull(s.cBatchGUID, '') = isnull(cast(:cBatchGUID as varchar(60)), '')
	and s.iUnitQTY - isnull((select sum(a.iSettleQTY) from ST_CSESettleBillAssistLine a where a.cSettleObjectLineGUID = s.cGUID and a.iSettleObject = '3'), 0) <> 0
order by r.dDate, r.cBillCode, s.iNumber
-- searchReturnOldInfo
select r.cGUID as cSettleObjectGUID, s.cGUID as cSettleObjectLineGUID, r.cStoreGUID, s.iMUnitPrice,
	s.iUnitQTY - isnull((select sum(a.iSettleQTY) from ST_CSESettleBillAssistLine a where a.cSettleObjectLineGUID = s.cGUID and a.iSettleObject = '3'
		and a.cSettlebillGUID <> :oldGUID), 0) as iNSettleQTY
from ST_StkRecordLine s join ST_StkRecord r on r.cGUID = s.cHeadGUID
where r.cBillType = '014' and r.iAuditStatus = 1 and r.cSupGUID = :cSupGUID and s.cMatGUID = :cMatGUID
	and isnull(s.cBatchGUID, '') = isnull(cast(:cBatchGUID as varchar(60)), '')
	and s.iUnitQTY - isnull((select sum(a.iSettleQTY) from ST_CSESettleBillAssistLine a where a.cSettleObjectLineGUID = s.cGUID and a.iSettleObject = '3'
		and a.cSettlebillGUID <> :oldGUID), 0) <> 0
order by r.dDate, r.cBillCode, s.iNumber
-- searchBlueInfo
select r.cGUID as cSettleObjectGUID, s.cGUID as cSettleObjectLineGUID, r.cStoreGUID, s.iMUnitPrice,
	s.iUnitQTY - isnull((select sum(a.iSettleQTY) from ST_CSESettleBillAssistLine a where a.cSettleObjectLineGUID = s.cGUID and a.iSettleObject = '2'), 0) as iNSettleQTY
from ST_StkRecordLine s join ST_StkRecord r on r.cGUID = s.cHeadGUID
where r.cBillType = '013' and r.iAuditStatus = 1 and r.cSupGUID = :cSupGUID and s.cMatGUID = :cMatGUID
	and isnull(s.cBatchGUID, '') = isnull(cast(:cBatchGUID as varchar(60)), '')
	and s.iUnitQTY - isnull((select sum(a.iSettleQTY) from ST_CSESettleBillAssistLine a where a.cSettleObjectLineGUID = s.cGUID and a.iSettleObject = '2'), 0) > 0
order by r.dDate, r.cBillCode, s.iNumber
-- searchBlueOldInfo
select r.cGUID as cSettleObjectGUID, s.cGUID as cSettleObjectLineGUID, r.cStoreGUID, s.iMUnitPrice,
	s.iUnitQTY - isnull((select sum(a.iSettleQTY) from ST_CSESettleBillAssistLine a where a.cSettleObjectLineGUID = s.cGUID and a.iSettleObject = '2'
		and a.cSettlebillGUID <> :oldGUID), 0) as iNSettleQTY
from ST_StkRecordLine s join ST_StkRecord r on r.cGUID = s.cHeadGUID
where r.cBillType = '013' and r.iAuditStatus = 1 and r.cSupGUID = :cSupGUID and s.cMatGUID = :cMatGUID
	and isnull(s.cBatchGUID, '') = isnull(cast(:cBatchGUID as varchar(60)), '')
	and s.iUnitQTY - isnull((select sum(a.iSettleQTY) from ST_CSESettleBillAssistLine a where a.cSettleObjectLineGUID = s.cGUID and a.iSettleObject = '2'
		and a.cSettlebillGUID <> :oldGUID), 0) > 0
order by r.dDate, r.cBillCode, s.iNumber
-- searchIdAndSettleQTY
select l.cGUID, l.iNumber, l.iUnitQTY, m.cName as cMatName
from PU_CSESettleBillLine l left join CM_Material m on m.cGUID = l.cMatGUID where l.cHeadGUID = :cGUID order by l.iNumber
-- searchInfoForSaveRelation
select a.cGUID as cguid, a.cSettleObjectGUID as csrcHeadGUID, a.cSettleObjectLineGUID as csrcLineGUID, r.cTimeStamp as srcTimeStamp,
	a.cMatGUID, a.iSettleQTY as iUnitQTY, a.iSettleAmount as iAMT
from ST_CSESettleBillAssistLine a join ST_StkRecord r on r.cGUID = a.cSettleObjectGUID
where a.cSettlebillGUID = :cGUID and a.iSettleObject in ('2', '3') order by a.iNumber
