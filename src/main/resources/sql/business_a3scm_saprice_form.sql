-- getMatByCode
-- the material whose code was typed in the price grid: key, names, sale unit and sale price
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, m.cSaUGUID as cUnitGUID, u.cName as cUnitName, m.iSalPrice
from CM_Material m left join CM_Unit u on u.cGUID = m.cSaUGUID where m.cMatCode = :code
-- matList
select m.cMatCode, m.cMatName, m.cSpec from CM_Material m where m.iStatus = 1 order by m.cMatCode
