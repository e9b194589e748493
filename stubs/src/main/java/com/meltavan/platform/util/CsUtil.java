// Stand-in for the host platform: CsUtil, parsing of property texts, only what the plug-ins call.
package com.meltavan.platform.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Parsing of the texts form definitions give as properties. */
public class CsUtil {

	/**
	 * "a:1;b:2" (or "a=1;b=2") as a map {a=1, b=2}, in order; entries without a name and value
	 * are left out. Null or blank text: an empty map.
	 */
	public static Map<String, String> buildAttributeMap(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null) {
			return map;
		}
		for (String entry : text.split(";")) {
			String e = entry.trim();
			int at = e.indexOf('=');
			if (at < 0) {
				at = e.indexOf(':');
			}
			if (at <= 0) {
				continue;
			}
			String name = e.substring(0, at).trim();
			String value = e.substring(at + 1).trim();
			if (!name.isEmpty()) {
				map.put(name, value);
			}
		}
		return map;
	}

	/** "a,b;c" as {a, b, c}: split at commas and semicolons, trimmed, blanks left out. */
	public static String[] splitString(String text) {
		return StringUtil.getList(text).toArray(new String[0]);
	}
}
