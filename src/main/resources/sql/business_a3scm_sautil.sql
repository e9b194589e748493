-- Shared SQL of the sales bills (003 sa): material, units, prices and discounts, default store, pay lines and the
-- AR receipts made from them.

-- getMaterialInfo
-- a material's row for a grid: main unit (uClass: its unit class), precision, tax rate and the batch/guarantee/sub-unit flags
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, m.cUnitGUID, u.cName as cUnitName, u.iChangeRate,
	m.cUnitClassGUID as uClass, m.cClassGUID, cast(m.iPrecision as varchar(4)) as iPrecision, m.iTaxRate, m.iSubUnit, m.iBatchFlag, m.iGuaranteeFlag
from CM_Material m left join CM_Unit u on u.cGUID = m.cUnitGUID
where m.cGUID = :cGUID

-- getSaUGUIDiChangeRate
-- the change rate of the material's sale unit (its main unit when none is set)
select u.iChangeRate from CM_Material m join CM_Unit u on u.cGUID = coalesce(m.cSaUGUID, m.cUnitGUID)
where m.cGUID = :cMatGUID

-- get_ChangeRate
-- the change rate of a unit of the material's unit class
select u.iChangeRate from CM_Unit u join CM_Material m on m.cUnitClassGUID = u.cClassGUID
where u.cGUID = :cUnitGUID and m.cGUID = :cMatGUID

-- getPromRulePriceWithCust
-- the customer's enabled promotion for the material on the date (callers pass date, date, material, customer)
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
-- always one row: the customer's price, else the customer class's, else the material's sale price. Callers pass
-- material, customer, bill type three times and the material again; the first three are all it needs.
select coalesce((select max(p.iQuotedPrice) from SA_CustPrice p where p.cMatGUID = t.cMatGUID and p.cCustGUID = t.cCustGUID),
		(select max(p.iQuotedPrice) from SA_CustPrice p where p.cMatGUID = t.cMatGUID and p.cCustClassGUID = c.cClassGUID),
		m.iSalPrice) as iOrigPrice
from (select cast(:cMatGUID as varchar(40)) as cMatGUID, cast(:cCustGUID as varchar(40)) as cCustGUID, cast(:cBillType as varchar(20)) as cBillType) t
left join CM_Material m on m.cGUID = t.cMatGUID left join CM_Customer c on c.cGUID = t.cCustGUID

-- getSALastPriceWithDisRate1
-- the price and discount of the customer's last audited bill of the type with the material (customer, material, type)
select top 1 l.iQuotedPrice as iOrigPrice, l.iDisRate
from ST_StkRecord s join ST_StkRecordLine l on l.cHeadGUID = s.cGUID
where s.cCustGUID = :cCustGUID and l.cMatGUID = :cMatGUID and s.cBillType = :cBillType and s.iAuditStatus = 1
order by s.dDate desc, s.iNumber desc, l.iNumber desc

-- getSALastPriceWithDisRate2
-- the same over every customer (material, type)
select top 1 l.iQuotedPrice as iOrigPrice, l.iDisRate
from ST_StkRecord s join ST_StkRecordLine l on l.cHeadGUID = s.cGUID
where l.cMatGUID = :cMatGUID and s.cBillType = :cBillType and s.iAuditStatus = 1
order by s.dDate desc, s.iNumber desc, l.iNumber desc

-- getSAiDisRate
-- the customer's discount rate (%)
select iDisRate from CM_Customer where cGUID = :cCustGUID

-- getSACustMatDisrate
-- the customer's quantity discount for the material: the tier holding the quantity, iQtyTo open when null
-- (customer, material, quantity, quantity, quantity)
select top 1 d.iDisRate from SA_MatDisRate d
where d.cCustGUID = :cCustGUID and d.cMatGUID = :cMatGUID and d.iQtyFrom <= :iQTY and (d.iQtyTo is null or d.iQtyTo > :iQTY)
order by d.iQtyFrom desc

-- getSAMatDisrate
-- the quantity discount of the material for every customer (material, quantity, quantity, quantity)
select top 1 d.iDisRate from SA_MatDisRate d
where d.cCustGUID is null and d.cMatGUID = :cMatGUID and d.iQtyFrom <= :iQTY and (d.iQtyTo is null or d.iQtyTo > :iQTY)
order by d.iQtyFrom desc

-- get_cStoreInfo
-- the default store of the material's class and whether it controls stock
select s.cGUID as cStoreGUID, s.cCode as cStoreCode, s.cName as cStoreName, s.iCtrlStoreQTY as isOrNotCtrlStore
from CM_MatClass c join CM_Storehouse s on s.cGUID = c.cStoreGUID
where c.cGUID = :cClassGUID

-- check_hasCash
-- a row when an AR receipt made from the bill's pay lines is audited (cash taken): its payment data may not change
select 1 from AP_Payment where cInvGUID = :cGUID and iAuditStatus = 1

-- delete_listPaymentInfo
delete from AP_PaymentLine where cHeadGUID in (select cGUID from AP_Payment where cInvGUID = :cGUID)

-- delete_mainPaymentInfo
delete from AP_Payment where cInvGUID = :cGUID

-- delete_listPayListInfo
delete from ST_StkRecordPayLine where cHeadGUID = :cGUID

-- get_listPayLine
select cGUID from ST_StkRecordPayLine where cHeadGUID = :cGUID order by iNumber

-- get_mainPaymentInfo
-- the AR receipt of one pay line: the bill's customer, department and employee, the line's settle type and amount
select s.cCustGUID as cSupGUID, s.cDeptGUID, s.cEmpGUID, s.cCreatorGUID, s.iRedFlag, 0 as iInitFlag, p.cSettleTypeGUID,
	p.cPayBankActNub as cBankAcctNub, p.iAMT as iPayAMT, 0 as iStatus, 'AR' as cFlag, s.cGUID as cInvGUID, 0 as iAuditStatus
from ST_StkRecordPayLine p join ST_StkRecord s on s.cGUID = p.cHeadGUID
where p.cGUID = :cGUID

-- get_setGUID
-- keeps the new receipt's id for get_listPaymentInfo (a session variable)
set @cPaymentGUID = :cGUID

-- get_listPaymentInfo
-- the receipt's line for one pay line: the bill received (code, date, type, total) and the amount taken
select @cPaymentGUID as cHeadGUID, s.cBillCode as cVouCode, s.dDate as dVouDate, p.iAMT, s.cBillType as cVouKind, s.cGUID as cVouGUID,
	(select sum(l.iTotal) from ST_StkRecordLine l where l.cHeadGUID = s.cGUID) as iVouAMT, s.cRemark
from ST_StkRecordPayLine p join ST_StkRecord s on s.cGUID = p.cHeadGUID
where p.cGUID = :cGUID
