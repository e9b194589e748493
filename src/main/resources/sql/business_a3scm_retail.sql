-- SQL of the retail bills (025 retail, 026 retail return): material look-up, stock figures, prices and discounts,
-- rows and pay lines.

-- getCurCount
-- stock on hand of the material in the store (every store the user may see when none is given) and batch (all when none)
select sum(c.iCurQuan) from ST_CurAccount c
where c.cMatID = :cMatGUID and (coalesce(:cStoreGUID, '') = '' or c.cStoreGUID = :cStoreGUID)
	and (coalesce(:cBatchGUID, '') = '' or c.cBatchGUID = :cBatchGUID)
	-- no store rights set (null): every store
	and (c.cStoreGUID in (:right_cStorGUID)) is not false

-- getCanUseQuan
-- the quantity that may be used: on hand less frozen, over the same rows as getCurCount
select sum(c.iCurQuan - coalesce(c.iFreezeQuan, 0)) from ST_CurAccount c
where c.cMatID = :cMatGUID and (coalesce(:cStoreGUID, '') = '' or c.cStoreGUID = :cStoreGUID)
	and (coalesce(:cBatchGUID, '') = '' or c.cBatchGUID = :cBatchGUID)
	and (c.cStoreGUID in (:right_cStorGUID)) is not false

-- retail_all_Material_refer
-- an active material by its code (a batch pick passes the code and two "*": only the code is used)
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec
from CM_Material m
where m.cMatCode = :code and m.iStatus = 1

-- getSaUGUIDiChangeRate
-- the change rate of the material's sale unit (its main unit when none is set)
select u.iChangeRate from CM_Material m join CM_Unit u on u.cGUID = coalesce(m.cSaUGUID, m.cUnitGUID)
where m.cGUID = :cMatGUID

-- getPromRulePriceWithCust
-- the customer's enabled promotion for the material on the date (date, date, material, customer)
select top 1 l.iOrigPrice, l.iDisRate, cast(l.iOrigPrice * l.iDisRate / 100 as decimal(21,6)) as iPrice
from SA_PromRule r join SA_PromRuleLine l on l.cHeadGUID = r.cGUID
where r.iEnableStatus = 1 and r.dStartDate <= :dDate and r.dEndDate >= :dDate and l.cMatGUID = :cMatGUID and r.cCustGUID = :cCustGUID
order by r.dStartDate desc

-- getPromRulePrice
-- the enabled promotion for every customer (date, date, material)
select top 1 l.iOrigPrice, l.iDisRate, cast(l.iOrigPrice * l.iDisRate / 100 as decimal(21,6)) as iPrice
from SA_PromRule r join SA_PromRuleLine l on l.cHeadGUID = r.cGUID
where r.iEnableStatus = 1 and r.dStartDate <= :dDate and r.dEndDate >= :dDate and l.cMatGUID = :cMatGUID and r.cCustGUID is null
order by r.dStartDate desc

-- getSAPriceRulePrice
-- always one row: the customer's price, else the customer class's, else the material's retail price. Callers pass
-- material, customer, bill type three times and the material again; the first three are all it needs.
select coalesce((select max(p.iQuotedPrice) from SA_CustPrice p where p.cMatGUID = t.cMatGUID and p.cCustGUID = t.cCustGUID),
		(select max(p.iQuotedPrice) from SA_CustPrice p where p.cMatGUID = t.cMatGUID and p.cCustClassGUID = c.cClassGUID),
		m.iRetailPrice) as iOrigPrice
from (select cast(:cMatGUID as varchar(40)) as cMatGUID, cast(:cCustGUID as varchar(40)) as cCustGUID, cast(:cBillType as varchar(20)) as cBillType) t
left join CM_Material m on m.cGUID = t.cMatGUID left join CM_Customer c on c.cGUID = t.cCustGUID

-- getSAiDisRate
-- the customer's discount rate (%)
select iDisRate from CM_Customer where cGUID = :cCustGUID

-- getSACustMatDisrate
-- the customer's quantity discount for the material (customer, material, quantity, quantity, quantity)
select top 1 d.iDisRate from SA_MatDisRate d
where d.cCustGUID = :cCustGUID and d.cMatGUID = :cMatGUID and d.iQtyFrom <= :iQTY and (d.iQtyTo is null or d.iQtyTo > :iQTY)
order by d.iQtyFrom desc

-- getSAMatDisrate
-- the quantity discount of the material for every customer (material, quantity, quantity, quantity)
select top 1 d.iDisRate from SA_MatDisRate d
where d.cCustGUID is null and d.cMatGUID = :cMatGUID and d.iQtyFrom <= :iQTY and (d.iQtyTo is null or d.iQtyTo > :iQTY)
order by d.iQtyFrom desc

-- check_isDel
-- a row when the bill is saved and not audited
select 1 from ST_StkRecord where cGUID = :cGUID and iAuditStatus = 0

-- subLoadSql
-- the bill's rows, in order
select l.cGUID, l.iNumber, l.cMatGUID, m.cMatCode, m.cMatName, l.cStoreGUID, l.cBatchGUID, l.cUnitGUID, l.iChangeRate, l.iQTY,
	l.iUnitQTY, l.iQuotedPrice, l.iDisRate, l.iTaxRate, l.iUnitPrice, l.iTaxPrice, l.iAMT, l.iTax, l.iTotal, l.iUnitCost, l.iCost
from ST_StkRecordLine l left join CM_Material m on m.cGUID = l.cMatGUID
where l.cHeadGUID = :cHeadGUID
order by l.iNumber

-- delete_listPayListInfo
delete from ST_StkRecordPayLine where cHeadGUID = :cGUID

-- getSettleInfo
-- the lines the multi-settlement dialog kept under the key it returned (PayID)
select cGUID, iNumber, cSettleTypeGUID, iAMT, cPayBankActNub, cPayNoteNub, cTimeStamp from TMP_A3_StkRecordPayLine
where cTimeStamp = :PayID
order by iNumber
