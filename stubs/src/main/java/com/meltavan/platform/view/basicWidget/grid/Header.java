// Stand-in for the host platform: Header, the columns of a grid, only what the plug-ins call.
package com.meltavan.platform.view.basicWidget.grid;

import java.util.ArrayList;
import java.util.List;

/** The columns of a grid, its event handlers and the grid's name. */
public class Header {

	private final List<Column> headRows = new ArrayList<Column>();
	private Event event = new Event();
	private String gridName;

	public void addColumn(Column column) {
		headRows.add(column);
	}

	/** The columns, in order. */
	public List<Column> getHeadRows() {
		return headRows;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public String getGridName() {
		return gridName;
	}

	public void setGridName(String gridName) {
		this.gridName = gridName;
	}

	/** A copy with copies of the columns and event. */
	public Header copy() {
		Header h = new Header();
		for (Column c : headRows) {
			h.headRows.add(c.copy());
		}
		h.event = event == null ? null : event.copy();
		h.gridName = gridName;
		return h;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("header[");
		for (int i = 0; i < headRows.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(headRows.get(i));
		}
		return sb.append(']').toString();
	}
}
