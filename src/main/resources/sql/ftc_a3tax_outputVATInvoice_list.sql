-- exportList
select tt.cGUID, tt.dInvoiceDate, tt.cCode, tt.cInvoiceCode, tt.cCustName, tt.cCustTaxNo, tt.iNTaxAmount, tt.iTaxRate, tt.iTaxAmount,
	tt.iNTaxAmount + tt.iTaxAmount as iMTotal, tt.iTaxInvoCat, tt.iRedInvo, tt.iStatus, cast(tt.iDataSource as varchar) as iDataSource, tt.cRemark
from TX_OutputVATInvoice tt where tt.iYear = :iYear and tt.iMonth = :iMonth order by tt.dInvoiceDate, tt.cCode, tt.cInvoiceCode
-- exportListSum
select '合计' as dInvoiceDate, sum(tt.iNTaxAmount) as iNTaxAmount, sum(tt.iTaxAmount) as iTaxAmount, sum(tt.iNTaxAmount + tt.iTaxAmount) as iMTotal
from TX_OutputVATInvoice tt where tt.iYear = :iYear and tt.iMonth = :iMonth
-- exportLine
select tt.cGUID, tt.dInvoiceDate, tt.cCode, tt.cInvoiceCode, tt.cCustName, l.iNumber, l.cMatCode, l.cMatName, l.cSpec, l.cUnitName, l.iQTY,
	l.iPrice, l.iTaxPrice, l.iAMT, l.iTaxRate, l.iTax, l.iTotal, cast(l.iLineType as varchar) as iLineType,
	cast(l.iDataSource as varchar) as iDataSource, l.iQTYPrcs, l.iPricePrcs, l.iTaxPricePrcs
from TX_OutputVATInvoice tt join TX_OutputVATInvoiceLine l on l.cHeadGUID = tt.cGUID
where tt.iYear = :iYear and tt.iMonth = :iMonth order by tt.dInvoiceDate, tt.cCode, tt.cInvoiceCode, l.iNumber
-- exportLineSum
select '合计' as dInvoiceDate, sum(l.iAMT) as iAMT, sum(l.iTax) as iTax, sum(l.iTotal) as iTotal
from TX_OutputVATInvoice tt join TX_OutputVATInvoiceLine l on l.cHeadGUID = tt.cGUID where tt.iYear = :iYear and tt.iMonth = :iMonth
