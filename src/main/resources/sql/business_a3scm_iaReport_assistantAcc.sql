-- nformatConfig
select f.cItemGUID, f.cItemName, f.cItemVName, f.iVisible from CM_FormatConfig f where f.cFormID = ? and f.cPKID = ? order by f.iNumber
-- getMatFormAssistTable
select m.cGUID as code from CM_Material m
where exists (select 1 from IA_AssistantLedger a where a.cMatGUID = m.cGUID) and (coalesce(:cMatGUID, '') = '' or m.cGUID = :cMatGUID)
order by m.cMatCode
-- getSpecAndUnitByMatID
select m.cSpec, u.cName as cUnit from CM_Material m left join CM_Unit u on u.cGUID = m.cUnitGUID where m.cGUID = ?
-- getAssistantLedger
select a.cMatGUID, a.cInVouCode, a.dInDate, case when a.cInVouCode is null then null else s.cName end as cInName, a.iInQTY, a.iInUnitPrice,
	a.iInAMT, a.cOutVouCode, a.dOutDate, case when a.cOutVouCode is null then null else s.cName end as cOutName, a.iOutQTY, a.iOutUnitPrice,
	a.iOutAMT
from IA_AssistantLedger a left join CM_Storehouse s on s.cGUID = a.cStoreGUID
where a.cMatGUID = coalesce(nullif(:cMatGUID, ''), (select top 1 m.cGUID from CM_Material m
		where exists (select 1 from IA_AssistantLedger x where x.cMatGUID = m.cGUID) order by m.cMatCode))
	and (coalesce(:cStoreGUID, '') = '' or a.cStoreGUID = :cStoreGUID)
order by a.iSplitNum, a.dInDate, a.dOutDate
