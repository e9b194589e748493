-- cNewBillRe
-- an enabled rule with a line of the material whose dates overlap the new rule's and whose use is the same (or unset on
-- either side): material, start, end, start, end, use, use; callers append the customer condition
select pr.cGUID, pr.cCustGUID from SA_PromRule pr join SA_PromRuleLine prl on prl.cHeadGUID = pr.cGUID
where pr.iEnableStatus = 1 and prl.cMatGUID = ?
	and (? between pr.dStartDate and pr.dEndDate or ? between pr.dStartDate and pr.dEndDate or pr.dStartDate between ? and ?)
	and (pr.iUseTo = ? or pr.iUseTo is null or ? is null)
-- cBillRe
-- the same for a saved rule, leaving the rule itself out: material, start, end, start, end, the rule's cGUID, use, use
select pr.cGUID, pr.cCustGUID from SA_PromRule pr join SA_PromRuleLine prl on prl.cHeadGUID = pr.cGUID
where pr.iEnableStatus = 1 and prl.cMatGUID = ?
	and (? between pr.dStartDate and pr.dEndDate or ? between pr.dStartDate and pr.dEndDate or pr.dStartDate between ? and ?)
	and pr.cGUID <> ? and (pr.iUseTo = ? or pr.iUseTo is null or ? is null)
