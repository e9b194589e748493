// Stand-in for the host platform: DataService, the user's data rights, only what the plug-ins call.
package com.meltavan.platform.system.security.dataright;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.util.StringUtil;

/**
 * The user's data rights: which ids of a kind (e.g. kind "ASJQX", column "cStorGUID": the stores)
 * the user may see. The host grants them as the session attribute "dataright.KIND.COLUMN"
 * (a list of ids, or a text of ids separated by commas or semicolons).
 */
public class DataService {

	/** The ids the user may see, or null when no rights are set for the kind (no restriction). */
	public static List<String> getDataRightStringList(String kind, String column) {
		Object granted = SessUtil.getAttribute("dataright." + kind + "." + column);
		if (granted == null) {
			return null;
		}
		List<String> ids = new ArrayList<String>();
		if (granted instanceof Collection) {
			for (Object o : (Collection<?>) granted) {
				if (o != null) {
					ids.add(o.toString());
				}
			}
		} else {
			ids.addAll(StringUtil.getList(granted.toString()));
		}
		return ids;
	}
}
