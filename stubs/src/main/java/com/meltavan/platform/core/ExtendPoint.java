// Stand-in for the host platform: a plug-in that takes further plug-ins, only what the plug-ins call.
package com.meltavan.platform.core;

public interface ExtendPoint {

	/** Hands the plug-in another plug-in (a query hook, a sum-row plug-in, ...). */
	void mountPlugin(Object plugin);
}
