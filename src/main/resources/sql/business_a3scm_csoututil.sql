-- getLineAccount
select h.cGUID as cStkGUID, l.cGUID as cStkLineGUID, h.cBillType, h.cBillCode, h.dDate, h.cCustGUID, l.cMatGUID, l.cStoreGUID,
	l.cBatchGUID, l.cUnitGUID, l.iQTY, l.iUnitQTY, l.iUnitPrice, l.iAMT, l.iTax, l.iTotal, l.iCost
from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID where h.cGUID = :cGUID order by l.iNumber
-- check_hasSettle
select 1 from ST_StkRecordLine where cHeadGUID = :cGUID and isnull(iSettleQTY, 0) <> 0
-- getCustiPayMentMate
select (select sum(b.iARTotal - isnull(b.iReceiveTotal, 0)) from SA_CSSettleBill b where b.cCustGUID = c.cGUID and b.iAuditStatus = 1) as iPayMentMate,
	c.iCreLimit as iLimitMate
from CM_Customer c where c.cGUID = ?
-- getSaUGUIDiChangeRate
select coalesce(u.iChangeRate, 1) as iChangeRate from CM_Material m left join CM_Unit u on u.cGUID = m.cSaUGUID where m.cGUID = :cMatGUID
-- getPromRulePriceWithCust
select top 1 l.iOrigPrice, l.iDisRate, l.iOrigPrice * l.iDisRate / 100 as iPrice from SA_PromRule r join SA_PromRuleLine l on l.cHeadGUID = r.cGUID
where r.iEnableStatus = 1 and r.dStartDate <= ? and r.dEndDate >= ? and l.cMatGUID = ? and r.cCustGUID = ? order by r.dStartDate desc
-- getPromRulePrice
select top 1 l.iOrigPrice, l.iDisRate, l.iOrigPrice * l.iDisRate / 100 as iPrice from SA_PromRule r join SA_PromRuleLine l on l.cHeadGUID = r.cGUID
where r.iEnableStatus = 1 and r.dStartDate <= ? and r.dEndDate >= ? and l.cMatGUID = ? and isnull(r.cCustGUID, '') = '' order by r.dStartDate desc
-- getSALastPriceWithDisRate1
select top 1 l.iQuotedPrice as iOrigPrice, coalesce(l.iDisRate, 100) as iDisRate from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
where h.cCustGUID = ? and l.cMatGUID = ? and h.cBillType = ? and h.iAuditStatus = 1 order by h.dDate desc, h.cBillCode desc
-- getSALastPriceWithDisRate2
select top 1 l.iQuotedPrice as iOrigPrice, coalesce(l.iDisRate, 100) as iDisRate from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID
where l.cMatGUID = ? and h.cBillType = ? and h.iAuditStatus = 1 order by h.dDate desc, h.cBillCode desc
-- getSAPriceRulePrice
select coalesce(
	(select max(p.iQuotedPrice) from SA_CustPrice p where p.cMatGUID = ? and p.cCustGUID = ? and ? not in ('025', '026')),
	(select max(p.iQuotedPrice) from SA_CustPrice p join CM_Customer c on c.cClassGUID = p.cCustClassGUID
		where p.cMatGUID = ? and c.cGUID = ? and ? not in ('025', '026')),
	(select m.iSalPrice from CM_Material m where m.cGUID = ?)) as iOrigPrice
-- getSAiDisRate
select iDisRate from CM_Customer where cGUID = ?
-- getSACustMatDisrate
select top 1 d.iDisRate from SA_MatDisRate d
where d.cCustGUID = ? and d.cMatGUID = ? and d.iQtyFrom <= ? and (d.iQtyTo is null or d.iQtyTo >= ?) order by ? - d.iQtyFrom
-- getSAMatDisrate
select top 1 d.iDisRate from SA_MatDisRate d
where isnull(d.cCustGUID, '') = '' and d.cMatGUID = ? and d.iQtyFrom <= ? and (d.iQtyTo is null or d.iQtyTo >= ?) order by ? - d.iQtyFrom
