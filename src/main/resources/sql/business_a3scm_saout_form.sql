-- SQL the sales out/in bill form names in its plug-in properties.

-- unitOptions
-- the active units of the material's unit class (the row's unit drop-down)
select c.cGUID as code, c.cName as name from CM_Unit c join CM_Material m on m.cUnitClassGUID = c.cClassGUID
where m.cGUID = :cMatGUID and c.iStatus = 1
order by c.iChangeRate

-- storeRefer
-- a store by its code, among the stores the user may see (no rights set: all)
select s.cGUID as cStoreGUID, s.cCode as cStoreCode, s.cName as cStoreName, s.iCtrlStoreQTY as isOrNotCtrlStore
from CM_Storehouse s
where s.cCode = :code and (s.cGUID in (:right_cStorGUID)) is not false

-- storePrompt
-- the stores offered while typing (cGUIDs: the stores the user may see)
select s.cCode, s.cName from CM_Storehouse s where (s.cGUID in (:cGUIDs)) is not false order by s.cCode
