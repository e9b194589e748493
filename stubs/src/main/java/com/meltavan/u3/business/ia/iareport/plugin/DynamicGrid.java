// Stand-in for the host platform: DynamicGrid, builds a grid from the user's column settings, only what the plug-ins call.
package com.meltavan.u3.business.ia.iareport.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.Header;

/**
 * Builds a grid widget from the user's column settings (the format list: rows of cItemGUID,
 * cItemName or cItemVName, iVisible, in order) and puts it, with its rows, on the form.
 */
public class DynamicGrid {

	private String name = "grid";
	private String width;
	private String height;
	private boolean canBeReset;
	private boolean hasPage;
	private String linkToState;
	private boolean enableAutoSizeSaving;
	private int blankCount;
	private String layout;
	private String positionLayout;
	private int enableBuffering;

	/**
	 * The default column settings of a grid: "items" ("col:label;col:label") gives the columns in
	 * order, "visible" ("col:1;...") the ones shown. Rows of cItemGUID, cItemName, cItemVName,
	 * iVisible (1 or 0) and iOrder.
	 */
	public static List<Map<String, Object>> getInitFormatConfig(Map<String, String> config) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (config == null) {
			return list;
		}
		Map<String, String> items = CsUtil.buildAttributeMap(config.get("items"));
		Map<String, String> visible = CsUtil.buildAttributeMap(config.get("visible"));
		int order = 0;
		for (Map.Entry<String, String> item : items.entrySet()) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("cItemGUID", item.getKey());
			row.put("cItemName", item.getValue());
			row.put("cItemVName", item.getValue());
			row.put("iVisible", "1".equals(visible.get(item.getKey())) ? 1 : 0);
			row.put("iOrder", ++order);
			list.add(row);
		}
		return list;
	}

	/**
	 * Builds the grid and puts it on the form as the widget of this grid's name; the rows (when
	 * not null) become its value (also sent on the bus). The columns are those of the format list,
	 * in its order, hidden where iVisible is 0; a column map of columns (id, editType, width,
	 * align, attr) sets more of a column.
	 */
	public void dynamicCreateGrid(AbstractForm form, DataMsgBus bus, List<Map> columns, List formatList, List rows) {
		Map<String, Map> specials = new LinkedHashMap<String, Map>();
		if (columns != null) {
			for (Map c : columns) {
				specials.put(CollectionUtil.getStringFromMap(c, "id"), c);
			}
		}
		Grid grid = new Grid();
		grid.setName(name);
		grid.setWidth(width);
		grid.setHeight(height);
		grid.setHasPage(hasPage);
		Header header = new Header();
		header.setGridName(name);
		if (formatList != null) {
			for (Object o : formatList) {
				Map item = (Map) o;
				String id = CollectionUtil.getStringFromMap(item, "cItemGUID");
				if (id == null) {
					continue;
				}
				String label = CollectionUtil.getStringFromMap(item, "cItemVName");
				if (label == null) {
					label = CollectionUtil.getStringFromMap(item, "cItemName");
				}
				Column col = new Column(id, label != null ? label : id);
				col.setHidden(CollectionUtil.getBoolean(item, "iVisible", true) ? "false" : "true");
				Map special = specials.get(id);
				if (special != null) {
					String type = CollectionUtil.getStringFromMap(special, "editType");
					if (type != null) {
						col.setType(type);
					}
					String w = CollectionUtil.getStringFromMap(special, "width");
					if (w != null) {
						col.setWidth(w);
					}
					String align = CollectionUtil.getStringFromMap(special, "align");
					if (align != null) {
						col.setAlign(align);
					}
					String attr = CollectionUtil.getStringFromMap(special, "attr");
					if (attr != null) {
						col.setAttr(attr);
					}
				}
				header.addColumn(col);
			}
		}
		grid.setHeader(header);
		form.updateBasicWidget(name, grid, bus);
		if (rows != null) {
			form.updateWidgetValue(name, rows, bus);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	/** Whether the page may reset the grid to its default columns. */
	public void setCanBeReset(boolean canBeReset) {
		this.canBeReset = canBeReset;
	}

	/** Whether the grid pages its rows. */
	public void hasPage(boolean hasPage) {
		this.hasPage = hasPage;
	}

	/** The form state in which the grid is editable. */
	public void setLinkToState(String state) {
		this.linkToState = state;
	}

	/** Whether the page saves column widths the user changes. */
	public void setEnableAutoSizeSaving(boolean enable) {
		this.enableAutoSizeSaving = enable;
	}

	/** Empty rows shown below the data. */
	public void setBlankCount(int count) {
		this.blankCount = count;
	}

	/** The layout the grid sits in. */
	public void setLayout(String layout) {
		this.layout = layout;
	}

	/** The layout cell the grid takes. */
	public void setPositionLayout(String positionLayout) {
		this.positionLayout = positionLayout;
	}

	/** Rows the page renders at a time. */
	public void setEnableBuffering(int rows) {
		this.enableBuffering = rows;
	}

	@Override
	public String toString() {
		return "dynamic grid " + name + (layout == null ? "" : " in " + layout + (positionLayout == null ? "" : "/" + positionLayout))
				+ (linkToState == null ? "" : " editable in " + linkToState) + (canBeReset ? " resettable" : "")
				+ (enableAutoSizeSaving ? " saves widths" : "") + (blankCount > 0 ? " blank rows " + blankCount : "")
				+ (enableBuffering > 0 ? " buffer " + enableBuffering : "");
	}
}
