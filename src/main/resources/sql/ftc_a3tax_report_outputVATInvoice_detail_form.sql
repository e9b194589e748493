-- tmpData
select h.cGUID, :userID as user_cguid, :src as src, h.dInvoiceDate, h.cCode, h.cInvoiceCode, h.cCustGUID, h.cCustName, h.cCustTaxNo,
	h.iNTaxAmount, h.iTaxAmount, h.iTaxRate, h.iTaxInvoCat, h.iRedInvo, h.iStatus, h.iDataSource
from TX_OutputVATInvoice h where h.dInvoiceDate >= :dBeginDate and h.dInvoiceDate <= :dEndDate
-- search
select l.cGUID, h.cGUID as cHeadGUID, h.dInvoiceDate, h.cCode, h.cInvoiceCode, h.cCustName, h.cCustTaxNo, l.cMatGUID, l.cMatCode, l.cMatName,
	l.cSpec, l.cUnitName, l.iQTY, l.iPrice, l.iTaxRate, l.iAMT, l.iTax, l.iTotal, cast(h.iDataSource as varchar) as iDataSource
from TMP_A3_OutputVATInvoice h join TX_OutputVATInvoiceLine l on l.cHeadGUID = h.cGUID
where h.user_cguid = :userID and h.src = 0 order by h.dInvoiceDate, h.cCode, h.cInvoiceCode, l.cMatCode
