-- getUserInfo
select u.cCode, u.cName, s.cName as cExSysName, u.iStatus
from Co_ExUser u join Co_ExSys s on s.cGUID = u.cExSysGUID
where u.cGUID = :cGUID
