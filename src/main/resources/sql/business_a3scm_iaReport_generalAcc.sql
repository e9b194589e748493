-- nformatConfig
select f.cItemGUID, f.cItemName, f.cItemVName, f.iVisible from CM_FormatConfig f where f.cFormID = ? and f.cPKID = ? order by f.iNumber
-- getGeneralLedger
-- per store and material: the in and out of the period and the balance at its end, from the IA_SubsidiaryLedger rows
-- the posting writes (it writes every ledger row with iYear 0 / iMonth 0, so a row's period is its bill's date dDate)
select g.cMatGUID, m.cMatCode, m.cMatName, m.cSpec, u.cName as cUnitName, s.cName, g.iInQTY,
	case when g.iInQTY <> 0 then cast(g.iInAMT / g.iInQTY as decimal(21,6)) end as iInUnitPrice, g.iInAMT, g.iOutQTY,
	case when g.iOutQTY <> 0 then cast(g.iOutAMT / g.iOutQTY as decimal(21,6)) end as iOutUnitPrice, g.iOutAMT, g.iQTY,
	case when g.iQTY <> 0 then cast(g.iAMT / g.iQTY as decimal(21,6)) end as iUnitPrice, g.iAMT,
	cast(coalesce(m.iPrecision, 0) as smallint) as iPrecision
from (select x.cStoreGUID, x.cMatGUID, sum(x.iCur * x.iInQTY) as iInQTY, sum(x.iCur * x.iInAMT) as iInAMT, sum(x.iCur * x.iOutQTY) as iOutQTY,
		sum(x.iCur * x.iOutAMT) as iOutAMT, sum(x.iInQTY - x.iOutQTY) as iQTY, sum(x.iInAMT - x.iOutAMT) as iAMT
	from (select l.cStoreGUID, l.cMatGUID, coalesce(l.iInQTY, 0) as iInQTY, coalesce(l.iInAMT, 0) as iInAMT, coalesce(l.iOutQTY, 0) as iOutQTY,
			coalesce(l.iOutAMT, 0) as iOutAMT,
			case when (coalesce(cast(:iYear as varchar(10)), '') = '' or year(l.dDate) = cast(:iYear as int))
				and (coalesce(cast(:iMonth as varchar(10)), '') = '' or month(l.dDate) = cast(:iMonth as int)) then 1 else 0 end as iCur
		from IA_SubsidiaryLedger l
		where (coalesce(cast(:iYear as varchar(10)), '') = '' or year(l.dDate) < cast(:iYear as int) or year(l.dDate) = cast(:iYear as int)
				and (coalesce(cast(:iMonth as varchar(10)), '') = '' or month(l.dDate) <= cast(:iMonth as int)))
			and (coalesce(:cStoreGUID, '') = '' or l.cStoreGUID = :cStoreGUID) and (coalesce(:cMatGUID, '') = '' or l.cMatGUID = :cMatGUID)) x
	group by x.cStoreGUID, x.cMatGUID
	having max(x.iCur) = 1 or sum(x.iInQTY - x.iOutQTY) <> 0 or sum(x.iInAMT - x.iOutAMT) <> 0) g
	join CM_Material m on m.cGUID = g.cMatGUID left join CM_Unit u on u.cGUID = m.cUnitGUID
	left join CM_Storehouse s on s.cGUID = g.cStoreGUID
order by m.cMatCode, s.cCode
