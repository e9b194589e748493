-- SQL the other-in bill form (020 qtrkd) names in its plug-in properties.

-- matList
-- StInMatGridRefer vagsqlid: the materials offered while a code is typed (the refer is then given the material's cGUID)
select m.cGUID as code, m.cMatCode, m.cMatName as name from CM_Material m where m.iStatus = 1 order by m.cMatCode
