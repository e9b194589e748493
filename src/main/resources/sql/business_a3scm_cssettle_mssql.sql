-- match
select l.cGUID as subGUID, h.cGUID as mainGUID, h.cTimeStamp, h.cBillType, l.iUnitQTY - isnull(l.iSettleQTY, 0) as iSettlableQTY,
	m.iPrecision, l.iUnitCost, l.cBatchGUID, l.cStoreGUID, s.cCode as cStoreCode, s.cName as cStoreName, l.iTaxRate, l.iTaxPrice,
	l.iUnitPrice, l.cDefine1, l.cDefine2, l.cDefine3, l.cDefine4, l.cDefine5, l.cDefine6, l.cDefine7, l.cDefine8, l.cDefine9, l.cDefine10, l.cDefine11, l.cDefine12, l.cDefine13, l.cDefine14, l.cDefine15, l.cDefine16, l.cDefine17, l.cDefine18, l.cDefine19, l.cDefine20
from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID join CM_Material m on m.cGUID = l.cMatGUID
	left join CM_Storehouse s on s.cGUID = l.cStoreGUID
where h.cBillType = '023' and h.iAuditStatus = 1 and h.cCustGUID = :cCustGUID and l.cMatGUID = :subMatGUID
	and (:subStoreGUID is null or l.cStoreGUID = :subStoreGUID) and (:subUnitGUID is null or l.cUnitGUID = :subUnitGUID)
	and (:subBatchGUID is null or l.cBatchGUID = :subBatchGUID) and l.iUnitQTY - isnull(l.iSettleQTY, 0) > 0
order by h.dDate, h.cBillCode, l.iNumber
-- matchIn
select l.cGUID as subGUID, h.cGUID as mainGUID, h.cTimeStamp, h.cBillType, abs(isnull(l.iSettleQTY, 0)) - abs(l.iUnitQTY) as iSettlableQTY,
	m.iPrecision, l.iUnitCost, l.cBatchGUID, l.cStoreGUID, s.cCode as cStoreCode, s.cName as cStoreName, l.iTaxRate, l.iTaxPrice,
	l.iUnitPrice, l.cDefine1, l.cDefine2, l.cDefine3, l.cDefine4, l.cDefine5, l.cDefine6, l.cDefine7, l.cDefine8, l.cDefine9, l.cDefine10, l.cDefine11, l.cDefine12, l.cDefine13, l.cDefine14, l.cDefine15, l.cDefine16, l.cDefine17, l.cDefine18, l.cDefine19, l.cDefine20
from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID join CM_Material m on m.cGUID = l.cMatGUID
	left join CM_Storehouse s on s.cGUID = l.cStoreGUID
where h.cBillType = '024' and h.iAuditStatus = 1 and h.cCustGUID = :cCustGUID and l.cMatGUID = :subMatGUID
	and (:subStoreGUID is null or l.cStoreGUID = :subStoreGUID) and (:subUnitGUID is null or l.cUnitGUID = :subUnitGUID)
	and (:subBatchGUID is null or l.cBatchGUID = :subBatchGUID) and abs(l.iUnitQTY) - abs(isnull(l.iSettleQTY, 0)) > 0
order by h.dDate, h.cBillCode, l.iNumber
-- updateISettleQTY
update ST_StkRecordLine set iSettleQTY = isnull(iSettleQTY, 0) - case when iUnitQTY < 0 then -abs(cast(:iUnitQTY as decimal(21,6))) else abs(cast(:iUnitQTY as decimal(21,6))) end,
	iSettleTotal = isnull(iSettleTotal, 0) - case when iUnitQTY < 0 then -abs(cast(:iTotal as decimal(21,6))) else abs(cast(:iTotal as decimal(21,6))) end
where cGUID = :csrcLineGUID
-- delRelationDetail
delete from CO_RelationDetail where cDLineID = :cDLineID
-- updateStatus
update ST_StkRecordLine set iSettleFlag = case when abs(isnull(iSettleQTY, 0)) >= abs(iUnitQTY) then '1' else '0' end
where cGUID in (select csrcLineGUID from SA_CSSettleBillLine where cHeadGUID = :cGUID)
-- updateBodyUnit
select concat(l.cUnitGUID, ',', u.cName) as cUnitGUID from SA_CSSettleBillLine l left join CM_Unit u on u.cGUID = l.cUnitGUID
where l.cHeadGUID = ? order by l.iNumber
-- updateAfterAudit
update SA_CSSettleBill set iAuditStatus = 1, cAuditorGUID = :cAuditorGUID, dAuditDate = :dAuditDate, cPosterGUID = :cPosterGUID,
	dAccountDate = :dAccountDate, iYear = :year, iMonth = :month, iAccountflag = 1, cTimeStamp = cast(newid() as varchar(40))
where cGUID = :cGUID
-- updateBodyAfterAudit
update SA_CSSettleBillLine set iAccountflag = 1 where cHeadGUID = :cGUID
-- getLineAccount
select h.cGUID as cStkGUID, l.cGUID as cStkLineGUID, h.cBillType, h.cBillCode, h.dDate, h.cCustGUID, l.cMatGUID, l.cStoreGUID,
	l.cBatchGUID, l.cUnitGUID, l.iQTY, l.iUnitQTY, l.iUnitPrice, l.iAMT, l.iTax, l.iTotal, l.iCost
from SA_CSSettleBill h join SA_CSSettleBillLine l on l.cHeadGUID = h.cGUID where h.cGUID = :cGUID order by l.iNumber
-- updateAfterUnAudit
update SA_CSSettleBill set iAuditStatus = 0, cAuditorGUID = null, dAuditDate = null, cPosterGUID = null, dAccountDate = null,
	iYear = null, iMonth = null, iAccountflag = 0, cTimeStamp = cast(newid() as varchar(40))
where cGUID = :cGUID
-- updateBodyAfterUnAudit
update SA_CSSettleBillLine set iAccountflag = 0 where cHeadGUID = :cGUID
-- cssettle_mainSQL
select b.cGUID, b.iReceiveTotal, c.iCreLimit as iLimitMate,
	(select sum(o.iARTotal - isnull(o.iReceiveTotal, 0)) from SA_CSSettleBill o where o.cCustGUID = b.cCustGUID and o.iAuditStatus = 1) as iPayMentMate
from SA_CSSettleBill b left join CM_Customer c on c.cGUID = b.cCustGUID where b.cGUID = ?
-- valid_AuditStatus
select 1 from SA_CSSettleBill where cGUID = :cGUID and iAuditStatus = 1
-- valid_unAuditStatus
select 1 from SA_CSSettleBill where cGUID = :cGUID and isnull(iAuditStatus, 0) = 0
-- valid_hasPayStop
select 1 from SA_CSSettleBill where cGUID = :cGUID and iPayStop = 1
-- updatePayStopToStop
update SA_CSSettleBill set iPayStop = 1, cTimeStamp = :cTimeStamp where cGUID = :cGUID
-- updatePayStopToPay
update SA_CSSettleBill set iPayStop = 0, cTimeStamp = :cTimeStamp where cGUID = :cGUID
-- get_ChangeRate
select u.iChangeRate from CM_Unit u join CM_Material m on m.cUnitClassGUID = u.cClassGUID where m.cGUID = :cMatGUID and u.cGUID = :cUnitGUID
