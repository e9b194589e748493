-- tmpData
select h.cGUID, :userID as user_cguid, :src as src, h.dInvoiceDate, h.cCode, h.cInvoiceCode, h.cCustGUID, h.cCustName, h.cCustTaxNo,
	h.iNTaxAmount, h.iTaxAmount, h.iTaxRate, h.iTaxInvoCat, h.iRedInvo, h.iStatus, h.iDataSource
from TX_OutputVATInvoice h where h.dInvoiceDate >= :dBeginDate and h.dInvoiceDate <= :dEndDate
