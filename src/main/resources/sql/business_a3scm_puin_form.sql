-- listsearch
select l.cGUID, l.iNumber, l.cMatGUID, m.cMatCode, m.cMatName, m.cSpec, l.cUnitGUID, u.cName as cUnitName, l.cStoreGUID,
	s.cName as cStoreName, l.cBatchGUID, l.iQTY, l.iChangeRate, l.iUnitQTY, l.iUnitPrice, l.iTaxPrice, l.iTaxRate, l.iAMT, l.iTotal, l.cRemark
from ST_StkRecordLine l
left join CM_Material m on m.cGUID = l.cMatGUID
left join CM_Unit u on u.cGUID = l.cUnitGUID
left join CM_Storehouse s on s.cGUID = l.cStoreGUID
where l.cHeadGUID = ?
order by l.iNumber
-- getSettleInfo
select cGUID, iNumber, cSettleTypeGUID, iAMT, cPayBankActNub, cPayNoteNub, cTimeStamp from TMP_A3_StkRecordPayLine where cTimeStamp = ? order by iNumber
-- getSettleInfo1
select cSettleTypeGUID, iAMT, cPayBankActNub, cPayNoteNub from ST_StkRecordPayLine where cHeadGUID = ? order by iNumber
-- matprice_getSql
select iRefPrice as iUnitPrice, 1 as iChangeRate from CM_Material where cGUID = ?
-- supprice_getSql
select case when cast(? as varchar(10)) = '1' then sp.iTaxPrice else sp.iUnitPrice end as iUnitPrice, isnull(u.iChangeRate, 1) as iChangeRate
from PU_Price p
join PU_SupplierPrice sp on sp.cHeadGUID = p.cGUID
join CM_Material m on m.cGUID = p.cMatGUID
left join CM_Unit u on u.cGUID = m.cPuUnitGUID
where p.cSupGUID = ? and p.cMatGUID = ? and cast(? as decimal(21,6)) between isnull(sp.iFromOrdQTY, 0) and isnull(sp.iToOrdQTY, 999999999999)
order by sp.iFromOrdQTY
-- lastprice_getSql
select l.iUnitPrice, l.iChangeRate
from ST_StkRecord t join ST_StkRecordLine l on l.cHeadGUID = t.cGUID
where t.cSupGUID like replace(cast(? as varchar(40)), '*', '%') and l.cMatGUID = ? and t.cBillType = ? and t.iAuditStatus = 1
	and t.dDate = (select max(t2.dDate) from ST_StkRecord t2 join ST_StkRecordLine l2 on l2.cHeadGUID = t2.cGUID
		where t2.cSupGUID like replace(cast(? as varchar(40)), '*', '%') and l2.cMatGUID = ? and t2.cBillType = ? and t2.iAuditStatus = 1)
order by t.cTimeStamp desc
-- comparePrice
select m.iMaxPrice as imaxprice, l.iUnitPrice, l.iChangeRate, isnull(pu.iChangeRate, 1) as iPuChangeRate, m.cMatName, m.cMatCode, u.cName as cUnitName
from ST_StkRecordLine l
join CM_Material m on m.cGUID = l.cMatGUID
left join CM_Unit u on u.cGUID = l.cUnitGUID
left join CM_Unit pu on pu.cGUID = m.cPuUnitGUID
where l.cHeadGUID = ?
order by l.iNumber
-- getDeptByEmp
select e.cDeptGUID, d.cName as cDeptName from CM_Employee e left join CM_Department d on d.cGUID = e.cDeptGUID where e.cGUID = ?
-- unitChangeRate
select u.iChangeRate from CM_Material m join CM_Unit u on u.cClassGUID = m.cUnitClassGUID where m.cGUID = ? and u.cGUID = ?
-- matRefer
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, isnull(m.cPuUnitGUID, m.cUnitGUID) as cUnitGUID, u.cName as cUnitName,
	isnull(u.iChangeRate, 1) as iChangeRate, m.cUnitGUID as cMUnitGUID
from CM_Material m left join CM_Unit u on u.cGUID = isnull(m.cPuUnitGUID, m.cUnitGUID)
where m.cMatCode = :code
-- quotedPrice
select sp.iUnitPrice as iQuotedPrice
from PU_Price p join PU_SupplierPrice sp on sp.cHeadGUID = p.cGUID
where p.cSupGUID = :cSupGUID and p.cMatGUID = :cMatGUID
order by sp.iFromOrdQTY
-- getMatByBarcode
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, m.cUnitGUID from CM_Material m where m.cBarCode = :cbarcode
