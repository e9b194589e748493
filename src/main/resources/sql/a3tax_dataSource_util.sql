-- tbTbColumns
select COLUMN_NAME as name from INFORMATION_SCHEMA.COLUMNS where upper(TABLE_NAME) = upper(:tableName) order by ORDINAL_POSITION
-- inputResult
select 1 from TX_InputVATInvoice where iYear * 100 + iMonth = cast(:condition as int)
-- outputResult
select 1 from TX_OutputVATInvoice where iYear * 100 + iMonth = cast(:condition as int)
-- cashResult
select 1 from CA_CashStatement where iYear * 100 + iMonth = cast(:condition as int)
-- corpResult
select 1 from CA_CorpStatement where iYear * 100 + iMonth = cast(:condition as int)
