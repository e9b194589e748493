-- SQL the consignment-in ledger form (020 ReturnDxLineInfoPlugin: sqlId, sumSqlId, orderSqlId) names. Its rows are the
-- consignment-in (013) and return (014) bills' rows of a supplier (cSupGUID) and material (cMatGUID), when given; a
-- group (flag) is one supplier and material. In: the row's quantity and amount; settled: iSettleQTY at the row's price.

-- detail
-- the audited rows in the dates, by supplier, material and date (period: the month)
select concat(h.cSupGUID, l.cMatGUID) as flag, year(h.dDate) as iYear, month(h.dDate) as period, h.dDate, h.cBillCode,
	coalesce(h.cBusType, h.cBillType) as cBusName, h.cSupGUID, sup.cName as cSupName, l.cMatGUID, m.cMatName, l.cBatchGUID, m.iPrecision,
	l.iUnitQTY as iInUnitQTY, l.iAMT as iInAMT, coalesce(l.iSettleQTY, 0) as iSettleQTY, coalesce(l.iSettleQTY, 0) * l.iUnitPrice as iSettleAMT
from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID left join CM_Supplier sup on sup.cGUID = h.cSupGUID
	left join CM_Material m on m.cGUID = l.cMatGUID
where h.cBillType in ('013', '014') and h.iAuditStatus = 1 and (coalesce(:cSupGUID, '') = '' or h.cSupGUID = :cSupGUID)
	and (coalesce(:cMatGUID, '') = '' or l.cMatGUID = :cMatGUID)
	and (coalesce(:dDateLower, '') = '' or h.dDate >= :dDateLower) and (coalesce(:dDateUpper, '') = '' or h.dDate <= :dDateUpper)
order by sup.cCode, m.cMatCode, h.dDate, h.cBillCode

-- sum
-- the opening row (期初结存) of each group: what was taken in and not settled before dDateLower
select concat(h.cSupGUID, l.cMatGUID) as flag, '期初结存' as cBusName, h.cSupGUID, max(sup.cName) as cSupName, l.cMatGUID,
	max(m.cMatName) as cMatName, max(m.iPrecision) as iPrecision, sum(l.iUnitQTY - coalesce(l.iSettleQTY, 0)) as iEndQTY,
	sum(l.iAMT - coalesce(l.iSettleQTY, 0) * l.iUnitPrice) as iEndAMT
from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID left join CM_Supplier sup on sup.cGUID = h.cSupGUID
	left join CM_Material m on m.cGUID = l.cMatGUID
where h.cBillType in ('013', '014') and h.iAuditStatus = 1 and (coalesce(:cSupGUID, '') = '' or h.cSupGUID = :cSupGUID)
	and (coalesce(:cMatGUID, '') = '' or l.cMatGUID = :cMatGUID) and h.dDate < :dDateLower
group by h.cSupGUID, l.cMatGUID

-- order
-- the groups of the ledger (rows up to dDateUpper), by supplier and material code
select concat(h.cSupGUID, l.cMatGUID) as flag, min(sup.cCode) as cSupCode, min(m.cMatCode) as cMatCode
from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID left join CM_Supplier sup on sup.cGUID = h.cSupGUID
	left join CM_Material m on m.cGUID = l.cMatGUID
where h.cBillType in ('013', '014') and h.iAuditStatus = 1 and (coalesce(:cSupGUID, '') = '' or h.cSupGUID = :cSupGUID)
	and (coalesce(:cMatGUID, '') = '' or l.cMatGUID = :cMatGUID) and (coalesce(:dDateUpper, '') = '' or h.dDate <= :dDateUpper)
group by concat(h.cSupGUID, l.cMatGUID)
order by cSupCode, cMatCode
