-- The account settings of a supplier, customer or material, one row per setting kind (setName), for AcctUtil's ordered look-up.

-- APLinarAcct
-- a supplier's own setting (供应商) and its class's (供应商类别)
select l.cSetName as setName, l.* from CM_Supplier s
	join AP_AcctSetLine l on (l.cSetName = '供应商' and l.cCurrentGUID = s.cGUID) or (l.cSetName = '供应商类别' and l.cCurrentGUID = s.cClassGUID)
where s.cGUID = ?

-- ARLinarAcct
-- a customer's own setting (客户) and its class's (客户类别)
select l.cSetName as setName, l.* from CM_Customer c
	join AP_AcctSetLine l on (l.cSetName = '客户' and l.cCurrentGUID = c.cGUID) or (l.cSetName = '客户类别' and l.cCurrentGUID = c.cClassGUID)
where c.cGUID = ?

-- LinarAcct_M
-- a material's own setting (物品) and its class's (物品类别)
select l.cSetName as setName, l.* from CM_Material m
	join AP_AcctSetLine l on (l.cSetName = '物品' and l.cCurrentGUID = m.cGUID) or (l.cSetName = '物品类别' and l.cCurrentGUID = m.cMatCGUID)
where m.cGUID = ?
