-- getSumGenQTY
select sum(iQTY) from IA_GeneralLedger where cMatGUID = ?
-- getSumGenAMT
select sum(iAMT) from IA_GeneralLedger where cMatGUID = ?
-- getApartStSumGenQTY
select sum(iQTY) from IA_GeneralLedger where cStoreGUID = ? and cMatGUID = ?
-- getApartStSumGenAMT
select sum(iAMT) from IA_GeneralLedger where cStoreGUID = ? and cMatGUID = ?
-- getRemainIn
select coalesce(sum(iInQTY), 0) from IA_AssistantLedger where cMatGUID = ? and iOutQTY is null and iInQTY > 0
-- getApartStRemainIn
select coalesce(sum(iInQTY), 0) from IA_AssistantLedger where cStoreGUID = ? and cMatGUID = ? and iOutQTY is null and iInQTY > 0
-- updateSubOutAmtPri
update IA_SubsidiaryLedger set iOutUnitPrice = ?, iOutAMT = ? where cGUID = ?
-- upStkLineAcctFlag
update ST_StkRecordLine set iAccountflag = 1 where cGUID = ?
-- upStkAcctFlag
update ST_StkRecord set iAccountflag = 1, cPosterGUID = ?, dAccountDate = ?
where cGUID = (select cHeadGUID from ST_StkRecordLine where cGUID = ?)
	and not exists (select 1 from ST_StkRecordLine x where x.cHeadGUID = (select cHeadGUID from ST_StkRecordLine where cGUID = ?)
		and coalesce(x.iAccountflag, 0) = 0)
-- upAdjustLineAcctFlag
update IA_AdjustLine set iAccountflag = 1 where cGUID = ?
-- upAdjustAcctFlag
update IA_Adjust set iAccountflag = 1, cPosterGUID = ?, dAccountDate = ?
where cGUID = (select cHeadGUID from IA_AdjustLine where cGUID = ?)
	and not exists (select 1 from IA_AdjustLine x where x.cHeadGUID = (select cHeadGUID from IA_AdjustLine where cGUID = ?)
		and coalesce(x.iAccountflag, 0) = 0)
