-- getOppInAssistRemain
select cGUID, iInQTY, iInAMT from IA_Tmp_AssistantLedger where cInGUID = ? and iOutQTY is null order by iSplitNum, cGUID
-- updataAssisOfAdj
update IA_Tmp_AssistantLedger set iInUnitPrice = ?, iInAMT = ?, cTimeStamp = ? where cGUID = ?
-- getAssistList
select * from IA_Tmp_AssistantLedger where cOutGUID = ? order by iSplitNum, cGUID
-- addAssistIn
update IA_Tmp_AssistantLedger set iInQTY = ?, iInUnitPrice = ?, iInAMT = ?, cOutVouCode = null, dOutDate = null, cOutGUID = null,
	dOutKeepDate = null, iOutQTY = null, iOutUnitPrice = null, iOutAMT = null where cGUID = ?
-- updateAssistIn
update IA_Tmp_AssistantLedger set cOutVouCode = null, dOutDate = null, cOutGUID = null, dOutKeepDate = null, iOutQTY = null,
	iOutUnitPrice = null, iOutAMT = null where cGUID = ?
-- delAssitLedger
delete from IA_Tmp_AssistantLedger where cGUID = ?
-- getAssistList2
select * from IA_Tmp_AssistantLedger where cInGUID = ? order by iSplitNum, cGUID
-- getOppOutAssistRemain2
select cGUID, iOutQTY, iOutAMT from IA_Tmp_AssistantLedger where cOutGUID = ? and iInQTY is null order by iSplitNum, cGUID
-- addAssistOut2
update IA_Tmp_AssistantLedger set iOutQTY = ?, iOutUnitPrice = ?, iOutAMT = ?, cInVouCode = null, dInDate = null, cInGUID = null,
	dInKeepDate = null, iInQTY = null, iInUnitPrice = null, iInAMT = null where cGUID = ?
-- updateAssistOut2
update IA_Tmp_AssistantLedger set cInVouCode = null, dInDate = null, cInGUID = null, dInKeepDate = null, iInQTY = null,
	iInUnitPrice = null, iInAMT = null where cGUID = ?
-- getSubsidiary
select * from IA_Tmp_SubsidiaryLedger where cGUID = ?
-- delSubsidiary
delete from IA_Tmp_SubsidiaryLedger where cGUID = ?
