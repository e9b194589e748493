-- SQL of the stock-check bill (020): book balances of a row and the totals row of the check list.
-- A stock record's amount is its cost for the bill types StockAccount posts at cost (020, 022-026, 050), else iAMT;
-- in-records (iRSFlag 1) add, out-records subtract.

-- getiQTY
-- the book balance of the material (by code) in the store up to the check date, of one batch when one is given; a row only
-- when the balance is not 0, unless iZeroFlag is 1. The A columns are the same figures (rows are taken in the main unit).
select sum(case when h.iRSFlag = 1 then l.iUnitQTY else -l.iUnitQTY end) as iAccQTY,
	sum(case when h.iRSFlag = 1 then 1 else -1 end
		* case when h.cBillType in ('020', '022', '023', '024', '025', '026', '050') then l.iCost else l.iAMT end) as iAccAMT,
	cast(case when sum(case when h.iRSFlag = 1 then l.iUnitQTY else -l.iUnitQTY end) = 0 then 0
		else sum(case when h.iRSFlag = 1 then 1 else -1 end
			* case when h.cBillType in ('020', '022', '023', '024', '025', '026', '050') then l.iCost else l.iAMT end)
			/ sum(case when h.iRSFlag = 1 then l.iUnitQTY else -l.iUnitQTY end) end as decimal(21,6)) as iPrice,
	sum(case when h.iRSFlag = 1 then l.iUnitQTY else -l.iUnitQTY end) as iAAccQTY,
	cast(case when sum(case when h.iRSFlag = 1 then l.iUnitQTY else -l.iUnitQTY end) = 0 then 0
		else sum(case when h.iRSFlag = 1 then 1 else -1 end
			* case when h.cBillType in ('020', '022', '023', '024', '025', '026', '050') then l.iCost else l.iAMT end)
			/ sum(case when h.iRSFlag = 1 then l.iUnitQTY else -l.iUnitQTY end) end as decimal(21,6)) as iAPrice,
	max(l.dOverDate) as dOverDate
from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID join CM_Material m on m.cGUID = l.cMatGUID
where h.iAuditStatus = 1 and h.dDate <= :dDate and coalesce(l.cStoreGUID, h.cStoreGUID) = :cStoreGUID and m.cMatCode = :cMatCode
	and (coalesce(:cBatchGUID, '') = '' or l.cBatchGUID = :cBatchGUID)
having coalesce(:iZeroFlag, '') = '1' or sum(case when h.iRSFlag = 1 then l.iUnitQTY else -l.iUnitQTY end) <> 0

-- getdOverDate
-- the stock on hand of the material (by code) in the store, of one batch when one is given, and its expiry date
select sum(a.iCurQuan) as iAccQTY, max(a.dOverDate) as dOverDate
from ST_CurAccount a join CM_Material m on m.cGUID = a.cMatID
where a.cStoreGUID = :cStoreGUID and m.cMatCode = :cMatCode and (coalesce(:cBatchGUID, '') = '' or a.cBatchGUID = :cBatchGUID)

-- sumcols
-- the totals of the check list: book, real and difference over the checks of the store and dates asked for
select sum(l.iAccQTY) as iAccQTY, sum(l.iRealQTY) as iRealQTY, sum(l.iRealQTY - l.iAccQTY) as iDifQTY, sum(l.iAccAMT) as iAccAMT,
	sum(l.iDifAMT) as iDifAMT
from ST_StkCheck h join ST_StkCheckLine l on l.cHeadGUID = h.cGUID
where (coalesce(:cStoreGUID, '') = '' or h.cStoreGUID = :cStoreGUID)
	and (coalesce(:dDateLower, '') = '' or h.dDate >= :dDateLower) and (coalesce(:dDateUpper, '') = '' or h.dDate <= :dDateUpper)
