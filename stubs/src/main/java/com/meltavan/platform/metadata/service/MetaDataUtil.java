// Stand-in for the host platform: the form designer's layout metadata, only what the plug-ins call.
package com.meltavan.platform.metadata.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetaDataUtil {

	// Widgets of a grid by "busCode/gridName"; the stand-in has no form designer, the host fills it.
	private static final Map<String, List<Map<String, Object>>> LAYOUT = new HashMap<String, List<Map<String, Object>>>();

	/** Host-side: the widgets of a grid of a form (maps with WidgetId and cDisplayName). */
	public static void putLayoutWidgets(String busCode, String gridName, List<Map<String, Object>> widgets) {
		LAYOUT.put(busCode + "/" + gridName, new ArrayList<Map<String, Object>>(widgets));
	}

	/** The widgets of the grid of the form with that business code (empty when none are known). */
	public static List<Map<String, Object>> getLayoutWidgetByBusCode(String busCode, String gridName) {
		List<Map<String, Object>> widgets = LAYOUT.get(busCode + "/" + gridName);
		return widgets == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(widgets);
	}
}
