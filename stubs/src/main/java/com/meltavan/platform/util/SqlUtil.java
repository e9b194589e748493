// Stand-in for the host platform: SqlUtil, SQL helpers, only what the plug-ins call.
package com.meltavan.platform.util;

import java.util.Map;

public class SqlUtil {

	/** The values of the named keys of map, in order (a key is found ignoring case; missing gives null). */
	public static Object[] defineParamsValues(String[] names, Map map) {
		if (names == null) {
			return new Object[0];
		}
		Object[] values = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			values[i] = CollectionUtil.getValue(map, names[i] == null ? null : names[i].trim());
		}
		return values;
	}
}
