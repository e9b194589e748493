-- companyinfo
select c.realvalue from PT_Csgl c where c.code = 'A3_Print_Company'
