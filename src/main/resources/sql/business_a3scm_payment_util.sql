-- Payment helpers (015).

-- getTotalAMT
-- what the payment's lines settle in all
select coalesce(sum(iAMT), 0) as TotalAMT from AP_PaymentLine where cHeadGUID = :cGUID
