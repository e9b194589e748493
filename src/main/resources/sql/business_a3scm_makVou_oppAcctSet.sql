-- Opposite-account settings (013): the rows of IA_OppositeAccount.

-- getOriOppAcctData
-- the setting with the same material, class, business type, department, item class and item (the caller appends those clauses)
select cGUID from IA_OppositeAccount where 1 = 1

-- checkTimeStamp
-- the stored version of a setting
select cTimeStamp from IA_OppositeAccount where cGUID = ?

-- getAllOppAcctSet
-- the grid: every setting with the names of its material, class, department and account
select o.cGUID, o.cMatGUID, m.cMatCode, m.cMatName, o.cMatClassGUID, c.cName as cMatClassName, o.cBusTypeGUID, o.cDeptGUID,
	d.cName as cDeptName, o.cItemClassGUID, o.cItemGUID, o.cOppAccountGUID, a.cCode as cOppAccountCode, a.cName as cOppAccountName,
	o.cTimeStamp
from IA_OppositeAccount o left join CM_Material m on m.cGUID = o.cMatGUID left join CM_MatClass c on c.cGUID = o.cMatClassGUID
	left join CM_Department d on d.cGUID = o.cDeptGUID left join GL_Account a on a.cGUID = o.cOppAccountGUID
order by m.cMatCode, c.cCode, o.cBusTypeGUID
