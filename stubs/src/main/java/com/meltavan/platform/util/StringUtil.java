// Stand-in for the host platform: StringUtil, string helpers, only what the plug-ins call.
package com.meltavan.platform.util;

import java.util.ArrayList;
import java.util.List;

/** Plain string helpers. */
public class StringUtil {

	/** True for null, "" and text of blanks only. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/** The items joined with the separator; a null item gives "". Null array: null. */
	public static String join(Object[] items, char separator) {
		if (items == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			if (items[i] != null) {
				sb.append(items[i]);
			}
		}
		return sb.toString();
	}

	/** The comma (or semicolon) separated parts of the text, trimmed, blanks left out. */
	public static List<String> getList(String s) {
		List<String> list = new ArrayList<String>();
		if (s == null) {
			return list;
		}
		for (String part : s.split("[,;]")) {
			if (!part.trim().isEmpty()) {
				list.add(part.trim());
			}
		}
		return list;
	}
}
