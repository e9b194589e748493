-- getStkOutPriceByInId
select sum(sub.iOutAMT) as iInAMT from ST_AssemblyLine al
join IA_SubsidiaryLedger sub on sub.cStkLineGUID = al.cStkLineID
where al.cHeadGUID = (select a0.cHeadGUID from ST_AssemblyLine a0 where a0.cStkLineID = ?) and al.cStkLineID <> ?
