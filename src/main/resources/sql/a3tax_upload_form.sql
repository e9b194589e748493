-- getOutputVATInvoice
select h.cGUID, h.dInvoiceDate, h.iYear, h.iMonth, h.cCode, h.cInvoiceCode, h.cCustName, h.cCustTaxNo, h.iNTaxAmount, h.iTaxRate,
	h.iTaxAmount, h.iTaxInvoCat, h.iRedInvo, h.iStatus
from TX_OutputVATInvoice h where h.iYear = :iYear and h.iMonth = :iMonth order by h.cCode, h.cInvoiceCode
-- getOutputVATInvoiceLine
select l.cHeadGUID as cGUID, l.iNumber, l.cMatName, l.cSpec, l.cUnitName, l.iQTY, l.iPrice, l.iAMT, l.iTaxRate, l.iTax
from TX_OutputVATInvoiceLine l join TX_OutputVATInvoice h on h.cGUID = l.cHeadGUID
where h.iYear = :iYear and h.iMonth = :iMonth order by h.cCode, h.cInvoiceCode, l.iNumber
