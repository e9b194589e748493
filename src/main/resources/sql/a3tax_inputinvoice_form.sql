-- exportList
select cGUID, dInvoiceDate, cCode, cInvoiceCode, cSupTaxNo, iNTaxAmount, iTaxRate, iTaxAmount
from TX_InputVATInvoice where (:iYear is null or iYear = :iYear) and (:iMonth is null or iMonth = :iMonth)
