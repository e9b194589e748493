// Stand-in for the host platform: GridCommand, the changes a plug-in sends to one grid, only what the plug-ins call.
package com.meltavan.platform.view.basicWidget.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps, in order, what is done to the rows and cells of one grid. getScriptContent() gives them
 * as one script for the page; toString() says them in one line for the host to print.
 */
public class GridCommand {

	private final String gridName;
	// one entry per operation: "setCellValue('1','iQTY','5')"
	private final List<String> operations = new ArrayList<String>();
	private final StringBuilder otherScript = new StringBuilder();

	public GridCommand(String gridName) {
		this.gridName = gridName;
	}

	private static String q(Object value) {
		if (value == null) {
			return "null";
		}
		return "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	private static String rowText(Map row) {
		if (row == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("{");
		for (Object o : row.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(q(e.getKey())).append(':').append(q(e.getValue()));
		}
		return sb.append('}').toString();
	}

	private static String listText(List rows) {
		if (rows == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("[");
		for (Object o : rows) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(o instanceof Map ? rowText((Map) o) : q(o));
		}
		return sb.append(']').toString();
	}

	public void setCellValue(String rowId, String column, Object value) {
		operations.add("setCellValue(" + q(rowId) + "," + q(column) + "," + q(value) + ")");
	}

	public void setCellEditable(String rowId, String column, boolean editable) {
		operations.add("setCellEditable(" + q(rowId) + "," + q(column) + "," + editable + ")");
	}

	/** Decimal places of a cell. */
	public void setCellAccuracy(String rowId, String column, Object accuracy) {
		operations.add("setCellAccuracy(" + q(rowId) + "," + q(column) + "," + q(accuracy) + ")");
	}

	public void setColumnHidden(String column, boolean hidden) {
		operations.add("setColumnHidden(" + q(column) + "," + hidden + ")");
	}

	/** The options of a combo-box cell. */
	public void setComboxCellValue(String rowId, String column, List options) {
		operations.add("setComboxCellValue(" + q(rowId) + "," + q(column) + "," + listText(options) + ")");
	}

	/** Adds a row at index with the values of row. */
	public void addRow(int index, Map row) {
		operations.add("addRow(" + index + "," + rowText(row) + ")");
	}

	public void updateRow(String rowId, Map values) {
		operations.add("updateRow(" + q(rowId) + "," + rowText(values) + ")");
	}

	public void deleteRow(String rowId) {
		operations.add("deleteRow(" + q(rowId) + ")");
	}

	/** A script of the caller's own, run after the grid operations. */
	public void setOtherScript(String script) {
		if (script != null) {
			otherScript.append(script);
		}
	}

	/** The operations as one script for the page, then the other script. */
	public String getScriptContent() {
		StringBuilder sb = new StringBuilder();
		for (String op : operations) {
			sb.append("PT.wid(").append(q(gridName)).append(").").append(op).append(';');
		}
		return sb.append(otherScript).toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("grid ").append(gridName).append(':');
		for (String op : operations) {
			sb.append(' ').append(op).append(';');
		}
		if (otherScript.length() > 0) {
			sb.append(" script: ").append(otherScript);
		}
		return sb.toString().replace('\n', ' ').replace('\r', ' ');
	}
}
