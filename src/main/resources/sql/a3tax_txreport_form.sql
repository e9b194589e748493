-- deleteCell
delete from TX_RptCell where cReportId = :cGUID
-- deleteFormula
delete from TX_RptFormula where cReportId = :cGUID
-- selectTemplate
select * from TX_PubTemplate where cGUID = :cGUID
-- selectRptByName
select r.cGUID from TX_Report r join TX_PubTemplate t on t.cReportName = r.cReportName where t.cGUID = :cGUID
-- insertRpt
insert into TX_Report (cGUID, cReportName, cLabels, iType, cTaxCategoryGUID, cCreator) values (:cGuid, :cReportName, :cLabels, :iType, :cTaxCategoryGUID, :cCreator)
-- getCategoryId
select listagg(cGUID, ''',''') within group (order by cCode) from TX_TaxCategory
-- getCellData
select '_' + cCellId + '_' as cCellId, cData from TX_CellHistory where cReportHisId = :cGUID
