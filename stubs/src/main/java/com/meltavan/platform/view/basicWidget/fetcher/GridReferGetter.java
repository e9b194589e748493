// Stand-in for the host platform: GridReferGetter, a grid look-up, only what the plug-ins call.
package com.meltavan.platform.view.basicWidget.fetcher;

import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;

/** A grid look-up: fills grid cells from a code the user typed; getAcSql gives the completion query. */
public interface GridReferGetter {

	/** The script that fills the grid (usually command.getScriptContent()). */
	String getReferContent(GridCommand command, DataMsgBus bus);

	/** The query that lists the candidates while the user types. */
	String getAcSql(DataMsgBus bus);
}
