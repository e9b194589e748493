-- SQL the retail bill form names in its plug-in properties.

-- custInfo
-- the header a customer pick fills: its department, employee and default store
select c.cDeptGUID, c.cEmpGUID, c.cStoreGUID from CM_Customer c where c.cGUID = :cCustGUID

-- empInfo
-- the header an employee pick fills: the employee's department and phone
select e.cDeptGUID, e.cPhone as cMobile from CM_Employee e where e.cGUID = :cEmpGUID

-- empMobile
-- the employee whose phone was entered
select e.cGUID as cEmpGUID, e.cDeptGUID from CM_Employee e where e.cPhone = :cMobile

-- matPrompt
-- the active materials offered while typing
select m.cMatCode, m.cMatName, m.cSpec from CM_Material m where m.iStatus = 1 order by m.cMatCode

-- quotedPrice
-- the customer's own price of the row's material
select p.iQuotedPrice, p.cUnitGUID from SA_CustPrice p where p.cMatGUID = :cMatGUID and p.cCustGUID = :cCustGUID

-- checkBill
-- a batch audit (auditor set) or unaudit (auditor null) of one bill; a new timestamp when one is given
update ST_StkRecord set cAuditorGUID = :cAuditorGUID, iAuditStatus = case when cast(:cAuditorGUID as varchar(40)) is null then 0 else 1 end,
	cTimeStamp = coalesce(cast(:cTimeStamp as varchar(40)), cTimeStamp)
where cGUID = :cGUID
