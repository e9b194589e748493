-- matLoad
-- the header of the quantity-discount form: the material's names, sale unit, sale price and precision
select m.cMatName, m.cSpec, u.cName as cUnitName, m.cSaUGUID as cUnitGUID, m.iSalPrice, m.iPrecision
from CM_Material m left join CM_Unit u on u.cGUID = m.cSaUGUID where m.cGUID = :cMatGUID
-- projLoad
-- the customer's quantity discounts for the material, by starting quantity
select d.cGUID, d.cCustGUID, d.cMatGUID, d.cUnitGUID, d.iQtyFrom, d.iQtyTo, d.iDisRate from SA_MatDisRate d
where d.cCustGUID = :cCustGUID and d.cMatGUID = :cMatGUID order by d.iQtyFrom
-- save
insert into SA_MatDisRate (cGUID, cCustGUID, cMatGUID, cUnitGUID, iQtyFrom, iQtyTo, iDisRate)
values (:cGUID, :cCustGUID, :cMatGUID, :cUnitGUID, :iQtyFrom, :iQtyTo, :iDisRate)
