// Stand-in for the host platform: Layout, a layout of form widgets, only what the plug-ins call.
package com.meltavan.platform.view;

import java.util.ArrayList;
import java.util.List;

/** A layout: a name, its margins and size, and the widgets placed in it. */
public class Layout {

	private String name;
	private String topSpaceWidth;
	private String leftSpaceWidth;
	private String rightSpaceWidth;
	private String width;
	private String height;
	private final List<Object> entries = new ArrayList<Object>();

	public void setName(String name) {
		this.name = name;
	}

	public void setTopSpaceWidth(String topSpaceWidth) {
		this.topSpaceWidth = topSpaceWidth;
	}

	public void setLeftSpaceWidth(String leftSpaceWidth) {
		this.leftSpaceWidth = leftSpaceWidth;
	}

	public void setRightSpaceWidth(String rightSpaceWidth) {
		this.rightSpaceWidth = rightSpaceWidth;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	/** Places a widget (e.g. a Grid) in the layout. */
	public void addEntry(Object widget) {
		entries.add(widget);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + name + " width=" + width + " height=" + height
				+ " margins=" + topSpaceWidth + "/" + leftSpaceWidth + "/" + rightSpaceWidth + " " + entries;
	}
}
