// Stand-in for the host platform: a check run for each row before it is saved, only what the plug-ins call.
package com.meltavan.platform.bill;

import java.util.Map;

import com.meltavan.platform.view.DataMsgBus;

public interface IBeforeEach {

	/** Runs for one row (its field values); false skips the row. */
	boolean doBeforeEach(DataMsgBus bus, Map fields);
}
