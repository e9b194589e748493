// Stand-in for the host platform: StaticFetcher, fixed options of a column, only what the plug-ins call.
package com.meltavan.platform.view.basicWidget.fetcher;

import java.util.LinkedHashMap;
import java.util.Map;

import com.meltavan.platform.view.ValueInf;

/** Fixed options: value -> label, in the order given. */
public class StaticFetcher implements ValueInf {

	private final Map<String, String> options = new LinkedHashMap<String, String>();

	@Override
	public void setValue(String value, String label) {
		options.put(value, label);
	}

	@Override
	public String toString() {
		return "options" + options;
	}
}
