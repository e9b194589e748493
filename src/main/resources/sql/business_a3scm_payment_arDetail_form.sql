-- The receipt form (015, the AR side of the payment form; cSupGUID holds the customer, as in business_a3scm_payment_ar).
-- Its getDepartment and updateTPLConfig are the payment form's (business_a3scm_payment_apDetail_form): no partner in them.

-- getBillList
-- the customer's audited AR vouchers (kind 086), sales and retail bills and consignment settlements (350) with something
-- left to receive
select * from (
	select b.cVouGUID, b.cVouCode, b.dVouDate, b.cVouKind, b.iVouAMT,
		b.iVouAMT - coalesce((select sum(l.iAMT) from AP_PaymentLine l where l.cVouGUID = b.cVouGUID), 0) as iBalanceAMT
	from (select cGUID as cVouGUID, cVouCode, dVouDate, '086' as cVouKind, iPayableAMT as iVouAMT from AP_APVoucher
			where cFlag = 'AR' and iAuditStatus = 1 and cSupGUID = :cSupGUID
		union all select h.cGUID, h.cBillCode, h.dDate, h.cBillType, (select sum(l.iTotal) from ST_StkRecordLine l where l.cHeadGUID = h.cGUID)
			from ST_StkRecord h where h.iAuditStatus = 1 and h.cCustGUID = :cSupGUID and h.cBillType in ('020', '022', '025', '026')
		union all select h.cGUID, h.cBillCode, h.dDate, '350', h.iARTotal
			from SA_CSSettleBill h where h.iAuditStatus = 1 and h.cCustGUID = :cSupGUID) b) t
where t.iBalanceAMT <> 0
order by t.dVouDate, t.cVouCode

-- getEmpDept
-- the customer's employee and department
select cEmpGUID, cDeptGUID from CM_Customer where cGUID = :cSupGUID
