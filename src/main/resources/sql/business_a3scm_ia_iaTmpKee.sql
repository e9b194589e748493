-- delIA_Tmp_SubsidiaryLedger
delete from IA_Tmp_SubsidiaryLedger
-- delIA_Tmp_GeneralLedger
delete from IA_Tmp_GeneralLedger
-- delIA_Tmp_AssistantLedger
delete from IA_Tmp_AssistantLedger
-- delIA_Tmp_Adjust
delete from IA_Tmp_Adjust
-- delIA_Tmp_AdjustLine
delete from IA_Tmp_AdjustLine
-- delIA_ST_Tmp_StkRecord
delete from IA_ST_Tmp_StkRecord
-- delIA_ST_Tmp_StkRecordLine
delete from IA_ST_Tmp_StkRecordLine
-- delIA_Tmp_ZeroStkRecord
delete from IA_Tmp_ZeroStkRecord
-- insertIA_Tmp_SubsidiaryLedger
insert into IA_Tmp_SubsidiaryLedger (cGUID, cHeadGUID, iYear, iMonth, dAccountDate, cBusType, cBillCode, cStkLineGUID, cJustGUID, dDate,
	cBillType, cStoreGUID, cDeptGUID, cMatGUID, cIOTypeGUID, cSupGUID, cCustGUID, cEmpGUID, iInQTY, iInUnitPrice, iInAMT, iOutQTY,
	iOutUnitPrice, iOutAMT, cBatchGUID, cPosterGUID, cCreatorGUID, cRemark, cHeadRemark, cItemClassGUID, cItemGUID, iRSFlag,
	iSelfPriceFlag, iSpecialAcct, cTimeStamp)
select cGUID, cHeadGUID, iYear, iMonth, dAccountDate, cBusType, cBillCode, cStkLineGUID, cJustGUID, dDate,
	cBillType, cStoreGUID, cDeptGUID, cMatGUID, cIOTypeGUID, cSupGUID, cCustGUID, cEmpGUID, iInQTY, iInUnitPrice, iInAMT, iOutQTY,
	iOutUnitPrice, iOutAMT, cBatchGUID, cPosterGUID, cCreatorGUID, cRemark, cHeadRemark, cItemClassGUID, cItemGUID, iRSFlag,
	iSelfPriceFlag, iSpecialAcct, cTimeStamp
from IA_SubsidiaryLedger
-- insertIA_Tmp_GeneralLedger
insert into IA_Tmp_GeneralLedger (cGUID, cStoreGUID, cMatGUID, iYear, iMonth, iInQTY, iInAMT, iOutQTY, iOutAMT, iQTY, iAMT, iUnitPrice,
	cStoreGroupGUID, cTimeStamp)
select cGUID, cStoreGUID, cMatGUID, iYear, iMonth, iInQTY, iInAMT, iOutQTY, iOutAMT, iQTY, iAMT, iUnitPrice, cStoreGroupGUID, cTimeStamp
from IA_GeneralLedger
-- insertIA_Tmp_AssistantLedger
insert into IA_Tmp_AssistantLedger (cGUID, iSplitNum, cStoreGUID, cMatGUID, cInVouCode, dInDate, cInGUID, dInKeepDate, iInQTY, iInUnitPrice,
	iInAMT, cOutVouCode, dOutDate, cOutGUID, dOutKeepDate, iOutQTY, iOutUnitPrice, iOutAMT, cStoreGroupGUID, cTimeStamp)
select cGUID, iSplitNum, cStoreGUID, cMatGUID, cInVouCode, dInDate, cInGUID, dInKeepDate, iInQTY, iInUnitPrice,
	iInAMT, cOutVouCode, dOutDate, cOutGUID, dOutKeepDate, iOutQTY, iOutUnitPrice, iOutAMT, cStoreGroupGUID, cTimeStamp
from IA_AssistantLedger
-- insertIA_Tmp_Adjust
insert into IA_Tmp_Adjust (cGUID, cBillCode, cBillType, iRSFlag, dDate, cDeptGUID, cEmpGUID, cStoreGUID, iAuto, iAuditStatus, cCreator,
	cRemark, iAccountflag, cPosterGUID, dAccountDate, cTimeStamp)
select cGUID, cBillCode, cBillType, iRSFlag, dDate, cDeptGUID, cEmpGUID, cStoreGUID, iAuto, iAuditStatus, cCreator,
	cRemark, iAccountflag, cPosterGUID, dAccountDate, cTimeStamp
from IA_Adjust
-- insertIA_Tmp_AdjustLine
insert into IA_Tmp_AdjustLine (cGUID, cHeadGUID, cMatGUID, iAMT, cJustInId, cBatchGUID, cItemClassGUID, cItemGUID, iAccountflag, cTimeStamp)
select cGUID, cHeadGUID, cMatGUID, iAMT, cJustInId, cBatchGUID, cItemClassGUID, cItemGUID, iAccountflag, cTimeStamp
from IA_AdjustLine
-- insertIA_ST_Tmp_StkRecord
insert into IA_ST_Tmp_StkRecord (cGUID, cBillCode, cBillType, cBusType, dDate, cStoreGUID, iRSFlag, iRedFlag, iNoteType, iAuditStatus,
	cDeptGUID, cEmpGUID, cSupGUID, cCustGUID, cIOTypeID, cCreatorGUID, cRemark, iAccountflag, cPosterGUID, dAccountDate, cTimeStamp)
select cGUID, cBillCode, cBillType, cBusType, dDate, cStoreGUID, iRSFlag, iRedFlag, iNoteType, iAuditStatus,
	cDeptGUID, cEmpGUID, cSupGUID, cCustGUID, cIOTypeID, cCreatorGUID, cRemark, iAccountflag, cPosterGUID, dAccountDate, cTimeStamp
from ST_StkRecord
-- insertIA_ST_Tmp_StkRecordLine
insert into IA_ST_Tmp_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, cStoreGUID, cBatchGUID, iQTY, iUnitQTY, iChangeRate, iUnitPrice,
	iAMT, iUnitCost, iCost, iTempPrice, iTempAMT, iTax, iTotal, iTaxPrice, iMUnitPrice, iDisRate, iDisAMT, iQuotedAMT, iAccountflag,
	cRemark, cTimeStamp)
select cGUID, cHeadGUID, iNumber, cMatGUID, cStoreGUID, cBatchGUID, iQTY, iUnitQTY, iChangeRate, iUnitPrice,
	iAMT, iUnitCost, iCost, iTempPrice, iTempAMT, iTax, iTotal, iTaxPrice, iMUnitPrice, iDisRate, iDisAMT, iQuotedAMT, iAccountflag,
	cRemark, cTimeStamp
from ST_StkRecordLine
-- getTmpAdjList
select x.cStoreGUID, x.cMatGUID, sum(x.iAMT) as iAdjAMT from (
	select cStoreGUID, cMatGUID, iAMT from IA_Tmp_GeneralLedger
	union all
	select cStoreGUID, cMatGUID, -iAMT from IA_GeneralLedger) x
group by x.cStoreGUID, x.cMatGUID
having sum(x.iAMT) <> 0
order by x.cStoreGUID, x.cMatGUID
