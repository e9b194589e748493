// Stand-in for the host platform: Event, the script handlers of a grid, only what the plug-ins call.
package com.meltavan.platform.view.basicWidget.grid;

import java.util.LinkedHashMap;
import java.util.Map;

/** The named script handlers of a grid (onEditCellHandler, onRowSelectHandler, ...). */
public class Event {

	// handler name -> script
	private final Map<String, String> handlers = new LinkedHashMap<String, String>();
	private boolean enableAutoSizeSaving;

	/** Sets a handler by name; params, when given, are the handler's parameter names. */
	public void setEvent(String name, String content, String params) {
		handlers.put(name, params == null ? content : "(" + params + ")" + content);
	}

	public void setOnEditCellHandler(String content) {
		handlers.put("onEditCellHandler", content);
	}

	public void setOnRowSelectHandler(String content) {
		handlers.put("onRowSelectHandler", content);
	}

	public void setEnableAutoSizeSaving(boolean enable) {
		this.enableAutoSizeSaving = enable;
	}

	/** All handlers as text, "name: script" one a line. */
	public String getContent() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : handlers.entrySet()) {
			sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
		}
		return sb.toString();
	}

	/** A copy with the same handlers. */
	public Event copy() {
		Event e = new Event();
		e.handlers.putAll(handlers);
		e.enableAutoSizeSaving = enableAutoSizeSaving;
		return e;
	}

	@Override
	public String toString() {
		return "event" + handlers.keySet() + (enableAutoSizeSaving ? " autosize" : "");
	}
}
