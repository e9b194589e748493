-- SQL of the stock ledgers and reports (020): the ledger of a material or a batch, its opening balance and year-to-date
-- rows, the stock-age rows, the line summary and the work-table rows of the permitted stores.
-- A movement (the derived table x) is a row of a stock record with the audit status asked (iAuditStatus, 1 when not
-- given), in the row's store (else the bill's). In-records (iRSFlag 1) count as in, others as out. Its amount is the cost
-- for the bill types StockAccount posts at cost (020, 022-026, 050), else iAMT. Quantities are in the main unit
-- (iUnitQTY); the Stk columns are the same quantity in the unit of rate iChangeRate (the ledger's unit; the ForBill
-- variants, used when the ledger is opened from a bill, take rate 1). Ledger filters: cMatGUID, cBatchGUID (batch
-- ledger), dDateLower, dDateUpper, cStoreCodeLower, cStoreCodeUpper, iAuditStatus.

-- recordTaizhangLine
-- the ledger of one material: a row per movement in the dates, by date (period: the month)
select year(x.dDate) as iYear, month(x.dDate) as period, x.dDate, x.cBillCode, x.cDefine1, x.cDefine2, x.cDefine3,
	coalesce(sup.cName, cus.cName) as custsup, x.cMatGUID, st.cName as cStoreName, m.iPrecision,
	case x.cBusType when '03001' then '期初' when '04001' then '其他入库' when '04002' then '盘盈入库' when '04003' then '调拨入库'
		when '05001' then '其他出库' when '05002' then '盘亏出库' when '05003' then '调拨出库' else x.cBusType end as cBusName,
	case when x.iRSFlag = 1 then x.iUnitQTY end as iInQTY, case when x.iRSFlag = 1 then x.iAMT end as iInAMT,
	case when x.iRSFlag = 1 and x.iUnitQTY <> 0 then cast(x.iAMT / x.iUnitQTY as decimal(21,6)) end as iInUnitPrice,
	case when x.iRSFlag = 1 then cast(x.iUnitQTY / x.iRate as decimal(21,6)) end as iStkInQTY,
	case when x.iRSFlag = 1 and x.iUnitQTY <> 0 then cast(x.iAMT * x.iRate / x.iUnitQTY as decimal(21,6)) end as iStkInUnitPrice,
	case when x.iRSFlag <> 1 then x.iUnitQTY end as iOutQTY, case when x.iRSFlag <> 1 then x.iAMT end as iOutAMT,
	case when x.iRSFlag <> 1 and x.iUnitQTY <> 0 then cast(x.iAMT / x.iUnitQTY as decimal(21,6)) end as iOutUnitPrice,
	case when x.iRSFlag <> 1 then cast(x.iUnitQTY / x.iRate as decimal(21,6)) end as iStkOutQTY,
	case when x.iRSFlag <> 1 and x.iUnitQTY <> 0 then cast(x.iAMT * x.iRate / x.iUnitQTY as decimal(21,6)) end as iStkOutUnitPrice
from (select h.dDate, h.cBillCode, h.cBusType, h.iRSFlag, h.cSupGUID, h.cCustGUID, l.cMatGUID, l.iNumber, l.cDefine1, l.cDefine2, l.cDefine3,
		l.iUnitQTY, coalesce(l.cStoreGUID, h.cStoreGUID) as cStoreGUID,
		case when h.cBillType in ('020', '022', '023', '024', '025', '026', '050') then l.iCost else l.iAMT end as iAMT,
		cast(coalesce(nullif(cast(:iChangeRate as varchar(40)), ''), '1') as decimal(21,6)) as iRate
	from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
	where l.cMatGUID = :cMatGUID and h.iAuditStatus = cast(coalesce(nullif(cast(:iAuditStatus as varchar(2)), ''), '1') as int)
		and (coalesce(:dDateLower, '') = '' or h.dDate >= :dDateLower) and (coalesce(:dDateUpper, '') = '' or h.dDate <= :dDateUpper)) x
	left join CM_Storehouse st on st.cGUID = x.cStoreGUID left join CM_Material m on m.cGUID = x.cMatGUID
	left join CM_Supplier sup on sup.cGUID = x.cSupGUID left join CM_Customer cus on cus.cGUID = x.cCustGUID
