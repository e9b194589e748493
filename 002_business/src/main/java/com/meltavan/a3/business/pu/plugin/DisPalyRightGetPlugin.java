/*
 * Decides whether the current user may see purchase prices by checking, through the given DbSvr,
 * the A3_DisplayPUPrice permission granted directly to the user or through one of the user's
 * roles.
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.system.security.service.SecurityService;

/**
 * 获取当前用户是否有显示进价的权限
 */
public class DisPalyRightGetPlugin {
	private DbSvr db;

	public DisPalyRightGetPlugin(DbSvr db) {

		this.db = db;

	}

	/**
	 * 用户或其角色拥有权限时返回"1"，否则返回"0"
	 */
	public String getDisplayInfo() {
		// 判断登陆人
		StringBuilder sb1 = new StringBuilder();
		sb1.append("select 1 from" + " pl_user_perm u");
		sb1.append(" where u.cuser=? and u.cperm='A3_DisplayPUPrice'");
		String perusder = db.getStringResult(sb1.toString(),
				new Object[] { SecurityService.getId() });
		// 判断角色用户信息
		sb1 = new StringBuilder();
		sb1.append("select crole from" + " pl_user_role u");
		sb1.append(" where u.cuser=? and exists (select 1 from pl_role_perm p"
				+ " where p.crole=u.crole and p.cperm='A3_DisplayPUPrice')");
		// Reads only one role that holds the permission, then checks that role again against
		// pl_role_perm.
		String cRoleGUID = db.getStringResult(sb1.toString(),
				new Object[] { SecurityService.getId() });
		String perRole = null;
		if (cRoleGUID != null) {
			sb1 = new StringBuilder();
			sb1.append("select 1 from" + " pl_role_perm u");
			sb1
					.append(" where u.crole=? and u.cperm='A3_DisplayPUPrice'");			
			perRole = db.getStringResult(sb1.toString(), new Object[] {
					cRoleGUID });
		} else {
			// Having no such role counts as no role permission.
			perRole = "0";
		}
		// A 1 from either the user check or the role check grants display.
		if (("1".equals(perusder) || ("1".equals(perRole)))) {
			return "1";
		} else {
			return "0";
		}

	}
}
