// Stand-in for the host platform: Context, the host's named services, only what the plug-ins call.
package com.meltavan.platform.util;

import com.meltavan.platform.db.DbSvr;

/** The host's named services (beans). */
public class Context {

	/** "dbsvr": the database service. Any other name is unknown here. */
	public static Object getBean(String name) {
		if ("dbsvr".equalsIgnoreCase(name)) {
			return DbSvr.getDbService(null);
		}
		throw new IllegalArgumentException("no bean named " + name);
	}
}