where (coalesce(:cStoreCodeLower, '') = '' or st.cCode >= :cStoreCodeLower) and (coalesce(:cStoreCodeUpper, '') = '' or st.cCode <= :cStoreCodeUpper)
order by x.dDate, x.cBillCode, x.iNumber

-- recordTaizhangLineForBill
-- the same ledger at rate 1 (opened from a bill: iChangeRate is "st" there)
select year(x.dDate) as iYear, month(x.dDate) as period, x.dDate, x.cBillCode, x.cDefine1, x.cDefine2, x.cDefine3,
	coalesce(sup.cName, cus.cName) as custsup, x.cMatGUID, st.cName as cStoreName, m.iPrecision,
	case x.cBusType when '03001' then '期初' when '04001' then '其他入库' when '04002' then '盘盈入库' when '04003' then '调拨入库'
		when '05001' then '其他出库' when '05002' then '盘亏出库' when '05003' then '调拨出库' else x.cBusType end as cBusName,
	case when x.iRSFlag = 1 then x.iUnitQTY end as iInQTY, case when x.iRSFlag = 1 then x.iAMT end as iInAMT,
	case when x.iRSFlag = 1 and x.iUnitQTY <> 0 then cast(x.iAMT / x.iUnitQTY as decimal(21,6)) end as iInUnitPrice,
	case when x.iRSFlag = 1 then cast(x.iUnitQTY / x.iRate as decimal(21,6)) end as iStkInQTY,
	case when x.iRSFlag = 1 and x.iUnitQTY <> 0 then cast(x.iAMT * x.iRate / x.iUnitQTY as decimal(21,6)) end as iStkInUnitPrice,
	case when x.iRSFlag <> 1 then x.iUnitQTY end as iOutQTY, case when x.iRSFlag <> 1 then x.iAMT end as iOutAMT,
	case when x.iRSFlag <> 1 and x.iUnitQTY <> 0 then cast(x.iAMT / x.iUnitQTY as decimal(21,6)) end as iOutUnitPrice,
	case when x.iRSFlag <> 1 then cast(x.iUnitQTY / x.iRate as decimal(21,6)) end as iStkOutQTY,
	case when x.iRSFlag <> 1 and x.iUnitQTY <> 0 then cast(x.iAMT * x.iRate / x.iUnitQTY as decimal(21,6)) end as iStkOutUnitPrice
from (select h.dDate, h.cBillCode, h.cBusType, h.iRSFlag, h.cSupGUID, h.cCustGUID, l.cMatGUID, l.iNumber, l.cDefine1, l.cDefine2, l.cDefine3,
		l.iUnitQTY, coalesce(l.cStoreGUID, h.cStoreGUID) as cStoreGUID,
		case when h.cBillType in ('020', '022', '023', '024', '025', '026', '050') then l.iCost else l.iAMT end as iAMT,
		cast(1 as decimal(21,6)) as iRate
	from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
	where l.cMatGUID = :cMatGUID and h.iAuditStatus = cast(coalesce(nullif(cast(:iAuditStatus as varchar(2)), ''), '1') as int)
		and (coalesce(:dDateLower, '') = '' or h.dDate >= :dDateLower) and (coalesce(:dDateUpper, '') = '' or h.dDate <= :dDateUpper)) x
	left join CM_Storehouse st on st.cGUID = x.cStoreGUID left join CM_Material m on m.cGUID = x.cMatGUID
	left join CM_Supplier sup on sup.cGUID = x.cSupGUID left join CM_Customer cus on cus.cGUID = x.cCustGUID
where (coalesce(:cStoreCodeLower, '') = '' or st.cCode >= :cStoreCodeLower) and (coalesce(:cStoreCodeUpper, '') = '' or st.cCode <= :cStoreCodeUpper)
order by x.dDate, x.cBillCode, x.iNumber

-- getiMonths
-- the year-to-date row (iYear 本年累计) of the ledger: the movements from dDateLower (1 January) to dDateUpper
select '本年累计' as iYear, :cMatGUID as cMatGUID, sum(case when x.iRSFlag = 1 then x.iUnitQTY end) as iInQTY,
	sum(case when x.iRSFlag = 1 then x.iAMT end) as iInAMT, sum(case when x.iRSFlag <> 1 then x.iUnitQTY end) as iOutQTY,
	sum(case when x.iRSFlag <> 1 then x.iAMT end) as iOutAMT, cast(sum(case when x.iRSFlag = 1 then x.iUnitQTY end) / max(x.iRate) as decimal(21,6)) as iStkInQTY,
	cast(sum(case when x.iRSFlag <> 1 then x.iUnitQTY end) / max(x.iRate) as decimal(21,6)) as iStkOutQTY
