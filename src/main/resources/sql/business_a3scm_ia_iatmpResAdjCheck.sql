-- getAssistRemain
select cGUID, iInQTY, iInAMT from IA_Tmp_AssistantLedger where cInGUID = ? and iOutQTY is null order by iSplitNum, cGUID
