// Stand-in for the host platform: Prefer, the system settings (table PT_Csgl), only what the plug-ins call.
package com.meltavan.platform.preference;

import com.meltavan.platform.db.DbSvr;

/** Settings are rows of PT_Csgl: realvalue by code. They are read each time, so nothing is cached. */
public class Prefer {

	/** The realvalue of the setting, or null when there is no such code. */
	public static String get(String key) {
		if (key == null) {
			return null;
		}
		return DbSvr.getDbService(null).getStringResult("select realvalue from PT_Csgl where code = ?", key);
	}

	/** Re-reads a setting (get reads the table every time, so this only checks it can be read). */
	public static void reLoad(String key) {
		get(key);
	}
}
