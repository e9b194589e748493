-- check_isExit
select 1 from AP_MiscPay where cGUID = :cGUID
