-- getAMTofJustInId
select l.cJustInId, m.cMatName, l.iAMT from IA_AdjustLine l join CM_Material m on m.cGUID = l.cMatGUID
where l.cHeadGUID = ? and l.cJustInId is not null and l.cJustInId <> '' and m.iCalWay = 3
-- getAssistRemain
select cGUID, iInQTY, iInAMT from IA_AssistantLedger where cInGUID = ? and iOutQTY is null order by iSplitNum, cGUID
