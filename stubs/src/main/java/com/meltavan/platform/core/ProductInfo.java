// Stand-in for the host platform: product settings and the web folder, only what the plug-ins call.
package com.meltavan.platform.core;

public class ProductInfo {

	private static String webRealPath;

	/** Host-side: the web application's folder (the example host's --web). */
	public static void setWebRealPath(String dir) {
		webRealPath = dir;
	}

	/** The web application's folder on disk; files the plug-ins read and write live below it. */
	public static String getWebRealPath() {
		return webRealPath;
	}

	/** A product setting; the stand-in reads it from the Java system properties (null if unset). */
	public static String getString(String key) {
		return System.getProperty(key);
	}
}
