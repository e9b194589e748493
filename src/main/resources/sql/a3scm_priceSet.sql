-- get_CustPriceList
-- the customer prices (type single) or customer-class prices (any other type) the change form's filter picks, a blank
-- filter value picking all; each row carries what the price form saves and the material's sale price a change may start from
select row_number() over (order by p.cMatGUID, p.cCustGUID, p.cCustClassGUID) as GRID_COLUMNNUM, p.cGUID, p.cMatGUID,
	p.cCustGUID, p.cCustClassGUID, p.cUnitGUID, p.iQuotedPrice, p.dStartDate, p.dEndDate, m.iSalPrice
from SA_CustPrice p join CM_Material m on m.cGUID = p.cMatGUID
where (case when :type = 'single' then p.cCustGUID else p.cCustClassGUID end) is not null
	and isnull(:cMatGUID, '') in ('', p.cMatGUID) and isnull(:cCustGUID, '') in ('', p.cCustGUID)
	and isnull(:cCustClassGUID, '') in ('', p.cCustClassGUID)
