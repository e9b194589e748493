-- updatePayAMT
select isnull((select sum(l.iTotal) from PU_CSESettleBill b join PU_CSESettleBillLine l on l.cHeadGUID = b.cGUID
		where b.cSupGUID = :cSupGUID and b.iAuditStatus = 1), 0)
	- isnull((select sum(p.iPayAMT) from AP_Payment p where p.cSupGUID = :cSupGUID and p.cFlag = 'AP' and p.iAuditStatus = 1), 0) as iPayAMT
