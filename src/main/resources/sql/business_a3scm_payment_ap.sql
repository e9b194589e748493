-- Payments (015, cFlag AP): the current period, a supplier's balance, a user's list template.

-- getPeriod
-- the year and month the subsystem (value: SC) started in
select iYear as iInitYear, iMonth as iInitMonth from CO_SysInit where cSubSysCode = ?

-- getPeriodDate
-- the dates of a period (values: year, month)
select dBeginDate, dEndDate from GL_Period where iYear = ? and iMonth = ? and iLeaf = 1

-- get_payBalacne
-- what is still owed to the supplier: its audited AP vouchers and audited bills, less its payments
select coalesce((select sum(iPayableAMT) from AP_APVoucher where cFlag = 'AP' and iAuditStatus = 1 and cSupGUID = :cSupGUID), 0)
	+ coalesce((select sum(l.iTotal) from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
		where h.iAuditStatus = 1 and h.cSupGUID = :cSupGUID), 0)
	- coalesce((select sum(iPayAMT) from AP_Payment where cFlag = 'AP' and cSupGUID = :cSupGUID), 0) as iBalance

-- insertTPLConfig
-- the user's list template of the subsystem
insert into AP_TPLConfig (cGUID, cUserGUID, cSubSysCode, cTPLGUID) values (:CGUID, :CUSERGUID, :cSubSysCode, :CTPLGUID)
