-- getMatByCode
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, m.iBatchFlag from CM_Material m where m.cMatCode = ?
-- getMatTextByCode
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec from CM_Material m where m.cMatCode = ?
-- getMatList
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec from CM_Material m order by m.cMatCode
-- getBatchByCode
select c.cBatchGUID from ST_CurAccount c where c.cBatchGUID = ? and c.cMatID = ? and c.cStoreGUID = ?
-- getBatchList
select distinct c.cBatchGUID as code, c.cBatchGUID as name from ST_CurAccount c
where c.cMatID = :cMatGUID and c.cStoreGUID = :cStoreGUID and c.cBatchGUID is not null
