-- getMaterial
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, u.cName as cUnitName, m.iTaxRate, m.iPrecision
from CM_Material m left join CM_Unit u on u.cGUID = m.cUnitGUID where m.cMatCode = :cMatCode
-- matPrompt
select m.cMatCode, m.cMatName, m.cSpec from CM_Material m where m.iStatus = 1 order by m.cMatCode
-- getCustomer
select c.cName as cCustName, c.cRegCode as cCustTaxNo from CM_Customer c where c.cGUID = :cCustGUID
