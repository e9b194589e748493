// Stand-in for the host platform: a hook that may change a list query before it runs, only what the plug-ins call.
package com.meltavan.platform.query;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;

public interface IBeforeQuery {

	/** Returns the query to run (the given one or a changed one). */
	SqlInfo doBeforeQuery(SqlInfo sqlInfo, DataMsgBus bus);
}
