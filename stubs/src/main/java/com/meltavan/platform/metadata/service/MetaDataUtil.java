// Stand-in for the host platform: the form designer's layout metadata, only what the plug-ins call.
package com.meltavan.platform.metadata.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MetaDataUtil {

	/** The widgets of the grid of the form with that business code: the stand-in has no form designer, so none. */
	public static List<Map<String, Object>> getLayoutWidgetByBusCode(String busCode, String gridName) {
		return new ArrayList<Map<String, Object>>();
	}
}
