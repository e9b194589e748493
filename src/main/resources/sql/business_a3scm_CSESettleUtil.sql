-- loadcTimeStamp
select b.cTimeStamp from PU_CSESettleBill b where b.cGUID = :cGUID
-- billallpay
select 1 as iAllPay from PU_CSESettleBillLine l where l.cHeadGUID = :cGUID group by l.cHeadGUID having sum(isnull(l.iPayAMT, 0)) >= sum(isnull(l.iTotal, 0))
-- nopaymoney
select sum(isnull(l.iTotal, 0)) - sum(isnull(l.iPayAMT, 0)) as iNoPayAMT from PU_CSESettleBillLine l where l.cHeadGUID = :cGUID
-- changeSettleAssist
select s.cGUID, s.iUnitQTY - isnull(s.iSettleQTY, 0) as balanceQTY
from ST_StkRecordLine s join ST_StkRecord r on r.cGUID = s.cHeadGUID
where r.cBillType in ('013', '014') and isnull(s.iSettleQTY, 0) <> 0
-- searchSettleInfo
select s.cGUID, s.iUnitQTY, isnull(s.iSettleQTY, 0) as iSettleQTY from ST_StkRecordLine s
where s.cGUID in (select a.cSettleObjectLineGUID from ST_CSESettleBillAssistLine a where a.cSettlebillGUID = :cGUID)
