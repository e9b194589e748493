-- Inventory-account settings (013): the rows of IA_MaterialAccount.

-- getOriAcctData
-- the setting with the same material, class, business type and store (the caller appends those clauses)
select cGUID from IA_MaterialAccount where 1 = 1

-- getMatClassWithMat
-- the class of a material
select cMatCGUID from CM_Material where cGUID = ?

-- checkTimeStamp
-- the stored version of a setting
select cTimeStamp from IA_MaterialAccount where cGUID = ?