from (select h.iRSFlag, l.iUnitQTY, coalesce(l.cStoreGUID, h.cStoreGUID) as cStoreGUID,
		case when h.cBillType in ('020', '022', '023', '024', '025', '026', '050') then l.iCost else l.iAMT end as iAMT,
		cast(coalesce(nullif(cast(:iChangeRate as varchar(40)), ''), '1') as decimal(21,6)) as iRate
	from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
	where l.cMatGUID = :cMatGUID and h.iAuditStatus = cast(coalesce(nullif(cast(:iAuditStatus as varchar(2)), ''), '1') as int)
		and h.dDate >= :dDateLower and h.dDate <= :dDateUpper) x
	left join CM_Storehouse st on st.cGUID = x.cStoreGUID
where (coalesce(:cStoreCodeLower, '') = '' or st.cCode >= :cStoreCodeLower) and (coalesce(:cStoreCodeUpper, '') = '' or st.cCode <= :cStoreCodeUpper)

-- getInitRecord
-- the opening row (期初结存) of the ledger: the balance of the movements before dDateLower
select '期初结存' as cBusName, max(m.iPrecision) as iPrecision, :cMatGUID as cMatGUID,
	coalesce(sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end), 0) as iEndQTY,
	coalesce(sum(case when x.iRSFlag = 1 then x.iAMT else -x.iAMT end), 0) as iEndAMT,
	coalesce(cast(sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) / max(x.iRate) as decimal(21,6)), 0) as iStkEndQTY,
	case when sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) <> 0 then cast(sum(case when x.iRSFlag = 1 then x.iAMT else -x.iAMT end)
		/ sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) as decimal(21,6)) end as iEndPrice,
	case when sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) <> 0 then cast(sum(case when x.iRSFlag = 1 then x.iAMT else -x.iAMT end)
		* max(x.iRate) / sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) as decimal(21,6)) end as iStkEndPrice
from (select h.iRSFlag, l.cMatGUID, l.iUnitQTY, coalesce(l.cStoreGUID, h.cStoreGUID) as cStoreGUID,
		case when h.cBillType in ('020', '022', '023', '024', '025', '026', '050') then l.iCost else l.iAMT end as iAMT,
		cast(coalesce(nullif(cast(:iChangeRate as varchar(40)), ''), '1') as decimal(21,6)) as iRate
	from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
	where l.cMatGUID = :cMatGUID and h.iAuditStatus = cast(coalesce(nullif(cast(:iAuditStatus as varchar(2)), ''), '1') as int)
		and h.dDate < cast(coalesce(nullif(cast(:dDateLower as varchar(10)), ''), '1900-01-01') as date)) x
	left join CM_Storehouse st on st.cGUID = x.cStoreGUID left join CM_Material m on m.cGUID = x.cMatGUID
where (coalesce(:cStoreCodeLower, '') = '' or st.cCode >= :cStoreCodeLower) and (coalesce(:cStoreCodeUpper, '') = '' or st.cCode <= :cStoreCodeUpper)

-- getInitRecordForBill
-- the same opening row at rate 1
select '期初结存' as cBusName, max(m.iPrecision) as iPrecision, :cMatGUID as cMatGUID,
	coalesce(sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end), 0) as iEndQTY,
	coalesce(sum(case when x.iRSFlag = 1 then x.iAMT else -x.iAMT end), 0) as iEndAMT,
	coalesce(cast(sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) / max(x.iRate) as decimal(21,6)), 0) as iStkEndQTY,
	case when sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) <> 0 then cast(sum(case when x.iRSFlag = 1 then x.iAMT else -x.iAMT end)
		/ sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) as decimal(21,6)) end as iEndPrice,
	case when sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) <> 0 then cast(sum(case when x.iRSFlag = 1 then x.iAMT else -x.iAMT end)
		* max(x.iRate) / sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) as decimal(21,6)) end as iStkEndPrice
