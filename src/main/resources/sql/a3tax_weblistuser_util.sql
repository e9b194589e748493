-- userInfo
select s.cCode as webSysCode, u.cCode as userCode, u.cGUID as usercGUID
from Co_ExUser u join Co_ExSys s on s.cGUID = u.cExSysGUID
where (:cExSysGUID is null or u.cExSysGUID = :cExSysGUID)
