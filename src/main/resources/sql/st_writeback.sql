-- SQL of 020 WriteBacKUtil: the in (04003) and out (05003) bills a transfer made write their prices back onto the
-- transfer's rows (ST_StkTransLine), matched on "flag" = material and batch, and CO_RelationDetail keeps each pair
-- (cSMainID the bill, cDLineID the transfer row, cCreateType RkToStrans / CkToStrans).

-- transForRk
-- the rows of the transfer that made the in bill on the bus (cGUID)
select tl.cGUID, concat(tl.cMatGUID, coalesce(tl.cBatchGUID, '')) as flag
from ST_StkTransLine tl join ST_StkTrans t on t.cGUID = tl.cHeadGUID
where t.cStkInID = :cGUID

-- qtrkForStrans
-- the in bill's prices for the transfer rows: its unit price and amount become the in price and amount
select concat(l.cMatGUID, coalesce(l.cBatchGUID, '')) as flag, l.iMUnitPrice as iInUnitPrice, l.iUnitPrice as iAInUnitPrice, l.iAMT as iInAMT
from ST_StkRecordLine l where l.cHeadGUID = :cGUID

-- clearPriceForRk
-- on unaudit of the in bill: the in prices of the transfer rows it wrote are cleared
update ST_StkTransLine set iInUnitPrice = null, iAInUnitPrice = null, iInAMT = null
where cGUID in (select d.cDLineID from CO_RelationDetail d where d.cSMainID = :cGUID and d.cCreateType = 'RkToStrans')

-- clearRelationForRk
delete from CO_RelationDetail where cSMainID = :cGUID and cCreateType = 'RkToStrans'

-- transForCk
-- the rows of the transfer that made the out bill on the bus (cGUID)
select tl.cGUID, concat(tl.cMatGUID, coalesce(tl.cBatchGUID, '')) as flag
from ST_StkTransLine tl join ST_StkTrans t on t.cGUID = tl.cHeadGUID
where t.cStkOutID = :cGUID

-- qtckForStans
-- the out bill's cost for the transfer rows: its unit cost and cost (as costing left them) become the out price and amount
select concat(l.cMatGUID, coalesce(l.cBatchGUID, '')) as flag, l.iUnitCost as iOutUnitPrice, l.iUnitCost * l.iChangeRate as iAOutUnitPrice,
	l.iCost as iOutAMT
from ST_StkRecordLine l where l.cHeadGUID = :cGUID

-- clearPriceForCk
-- on unaudit of the out bill: the out prices of the transfer rows it wrote are cleared
update ST_StkTransLine set iOutUnitPrice = null, iAOutUnitPrice = null, iOutAMT = null
where cGUID in (select d.cDLineID from CO_RelationDetail d where d.cSMainID = :cGUID and d.cCreateType = 'CkToStrans')

-- clearRelationForCk
delete from CO_RelationDetail where cSMainID = :cGUID and cCreateType = 'CkToStrans'
