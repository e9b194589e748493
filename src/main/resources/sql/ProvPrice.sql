-- subsearch_mater
-- the material's purchase details for the supplier-price form: tax rate, purchase unit (else its unit) and name,
-- precision, reference purchase price and highest price
select m.iTaxRate, isnull(m.cPuUnitGUID, m.cUnitGUID) as cUnitGUID, u.cName as cUnitName, m.iPrecision, m.iRefPrice as iPurPrice,
	m.iMaxPrice
from CM_Material m left join CM_Unit u on u.cGUID = isnull(m.cPuUnitGUID, m.cUnitGUID) where m.cGUID = :cMatGUID
-- subsearchprice
-- the supplier's last prices for the material, from its latest audited purchase receipt (supplier, then material)
select top 1 l.iUnitPrice as iLastUnitPrice, l.iTaxPrice as iLastTaxPrice
from ST_StkRecord t join ST_StkRecordLine l on l.cHeadGUID = t.cGUID
where t.cSupGUID = :cSupGUID and l.cMatGUID = :cMatGUID and t.cBillType = '010' and t.iAuditStatus = 1
order by t.dDate desc, t.cTimeStamp desc
-- subsearch
-- the supplier's price lines for the material, by starting quantity
select sp.cGUID, sp.cHeadGUID, sp.iFromOrdQTY, sp.iToOrdQTY, sp.iPerTaxRate, sp.iUnitPrice, sp.iTaxPrice
from PU_Price p join PU_SupplierPrice sp on sp.cHeadGUID = p.cGUID
where p.cMatGUID = :cMatGUID and p.cSupGUID = :cSupGUID order by sp.iFromOrdQTY
-- getFirst
-- the price header of the material and supplier, with its first line's range (material, supplier)
select top 1 p.cGUID as cHeadGUID, sp.iFromOrdQTY, sp.iToOrdQTY
from PU_Price p left join PU_SupplierPrice sp on sp.cHeadGUID = p.cGUID
where p.cMatGUID = :cMatGUID and p.cSupGUID = :cSupGUID order by sp.iFromOrdQTY
-- getLast
-- the line with the highest end quantity (material, supplier)
select top 1 sp.cGUID, sp.cHeadGUID, sp.iFromOrdQTY, sp.iToOrdQTY
from PU_Price p join PU_SupplierPrice sp on sp.cHeadGUID = p.cGUID
where p.cMatGUID = :cMatGUID and p.cSupGUID = :cSupGUID order by sp.iToOrdQTY desc
-- existRecordOfnull
-- the line without an end quantity (material, supplier)
select sp.cGUID, sp.cHeadGUID, sp.iFromOrdQTY from PU_Price p join PU_SupplierPrice sp on sp.cHeadGUID = p.cGUID
where p.cMatGUID = :cMatGUID and p.cSupGUID = :cSupGUID and sp.iToOrdQTY is null
-- existSameRecord
-- the line with the same start and end quantity (material, supplier, start, end)
select sp.cGUID, sp.cHeadGUID, sp.iPerTaxRate from PU_Price p join PU_SupplierPrice sp on sp.cHeadGUID = p.cGUID
where p.cMatGUID = :cMatGUID and p.cSupGUID = :cSupGUID and sp.iFromOrdQTY = :iFromOrdQTY and sp.iToOrdQTY = :iToOrdQTY
-- existSameRecord1
-- the line with the same start and no end quantity (material, supplier, start)
select sp.cGUID, sp.cHeadGUID, sp.iPerTaxRate from PU_Price p join PU_SupplierPrice sp on sp.cHeadGUID = p.cGUID
where p.cMatGUID = :cMatGUID and p.cSupGUID = :cSupGUID and sp.iFromOrdQTY = :iFromOrdQTY and sp.iToOrdQTY is null
-- existRecord
-- a line whose range [start, end) overlaps the new one: a line with an end (material, supplier, start, start, end, end,
-- start, end), or a line without one that starts before the new end (material, supplier, start, start, end)
select sp.cGUID from PU_Price p join PU_SupplierPrice sp on sp.cHeadGUID = p.cGUID
where p.cMatGUID = :cMatGUID and p.cSupGUID = :cSupGUID and sp.iToOrdQTY is not null
	and ((sp.iFromOrdQTY <= :iFrom and sp.iToOrdQTY > :iFrom) or (sp.iFromOrdQTY < :iTo and sp.iToOrdQTY >= :iTo)
		or (sp.iFromOrdQTY >= :iFrom and sp.iToOrdQTY <= :iTo))
union all
select sp.cGUID from PU_Price p join PU_SupplierPrice sp on sp.cHeadGUID = p.cGUID
where p.cMatGUID = :cMatGUID and p.cSupGUID = :cSupGUID and sp.iToOrdQTY is null
	and (sp.iFromOrdQTY <= :iFrom or (sp.iFromOrdQTY >= :iFrom and sp.iFromOrdQTY < :iTo))
