// Stand-in for the host platform: the form designer's layout metadata, only what the plug-ins call.
package com.meltavan.platform.metadata.service;

import java.util.List;
import java.util.Map;

import com.meltavan.platform.db.DbSvr;

public class MetaDataUtil {

	/** The widgets (WidgetId, cDisplayName) of the grid of the form with that business code, from PT_LayoutWidget in their order. */
	public static List<Map<String, Object>> getLayoutWidgetByBusCode(String busCode, String gridName) {
		return DbSvr.getDbService(null).getListResult("select WidgetId, cDisplayName from PT_LayoutWidget where cBusCode = ? and cGridName = ?"
				+ " order by iNumber", busCode, gridName);
	}
}
