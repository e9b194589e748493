-- check_hasCash
select 1 from AP_PaymentLine l join AP_Payment p on p.cGUID = l.cHeadGUID
where l.cVouGUID = :cGUID and isnull(p.cInvGUID, '') <> :cGUID
-- check_isChecked
select 1 from ST_StkRecord where cGUID = :cGUID and iAuditStatus = 1
-- check_isVouched
select 1 from CO_RelationMain where cSMainID = :cGUID and cCreateType in ('1130', '1140', '1150')
-- check_isReturn
select 1 from ST_StkRecordLine r join ST_StkRecordLine l on r.csrcLineGUID = l.cGUID where l.cHeadGUID = :cGUID
-- check_isHasPay
select 1 from AP_PaymentLine where cVouGUID = :cGUID
-- check_isStoped
select 1 from ST_StkRecord where cGUID = :cGUID and iPayStop = 1
-- check_hasBatch1
select 1 from ST_CurAccount where cMatID = :cMatGUID and cStoreGUID = :cStoreGUID and iCurQuan > 0 and isnull(cBatchGUID, '') <> ''
-- check_hasBatch2
select 1 from CM_Material where cGUID = :cMatGUID and iBatchFlag = 1
