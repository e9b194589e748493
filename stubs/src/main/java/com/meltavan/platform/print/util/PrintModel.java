// Stand-in for the host platform: a print template with its detail and main tables, only what the plug-ins call.
package com.meltavan.platform.print.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrintModel {

	private final String cPath;
	private final int iLines;
	private final int iNestedFlag;
	private final List<DetailTable> details = new ArrayList<DetailTable>();
	private final MainTable maintable = new MainTable();

	/**
	 * A template: its cell template path, the detail lines a page holds, whether pages nest
	 * (aligned automatically), and its detail tables.
	 */
	public PrintModel(String cPath, int iLines, int iNestedFlag, List<DetailTable> details) {
		this.cPath = cPath;
		this.iLines = iLines;
		this.iNestedFlag = iNestedFlag;
		if (details != null) {
			this.details.addAll(details);
		}
	}

	public String getCPath() {
		return cPath;
	}

	public int getILines() {
		return iLines;
	}

	public int getINestedFlag() {
		return iNestedFlag;
	}

	public List<DetailTable> getDetails() {
		return details;
	}

	public MainTable getMaintable() {
		return maintable;
	}

	/** Pages the first detail table's lines fill (at least one). */
	public int getPages() {
		int size = details.isEmpty() ? 0 : details.get(0).getData().size();
		int lines = Math.max(1, iLines);
		return Math.max(1, (size + lines - 1) / lines);
	}

	/** The lines of page curPage (from 1) with linesPerPage lines a page; empty past the last page. */
	public List<Map> getDetail(List<Map> data, int curPage, int linesPerPage, int pages) {
		List<Map> page = new ArrayList<Map>();
		if (data == null || curPage < 1 || curPage > pages || linesPerPage < 1) {
			return page;
		}
		int from = (curPage - 1) * linesPerPage;
		int to = Math.min(data.size(), from + linesPerPage);
		for (int i = from; i < to; i++) {
			page.add(data.get(i));
		}
		return page;
	}

	/** The main (head) part of a template: one row a head field, below the detail region. */
	public static class MainTable {

		/** The head fields as rows "name, value", starting after the detail region and its inserted rows. */
		public String buildXml(Map<String, Object> head, int detailEnd, int insertedRows) {
			StringBuilder sb = new StringBuilder();
			if (head == null) {
				return "";
			}
			int row = detailEnd + insertedRows + 1;
			for (Map.Entry<String, Object> e : head.entrySet()) {
				sb.append("<Row ss:Index='").append(row++).append("'>");
				sb.append(PrintUtil.cell(e.getKey())).append(PrintUtil.cell(e.getValue()));
				sb.append("</Row>");
			}
			return sb.toString();
		}
	}
}
