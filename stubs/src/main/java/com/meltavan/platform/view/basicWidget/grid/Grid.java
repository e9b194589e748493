// Stand-in for the host platform: Grid, a grid widget of a form, only what the plug-ins call.
package com.meltavan.platform.view.basicWidget.grid;

/** A grid widget: name, header (columns), event handlers and size, as the callers set them. */
public class Grid {

	private String name;
	private Header header = new Header();
	private Event event;
	private String width;
	private String height;
	private String submitall;
	private String formid;
	private boolean hasPage;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	/** "true": the page submits all rows, not only the changed ones. */
	public void setSubmitall(String submitall) {
		this.submitall = submitall;
	}

	public void setFormid(String formid) {
		this.formid = formid;
	}

	/** Whether the grid pages its rows. */
	public boolean isHasPage() {
		return hasPage;
	}

	/** Host-side: whether the grid pages its rows. */
	public void setHasPage(boolean hasPage) {
		this.hasPage = hasPage;
	}

	/** A copy with a copied header, as a form hands out its widgets. */
	public Grid copy() {
		Grid g = new Grid();
		g.name = name;
		g.header = header == null ? null : header.copy();
		g.event = event == null ? null : event.copy();
		g.width = width;
		g.height = height;
		g.submitall = submitall;
		g.formid = formid;
		g.hasPage = hasPage;
		return g;
	}

	@Override
	public String toString() {
		return "grid " + name + (width == null ? "" : " width=" + width) + (height == null ? "" : " height=" + height)
				+ " " + header;
	}
}
