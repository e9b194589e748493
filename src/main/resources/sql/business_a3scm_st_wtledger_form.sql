-- SQL the entrusted-out ledger form (020 ReturnWtLineInfoPlugin: sqlId, sumSqlId, orderSqlId) names. Its rows are those of
-- the entrusted-out ledger SA_SubsidiaryLedger (iRSFlag 0: sent out, 1: settled; amounts at cost) of a customer
-- (cCustGUID) and material (cMatGUID), when given; a group (flag) is one store and batch.

-- detail
-- the rows in the dates, by store, batch and date
select concat(s.cStoreGUID, coalesce(s.cBatchGUID, '')) as flag, s.dDate, s.cBillCode, s.cBillType as cBusName, s.cStoreGUID,
	st.cName as cStoreName, s.cBatchGUID, s.cMatGUID, m.iPrecision,
	case when s.iRSFlag = 0 then s.iUnitQTY end as iOutQTY, case when s.iRSFlag = 0 then s.iCost end as iOutAMT,
	case when s.iRSFlag = 1 then s.iUnitQTY end as iSettleQTY, case when s.iRSFlag = 1 then s.iCost end as iSettleAMT
from SA_SubsidiaryLedger s left join CM_Storehouse st on st.cGUID = s.cStoreGUID left join CM_Material m on m.cGUID = s.cMatGUID
where (coalesce(:cCustGUID, '') = '' or s.cCustGUID = :cCustGUID) and (coalesce(:cMatGUID, '') = '' or s.cMatGUID = :cMatGUID)
	and (coalesce(:dDateLower, '') = '' or s.dDate >= :dDateLower) and (coalesce(:dDateUpper, '') = '' or s.dDate <= :dDateUpper)
order by st.cCode, s.cBatchGUID, s.dDate, s.iNumber

-- sum
-- the opening row (期初结存) of each store and batch: sent out and not settled before dDateLower
select s.cStoreGUID, s.cBatchGUID, max(st.cName) as cStoreName, '期初结存' as cBusName, max(m.iPrecision) as iPrecision,
	sum(case when s.iRSFlag = 0 then s.iUnitQTY else -s.iUnitQTY end) as iEndQTY, sum(case when s.iRSFlag = 0 then s.iCost else -s.iCost end) as iEndAMT
from SA_SubsidiaryLedger s left join CM_Storehouse st on st.cGUID = s.cStoreGUID left join CM_Material m on m.cGUID = s.cMatGUID
where (coalesce(:cCustGUID, '') = '' or s.cCustGUID = :cCustGUID) and (coalesce(:cMatGUID, '') = '' or s.cMatGUID = :cMatGUID)
	and s.dDate < :dDateLower
group by s.cStoreGUID, s.cBatchGUID

-- order
-- the groups of the ledger (rows up to dDateUpper), by store code and batch
select concat(s.cStoreGUID, coalesce(s.cBatchGUID, '')) as flag, s.cBatchGUID, min(st.cCode) as cStoreCode
from SA_SubsidiaryLedger s left join CM_Storehouse st on st.cGUID = s.cStoreGUID
where (coalesce(:cCustGUID, '') = '' or s.cCustGUID = :cCustGUID) and (coalesce(:cMatGUID, '') = '' or s.cMatGUID = :cMatGUID)
	and (coalesce(:dDateUpper, '') = '' or s.dDate <= :dDateUpper)
group by concat(s.cStoreGUID, coalesce(s.cBatchGUID, '')), s.cBatchGUID
order by cStoreCode, s.cBatchGUID
