-- nformatConfig
select f.cItemGUID, f.cItemName, f.cItemVName, f.iVisible from CM_FormatConfig f where f.cFormID = ? and f.cPKID = ? order by f.iNumber
-- getGeneralLedger
select g.cMatGUID, m.cMatCode, m.cMatName, m.cSpec, u.cName as cUnitName, s.cName, g.iInQTY,
	case when g.iInQTY <> 0 then cast(g.iInAMT / g.iInQTY as decimal(21,6)) end as iInUnitPrice, g.iInAMT, g.iOutQTY,
	case when g.iOutQTY <> 0 then cast(g.iOutAMT / g.iOutQTY as decimal(21,6)) end as iOutUnitPrice, g.iOutAMT, g.iQTY, g.iUnitPrice, g.iAMT,
	cast(coalesce(m.iPrecision, 0) as smallint) as iPrecision
from IA_GeneralLedger g join CM_Material m on m.cGUID = g.cMatGUID left join CM_Unit u on u.cGUID = m.cUnitGUID
	left join CM_Storehouse s on s.cGUID = g.cStoreGUID
where (coalesce(cast(:iYear as varchar(10)), '') = '' or g.iYear = :iYear) and (coalesce(cast(:iMonth as varchar(10)), '') = '' or g.iMonth = :iMonth)
	and (coalesce(:cStoreGUID, '') = '' or g.cStoreGUID = :cStoreGUID) and (coalesce(:cMatGUID, '') = '' or g.cMatGUID = :cMatGUID)
order by m.cMatCode, s.cCode
