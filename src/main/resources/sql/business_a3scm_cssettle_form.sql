-- batchCheck
update SA_CSSettleBill set iAuditStatus = case when :cAuditorGUID is null then 0 else 1 end, cAuditorGUID = :cAuditorGUID,
	dAuditDate = :dAuditDate, cPosterGUID = :cPosterGUID, dAccountDate = :dAccountDate,
	iAccountflag = case when :cAuditorGUID is null then 0 else 1 end, cTimeStamp = coalesce(:cTimeStamp, cast(newid() as varchar(40)))
where cGUID = :cGUID
-- getCustCred
select iCreLimit, iCreDate from CM_Customer where cGUID = :cCustGUID
-- getDebtAMT
select isnull(sum(iARTotal - isnull(iReceiveTotal, 0)), 0) as iDebtAMT from SA_CSSettleBill
where cCustGUID = :cCustGUID and iAuditStatus = 1 and cGUID <> isnull(:cGUID, '')
-- getSumTotal
select iARTotal as iSumTotal from SA_CSSettleBill where cGUID = :cGUID
-- getLgstAge
select max(datediff(day, dDate, :dDate)) as iAge from SA_CSSettleBill
where cCustGUID = :cCustGUID and iAuditStatus = 1 and iARTotal > isnull(iReceiveTotal, 0)
-- matRef
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cUnitGUID, u.cName as cUnitName, m.iTaxRate, m.iPrecision, m.iSubUnit, m.iBatchFlag
from CM_Material m left join CM_Unit u on u.cGUID = m.cUnitGUID where m.cMatCode = ? and m.iStatus = 1
-- matPrompt
select cMatCode, cMatName from CM_Material where iStatus = 1
-- matByCode
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cUnitGUID, m.iPrecision from CM_Material m where m.cMatCode = :code and m.iStatus = 1
-- batchPrompt
select cBatchGUID, dProDate, iGuaranteePeriod, dOverDate, iCurQuan from ST_CurAccount where iCurQuan > 0
-- unitOptions
select u.cGUID as code, u.cName as name from CM_Unit u join CM_Material m on m.cUnitClassGUID = u.cClassGUID
where m.cGUID = :cMatGUID and u.iStatus = 1 order by u.iChangeRate
-- custInfo
select c.cName as cCustName, c.iCreLimit as iLimitMate, c.iCreDate from CM_Customer c where c.cGUID = :cCustGUID
-- fromOutList
select l.cGUID, l.cGUID as csrcLineGUID, h.cGUID as csrcHeadGUID, h.cTimeStamp as srcTimeStamp, h.cCustGUID, l.cStoreGUID, h.cDeptGUID,
	l.cMatGUID, m.cMatCode, m.cMatName, l.cUnitGUID, l.iChangeRate, m.iPrecision, l.iUnitQTY - isnull(l.iSettleQTY, 0) as iUnitQTY,
	l.iTaxRate, l.iTaxPrice, l.iUnitPrice, h.cBillType as cSourceType
from ST_StkRecordLine l join ST_StkRecord h on h.cGUID = l.cHeadGUID join CM_Material m on m.cGUID = l.cMatGUID
where l.cGUID = :cGUID and h.iAuditStatus = 1
