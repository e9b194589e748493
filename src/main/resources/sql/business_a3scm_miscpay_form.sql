-- getEmpInfo
select e.cDeptGUID, d.cName as cDeptName, e.cPhone from CM_Employee e left join CM_Department d on e.cDeptGUID = d.cGUID where e.cGUID = :cEmpGUID
