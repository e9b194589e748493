-- The inventory-account settings form (013): its grid look-ups (GridRefer sqlid), a code typed in a cell into the row.

-- referMat
-- a material by code, with its class
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cMatCGUID as cMatClassGUID, c.cName as cMatClassName
from CM_Material m left join CM_MatClass c on c.cGUID = m.cMatCGUID
where m.cMatCode = ?

-- referAccount
-- a stock account by code
select cGUID as cMatAccountGUID, cCode as cMatAccountCode, cName as cMatAccountName from GL_Account where cCode = ?
