// Stand-in for the host platform: Page, the paging state of one list query, only what the plug-ins call.
package com.meltavan.platform.db;

import com.meltavan.platform.view.DataMsgBus;

/**
 * The page a paged query returned. The page asked for and its size come from the bus control
 * info (pt_control_currentpage, pt_control_pagesize); the query leaves this object there under SIGN.
 */
public class Page {

	/** control-info key the paged query stores its Page under */
	public static final String SIGN = "pt_control_page";

	static final String CURRENT_PAGE = "pt_control_currentpage";
	static final String PAGE_SIZE = "pt_control_pagesize";

	private final int currentPage;
	private final int pageSize;
	private final int totalCount;

	Page(int currentPage, int pageSize, int totalCount) {
		this.currentPage = currentPage;
		this.pageSize = pageSize;
		this.totalCount = totalCount;
	}

	/** Sets the rows per page for the next paged query on this bus. */
	public static void setPageSize(DataMsgBus bus, int size) {
		bus.setControlInfo(PAGE_SIZE, Integer.valueOf(size));
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getTotalPage() {
		if (pageSize <= 0) {
			return totalCount == 0 ? 0 : 1;
		}
		return (totalCount + pageSize - 1) / pageSize;
	}

	@Override
	public String toString() {
		return "page " + currentPage + " of " + getTotalPage() + " (" + totalCount + " rows)";
	}
}
