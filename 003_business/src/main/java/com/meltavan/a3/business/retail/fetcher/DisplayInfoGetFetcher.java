/*
 * Decides whether the current user may see the standard sale price and the standard cost,
 * returning a flag for each in that order, each "1" or "0". A right counts as granted when the
 * user holds the permission directly or through any assigned role.
 */
package com.meltavan.a3.business.retail.fetcher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.system.security.service.SecurityService;

import java.util.ArrayList;
import java.util.List;

/**
 * desc ：获取显示进价对应的字段分别是标准售价和标准成本修改权限 (节点A3_DisplaySAPrice 和 A3_DisplaySACost)
 */

public class DisplayInfoGetFetcher {
	
	private DbSvr db;
	
	public DisplayInfoGetFetcher(DbSvr db){
		this.db = db;
	}

	public List<String> getDisplayInfo() {
		// Each query yields "1" when a matching permission row exists; any other result is later
		// treated as not granted.
		String rPrice = db.getStringResult("select 1 from pl_user_perm u where u.cuser=? and u.cperm='A3_DisplaySAPrice'",new Object[]{SecurityService.getId()});
		String rCost = db.getStringResult("select 1 from pl_user_perm u where u.cuser=? and u.cperm='A3_DisplaySACost'",new Object[]{SecurityService.getId()});
		
		// Every role of the user is checked.
		String crole = db.getStringResult("select crole from pl_user_role u where u.cuser=?",new Object[]{SecurityService.getId()});
		String rRolePrice = null;
		String rRoleCost = null;
		// The role checks run only when the user has at least one role row; without roles, both
		// role flags are "0".
		if(crole != null){
			rRolePrice = db.getStringResult("select 1 from pl_role_perm u where u.crole in (select r.crole from pl_user_role r where r.cuser=?) and u.cperm='A3_DisplaySAPrice'",new Object[]{SecurityService.getId()});
			rRoleCost = db.getStringResult("select 1 from pl_role_perm u where u.crole in (select r.crole from pl_user_role r where r.cuser=?) and u.cperm='A3_DisplaySACost'",new Object[]{SecurityService.getId()});
		}else{
			rRolePrice = "0";
			rRoleCost = "0";
		}
		
		String displaySAPrice = rPrice;
		String displaySACost = rCost;
		// For example, a user with no direct price right but with a role holding A3_DisplaySAPrice
		// gets "1".
		if("1".equals(displaySAPrice) || "1".equals(rRolePrice)){
			displaySAPrice = "1";
		}else{
			displaySAPrice = "0";
		}
		
		if("1".equals(displaySACost) || "1".equals(rRoleCost)){
			displaySACost = "1";
		}else{
			displaySACost = "0";
		}
		
		List<String> result = new ArrayList<String>();
		result.add(displaySAPrice);
		result.add(displaySACost);
		
		return result;
	}

}
