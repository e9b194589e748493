-- getSumGenQTY
select sum(iQTY) from IA_Tmp_GeneralLedger where cMatGUID = ?
-- getSumGenAMT
select sum(iAMT) from IA_Tmp_GeneralLedger where cMatGUID = ?
-- getApartStSumGenQTY
select sum(iQTY) from IA_Tmp_GeneralLedger where cStoreGUID = ? and cMatGUID = ?
-- getApartStSumGenAMT
select sum(iAMT) from IA_Tmp_GeneralLedger where cStoreGUID = ? and cMatGUID = ?
-- getRemainIn
select coalesce(sum(iInQTY), 0) from IA_Tmp_AssistantLedger where cMatGUID = ? and iOutQTY is null and iInQTY > 0
-- getApartStRemainIn
select coalesce(sum(iInQTY), 0) from IA_Tmp_AssistantLedger where cStoreGUID = ? and cMatGUID = ? and iOutQTY is null and iInQTY > 0
-- updateSubOutAmtPri
update IA_Tmp_SubsidiaryLedger set iOutUnitPrice = ?, iOutAMT = ? where cGUID = ?
-- upStkLineAcctFlag
update IA_ST_Tmp_StkRecordLine set iAccountflag = 1 where cGUID = ?
-- upStkAcctFlag
update IA_ST_Tmp_StkRecord set iAccountflag = 1, cPosterGUID = ?, dAccountDate = ?
where cGUID = (select cHeadGUID from IA_ST_Tmp_StkRecordLine where cGUID = ?)
	and not exists (select 1 from IA_ST_Tmp_StkRecordLine x where x.cHeadGUID = (select cHeadGUID from IA_ST_Tmp_StkRecordLine where cGUID = ?)
		and coalesce(x.iAccountflag, 0) = 0)
-- upAdjustLineAcctFlag
update IA_Tmp_AdjustLine set iAccountflag = 1 where cGUID = ?
-- upAdjustAcctFlag
update IA_Tmp_Adjust set iAccountflag = 1, cPosterGUID = ?, dAccountDate = ?
where cGUID = (select cHeadGUID from IA_Tmp_AdjustLine where cGUID = ?)
	and not exists (select 1 from IA_Tmp_AdjustLine x where x.cHeadGUID = (select cHeadGUID from IA_Tmp_AdjustLine where cGUID = ?)
		and coalesce(x.iAccountflag, 0) = 0)
