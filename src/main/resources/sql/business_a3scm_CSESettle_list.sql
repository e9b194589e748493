-- batchCheck
update PU_CSESettleBill set cAuditorGUID = :cAuditorGUID, iAuditStatus = case when cast(:cAuditorGUID as varchar(40)) is null then 0 else 1 end,
	dAuditDate = case when cast(:cAuditorGUID as varchar(40)) is null then null else current_date end,
	cTimeStamp = isnull(cast(:cTimeStamp as varchar(40)), cTimeStamp)
where cGUID = :cGUID
-- billList
select b.cGUID, b.cBillCode, b.cBillType, b.iNumber, b.dDate, b.cSupGUID, b.iAuditStatus, b.iPrintCount, b.cTimeStamp
from PU_CSESettleBill b
where (cast(:iAuditStatus as int) is null or b.iAuditStatus = cast(:iAuditStatus as int))
	and (b.cSupGUID in (:right_cSupGUID) or concat('', :right_cSupGUID) = '')
-- printList
select b.cGUID, b.cBillCode, cast((select count(*) from PU_CSESettleBillLine l where l.cHeadGUID = b.cGUID) as int) as acctDetailSize
from PU_CSESettleBill b
where (cast(:iAuditStatus as int) is null or b.iAuditStatus = cast(:iAuditStatus as int))
	and (b.cSupGUID in (:right_cSupGUID) or concat('', :right_cSupGUID) = '')
