// Stand-in for the host platform: a hook after a list query, with the form, only what the plug-ins call.
package com.meltavan.platform.query.plugin;

import java.util.List;
import java.util.Map;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

public interface IQueryAfterPlugin {

	/** Runs over the rows the query returned; false stops further handling of the result. */
	boolean doResult(AbstractForm form, DataMsgBus bus, SqlInfo sqlInfo, List<Map> result);
}
