// Stand-in for the host platform: SessUtil, the session's attributes, only what the plug-ins call.
package com.meltavan.platform.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of the user's session. One process serves one session here, so they are kept
 * in one static map; the host fills it (SecurityService.login puts the user's id, name and login
 * date) and the plug-ins read and write it.
 */
public class SessUtil {

	private static final Map<String, Object> ATTRIBUTES = new HashMap<String, Object>();

	/** The attribute's value, or null. */
	public static Object getAttribute(String name) {
		synchronized (ATTRIBUTES) {
			return ATTRIBUTES.get(name);
		}
	}

	/** Sets the attribute; a null value removes it. */
	public static void setAttribute(String name, Object value) {
		synchronized (ATTRIBUTES) {
			if (value == null) {
				ATTRIBUTES.remove(name);
			} else {
				ATTRIBUTES.put(name, value);
			}
		}
	}

	public static void removeAttribute(String name) {
		synchronized (ATTRIBUTES) {
			ATTRIBUTES.remove(name);
		}
	}
}
