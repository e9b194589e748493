-- getInitBankBookPara
select cGUID, cBankAccGUID from CA_InitBankBookPara order by cBankAccGUID
-- getCashBalanceData
select t.cPeriod, t.iBalance from (select cast(:condition as varchar(6)) as cPeriod,
	coalesce(sum(s.iDebitAMT), 0) - coalesce(sum(s.iCreditAMT), 0) as iBalance
	from CA_CashStatement s where s.iYear * 100 + s.iMonth <= cast(:condition as int)) t
where t.iBalance <> 0 or :iZeroFlag = '1'
-- getBankBalanceData
select b.cBankAccGUID, cast(:condition as varchar(6)) as cPeriod, coalesce(sum(s.iDebitAMT), 0) - coalesce(sum(s.iCreditAMT), 0) as iBalance
from CA_InitBankBookPara b left join CA_CorpStatement s on s.cBankAccGUID = b.cBankAccGUID and s.iYear * 100 + s.iMonth <= cast(:condition as int)
group by b.cBankAccGUID having coalesce(sum(s.iDebitAMT), 0) - coalesce(sum(s.iCreditAMT), 0) <> 0 or :iZeroFlag = '1'
order by b.cBankAccGUID
