-- getGenHisData
select * from IA_Tmp_GeneralLedger where cStoreGUID = ? and cMatGUID = ?
