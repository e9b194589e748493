-- SQL of the opening-stock bills (020 CheckInitBillPlugin).

-- isSettleForInitSt
-- a consignment settlement has already taken quantity from a row of the opening bill on the bus (cGUID)
select 1 from ST_StkRecordLine l where l.cHeadGUID = :cGUID and coalesce(l.iSettleQTY, 0) <> 0
