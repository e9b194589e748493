// Stand-in for the host platform: CollectionUtil, reading values from maps, only what the plug-ins call.
package com.meltavan.platform.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * Reading typed values from maps (rows, bus maps). A key is looked up as given first and then
 * ignoring case, so plain maps and row maps read alike.
 */
public class CollectionUtil {

	/** True for a null or empty map. */
	public static boolean isBlankMap(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/** The value as text, or null when the map or value is missing. */
	public static String getStringFromMap(Map<?, ?> map, String key) {
		Object v = getValue(map, key);
		return v == null ? null : v.toString();
	}

	/** The value as a BigDecimal; missing, blank or non-numeric gives 0. */
	public static BigDecimal getBigDecimal(Map<?, ?> map, String key) {
		return MathUtil.getBigDecimal(getValue(map, key));
	}

	/** The value as a number; missing, blank or non-numeric gives 0. */
	public static Double getNumber(Map<?, ?> map, String key) {
		return Double.valueOf(MathUtil.getBigDecimal(getValue(map, key)).doubleValue());
	}

	/**
	 * The value as a flag: a Boolean as it is, a number true when not 0, text "1", "true", "y" or
	 * "yes" true and other text false; missing or blank gives the default.
	 */
	public static boolean getBoolean(Map<?, ?> map, String key, boolean defaultValue) {
		Object v = getValue(map, key);
		if (v == null) {
			return defaultValue;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		if (v instanceof Number) {
			return MathUtil.getBigDecimal(v).signum() != 0;
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return defaultValue;
		}
		return "1".equals(s) || "true".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
	}

	/** The value as a date: a Date as it is, text as DateUtil.str2Date reads it; missing or blank gives null. */
	public static Date getDate(Map<?, ?> map, String key) {
		Object v = getValue(map, key);
		if (v == null) {
			return null;
		}
		if (v instanceof Date) {
			return (Date) v;
		}
		return DateUtil.str2Date(v.toString());
	}

	/** The value under key, looked up as given and then ignoring case; null when the map or key is null. */
	public static Object getValue(Map<?, ?> map, String key) {
		if (map == null || key == null) {
			return null;
		}
		Object v = map.get(key);
		if (v != null || map.containsKey(key)) {
			return v;
		}
		for (Map.Entry<?, ?> e : map.entrySet()) {
			if (e.getKey() != null && key.equalsIgnoreCase(e.getKey().toString())) {
				return e.getValue();
			}
		}
		return null;
	}
}
