// Stand-in for the host platform: InfoUtil, message texts, only what the plug-ins call.
package com.meltavan.platform.util;

/** Message texts by code. There are no message text files here: the text is the code and its arguments. */
public class InfoUtil {

	/** "code" or "code(arg1, arg2)". */
	public static String getInfo(String code, Object[] args) {
		StringBuilder sb = new StringBuilder(code == null ? "" : code);
		if (args != null && args.length > 0) {
			sb.append('(');
			for (int i = 0; i < args.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(args[i]);
			}
			sb.append(')');
		}
		return sb.toString();
	}
}
