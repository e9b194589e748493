// Stand-in for the host platform: the detail (line) table of a print template, only what the plug-ins call.
package com.meltavan.platform.print.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The detail region of a template: rows start..end of the sheet hold detail lines. A page with
 * more lines than the region has rows inserts the rest after it.
 */
public class DetailTable {

	private final int start;
	private final int end;
	// Column names in print order; empty: the keys of the first line.
	private final List<String> columns;
	private List<Map> data = new ArrayList<Map>();

	public DetailTable(int start, int end, List<String> columns) {
		this.start = start;
		this.end = end;
		this.columns = columns == null ? new ArrayList<String>() : new ArrayList<String>(columns);
	}

	/** The last sheet row of the detail region. */
	public int getEnd() {
		return end;
	}

	/** The detail lines of the bill being printed. */
	public void setData(List<Map> data) {
		this.data = data == null ? new ArrayList<Map>() : data;
	}

	List<Map> getData() {
		return data;
	}

	/** How many rows must be inserted to hold that many lines. */
	public int getInsertRowCount(int lines) {
		return Math.max(0, lines - (end - start + 1));
	}

	/** The inserted rows as "row,count" (after which row, how many); "" when none are needed. */
	public String getInsertRow(int lines) {
		int n = getInsertRowCount(lines);
		return n == 0 ? "" : end + "," + n;
	}

	/** The lines as spreadsheet rows, the first at the region's start row plus offset. */
	public String buildXml(List<Map> lines, int offset) {
		StringBuilder sb = new StringBuilder();
		if (lines == null || lines.isEmpty()) {
			return "";
		}
		List<String> cols = columns.isEmpty() ? keys(lines.get(0)) : columns;
		int row = start + offset;
		for (Map line : lines) {
			sb.append("<Row ss:Index='").append(row++).append("'>");
			for (String c : cols) {
				sb.append(PrintUtil.cell(line.get(c)));
			}
			sb.append("</Row>");
		}
		return sb.toString();
	}

	private static List<String> keys(Map line) {
		List<String> keys = new ArrayList<String>();
		for (Object k : line.keySet()) {
			keys.add(String.valueOf(k));
		}
		return keys;
	}
}
