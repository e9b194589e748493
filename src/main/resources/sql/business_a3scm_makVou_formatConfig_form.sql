-- The grid column-format dialog (013 IaFormatConfigPlugin): the items a material class adds (sqlid, sum_sqlid).

-- getClassItems
-- the free items (colour, size, ...) the materials of the class carry, shown; cDefine1 ties them to the class
select distinct f.cIDFieldName as cItemGUID, f.cName as cItemName, '1' as iVisible, cast(:cClassGUID as varchar(40)) as cDefine1
from CM_FreeTypeDefine f join CM_MatFreeDefine d on d.cFreeTypeGUID = f.cGUID join CM_Material m on m.cGUID = d.cMatGUID
where m.cMatCGUID = :cClassGUID

-- getClassSumItems
-- the same items as code:flag pairs of the sum column: flag 0, text can't be summed (the cell is locked)
select distinct f.cIDFieldName as code, '0' as name
from CM_FreeTypeDefine f join CM_MatFreeDefine d on d.cFreeTypeGUID = f.cGUID join CM_Material m on m.cGUID = d.cMatGUID
where m.cMatCGUID = :cClassGUID
