-- findInAdjustBill
select ia.cGUID as cJustInId, st.cBillCode as cInVouchCode, st.dDate, ia.cMatGUID, ia.cBatchGUID, ia.iUnitQTY as inqty, ia.iAMT
from ST_StkRecordLine ia join ST_StkRecord st on st.cGUID = ia.cHeadGUID
where st.iRSFlag = 1 and st.iAuditStatus = 1 and ia.iAccountflag = 1 and st.cStoreGUID = ? and ia.cMatGUID = ?
-- getPrecision
select m.cGUID, m.iPrecision from CM_Material m
-- getMaxPrecision
select max(m.iPrecision) as iPrecision from CM_Material m
