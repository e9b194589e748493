-- batchCheck
update ST_StkRecord set iAuditStatus = case when :cAuditorGUID is null then 0 else 1 end, cAuditorGUID = :cAuditorGUID,
	cTimeStamp = coalesce(:cTimeStamp, cast(newid() as varchar(40)))
where cGUID = :cGUID
-- matByCode
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, m.cUnitGUID from CM_Material m where m.cMatCode = :code and m.iStatus = 1
-- matPrompt
select cMatCode, cMatName, cSpec from CM_Material where iStatus = 1
-- getCustCred
select iCreLimit, iCreDate from CM_Customer where cGUID = :cCustGUID
-- getLowPrice
select m.iLowPrice * isnull(l.iChangeRate, 1) as iLowPrice, l.iUnitPrice, m.cMatCode, m.cMatName, u.cName as cUnitName
from ST_StkRecordLine l join CM_Material m on m.cGUID = l.cMatGUID left join CM_Unit u on u.cGUID = l.cUnitGUID
where l.cHeadGUID = :cGUID order by l.iNumber
-- getDebtAMT
select isnull(sum(iARTotal - isnull(iReceiveTotal, 0)), 0) as iDebtAMT from SA_CSSettleBill where cCustGUID = :cCustGUID and iAuditStatus = 1
-- getSumTotal
select isnull(sum(iTotal), 0) as iSumTotal from ST_StkRecordLine where cHeadGUID = :cGUID
-- getLgstAge
select max(datediff(day, dDate, :dDate)) as iAge from SA_CSSettleBill
where cCustGUID = :cCustGUID and iAuditStatus = 1 and iARTotal > isnull(iReceiveTotal, 0)
-- fromOutList
select l.cGUID, l.cGUID as csrcLineGUID, h.cGUID as csrcHeadGUID, h.cTimeStamp as srcTimeStamp, h.cCustGUID, l.cStoreGUID, h.cDeptGUID,
	h.cEmpGUID, h.cMobile, l.cMatGUID, m.cMatCode, m.cMatName, l.cUnitGUID, l.iChangeRate, m.iPrecision,
	l.iUnitQTY - isnull(l.iSettleQTY, 0) - isnull(l.iReturnTotal, 0) as iUnitQTY, l.iTaxRate, l.iTaxPrice, l.iUnitPrice
from ST_StkRecordLine l join ST_StkRecord h on h.cGUID = l.cHeadGUID join CM_Material m on m.cGUID = l.cMatGUID
where h.cBillType = '023' and h.iAuditStatus = 1
