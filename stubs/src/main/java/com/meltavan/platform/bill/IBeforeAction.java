// Stand-in for the host platform: a check run before a list or bill action, only what the plug-ins call.
package com.meltavan.platform.bill;

import com.meltavan.platform.view.DataMsgBus;

public interface IBeforeAction {

	/** Runs before the action; false stops it. */
	boolean doBeforeAction(DataMsgBus bus);
}
