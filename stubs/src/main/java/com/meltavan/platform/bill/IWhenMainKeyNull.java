// Stand-in for the host platform: a hook for a save without a main key, only what the plug-ins call.
package com.meltavan.platform.bill;

import com.meltavan.platform.view.DataMsgBus;

public interface IWhenMainKeyNull {

	/** Runs when the bus carries no main key (a new record); false stops the save. */
	boolean doWhenMainKeyNull(DataMsgBus bus);
}
