/*
 * Looks up the logged-in user's account name and password on one external system and returns them
 * in a map under the keys username and userpassword. The system is chosen by the code passed to
 * the constructor, and the stored password is decrypted before it is returned.
 */
package com.meltavan.a3.common.exuser.fetcher;

import com.meltavan.a3.ftc.tax.convertxml.util.PasswordUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.system.security.service.SecurityService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetExUserFetcher extends SqlPlugin {
	/**
	 * Compared with Co_ExSys.cCode to choose which external system's account is returned.
	 */
	private String sysType;
	
	public GetExUserFetcher (String sysType) {
		this.sysType = sysType;
	}
	
	/**
	 * 先使用用户id将用户关联表中的数据条约出来，然后在
	 * 根据关联表的条件关联外部系统用户表取出该用户关联外部系统
	 * 对应的用户名和密码
	 */
	public Map getExUser () {
		String userId = SecurityService.getId();
		List userInfo = getDbService()
				.getListResult("select ceu.cCode username,ceu.cPWD userpassword " +
						"from Co_UserRela cur, Co_ExUser ceu, Co_ExSys ces " +
						"where cur.cExUserGUID = ceu.cGUID " +
						"and ceu.cExSysGUID = ces.cGUID " +
						"and cur.cUserGUID = ? " +
						"and ces.cCode = ?", new Object[]{userId, this.sysType});
		Map map = new HashMap();
		if (userInfo.size() != 0) {
			// Only the first row is used when the user is linked to several accounts on the same
			// system, and that row's own map is changed and returned.
			map = (Map) userInfo.get(0);
			Object pwd = map.get("userpassword");
			// A null or empty stored password comes back as an empty string and is never passed to
			// decrypt.
			if (pwd == null || "".equals(pwd)) {
				map.put("userpassword", "");
			} else {
				map.put("userpassword", PasswordUtil.decrypt(map.get("userpassword").toString()));
			}
		} else {
			// With no link row, both keys are still present, holding empty strings, so callers
			// need no null check.
			map.put("username", "");
			map.put("userpassword", "");
		}
		return map;
		
	}
	
	public void setValue(String name, String value) {}
}
