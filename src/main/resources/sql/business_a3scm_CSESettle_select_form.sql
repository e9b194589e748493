-- getOutLines
select s.cGUID as cguid, r.cBillCode, r.dDate, s.cMatGUID, s.iUnitQTY - isnull(s.iSettleQTY, 0) as iUnitQTY, cast(m.iBatchFlag as varchar(2)) as iBatchFlag
from ST_StkRecordLine s join ST_StkRecord r on r.cGUID = s.cHeadGUID join CM_Material m on m.cGUID = s.cMatGUID
where r.cBillType = '020' and r.iAuditStatus = 1 and s.iUnitQTY - isnull(s.iSettleQTY, 0) <> 0
order by r.dDate, r.cBillCode, s.iNumber
-- getInLine
select s.cGUID, r.cBillCode, r.cSupGUID, r.cStoreGUID, s.cMatGUID, s.iUnitQTY - isnull(s.iSettleQTY, 0) as iUnitQTY, r.cTimeStamp as srcTimeStamp
from ST_StkRecordLine s join ST_StkRecord r on r.cGUID = s.cHeadGUID where s.cGUID = :cGUID
