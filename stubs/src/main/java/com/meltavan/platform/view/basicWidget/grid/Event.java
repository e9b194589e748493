// Stand-in for the host platform: Event, the script handlers of a grid, only what the plug-ins call.
package com.meltavan.platform.view.basicWidget.grid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The named script handlers of a grid (onEditCellHandler, onRowSelectHandler, ...). */
public class Event {

	// handler name -> script
	private final Map<String, String> handlers = new LinkedHashMap<String, String>();
	private boolean enableAutoSizeSaving;
	// host-side: where the handlers set are recorded (the log of the form that handed out the grid), and the grid's name
	private List<String> log;
	private String grid;

	/** Host-side: records each handler set from now on in log, as "grid NAME HANDLER = script". */
	public void recordTo(List<String> log, String grid) {
		this.log = log;
		this.grid = grid;
	}

	/** Sets a handler by name; params, when given, are the handler's parameter names. */
	public void setEvent(String name, String content, String params) {
		put(name, params == null ? content : "(" + params + ")" + content);
	}

	public void setOnEditCellHandler(String content) {
		put("onEditCellHandler", content);
	}

	public void setOnRowSelectHandler(String content) {
		put("onRowSelectHandler", content);
	}

	private void put(String name, String content) {
		handlers.put(name, content);
		if (log != null) {
			log.add("grid " + grid + " " + name + " = " + content);
		}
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
