-- The payment form (015): the bills to settle, defaults of the supplier, the list template (sqlid properties).

-- getBillList
-- the supplier's audited AP vouchers (kind 081), bills and consignment settlements (340) with something left to pay
select * from (
	select b.cVouGUID, b.cVouCode, b.dVouDate, b.cVouKind, b.iVouAMT,
		b.iVouAMT - coalesce((select sum(l.iAMT) from AP_PaymentLine l where l.cVouGUID = b.cVouGUID), 0) as iBalanceAMT
	from (select cGUID as cVouGUID, cVouCode, dVouDate, '081' as cVouKind, iPayableAMT as iVouAMT from AP_APVoucher
			where cFlag = 'AP' and iAuditStatus = 1 and cSupGUID = :cSupGUID
		union all select h.cGUID, h.cBillCode, h.dDate, h.cBillType, (select sum(l.iTotal) from ST_StkRecordLine l where l.cHeadGUID = h.cGUID)
			from ST_StkRecord h where h.iAuditStatus = 1 and h.cSupGUID = :cSupGUID
		union all select h.cGUID, h.cBillCode, h.dDate, '340', (select sum(l.iTotal) from PU_CSESettleBillLine l where l.cHeadGUID = h.cGUID)
			from PU_CSESettleBill h where h.iAuditStatus = 1 and h.cSupGUID = :cSupGUID) b) t
where t.iBalanceAMT <> 0
order by t.dVouDate, t.cVouCode

-- getEmpDept
-- the supplier's employee and department
select cEmpGUID, cDeptGUID from CM_Supplier where cGUID = :cSupGUID

-- getDepartment
-- the employee's department
select cDeptGUID from CM_Employee where cGUID = :cEmpGUID

-- updateTPLConfig
-- the user's list template of the subsystem (no row changed: none kept yet)
update AP_TPLConfig set cTPLGUID = :CTPLGUID where cUserGUID = :CUSERGUID and cSubSysCode = :cSubSysCode
