-- search
select replacepart1, sum(t2.iQTY) as iMatQTY, case when sum(t2.iQTY) <> 0 then sum(t2.iAMT_discount) / sum(t2.iQTY) end as iAvgPrice,
	sum(t2.iAMT_discount) as iAMT, sum(t2.iTax_discount) as iTax, sum(t2.iTotal_discount) as iTotal
from TMP_A3_OutputVATInvoice t1 join TX_OutputVATInvoiceLine t2 on t2.cHeadGUID = t1.cGUID
	left join CM_Customer t3 on t3.cGUID = t1.cCustGUID left join CM_CustomerClass t4 on t4.cGUID = t3.cClassGUID
	left join CM_Material t5 on t5.cGUID = t2.cMatGUID left join CM_MatClass t6 on t6.cGUID = t5.cMatCGUID
	left join CM_Area t7 on t7.cGUID = t3.cAreaID
where t1.user_cguid = :userID and t1.src = 1 group by replacepart2 order by replacepart3
-- formatConfig
select f.cItemGUID, f.iVisible from CM_FormatConfig f where f.cFormID = :cFormID and f.cPKID = :cPKID order by f.iNumber
-- getCguid
select h.cGUID, cast(h.iDataSource as varchar) as iDataSource from TX_OutputVATInvoice h where h.cCode = :cCode and h.cInvoiceCode = :cInvoiceCode
