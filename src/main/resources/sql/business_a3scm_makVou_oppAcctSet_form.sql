-- The opposite-account settings form (013): its grid look-ups (GridRefer_Mat and GridRefer sqlid).

-- referMat
-- a material by code, with its class
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cMatCGUID as cMatClassGUID, c.cName as cMatClassName
from CM_Material m left join CM_MatClass c on c.cGUID = m.cMatCGUID
where m.cMatCode = ?

-- referAccount
-- an opposite account by code
select cGUID as cOppAccountGUID, cCode as cOppAccountCode, cName as cOppAccountName from GL_Account where cCode = ?