from (select h.iRSFlag, l.cMatGUID, l.iUnitQTY, coalesce(l.cStoreGUID, h.cStoreGUID) as cStoreGUID,
		case when h.cBillType in ('020', '022', '023', '024', '025', '026', '050') then l.iCost else l.iAMT end as iAMT,
		cast(1 as decimal(21,6)) as iRate
	from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
	where l.cMatGUID = :cMatGUID and h.iAuditStatus = cast(coalesce(nullif(cast(:iAuditStatus as varchar(2)), ''), '1') as int)
		and h.dDate < cast(coalesce(nullif(cast(:dDateLower as varchar(10)), ''), '1900-01-01') as date)) x
	left join CM_Storehouse st on st.cGUID = x.cStoreGUID left join CM_Material m on m.cGUID = x.cMatGUID
where (coalesce(:cStoreCodeLower, '') = '' or st.cCode >= :cStoreCodeLower) and (coalesce(:cStoreCodeUpper, '') = '' or st.cCode <= :cStoreCodeUpper)

-- recordTaizhangcBatchLine
-- the ledger of one batch (cBatchGUID) of the material
select year(x.dDate) as iYear, month(x.dDate) as period, x.dDate, x.cBillCode, x.cDefine1, x.cDefine2, x.cDefine3,
	coalesce(sup.cName, cus.cName) as custsup, x.cMatGUID, st.cName as cStoreName, m.iPrecision,
	case x.cBusType when '03001' then '期初' when '04001' then '其他入库' when '04002' then '盘盈入库' when '04003' then '调拨入库'
		when '05001' then '其他出库' when '05002' then '盘亏出库' when '05003' then '调拨出库' else x.cBusType end as cBusName,
	case when x.iRSFlag = 1 then x.iUnitQTY end as iInQTY, case when x.iRSFlag = 1 then x.iAMT end as iInAMT,
	case when x.iRSFlag = 1 and x.iUnitQTY <> 0 then cast(x.iAMT / x.iUnitQTY as decimal(21,6)) end as iInUnitPrice,
	case when x.iRSFlag = 1 then cast(x.iUnitQTY / x.iRate as decimal(21,6)) end as iStkInQTY,
	case when x.iRSFlag = 1 and x.iUnitQTY <> 0 then cast(x.iAMT * x.iRate / x.iUnitQTY as decimal(21,6)) end as iStkInUnitPrice,
	case when x.iRSFlag <> 1 then x.iUnitQTY end as iOutQTY, case when x.iRSFlag <> 1 then x.iAMT end as iOutAMT,
	case when x.iRSFlag <> 1 and x.iUnitQTY <> 0 then cast(x.iAMT / x.iUnitQTY as decimal(21,6)) end as iOutUnitPrice,
	case when x.iRSFlag <> 1 then cast(x.iUnitQTY / x.iRate as decimal(21,6)) end as iStkOutQTY,
	case when x.iRSFlag <> 1 and x.iUnitQTY <> 0 then cast(x.iAMT * x.iRate / x.iUnitQTY as decimal(21,6)) end as iStkOutUnitPrice
from (select h.dDate, h.cBillCode, h.cBusType, h.iRSFlag, h.cSupGUID, h.cCustGUID, l.cMatGUID, l.iNumber, l.cDefine1, l.cDefine2, l.cDefine3,
		l.iUnitQTY, coalesce(l.cStoreGUID, h.cStoreGUID) as cStoreGUID,
		case when h.cBillType in ('020', '022', '023', '024', '025', '026', '050') then l.iCost else l.iAMT end as iAMT,
		cast(coalesce(nullif(cast(:iChangeRate as varchar(40)), ''), '1') as decimal(21,6)) as iRate
	from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
	where l.cMatGUID = :cMatGUID and l.cBatchGUID = :cBatchGUID and h.iAuditStatus = cast(coalesce(nullif(cast(:iAuditStatus as varchar(2)), ''), '1') as int)
		and (coalesce(:dDateLower, '') = '' or h.dDate >= :dDateLower) and (coalesce(:dDateUpper, '') = '' or h.dDate <= :dDateUpper)) x
	left join CM_Storehouse st on st.cGUID = x.cStoreGUID left join CM_Material m on m.cGUID = x.cMatGUID
	left join CM_Supplier sup on sup.cGUID = x.cSupGUID left join CM_Customer cus on cus.cGUID = x.cCustGUID
where (coalesce(:cStoreCodeLower, '') = '' or st.cCode >= :cStoreCodeLower) and (coalesce(:cStoreCodeUpper, '') = '' or st.cCode <= :cStoreCodeUpper)
order by x.dDate, x.cBillCode, x.iNumber

