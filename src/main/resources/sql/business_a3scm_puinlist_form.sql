-- checksql
update ST_StkRecord set iAuditStatus = case when cast(:cAuditorGUID as varchar(40)) is null then 0 else 1 end, cAuditorGUID = :cAuditorGUID,
	cTimeStamp = isnull(cast(:cTimeStamp as varchar(40)), cTimeStamp)
where cGUID = :cGUID
