-- tbTbColumns
select COLUMN_NAME as name from INFORMATION_SCHEMA.COLUMNS where upper(TABLE_NAME) = upper(:tableName) order by ORDINAL_POSITION
