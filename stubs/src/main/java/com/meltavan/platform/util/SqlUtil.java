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
			values[i] = valueOf(map, names[i] == null ? null : names[i].trim());
		}
		return values;
	}

	private static Object valueOf(Map map, String name) {
		if (map == null || name == null) {
			return null;
		}
		if (map.containsKey(name)) {
			return map.get(name);
		}
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (e.getKey() != null && name.equalsIgnoreCase(e.getKey().toString())) {
				return e.getValue();
			}
		}
		return null;
	}
}
