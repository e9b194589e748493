-- getRemains
select * from IA_AssistantLedger where cMatGUID = ? and iOutQTY is null and iInQTY > 0 order by iSplitNum, cGUID
-- getApartStRemains
select * from IA_AssistantLedger where cStoreGUID = ? and cMatGUID = ? and iOutQTY is null and iInQTY > 0 order by iSplitNum, cGUID
