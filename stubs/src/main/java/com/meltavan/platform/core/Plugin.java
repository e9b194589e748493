// Stand-in for the host platform: the base of a plug-in, only what the plug-ins call.
package com.meltavan.platform.core;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Plugin {

	/** The plug-in's logger. */
	protected final Log log = LogFactory.getLog(getClass());

	/** The host hands each property of the plug-in's definition here; unknown names are ignored. */
	public void setValue(String name, String value) {
	}
}
