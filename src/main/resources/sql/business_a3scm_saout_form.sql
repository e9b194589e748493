-- SQL the sales out/in bill form names in its plug-in properties.

-- unitOptions
-- the active units of the material's unit class (the row's unit drop-down)
select c.cGUID as code, c.cName as name from CM_Unit c join CM_Material m on m.cUnitClassGUID = c.cClassGUID
where m.cGUID = :cMatGUID and c.iStatus = 1
order by c.iChangeRate

-- storeRefer
-- a store by its code, among the stores the user may see (no rights set: all)
select s.cGUID as cStoreGUID, s.cCode as cStoreCode, s.cName as cStoreName, s.iCtrlStoreQTY as isOrNotCtrlStore
from CM_Storehouse s
where s.cCode = :code and (s.cGUID in (:right_cStorGUID)) is not false

-- storePrompt
-- the stores offered while typing (cGUIDs: the stores the user may see)
select s.cCode, s.cName from CM_Storehouse s where (s.cGUID in (:cGUIDs)) is not false order by s.cCode

-- custInfo
-- the header a customer pick fills: its department, employee and default store
select c.cDeptGUID, c.cEmpGUID, c.cStoreGUID from CM_Customer c where c.cGUID = :cCustGUID

-- empInfo
-- the header an employee pick fills: the employee's department and phone
select e.cDeptGUID, e.cPhone as cMobile from CM_Employee e where e.cGUID = :cEmpGUID

-- empMobile
-- the employee whose phone was entered
select e.cGUID as cEmpGUID, e.cDeptGUID from CM_Employee e where e.cPhone = :cMobile

-- get_LowPrice
-- the bill's rows with the material's lowest sale price in the row's unit (it is kept per sale unit)
select m.cMatCode, m.cMatName, u.cName as cUnitName, l.iUnitPrice, m.iLowPrice * l.iChangeRate / su.iChangeRate as iLowPrice
from ST_StkRecordLine l join CM_Material m on m.cGUID = l.cMatGUID left join CM_Unit u on u.cGUID = l.cUnitGUID
	join CM_Unit su on su.cGUID = coalesce(m.cSaUGUID, m.cUnitGUID)
where l.cHeadGUID = :cGUID
order by l.iNumber

-- get_CustCred
-- the credit limit and credit days of the bill's customer
select c.iCreLimit, c.iCreDate from ST_StkRecord s join CM_Customer c on c.cGUID = s.cCustGUID where s.cGUID = :cGUID

-- get_DebtAMT
-- what the customer still owes on its other audited sales bills: their totals less their pay lines
select coalesce(sum(coalesce((select sum(l.iTotal) from ST_StkRecordLine l where l.cHeadGUID = o.cGUID), 0)
	- coalesce((select sum(p.iAMT) from ST_StkRecordPayLine p where p.cHeadGUID = o.cGUID), 0)), 0) as iDebtAMT
from ST_StkRecord s join ST_StkRecord o on o.cCustGUID = s.cCustGUID and o.cGUID <> s.cGUID
where s.cGUID = :cGUID and o.iAuditStatus = 1 and o.cBillType in ('020', '021')

-- get_LgstAge
-- the age in days, at this bill's date, of the customer's oldest audited sales bill not fully paid
select max(datediff(day, o.dDate, s.dDate)) as iAge
from ST_StkRecord s join ST_StkRecord o on o.cCustGUID = s.cCustGUID and o.cGUID <> s.cGUID
where s.cGUID = :cGUID and o.iAuditStatus = 1 and o.cBillType = '020'
	and coalesce((select sum(l.iTotal) from ST_StkRecordLine l where l.cHeadGUID = o.cGUID), 0)
		> coalesce((select sum(p.iAMT) from ST_StkRecordPayLine p where p.cHeadGUID = o.cGUID), 0)

-- get_CurrTotal
-- this bill's total
select sum(iTotal) as iCurrTotal from ST_StkRecordLine where cHeadGUID = :cGUID

-- get_SumTotal
-- this bill's total, as a positive amount (a sales-in bill's rows may be negative)
select abs(coalesce(sum(iTotal), 0)) as iSumTotal from ST_StkRecordLine where cHeadGUID = :cGUID

-- matRefer
-- an active material by the code typed in the row
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName from CM_Material m where m.cMatCode = :code and m.iStatus = 1

-- matPrompt
-- the active materials offered while typing
select m.cMatCode, m.cMatName, m.cSpec from CM_Material m where m.iStatus = 1 order by m.cMatCode

-- gridFormat
-- the column settings of a dynamic grid: the form's, the user's own or everyone's (form id, user id)
select cItemGUID, cItemVName, iVisible from CM_FormatConfig where cFormID = :cFormID and (cUserGUID = :cUserGUID or cUserGUID is null)
order by iOrder

-- gridRows
-- the rows of the bill shown in a dynamic grid
select l.cGUID, l.iNumber, m.cMatCode, m.cMatName, l.cUnitGUID, l.iQTY, l.iTotal
from ST_StkRecordLine l left join CM_Material m on m.cGUID = l.cMatGUID
where l.cHeadGUID = :cGUID
order by l.iNumber

-- checkBill
-- a batch audit (auditor set) or unaudit (auditor null) of one bill; a new timestamp when one is given
update ST_StkRecord set cAuditorGUID = :cAuditorGUID, iAuditStatus = case when cast(:cAuditorGUID as varchar(40)) is null then 0 else 1 end,
	cTimeStamp = coalesce(cast(:cTimeStamp as varchar(40)), cTimeStamp)
where cGUID = :cGUID