-- recordTaizhangcBatchLineForBill
-- the same batch ledger at rate 1
select year(x.dDate) as iYear, month(x.dDate) as period, x.dDate, x.cBillCode, x.cDefine1, x.cDefine2, x.cDefine3,
	coalesce(sup.cName, cus.cName) as custsup, x.cMatGUID, st.cName as cStoreName, m.iPrecision,
	case x.cBusType when '03001' then '期初' when '04001' then '其他入库' when '04002' then '盘盈入库' when '04003' then '调拨入库'
		when '05001' then '其他出库' when '05002' then '盘亏出库' when '05003' then '调拨出库' else x.cBusType end as cBusName,
	case when x.iRSFlag = 1 then x.iUnitQTY end as iInQTY, case when x.iRSFlag = 1 then x.iAMT end as iInAMT,
	case when x.iRSFlag = 1 and x.iUnitQTY <> 0 then cast(x.iAMT / x.iUnitQTY as decimal(21,6)) end as iInUnitPrice,
	case when x.iRSFlag = 1 then cast(x.iUnitQTY / x.iRate as decimal(21,6)) end as iStkInQTY,
	case when x.iRSFlag = 1 and x.iUnitQTY <> 0 then cast(x.iAMT * x.iRate / x.iUnitQTY as decimal(21,6)) end as iStkInUnitPrice,
	case when x.iRSFlag <> 1 then x.iUnitQTY end as iOutQTY, case when x.iRSFlag <> 1 then x.iAMT end as iOutAMT,
	case when x.iRSFlag <> 1 and x.iUnitQTY <> 0 then cast(x.iAMT / x.iUnitQTY as decimal(21,6)) end as iOutUnitPrice,
	case when x.iRSFlag <> 1 then cast(x.iUnitQTY / x.iRate as decimal(21,6)) end as iStkOutQTY,
	case when x.iRSFlag <> 1 and x.iUnitQTY <> 0 then cast(x.iAMT * x.iRate / x.iUnitQTY as decimal(21,6)) end as iStkOutUnitPrice
from (select h.dDate, h.cBillCode, h.cBusType, h.iRSFlag, h.cSupGUID, h.cCustGUID, l.cMatGUID, l.iNumber, l.cDefine1, l.cDefine2, l.cDefine3,
		l.iUnitQTY, coalesce(l.cStoreGUID, h.cStoreGUID) as cStoreGUID,
		case when h.cBillType in ('020', '022', '023', '024', '025', '026', '050') then l.iCost else l.iAMT end as iAMT,
		cast(1 as decimal(21,6)) as iRate
	from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
	where l.cMatGUID = :cMatGUID and l.cBatchGUID = :cBatchGUID and h.iAuditStatus = cast(coalesce(nullif(cast(:iAuditStatus as varchar(2)), ''), '1') as int)
		and (coalesce(:dDateLower, '') = '' or h.dDate >= :dDateLower) and (coalesce(:dDateUpper, '') = '' or h.dDate <= :dDateUpper)) x
	left join CM_Storehouse st on st.cGUID = x.cStoreGUID left join CM_Material m on m.cGUID = x.cMatGUID
	left join CM_Supplier sup on sup.cGUID = x.cSupGUID left join CM_Customer cus on cus.cGUID = x.cCustGUID
where (coalesce(:cStoreCodeLower, '') = '' or st.cCode >= :cStoreCodeLower) and (coalesce(:cStoreCodeUpper, '') = '' or st.cCode <= :cStoreCodeUpper)
order by x.dDate, x.cBillCode, x.iNumber

-- getInitBatchRecord
-- the opening row of the batch ledger
select '期初结存' as cBusName, max(m.iPrecision) as iPrecision, :cMatGUID as cMatGUID,
	coalesce(sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end), 0) as iEndQTY,
	coalesce(sum(case when x.iRSFlag = 1 then x.iAMT else -x.iAMT end), 0) as iEndAMT,
	coalesce(cast(sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) / max(x.iRate) as decimal(21,6)), 0) as iStkEndQTY,
	case when sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) <> 0 then cast(sum(case when x.iRSFlag = 1 then x.iAMT else -x.iAMT end)
		/ sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) as decimal(21,6)) end as iEndPrice,
	case when sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) <> 0 then cast(sum(case when x.iRSFlag = 1 then x.iAMT else -x.iAMT end)
		* max(x.iRate) / sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) as decimal(21,6)) end as iStkEndPrice
