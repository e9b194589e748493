-- SQL the retail return bill form and its "select source bill" page name.

-- srcRetailLine
-- a retail bill's row as a new return row: what is left to return, the bill's customer, store, department and employee
select l.cGUID, l.cGUID as csrcLineGUID, s.cGUID as csrcHeadGUID, s.cCustGUID, s.cStoreGUID, s.cDeptGUID, s.cEmpGUID, l.cMatGUID,
	m.cMatCode, m.cMatName, m.iPrecision, l.cUnitGUID, l.iChangeRate, l.iUnitQTY - coalesce(l.iReturnTotal, 0) as iUnitQTY,
	l.iTaxPrice, l.iTaxRate
from ST_StkRecordLine l join ST_StkRecord s on s.cGUID = l.cHeadGUID join CM_Material m on m.cGUID = l.cMatGUID
where l.cGUID = :cGUID and s.cBillType = '025' and s.iAuditStatus = 1
