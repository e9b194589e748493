-- origPrice
-- the customer's quoted price of the row's material: the original price a promotion starts from
select p.iQuotedPrice as iOrigPrice from SA_CustPrice p where p.cMatGUID = :cMatGUID and p.cCustGUID = :cCustGUID
-- origPriceList
select m.cMatCode, m.cMatName, m.iSalPrice as iOrigPrice from CM_Material m where m.iStatus = 1 order by m.cMatCode
-- matByCode
-- the material whose code was typed in the rule's grid (the code is the one parameter)
select m.cGUID as cMatGUID, m.cMatCode, m.cMatName, m.cSpec, m.iSalPrice as iOrigPrice from CM_Material m where m.cMatCode = ?
-- matList
select m.cMatCode, m.cMatName, m.cSpec from CM_Material m where m.iStatus = 1 order by m.cMatCode