from (select h.iRSFlag, l.cMatGUID, l.iUnitQTY, coalesce(l.cStoreGUID, h.cStoreGUID) as cStoreGUID,
		case when h.cBillType in ('020', '022', '023', '024', '025', '026', '050') then l.iCost else l.iAMT end as iAMT,
		cast(coalesce(nullif(cast(:iChangeRate as varchar(40)), ''), '1') as decimal(21,6)) as iRate
	from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
	where l.cMatGUID = :cMatGUID and l.cBatchGUID = :cBatchGUID and h.iAuditStatus = cast(coalesce(nullif(cast(:iAuditStatus as varchar(2)), ''), '1') as int)
		and h.dDate < cast(coalesce(nullif(cast(:dDateLower as varchar(10)), ''), '1900-01-01') as date)) x
	left join CM_Storehouse st on st.cGUID = x.cStoreGUID left join CM_Material m on m.cGUID = x.cMatGUID
where (coalesce(:cStoreCodeLower, '') = '' or st.cCode >= :cStoreCodeLower) and (coalesce(:cStoreCodeUpper, '') = '' or st.cCode <= :cStoreCodeUpper)

-- getInitBatchRecordForBill
-- the same opening row at rate 1
select '期初结存' as cBusName, max(m.iPrecision) as iPrecision, :cMatGUID as cMatGUID,
	coalesce(sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end), 0) as iEndQTY,
	coalesce(sum(case when x.iRSFlag = 1 then x.iAMT else -x.iAMT end), 0) as iEndAMT,
	coalesce(cast(sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) / max(x.iRate) as decimal(21,6)), 0) as iStkEndQTY,
	case when sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) <> 0 then cast(sum(case when x.iRSFlag = 1 then x.iAMT else -x.iAMT end)
		/ sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) as decimal(21,6)) end as iEndPrice,
	case when sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) <> 0 then cast(sum(case when x.iRSFlag = 1 then x.iAMT else -x.iAMT end)
		* max(x.iRate) / sum(case when x.iRSFlag = 1 then x.iUnitQTY else -x.iUnitQTY end) as decimal(21,6)) end as iStkEndPrice
from (select h.iRSFlag, l.cMatGUID, l.iUnitQTY, coalesce(l.cStoreGUID, h.cStoreGUID) as cStoreGUID,
		case when h.cBillType in ('020', '022', '023', '024', '025', '026', '050') then l.iCost else l.iAMT end as iAMT,
		cast(1 as decimal(21,6)) as iRate
	from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
	where l.cMatGUID = :cMatGUID and l.cBatchGUID = :cBatchGUID and h.iAuditStatus = cast(coalesce(nullif(cast(:iAuditStatus as varchar(2)), ''), '1') as int)
		and h.dDate < cast(coalesce(nullif(cast(:dDateLower as varchar(10)), ''), '1900-01-01') as date)) x
	left join CM_Storehouse st on st.cGUID = x.cStoreGUID left join CM_Material m on m.cGUID = x.cMatGUID
where (coalesce(:cStoreCodeLower, '') = '' or st.cCode >= :cStoreCodeLower) and (coalesce(:cStoreCodeUpper, '') = '' or st.cCode <= :cStoreCodeUpper)

-- getMatGUIDForrecordTaizhangLine
-- the materials with movements up to dDateUpper (codes cMatCodeLower..cMatCodeUpper, stores as the ledger), by code:
-- cGUID, mat (its code) and cUnitName (its main unit)
select distinct m.cGUID, m.cMatCode as mat, u.cName as cUnitName
from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID join CM_Material m on m.cGUID = l.cMatGUID
	left join CM_Unit u on u.cGUID = m.cUnitGUID left join CM_Storehouse st on st.cGUID = coalesce(l.cStoreGUID, h.cStoreGUID)
