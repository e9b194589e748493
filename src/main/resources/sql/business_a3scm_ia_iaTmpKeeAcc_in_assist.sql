-- getRemains
select * from IA_Tmp_AssistantLedger where cMatGUID = ? and ((iInQTY is null and iOutQTY > 0) or (iOutQTY is null and iInQTY > 0))
order by case when iInQTY is null then 0 else 1 end, iSplitNum, cGUID
-- getApartStRemains
select * from IA_Tmp_AssistantLedger where cStoreGUID = ? and cMatGUID = ? and ((iInQTY is null and iOutQTY > 0) or (iOutQTY is null and iInQTY > 0))
order by case when iInQTY is null then 0 else 1 end, iSplitNum, cGUID
-- getMaxInumber
select max(iSplitNum) from IA_Tmp_AssistantLedger
-- updateSplitNum
update IA_Tmp_AssistantLedger set iSplitNum = (select coalesce(max(a.iSplitNum), 0) + 1 from IA_Tmp_AssistantLedger a
	where a.cGUID <> IA_Tmp_AssistantLedger.cGUID) where cGUID = ?
-- getRemainsByJustInId
select a.cGUID, a.iInQTY, a.iInAMT, m.cMatName from IA_Tmp_AssistantLedger a left join CM_Material m on m.cGUID = a.cMatGUID
where a.cMatGUID = ? and a.cInGUID = ? and a.iOutQTY is null
