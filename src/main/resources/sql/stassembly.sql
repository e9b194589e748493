-- subLoadSqlForList
select l.cGUID, l.cGUID as cGUID_AssLine, l.iType, l.cMatGUID, l.cStoreGUID, l.cUnitGUID, l.iChangeRate, l.iUnitQTY, l.iQTY,
	l.iUnitPrice, l.iMUnitPrice, l.iAMT, l.cBatchGUID, l.dOverDate, l.dProduction
from ST_AssemblyLine l
where l.cHeadGUID = :cGUID
order by case when l.iType = 1 then 0 else 1 end, l.cGUID

-- getiRefPrice
select m.iRefPrice from CM_Material m where m.cMatCode = ? or m.cGUID = ?

-- getLastPrice
select top 1 l.iMUnitPrice
from ST_AssemblyLine l join ST_Assembly a on a.cGUID = l.cHeadGUID join CM_Material m on m.cGUID = l.cMatGUID
where (m.cGUID = :cMatGUID or m.cMatCode = :cMatGUID) and a.cBillType = :cBillType and l.iMUnitPrice is not null
order by a.dDate desc
