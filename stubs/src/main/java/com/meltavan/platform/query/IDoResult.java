// Stand-in for the host platform: a hook over the rows a list query returned, only what the plug-ins call.
package com.meltavan.platform.query;

import java.util.List;
import java.util.Map;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;

public interface IDoResult {

	/** Returns the rows to show (the given list, changed or not, or another one). */
	List<Map> doResult(DataMsgBus bus, SqlInfo sqlInfo, List<Map> result);
}
