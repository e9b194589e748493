/*
 * Returns "1" when the current user may see purchase prices, either through a direct
 * A3_DisplayPUPrice user permission or through a role granting it, and "0" otherwise.
 */
package com.meltavan.a3.business.csepu.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.system.security.service.SecurityService;

/***
 * Description:判断是否可以查看采购价格
 */
public class DisPalyRightGetPlugin {

	private DbSvr db;

	public DisPalyRightGetPlugin(DbSvr db) {
		this.db = db;
	}

	//1 代表有价格， 0 没有价格
	public String getDisplayInfo(){
		String userPerm = null;
		String rolePerm = null;
		String index = null;
		
		userPerm = db.getStringResult("select 1 from pl_user_perm u where u.cuser=? and u.cperm='A3_DisplayPUPrice'", new Object[]{SecurityService.getId()});
		// The role lookup only tests whether the user has any role; without one the role check is
		// skipped.
		String crole = db.getStringResult("select crole from pl_user_role u where u.cuser=?", new Object[]{SecurityService.getId()});
		if (crole != null)
			rolePerm = db.getStringResult("select distinct 1 from pl_role_perm p, pl_user_role u where p.crole=u.crole and u.cuser=? and p.cperm='A3_DisplayPUPrice'", new Object[]{SecurityService.getId()});
		else
			rolePerm = "0";
		
		if("1".equals(userPerm) || "1".equals(rolePerm))
			index = "1";
		else
			index = "0";
		return index;
		
	}

}
