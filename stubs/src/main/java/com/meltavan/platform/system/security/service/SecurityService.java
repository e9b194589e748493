// Stand-in for the host platform: SecurityService, the logged-in user, only what the plug-ins call.
package com.meltavan.platform.system.security.service;

import java.util.Date;

import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.SessUtil;

/**
 * The user logged in to this process. The host sets it with login(...); until then the user is
 * "admin" and the login date is today.
 */
public class SecurityService {

	private static String userId = "admin";
	private static String userName = "admin";
	private static Date loginDate;

	/**
	 * Host-side: logs a user in. Also puts the session attributes the plug-ins read: "id" (the
	 * user's id), "name" and "logindate". A null date means today.
	 */
	public static synchronized void login(String id, String name, Date date) {
		userId = id;
		userName = name;
		loginDate = date;
		SessUtil.setAttribute("id", id);
		SessUtil.setAttribute("name", name);
		SessUtil.setAttribute("logindate", getLoginDate());
	}

	/** The user's id (the key the user's rows carry). */
	public static synchronized String getId() {
		return userId;
	}

	/** The user's id, as getId(). */
	public static synchronized String getUserId() {
		return userId;
	}

	public static synchronized String getName() {
		return userName;
	}

	/** The business date the user logged in with; today (00:00) when none was given. */
	public static synchronized Date getLoginDate() {
		return loginDate != null ? loginDate : DateUtil.today();
	}

	/** The licence key (dongle) id: there is none here, so null. */
	public static String getDogID() {
		return null;
	}
}
