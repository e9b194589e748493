// Stand-in for the host platform: HtmlUtil, the web response's headers, only what the plug-ins call.
package com.meltavan.platform.util;

/** The headers of the web response; here only the ETag, kept for the host to read. */
public class HtmlUtil {

	private static String etag;

	/** Sets the ETag (version tag) of the pages sent. */
	public static void setETag(String tag) {
		etag = tag;
	}

	/** Host-side: the ETag last set, or null. */
	public static String getETag() {
		return etag;
	}
}
