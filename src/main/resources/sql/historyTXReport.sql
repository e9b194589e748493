-- insertReport
insert into TX_PubTemplate (cGUID, cReportName, iType) values ('11.04', '现金流量表', 1)