where h.iAuditStatus = cast(coalesce(nullif(cast(:iAuditStatus as varchar(2)), ''), '1') as int)
	and (coalesce(:dDateLower, '') = '' or h.dDate >= :dDateLower) and (coalesce(:dDateUpper, '') = '' or h.dDate <= :dDateUpper)
	and (coalesce(:cMatCodeLower, '') = '' or m.cMatCode >= :cMatCodeLower) and (coalesce(:cMatCodeUpper, '') = '' or m.cMatCode <= :cMatCodeUpper)
	and (coalesce(:cStoreCodeLower, '') = '' or st.cCode >= :cStoreCodeLower) and (coalesce(:cStoreCodeUpper, '') = '' or st.cCode <= :cStoreCodeUpper)
order by mat

-- getTaizhangcBatch
-- the batches of the material (cMatGUID) with movements up to dDateUpper, by batch
select distinct l.cBatchGUID
from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID left join CM_Storehouse st on st.cGUID = coalesce(l.cStoreGUID, h.cStoreGUID)
where l.cMatGUID = :cMatGUID and l.cBatchGUID is not null and h.iAuditStatus = cast(coalesce(nullif(cast(:iAuditStatus as varchar(2)), ''), '1') as int)
	and (coalesce(:dDateLower, '') = '' or h.dDate >= :dDateLower) and (coalesce(:dDateUpper, '') = '' or h.dDate <= :dDateUpper)
	and (coalesce(:cStoreCodeLower, '') = '' or st.cCode >= :cStoreCodeLower) and (coalesce(:cStoreCodeUpper, '') = '' or st.cCode <= :cStoreCodeUpper)
order by l.cBatchGUID

-- getiChangeRateForMat
-- the units the ledger of the material (cMatGUID) can be shown in: code = the unit's rate to the main unit, name = the unit
select r.iChangeRate as code, r.cUnitName as name from CM_MatUnitRate r where r.cMatGUID = :cMatGUID order by r.iChangeRate

-- sqlLoadRecordTaizhang
-- the materials offered for the ledger: those with movements in the dates and stores asked for
select distinct m.cMatCode as code, m.cMatName as name
from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID join CM_Material m on m.cGUID = l.cMatGUID
	left join CM_Storehouse st on st.cGUID = coalesce(l.cStoreGUID, h.cStoreGUID)
where h.iAuditStatus = cast(coalesce(nullif(cast(:iAuditStatus as varchar(2)), ''), '1') as int)
	and (coalesce(:dDateLower, '') = '' or h.dDate >= :dDateLower) and (coalesce(:dDateUpper, '') = '' or h.dDate <= :dDateUpper)
	and (coalesce(:cStoreCodeLower, '') = '' or st.cCode >= :cStoreCodeLower) and (coalesce(:cStoreCodeUpper, '') = '' or st.cCode <= :cStoreCodeUpper)
order by code

-- getRecordForStoreAge
-- stock age on dDate (today when not given): for each store, material and batch with stock (flag, iCurQuan: its balance
-- then), its receipts (audited in-records of a positive quantity) from the newest back, with their age in days (storeAge).
-- Filters: cStoreGUID, cMatGUID.
select concat(b.cStoreGUID, b.cMatGUID, coalesce(b.cBatchGUID, '')) as flag, b.iCurQuan, r.cStoreGUID, r.cMatGUID, r.cBatchGUID,
	r.dDate, r.cBillCode, r.iUnitQTY, cast(r.iAMT / r.iUnitQTY as decimal(21,6)) as iUnitPrice, r.iAMT,
	datediff(day, r.dDate, b.dAge) as storeAge, m.cMatCode, m.cMatName, st.cName as cStoreName
from (select coalesce(l.cStoreGUID, h.cStoreGUID) as cStoreGUID, l.cMatGUID, l.cBatchGUID, q.dAge,
		sum(case when h.iRSFlag = 1 then l.iUnitQTY else -l.iUnitQTY end) as iCurQuan
	from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
		join (select cast(coalesce(nullif(cast(:dDate as varchar(10)), ''), cast(current_date as varchar(10))) as date) as dAge) q on h.dDate <= q.dAge
	where h.iAuditStatus = 1 and (coalesce(:cStoreGUID, '') = '' or coalesce(l.cStoreGUID, h.cStoreGUID) = :cStoreGUID)
		and (coalesce(:cMatGUID, '') = '' or l.cMatGUID = :cMatGUID)
	group by coalesce(l.cStoreGUID, h.cStoreGUID), l.cMatGUID, l.cBatchGUID, q.dAge
	having sum(case when h.iRSFlag = 1 then l.iUnitQTY else -l.iUnitQTY end) > 0) b
	join (select coalesce(l.cStoreGUID, h.cStoreGUID) as cStoreGUID, l.cMatGUID, l.cBatchGUID, h.dDate, h.cBillCode, l.iNumber, l.iUnitQTY,
			case when h.cBillType in ('020', '022', '023', '024', '025', '026', '050') then l.iCost else l.iAMT end as iAMT
		from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
		where h.iAuditStatus = 1 and h.iRSFlag = 1 and l.iUnitQTY > 0) r
		on r.cStoreGUID = b.cStoreGUID and r.cMatGUID = b.cMatGUID and coalesce(r.cBatchGUID, '') = coalesce(b.cBatchGUID, '') and r.dDate <= b.dAge
	left join CM_Material m on m.cGUID = b.cMatGUID left join CM_Storehouse st on st.cGUID = b.cStoreGUID
