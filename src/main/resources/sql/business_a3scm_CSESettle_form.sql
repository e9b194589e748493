-- closeBill
update PU_CSESettleBill set iPayStop = 1, cTimeStamp = :cTimeStamp where cGUID = :cGUID and iPayStop = 0
-- uncloseBill
update PU_CSESettleBill set iPayStop = 0, cTimeStamp = :cTimeStamp where cGUID = :cGUID and iPayStop = 1
-- getMatByCode
select m.cGUID as cMatGUID, m.cMatCode, m.cName as cMatName, m.cSpec, m.cUnitGUID, m.iPrecision from CM_Material m where m.cMatCode = :code and m.iStatus = 1
-- getMatPrompt
select m.cMatCode, m.cName as cMatName, m.cSpec from CM_Material m where m.iStatus = 1 order by m.cMatCode
-- getSupInfo
select s.cTel as cAddTel, s.cEmpGUID, e.cDeptGUID from CM_Supplier s left join CM_Employee e on e.cGUID = s.cEmpGUID where s.cGUID = :cSupGUID
-- getEmpInfo
select e.cDeptGUID, d.cName as cDeptName from CM_Employee e left join CM_Department d on d.cGUID = e.cDeptGUID where e.cGUID = :cEmpGUID
-- getEmpMobile
select e.cPhone as cMobile from CM_Employee e where e.cGUID = :cEmpGUID
