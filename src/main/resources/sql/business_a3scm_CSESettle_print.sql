-- head
select b.cBillCode, b.dDate, s.cName as cSupName, b.cRemark, (select sum(l.iTotal) from PU_CSESettleBillLine l where l.cHeadGUID = b.cGUID) as iTotal
from PU_CSESettleBill b left join CM_Supplier s on s.cGUID = b.cSupGUID where b.cGUID = :cGUID
-- lines
select l.iNumber, m.cMatCode, m.cName as cMatName, l.iUnitQTY, l.iTaxPrice, l.iTotal
from PU_CSESettleBillLine l left join CM_Material m on m.cGUID = l.cMatGUID where l.cHeadGUID = :cGUID order by l.iNumber
