// Stand-in for the host platform: a module's start-up check, only what the plug-ins call.
package com.meltavan.platform.u3;

public interface U3ModualInitialization {

	/** Whether the module's initialisation is finished. */
	boolean isFinished();

	/** The module's code. */
	String getModual();

	/** Whether the module has been initialised. */
	boolean initialized();
}
