-- getInputVATInvoice
select cGUID, dInvoiceDate, iYear, iMonth, cCode, cInvoiceCode, cSupGUID, cSupTaxNo, iNTaxAmount, iTaxRate, iTaxAmount, iTaxInvoCat,
	iRedInvo, iStatus
from TX_InputVATInvoice where iYear * 100 + iMonth = cast(:condition as int) order by cCode, cInvoiceCode
-- getOutputVATInvoice
select cGUID, dInvoiceDate, iYear, iMonth, cCode, cInvoiceCode, cCustName, cCustTaxNo, iNTaxAmount, iTaxRate, iTaxAmount, iTaxInvoCat,
	iRedInvo, iStatus
from TX_OutputVATInvoice where iYear * 100 + iMonth = cast(:condition as int) order by cCode, cInvoiceCode
-- getCashStatement
select cGUID, dDate, cSummary, iDebitAMT, iCreditAMT from CA_CashStatement
where iYear * 100 + iMonth = cast(:condition as int) order by dDate, cGUID
-- getCorpStatement
select cGUID, cBankAccGUID, dDate, cSummary, iDebitAMT, iCreditAMT from CA_CorpStatement
where iYear * 100 + iMonth = cast(:condition as int) order by cBankAccGUID, dDate, cGUID
