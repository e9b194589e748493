-- getStkLineNumber
select count(*) from IA_ST_Tmp_StkRecordLine x join IA_ST_Tmp_StkRecordLine l on l.cHeadGUID = x.cHeadGUID and l.cMatGUID = x.cMatGUID
	and coalesce(l.iUnitQTY, l.iQTY) = coalesce(x.iUnitQTY, x.iQTY)
where l.cGUID = ? and x.cGUID < l.cGUID
-- getStkOutPriceByInId
select sub.iOutUnitPrice as iInUnitPrice, sub.iOutQTY as iInQTY, sub.iOutAMT as iInAMT
from ST_StkTrans t
join IA_ST_Tmp_StkRecordLine ol on ol.cHeadGUID = t.cStkOutID
join IA_Tmp_SubsidiaryLedger sub on sub.cStkLineGUID = ol.cGUID
where ol.cMatGUID = ? and coalesce(ol.iUnitQTY, ol.iQTY) = ?
	and (select count(*) from IA_ST_Tmp_StkRecordLine x where x.cHeadGUID = ol.cHeadGUID and x.cMatGUID = ol.cMatGUID
		and coalesce(x.iUnitQTY, x.iQTY) = coalesce(ol.iUnitQTY, ol.iQTY) and x.cGUID < ol.cGUID) = ?
	and t.cStkInID = (select cHeadGUID from IA_ST_Tmp_StkRecordLine where cGUID = ?)