order by flag, r.dDate desc, r.cBillCode desc, r.iNumber desc

-- getSubsidiaryLedgerMatGUIDs
-- the materials of the entrusted-out ledger (SA_SubsidiaryLedger) with codes from that of cMatGUIDLower to that of
-- cMatGUIDUpper (one bound: that material only), by code
select distinct m.cGUID, m.cMatCode
from SA_SubsidiaryLedger s join CM_Material m on m.cGUID = s.cMatGUID
where m.cMatCode >= (select c.cMatCode from CM_Material c where c.cGUID = coalesce(nullif(cast(:cMatGUIDLower as varchar(40)), ''), :cMatGUIDUpper))
	and m.cMatCode <= (select c.cMatCode from CM_Material c where c.cGUID = coalesce(nullif(cast(:cMatGUIDUpper as varchar(40)), ''), :cMatGUIDLower))
order by m.cMatCode

-- putStoreToTemp
-- one permitted store (cDefine1) of a query, under the query's cTimeStamp
insert into ST_StoreMatCountTMP (cGUID, cTimeStamp, insertDate, cDefine1) values (:cGUID, :cTimeStamp, :insertDate, :cDefine1)

-- GiveStLineSum
-- the line summary of the audited stock records in the dates (dDateLower, dDateUpper): in and out quantity and amount per
-- group. StGiveSumPlugin fills in the six numbered parts: 1 the group columns of a row (aliases: the line ST_StkRecordLine,
-- the bill h, CM_Supplier, CM_Customer, CM_Material, CM_Department, CM_Employee, the store st), 2 the group by, 3 the
-- group's columns (of k), 4 the joins of the names (onto t), 5 the names, 6 the order.
select t.*, replacepart5
from (select replacepart3 sum(k.iInQTY) as iInQTY, sum(k.iInAMT) as iInAMT, sum(k.iOutQTY) as iOutQTY, sum(k.iOutAMT) as iOutAMT
	from (select replacepart1
			case when h.iRSFlag = 1 then ST_StkRecordLine.iUnitQTY else 0 end as iInQTY,
			case when h.iRSFlag = 1 then ST_StkRecordLine.iAMT else 0 end as iInAMT,
			case when h.iRSFlag = 1 then 0 else ST_StkRecordLine.iUnitQTY end as iOutQTY,
			case when h.iRSFlag = 1 then 0
				when h.cBillType in ('020', '022', '023', '024', '025', '026', '050') then ST_StkRecordLine.iCost else ST_StkRecordLine.iAMT end as iOutAMT
		from ST_StkRecordLine join ST_StkRecord h on h.cGUID = ST_StkRecordLine.cHeadGUID
			left join CM_Supplier on CM_Supplier.cGUID = h.cSupGUID left join CM_Customer on CM_Customer.cGUID = h.cCustGUID
			left join CM_Material on CM_Material.cGUID = ST_StkRecordLine.cMatGUID left join CM_Department on CM_Department.cGUID = h.cDeptGUID
			left join CM_Employee on CM_Employee.cGUID = h.cEmpGUID left join CM_Storehouse st on st.cGUID = coalesce(ST_StkRecordLine.cStoreGUID, h.cStoreGUID)
		where h.iAuditStatus = 1 and (coalesce(:dDateLower, '') = '' or h.dDate >= :dDateLower)
			and (coalesce(:dDateUpper, '') = '' or h.dDate <= :dDateUpper)) k
	group by replacepart2) t
	replacepart4
order by replacepart6
