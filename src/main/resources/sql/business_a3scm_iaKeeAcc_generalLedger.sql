-- getGenHisData
select * from IA_GeneralLedger where cStoreGUID = ? and cMatGUID = ?
