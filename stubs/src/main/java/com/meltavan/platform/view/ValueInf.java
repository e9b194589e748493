// Stand-in for the host platform: ValueInf, a plug-in that takes properties, only what the plug-ins call.
package com.meltavan.platform.view;

/** Takes the properties the form definition gives a plug-in, one name and value at a time. */
public interface ValueInf {

	void setValue(String name, String value);
}
