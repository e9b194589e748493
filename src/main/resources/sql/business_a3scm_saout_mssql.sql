-- SQL of the sales out (020) and sales in (021) bills.

-- hasExit
select 1 from ST_StkRecord where cGUID = :cGUID

-- hasChecked
select 1 from ST_StkRecord where cGUID = :cGUID and iAuditStatus = 1

-- billallpay
-- a row when the bill's pay lines cover its total
select 1 from ST_StkRecord s
where s.cGUID = :cGUID and coalesce((select sum(l.iTotal) from ST_StkRecordLine l where l.cHeadGUID = s.cGUID), 0)
	<= coalesce((select sum(p.iAMT) from ST_StkRecordPayLine p where p.cHeadGUID = s.cGUID), 0)

-- nopaymoney
-- the bill's total less its pay lines
select coalesce((select sum(l.iTotal) from ST_StkRecordLine l where l.cHeadGUID = s.cGUID), 0)
	- coalesce((select sum(p.iAMT) from ST_StkRecordPayLine p where p.cHeadGUID = s.cGUID), 0) as iNoPayAMT
from ST_StkRecord s where s.cGUID = :cGUID

-- loadcTimeStamp
select cTimeStamp from ST_StkRecord where cGUID = :cGUID

-- mainLoadSql
-- the header amounts: paid (pay lines), the customer's credit limit, and what is left to receive
select coalesce((select sum(p.iAMT) from ST_StkRecordPayLine p where p.cHeadGUID = s.cGUID), 0) as iPayMentMate, c.iCreLimit as iLimitMate,
	coalesce((select sum(l.iTotal) from ST_StkRecordLine l where l.cHeadGUID = s.cGUID), 0)
	- coalesce((select sum(p.iAMT) from ST_StkRecordPayLine p where p.cHeadGUID = s.cGUID), 0) as iReceiveMate
from ST_StkRecord s left join CM_Customer c on c.cGUID = s.cCustGUID
where s.cGUID = :cGUID

-- subLoadSql
-- the bill's rows, in order
select l.cGUID, l.iNumber, l.cMatGUID, m.cMatCode, m.cMatName, l.cStoreGUID, l.cBatchGUID, l.cUnitGUID, l.iChangeRate, l.iQTY,
	l.iUnitQTY, l.iQuotedPrice, l.iDisRate, l.iTaxRate, l.iUnitPrice, l.iTaxPrice, l.iAMT, l.iTax, l.iTotal, l.iUnitCost, l.iCost
from ST_StkRecordLine l left join CM_Material m on m.cGUID = l.cMatGUID
where l.cHeadGUID = :cGUID
order by l.iNumber
