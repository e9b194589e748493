-- loadcTimeStamp
select cTimeStamp from ST_StkRecord where cGUID = :cGUID
-- mainLoadSql
select h.cGUID, h.cBillCode, h.cCustGUID, c.iCreLimit as iLimitMate,
	(select sum(b.iARTotal - isnull(b.iReceiveTotal, 0)) from SA_CSSettleBill b where b.cCustGUID = h.cCustGUID and b.iAuditStatus = 1) as iPayMentMate
from ST_StkRecord h left join CM_Customer c on c.cGUID = h.cCustGUID where h.cGUID = ?
-- subLoadSql
select l.cGUID, l.iNumber, l.cMatGUID, m.cMatCode, m.cMatName, l.cStoreGUID, l.cBatchGUID, l.iUnitQTY, l.iTaxPrice, l.iTotal, l.iSettleQTY
from ST_StkRecordLine l left join CM_Material m on m.cGUID = l.cMatGUID where l.cHeadGUID = ? order by l.iNumber
