-- updatePayAMT
select isnull((select sum(case when t.iRSFlag = 0 then -l.iTotal else l.iTotal end) from ST_StkRecord t join ST_StkRecordLine l on l.cHeadGUID = t.cGUID
		where t.cSupGUID = :cSupGUID and t.iAuditStatus = 1 and t.cBillType in ('010', '011')), 0)
	- isnull((select sum(p.iPayAMT) from AP_Payment p where p.cSupGUID = :cSupGUID and p.cFlag = 'AP' and p.iAuditStatus = 1), 0) as iPayAMT
-- getDeptAndEmp
select s.cDeptGUID, d.cName as cDeptName, s.cEmpGUID, e.cName as cEmpName
from CM_Supplier s left join CM_Department d on d.cGUID = s.cDeptGUID left join CM_Employee e on e.cGUID = s.cEmpGUID
where s.cGUID = :cSupGUID
-- getMat_iPuChangeRate
select isnull(u.iChangeRate, 1) from CM_Material m left join CM_Unit u on u.cGUID = m.cPuUnitGUID where m.cGUID = ?
