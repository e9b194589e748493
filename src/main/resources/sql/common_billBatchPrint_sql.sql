-- getPrintInfo
select p.cAccountGUID, p.cPatternGUID, p.cMainSql, p.cDetailSql from PT_BillPrintInfo p where p.cTplCode = :print_tplcode
