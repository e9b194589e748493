/*
 * Shows and saves per-item column settings for a form's grid: visibility, filter, sum, alignment,
 * collect or subtotal, grade, select, lock, display name and fixed flag. The settings come from
 * parameter strings passed to setValue, rows from the sqlid query, layout metadata items, and
 * saved CM_FormatConfig rows keyed by form id and SecurityService.getId(). onFormCreate, which
 * submits also reach, builds the column list, parses the parameters, and then branches on the bus
 * "action" value: save, default, refresh, or a first load. The session attributes "formatList" and
 * "fcClassGUID" carry the last list and class id from one request to the next. The toolbar and
 * grid events get generated JavaScript that moves rows, keeps fixed rows in place and locks cells
 * listed in fixParam.
 */
package com.meltavan.a3.business.scm_makvou.acctset.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.metadata.service.MetaDataUtil;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.Layout;
import com.meltavan.platform.view.basicWidget.FlatButton;
import com.meltavan.platform.view.basicWidget.fetcher.StaticFetcher;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Event;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.basicWidget.grid.Header;
import com.meltavan.platform.view.layout.TableLayout;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.platform.view.toolbar.PlainToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * 表格格式设置插插件
 * </p>
 */
public class IaFormatConfigPlugin extends SqlPlugin implements SubmitListener, FormCreateListener {

	/**
	 * Grid widget name, replaced through setValue("grid"); it is also written to cGridName and
	 * embedded in every generated script.
	 */
	private String gridName = "list";// 网格id
	/**
	 * A null field means the parameter was never given, so getColumnsAttr leaves out its column;
	 * setValue turns a passed null into "" so the column still appears. Most hold
	 * "itemGUID:value;..." lists that createColunmsMap parses; items holds "itemGUID:name".
	 */
	private String items, visible, filter, collect, grade, sum, sum_sqlid, align, select, subtotal, vitems, fix, lock;
	/**
	 * Named query run with the bus by getFormConfigDataList, only when the bus has a non-empty
	 * cClassGUID.
	 */
	private String sqlid;
	/**
	 * Rebuilt at the end of each onFormCreate as "column#content&column#content" and parsed again
	 * on the client by the script from getFixFunction.
	 */
	private String fixParam;
	/**
	 * Shared grid event; addEvent fills it before createGrid attaches it to the new grid.
	 */
	private Event event = new Event();
	/**
	 * linkGridName picks the layout widget whose metadata items are merged in as dynamic rows;
	 * getDynList falls back to "grid" when it is null.
	 */
	private String onRowSelectFunctionName, onEditCellFunctionName = null, linkGridName = null;

	
	/**
	 * Toolbar buttons submit with 'action=...', so every submit goes back through onFormCreate and
	 * its action branch.
	 */
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		 this.onFormCreate(form, bus);
	}

	/**
	 * The order matters: createColunmsMap needs the column list and fills defualtData with [guid,
	 * name] pairs, which the default and first-load branches then turn into rows.
	 */
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		//获取所有列对象
		List columnsAttr = getColumnsAttr();
		//默认数据
		List defualtData = new ArrayList();
		//其它属性数据
		Map colunmsMap = createColunmsMap(form, bus, columnsAttr, defualtData);
		
		// This must run before any createGrid call, because createGrid attaches the event as it
		// stands at that moment.
		addEvent(); 
		// 处理工具条
		updateToolbar(form, bus);
		
		List gridDataList = null;
		// Save deletes the stored rows for this form and id (only those with the session class id
		// when one is set), then writes the submitted grid. Rows removed by the delete are no
		// longer found by the per-row lookup, so those items are inserted again with new keys. The
		// cached list is dropped so the next load reads from the database.
		if(bus.getValue("action") != null && bus.getValue("action").equals("save")){
			this.clearCurDb(form, bus);
			this.saveOrUpdateConfig(form, bus);
			if (SessUtil.getAttribute("formatList") != null) {
				SessUtil.removeAttribute("formatList");
			}
		}else if(bus.getValue("action") != null && bus.getValue("action").equals("default")){
			// Default discards the saved rows and rebuilds the list from the parameters and the
			// sqlid query alone. The session class id is put back on the bus so that query can
			// run. The throwaway clPkids list means no cDefine1 filter is kept, and the session
			// cache is left unchanged.
			this.clearCurDb(form, bus);
			if (SessUtil.getAttribute("fcClassGUID") != null) {
				bus.send("cClassGUID", SessUtil.getAttribute("fcClassGUID"));
			}
			gridDataList = this.getFormConfigDataList(bus, new ArrayList(), columnsAttr, colunmsMap, defualtData);
			this.composedDynFmtsList(form, gridDataList, form.getId(), this.linkGridName);
			this.createGrid(form, bus, columnsAttr, colunmsMap, gridDataList);
		}else if(bus.getValue("action") != null && bus.getValue("action").equals("refresh")){
			// Refresh only redraws the cached session list; if nothing is cached, no grid is
			// drawn.
			if (SessUtil.getAttribute("formatList") != null) {
				this.createGrid(form, bus, columnsAttr, colunmsMap, (List) SessUtil.getAttribute("formatList"));
			}
		}else{
			//表格数据
			gridDataList = this.getDataList(form, bus, columnsAttr, colunmsMap, defualtData);
			// The return value is ignored; the method changes gridDataList in place, adding
			// metadata rows and removing stale ones.
			this.composedDynFmtsList(form, gridDataList, form.getId(), this.linkGridName);
			// The list is cached so that a later refresh can redraw it without querying again.
			if (SessUtil.getAttribute("formatList") != null) {
				SessUtil.removeAttribute("formatList");
				SessUtil.setAttribute("formatList", gridDataList);
			} else {
				SessUtil.setAttribute("formatList", gridDataList);
			}
			// The class id is remembered so that a later save or default deletes only rows with
			// that cDefine1; clearing it makes the delete cover every cDefine1.
			if (bus.getValue("cClassGUID") != null) {
				if (SessUtil.getAttribute("fcClassGUID") != null) {
					SessUtil.removeAttribute("fcClassGUID");
					SessUtil.setAttribute("fcClassGUID", bus.getValue("cClassGUID"));
				} else {
					SessUtil.setAttribute("fcClassGUID", bus.getValue("cClassGUID"));
				}
			} else {
				if (SessUtil.getAttribute("fcClassGUID") != null) {
					SessUtil.removeAttribute("fcClassGUID");
				}
			}
			this.createGrid(form, bus, columnsAttr, colunmsMap, gridDataList);
		}

		// Only iGrade, iCollect, iSum and iVisible take part, in column order. For example,
		// visible "a:1;b:2" and sum "a:1", with no metadata items, give
		// "iVisible#a:1;b:2&iSum#a:1".
		fixParam = null;
		for (int i = 0; i < columnsAttr.size(); i++) {
			String[] attr = (String[]) columnsAttr.get(i);
			if (attr[0].equals("iGrade") || attr[0].equals("iCollect") || attr[0].equals("iSum") || attr[0].equals("iVisible")) {
				String paramName = attr[0];
				String content = this.getContentByParamName(form, bus, paramName);
				if (fixParam == null || fixParam.equals("")) {
					fixParam = paramName + "#" + content;
				} else {
					fixParam += "&" + paramName + "#" + content;
				}
			}
		}
		// When no such column exists, the widget keeps whatever value it already had.
		if (fixParam != null && !fixParam.equals("")) {
			form.updateWidgetValue("fixParam", fixParam);
		}
	}

	/**
	 * Merges metadata widgets into the rows. A row whose cItemGUID matches a widget takes the
	 * widget's name and iDyn=1, and an unmatched widget is appended as a new visible row. Saved
	 * iDyn rows whose item has left the metadata are removed. When both sources are empty, the
	 * list is returned untouched.
	 */
	public List composedDynFmtsList(AbstractForm form, List gridDataList, String formID, String gridName) {

		// Loads the rows saved earlier as metadata items, so it can spot items that no longer
		// exist.
		List fmtList = getDbService().getListResult("select * from CM_FormatConfig where cFormID=? and cPKID=? and iDyn = 1", new Object[] { formID, SecurityService.getId() });
		List dynItems = getDynList(form, gridName);

		if ((dynItems != null && !dynItems.isEmpty()) || (fmtList != null && !fmtList.isEmpty())) {

			// The maps hold the same Map objects as gridDataList, so edits made through them show
			// up in the grid rows. A repeated cItemGUID keeps only its last row.
			Map fmtListMap = new HashMap();
			for (int i = 0; i < gridDataList.size(); i++) {
				Map fmtMap = (Map) gridDataList.get(i);
				fmtListMap.put(fmtMap.get("cItemGUID"), fmtMap);
			}

			Map dynItemMap = new HashMap();
			for (int i = 0; i < dynItems.size(); i++) {
				Map dynItem = (Map) dynItems.get(i);
				dynItemMap.put(dynItem.get("cItemGUID"), dynItem);
			}

			for (Object i : dynItems) {
				Map dynItem = (Map) i;
				if (fmtListMap.containsKey(dynItem.get("cItemGUID"))) {
					Map fmtMap = (Map) fmtListMap.get(dynItem.get("cItemGUID"));
					fmtMap.put("cItemName", dynItem.get("cItemName"));
					fmtMap.put("iDyn", 1);
				} else {
					if (gridDataList == null) {
						gridDataList = new ArrayList();
					}
					Map fmtMap = new HashMap();
					fmtMap.put("cItemGUID", dynItem.get("cItemGUID"));
					fmtMap.put("cItemName", dynItem.get("cItemName"));
					fmtMap.put("cItemVName", dynItem.get("cItemName"));
					// A new metadata row starts visible, and its display name equals its metadata
					// name.
					fmtMap.put("iVisible", "1");
					fmtMap.put("iDyn", 1);
					gridDataList.add(fmtMap);
				}
			}

			if (fmtList != null && !fmtList.isEmpty()) {
				for (int i = 0; i < fmtList.size(); i++) {
					Map fmtItem = (Map) fmtList.get(i);
					// The item still exists in the metadata, so its row is kept.
					if (dynItemMap.containsKey(fmtItem.get("cItemGUID"))) {

					} else {
						// The saved dynamic item has no widget any more, so every row with its
						// guid is dropped from the list.
						for (int j = 0; j < gridDataList.size(); j++) {
							if(((Map)gridDataList.get(j)).get("cItemGUID").equals(fmtItem.get("cItemGUID")))
								gridDataList.remove(j);
						}
					}
				}
			}

			return gridDataList;

		} else {
			return gridDataList;
		}

	}

	/**
	 * Appends every metadata item to a parameter string as "guid:value", adding a ";" unless the
	 * string is empty or already ends with one. The value is the item name for "items", 1 for
	 * "visible" and 0 otherwise. For example, "a:1" with widget g for "visible" gives "a:1;g:1".
	 */
	public String getAddDynAttr(AbstractForm form, String attrs, String attrName) {

		List dynItems = getDynList(form, this.linkGridName);

		if (dynItems != null && !dynItems.isEmpty()) {

			StringBuffer tempStr = new StringBuffer(attrs);

			for (int i = 0; i < dynItems.size(); i++) {
				Map dynItem = (Map) dynItems.get(i);
				if (attrName.equals("items")) {
					tempStr.append((tempStr.length() == 0 || tempStr.substring(tempStr.length() - 1, tempStr.length()).equals(";") ? "" : ";") + dynItem.get("cItemGUID") + ":" + dynItem.get("cItemName"));
				} else if(attrName.equals("visible")){
					tempStr.append((tempStr.length() == 0 || tempStr.substring(tempStr.length() - 1, tempStr.length()).equals(";") ? "" : ";") + dynItem.get("cItemGUID") + ":1");
					
				}else {
					tempStr.append((tempStr.length() == 0 || tempStr.substring(tempStr.length() - 1, tempStr.length()).equals(";") ? "" : ";") + dynItem.get("cItemGUID") + ":0");

				}

			}

			return tempStr.toString();

		} else {
			return attrs;
		}

	}

	/**
	 * Maps each metadata widget's WidgetId and cDisplayName to cItemGUID and cItemName. The result
	 * is never null: an empty list comes back when the metadata has no widgets.
	 */
	public List getDynList(AbstractForm form, String gridName) {

		List dynItems = MetaDataUtil.getLayoutWidgetByBusCode(form.getBusCode(), gridName == null ? "grid" : gridName);
		if (dynItems != null && !dynItems.isEmpty()) {
			List fmtList = new ArrayList();
			for (int i = 0; i < dynItems.size(); i++) {
				Map dynItem = (Map) dynItems.get(i);
				Map widget = new HashMap();
				widget.put("cItemGUID", dynItem.get("WidgetId"));
				widget.put("cItemName", dynItem.get("cDisplayName"));
				fmtList.add(widget);
			}
			return fmtList;
		}

		return new ArrayList();
	}

	/**
	 * The {name:''} placeholders are filled from params by createSql(...).getEso. With a session
	 * class id, only rows whose cDefine1 matches are deleted.
	 */
	public void clearCurDb(AbstractForm form, DataMsgBus bus) {
		Map params = new HashMap();
		params.put("cFormID", form.getId());
		params.put("cPKID", SecurityService.getId());

		if (SessUtil.getAttribute("fcClassGUID") != null) {
			params.put("cDefine1", SessUtil.getAttribute("fcClassGUID"));

			getDbService().execute(createSql("delete from CM_FormatConfig where cFormID={cFormID:''} and cPKID={cPKID:''} and cDefine1={cDefine1:''}").getEso(params));

		} else {
			getDbService().execute(createSql("delete from CM_FormatConfig where cFormID={cFormID:''} and cPKID={cPKID:''}").getEso(params));
		}

	}

	/**
	 * 根据网格列定义及数据生成网格对象
	 * 
	 * @param form
	 * @param bus
	 * @param columnsAttr
	 *            列定义属性对象
	 * @param colunmsMap
	 *            其它多个属性对象
	 * @param dataList
	 *            网格数据
	 */
	public void createGrid(AbstractForm form, DataMsgBus bus, List columnsAttr, Map colunmsMap, List dataList) {

		// The layout named "listLayout" replaces the form's existing one in updateLayout below.
		Layout listLayout = new TableLayout();
		listLayout.setName("listLayout");
		Grid grid = new Grid();
		Header header = new Header();
		grid.setName(this.gridName);
		grid.setSubmitall("true");
		// The width starts at 40 and adds 116 per name column and 66 per other shown column;
		// hidden columns add nothing. For example, columns cItemGUID, cItemName, iVisible, iSum
		// and iDyn give 40+116+66+66 = 288, which is raised to 340.
		int width = 40;
		// The estimate for n rows is n + 30(n+1). Five rows give 185, raised to 260; ten rows give
		// 340, which is used as is; thirteen give 433, capped at 400.
		int height = dataList.size() + 30 * (dataList.size() + 1);
		for (int i = 0; i < columnsAttr.size(); i++) {
			String[] attr = (String[]) columnsAttr.get(i);
			this.addColumn(form, attr, header);
			if ("cItemGUID".equalsIgnoreCase(attr[0]) || "iDyn".equalsIgnoreCase(attr[0]) || "cDefine1".equalsIgnoreCase(attr[0]) || "iFix".equalsIgnoreCase(attr[0])) {
			} else {
				if ("cItemVName".equalsIgnoreCase(attr[0]) || "cItemName".equalsIgnoreCase(attr[0])) {
					width += 116;
				} else {
					width += 66;
				}
			}
		}

		grid.setHeader(header);
		grid.setEvent(event);

		// Rows above twelve push the estimate past 405 (12 rows give 402, 13 give 433), so 17 more
		// pixels of width are added.
		if (height > 405) {
			width += 17;
		}
		if (width < 340) {
			grid.setWidth("340");
		} else {
			grid.setWidth(width + "");
		}

		if (height < 260) {
			grid.setHeight("260");
		} else if (height > 260 && height < 400) {
			grid.setHeight(height + "");
		} else {
			grid.setHeight("400");

		}

		listLayout.setTopSpaceWidth("5px");
		listLayout.setLeftSpaceWidth("5px");
		listLayout.setRightSpaceWidth("5px");
		listLayout.setWidth(grid.getWidth());
		listLayout.setHeight(grid.getHeight());
		grid.setFormid(form.getId());

		// With no columns configured, the grid gets null instead of rows.
		if (columnsAttr.size() == 0) {
			bus.send(grid.getName(), null);
		} else {
			bus.send(grid.getName(), dataList);
		}

		listLayout.addEntry(grid);
		form.updateLayout("listLayout", listLayout, bus);

		// Builds a script that locks cells configured with "0" or "2", or only "2" for iVisible.
		// It copies that value into the cell, blanks iGrade instead, and makes the cell read-only.
		// Grid row ids are 1-based, so list row i is row i+1. For example, visible "a:2" locks
		// item a's iVisible at 2.
		GridCommand cmd = new GridCommand(grid.getName());
		// colunmsMap is null when the items parameter is empty, and then no cells are locked.
		if (colunmsMap != null) {
			for (int i = 0; i < dataList.size(); i++) {
				Map rowMap = (Map) dataList.get(i);
				for (int j = 0; j < columnsAttr.size(); j++) {
					String[] attr = (String[]) columnsAttr.get(j);
					if (!attr[0].equals("cItemGUID") && !attr[0].equals("cItemName")) {
						if (colunmsMap.get(attr[0]) != null) {
							Map attrMap = (Map) colunmsMap.get(attr[0]);
							if (attrMap.get(rowMap.get("cItemGUID")) != null) {
								if (i == 0) {
									if (attr[0].toString().equalsIgnoreCase("iGrade") && (attrMap.get(rowMap.get("cItemGUID")).toString().equals("0") || attrMap.get(rowMap.get("cItemGUID")).toString().equals("2"))) {
										cmd.setCellValue("1", attr[0].toString(), "");
										cmd.setCellEditable("1", attr[0].toString(), false);
									} else if (!attr[0].equals("iVisible") && (attrMap.get(rowMap.get("cItemGUID")).toString().equals("0") || attrMap.get(rowMap.get("cItemGUID")).toString().equals("2")) || attr[0].equals("iVisible") && attrMap.get(rowMap.get("cItemGUID")).toString().equals("2")) {
										cmd.setCellValue("1", attr[0].toString(), attrMap.get(rowMap.get("cItemGUID")).toString());
										cmd.setCellEditable("1", attr[0].toString(), false);
									}
								} else {
									if (attr[0].toString().equalsIgnoreCase("iGrade") && (attrMap.get(rowMap.get("cItemGUID")).toString().equals("0") || attrMap.get(rowMap.get("cItemGUID")).toString().equals("2"))) {
										cmd.setCellValue(i + 1 + "", attr[0].toString(), "");
										cmd.setCellEditable(i + 1 + "", attr[0].toString(), false);
									} else if (!attr[0].equals("iVisible") && (attrMap.get(rowMap.get("cItemGUID")).toString().equals("0") || attrMap.get(rowMap.get("cItemGUID")).toString().equals("2")) || attr[0].equals("iVisible") && attrMap.get(rowMap.get("cItemGUID")).toString().equals("2")) {
										cmd.setCellValue(i + 1 + "", attr[0].toString(), attrMap.get(rowMap.get("cItemGUID")).toString());
										cmd.setCellEditable(i + 1 + "", attr[0].toString(), false);
									}
								}
							}
						}
					}
				}
			}
		}

		// The locks are applied on the client only after the grid has been sent.
		form.executeJs(cmd.getScriptContent());
	}

	/**
	 * 保存或更新表格配置数据
	 * 
	 * @param form
	 * @param bus
	 */
	public void saveOrUpdateConfig(AbstractForm form, DataMsgBus bus) {

		String pkID = SecurityService.getId();
		String formID = form.getId();

		List gridDataList = bus.getList(this.gridName);

		List esoList = new ArrayList();

		List columnsAttr = getColumnsAttr();
		// Only keys that are real column ids become database fields, so other keys on a submitted
		// row are never written.
		Set columnNames = new HashSet();
		for (int k = 0; k < columnsAttr.size(); k++) {
			columnNames.add(((String[]) columnsAttr.get(k))[0]);
		}

		if (gridDataList != null) {
			for (int i = 0; i < gridDataList.size(); i++) {

				Map rowDate = (Map) gridDataList.get(i);
				String cItemGUID = "";
				if (rowDate.get("cItemGUID") != null) {
					cItemGUID = rowDate.get("cItemGUID").toString();
				}
				String cDefine1 = null;
				if (rowDate.get("cDefine1") != null && !rowDate.get("cDefine1").equals("")) {
					cDefine1 = rowDate.get("cDefine1").toString();
				}

				// A row without a cItemGUID is skipped.
				if (!cItemGUID.equals("")) {
					List list = null;

					if (cDefine1 != null) {
						list = getDbService().getListResult("select * from CM_FormatConfig where cFormID=? and cGridName=? and cItemGUID=? and cPKID=? and cDefine1 = ?", new Object[] { formID, this.gridName, cItemGUID, pkID, cDefine1 });
					} else {
						list = getDbService().getListResult("select * from CM_FormatConfig where cFormID=? and cGridName=? and cItemGUID=? and cPKID=?", new Object[] { formID, this.gridName, cItemGUID, pkID });
					}
					// When several stored rows match, only the first one's cGUID is updated.
					if (list.size() > 0) {

						Map fmtMap = (Map) list.get(0);

						Crud crud = new Crud("CM_FormatConfig");
						String fields = "cGUID;cFormID;cGridName;iNumber;cItemGUID;cItemName;cPKID";
						List values = new ArrayList();
						values.add(fmtMap.get("cGUID"));
						values.add(formID);
						values.add(this.gridName);
						// The row index becomes iNumber, which getDataList later sorts by.
						values.add(i);
						values.add(cItemGUID);
						values.add(rowDate.get("cItemName"));
						values.add(pkID);

						for (Object key : rowDate.keySet()) {
							// The grid bookkeeping keys and the two fields already listed are
							// excluded, so no field appears twice.
							if (!key.equals("cItemGUID") && !key.equals("cItemName") && !key.equals("GRID_ROWID") && !key.equals("GRID_COLUMNNUM") && columnNames.contains(key)) {
								fields += (";" + key);
								values.add(rowDate.get(key));
							}
						}

						crud.define(fields, values.toArray());
						crud.defineCondition("cGUID", new Object[] { fmtMap.get("cGUID") });

						// A blank item name turns the update into a delete of the stored row;
						// inserts happen whatever the name.
						if (rowDate.get("cItemName") != null && !rowDate.get("cItemName").toString().equals("")) {
							esoList.add(crud.getUpdateEso());
						} else {
							esoList.add(crud.getDeleteEso());
						}

					} else {

						Crud crud = new Crud("CM_FormatConfig");
						String fields = "cGUID;cFormID;cGridName;iNumber;cItemGUID;cItemName;cPKID";
						List values = new ArrayList();
						values.add(SimpleKey.getInstance().genKey());
						values.add(formID);
						values.add(this.gridName);
						values.add(i);
						values.add(cItemGUID);
						values.add(rowDate.get("cItemName"));
						values.add(pkID);

						for (Object key : rowDate.keySet()) {
							if (!key.equals("cItemGUID") && !key.equals("cItemName") && !key.equals("GRID_ROWID") && !key.equals("GRID_COLUMNNUM") && columnNames.contains(key)) {
								fields += (";" + key);
								values.add(rowDate.get(key));
							}
						}

						crud.define(fields, values.toArray());

						esoList.add(crud.getInsertEso());

					}

				}
			}

			getDbService().executeAllEso(esoList);
		}

	}

	/**
	 * 获取网格数据
	 * 
	 * @param form
	 * @param bus
	 * @param columnsAttr
	 * @param colunmsMap
	 * @param defualtData
	 * @return
	 */
	public List<Map> getDataList(AbstractForm form, DataMsgBus bus, List columnsAttr, Map colunmsMap, List defualtData) {
		String formID = form.getId();
		// The select list is the column ids, for example "cItemGUID,cItemName,iVisible,iDyn"; "*"
		// is used only when there are no columns.
		String str = "*";
		for (int i = 0; i < columnsAttr.size(); i++) {
			String[] attr = (String[]) columnsAttr.get(i);
			if (i == 0) {
				str = attr[0];
			} else {
				str += "," + attr[0];
			}
		}

		List clPkids = new ArrayList();
		List formConfList = this.getFormConfigDataList(bus, clPkids, columnsAttr, colunmsMap, defualtData);
		String pkID = SecurityService.getId();

		// 查询保存过的数据
		List list = null;
		if (clPkids.size() > 0) {
			// Only the first class id from the sqlid query is used. Rows with no cDefine1 are
			// included as well.
			list = getDbService().getListResult("select " + str + " from CM_FormatConfig where cFormID=? and cGridName=? and (cDefine1 is null or cDefine1='' or cDefine1 = ?) and cPKID=? order by iNumber", new Object[] { formID, this.gridName, clPkids.get(0), pkID });
		} else {
			list = getDbService().getListResult("select " + str + " from CM_FormatConfig where cFormID=? and cGridName=? and cPKID=? order by iNumber", new Object[] { formID, this.gridName, pkID });
		}

		List dbList = new ArrayList();
		if (list.size() > 0) {
			// Each default is removed once matched, so no item is added twice.
			Map allMap = new HashMap();
			for (int i = 0; i < formConfList.size(); i++) {
				Map formConfMap = (Map) formConfList.get(i);
				allMap.put(formConfMap.get("cItemGUID"), formConfMap);
			}
			for (int i = 0; i < list.size(); i++) {
				Map dbMap = (Map) list.get(i);
				if (allMap.get(dbMap.get("cItemGUID")) != null) {
					Map allDefautMap = (Map) allMap.get(dbMap.get("cItemGUID"));
					if (allDefautMap.get("cDefine1") != null) {
						dbMap.put("cDefine1", allDefautMap.get("cDefine1"));
					}
					dbList.add(dbMap);
					allMap.remove(dbMap.get("cItemGUID"));
				}
			}
			// Items added after the last save show up here, below the saved ones.
			if (!allMap.isEmpty()) {
				for (Object key : allMap.keySet()) {
					dbList.add(allMap.get(key));
				}
			}

		} else {
			dbList = formConfList;
		}

		return dbList;
	}

	/**
	 * 从数据库中获取初始化数据
	 * 
	 * @param bus
	 * @param clPkids
	 * @param columnsAttr
	 * @param colunmsMap
	 * @param tempAttr
	 * @return
	 */
	public List<Map> getFormConfigDataList(DataMsgBus bus, List clPkids, List columnsAttr, Map colunmsMap, List tempAttr) {

		List dataList = new ArrayList();
		// 动态添加属性
		if (tempAttr.size() > 0) {

			for (int i = 0; i < tempAttr.size(); i++) {
				List keyList = (List) tempAttr.get(i);
				Map rowMap = new HashMap();
				if (keyList.size() == 2) {
					String itemGUID = keyList.get(0).toString().trim();
					String cItemName = keyList.get(1).toString().trim();
					rowMap.put("cItemGUID", itemGUID);
					rowMap.put("cItemName", cItemName);
					if (this.vitems != null) {
						rowMap.put("cItemVName", cItemName);
					}
					// Starting at 2 skips cItemGUID and cItemName, which getColumnsAttr always
					// puts first. colunmsMap is not null here, because tempAttr is filled only
					// where createColunmsMap builds it.
					for (int j = 2; j < columnsAttr.size(); j++) {
						String[] attr = (String[]) columnsAttr.get(j);
						Map attrMap = (Map) colunmsMap.get(attr[0]);
						if (attrMap != null) {
							// Alignment defaults to "left" when the item has no value of its own.
							if ("iAlign".equalsIgnoreCase(attr[0])) {
								if (attrMap.get(itemGUID) != null) {
									rowMap.put(attr[0], attrMap.get(itemGUID));
								} else {
									rowMap.put(attr[0], "left");
								}
							} else {
								rowMap.put(attr[0], attrMap.get(itemGUID));
							}
						} else {
							if (attr[0].equals("iAlign")) {
								rowMap.put(attr[0], "left");
							}
						}
					}
					dataList.add(rowMap);
				}
			}

		}
		if (sqlid != null && !sqlid.equals("")) {
			try {
				if (bus.getValue("cClassGUID") == null || bus.getValue("cClassGUID").equals("")) {
				} else {
					Map visibleMap = null;
					if (colunmsMap != null) {
						if (colunmsMap.containsKey("iVisible") && colunmsMap.get("iVisible") != null) {
							visibleMap = (Map) colunmsMap.get("iVisible");
						}
					}
					List list = getDbService().queryForList(sqlid, bus);
					if (list != null && list.size() > 0) {

						Map clMap = (Map) list.get(0);

						if (clMap.get("cDefine1") != null) {
							clPkids.add(clMap.get("cDefine1"));
						}

						for (int i = 0; i < list.size(); i++) {
							Map rowMap = (Map) list.get(i);
							if (rowMap.get("cItemGUID") != null) {
								rowMap.put("cItemGUID", rowMap.get("cItemGUID").toString().trim());
							}
							if (vitems != null) {
								rowMap.put("cItemVName", rowMap.get("cItemName"));
							}
							// A visible entry of "3" hides the query row (iVisible "0"). Any other
							// entry keeps the query's own iVisible, and a row with no entry
							// becomes visible ("1").
							if (visibleMap != null && rowMap.get("cItemGUID") != null && visibleMap.get(rowMap.get("cItemGUID").toString().trim()) != null) {
								if (visibleMap.get(rowMap.get("cItemGUID").toString().trim()).toString().equals("3")) {
									rowMap.put("iVisible", "0");
								}
							} else {
								rowMap.put("iVisible", "1");
							}
							// Query rows are always right-aligned, whatever align says.
							rowMap.put("iAlign", "right");
							dataList.add(rowMap);
						}
					}

				}
			} catch (Exception e) {
				// Any failure, the query included, is rethrown as a CodeException carrying only
				// the message.
				throw new CodeException(e.getMessage(), new String[0]);
			}

		}
		return dataList;
	}

	/**
	 * 从set方法获取参数获取各列对象Map
	 * 
	 * @param columnsAttr
	 * @return
	 */
	public Map createColunmsMap(AbstractForm form, DataMsgBus bus, List columnsAttr, List<Object> tempAttr) {

		Map colunmsMap = null;
		if (columnsAttr.size() > 1 && (this.items != null && !items.equals(""))) {
			colunmsMap = new HashMap();
			Map itemsMap = new HashMap();
			// Metadata items are appended first, so they also become [guid, name] pairs in
			// tempAttr.
			String[] items = getAddDynAttr(form, this.items, "items").split(";");
			for (int j = 0; j < items.length; j++) {
				String[] tempStr = items[j].split(":");
				if (tempStr.length == 2) {
					List l = new ArrayList();
					l.add(tempStr[0].trim());
					l.add(tempStr[1].trim());
					itemsMap.put(tempStr[0].trim(), tempStr[1].trim());
					tempAttr.add(l);
				} else {
					throw new CodeException("页面'items'列参数配置错误!", new String[0]);
				}
			}
			colunmsMap.put("items", itemsMap);

			for (int i = 2; i < columnsAttr.size(); i++) {
				String[] attr = (String[]) columnsAttr.get(i);
				String attributes = this.getContentByParamName(form, bus, attr[0]);
				// Columns with no parameter string, such as cItemVName, cDefine1 and iDyn, get ""
				// here and are left out of the map.
				if (!attributes.equals("")) {
					Map attrMap = new HashMap();
					items = attributes.split(";");
					for (int j = 0; j < items.length; j++) {
						String[] tempStr = items[j].split(":");
						if (tempStr.length == 2) {
							attrMap.put(tempStr[0].trim(), tempStr[1].trim());
						} else {
							throw new CodeException("页面'" + attr[0] + "'列参数配置错误!", new String[0]);
						}
					}
					colunmsMap.put(attr[0], attrMap);
				}
			}
		}

		return colunmsMap;
	}

	/**
	 * 把一个列加入到网格中
	 * 
	 * @param attr
	 * @param header
	 */
	private void addColumn(AbstractForm form, String[] attr, Header header) {
		if (attr != null && attr.length >= 3) {
			Column column = new Column(attr[0], attr[1]);
			column.setType(attr[2]);
			if ("cItemName".equalsIgnoreCase(attr[0]) || "cItemVName".equalsIgnoreCase(attr[0])) {
				column.setWidth("115");
				column.setValidator("require:true;dataType:LimitB;min:0;max:50;msg:项目名称不能为空且不能多于50个字节");
			} else {
				column.setWidth("65");
			}
			if ("ch".equals(attr[2])) {
				column.setAlign("center");
			}

			if ("cItemGUID".equalsIgnoreCase(attr[0]) || "cDefine1".equalsIgnoreCase(attr[0]) || "iFix".equalsIgnoreCase(attr[0]) || "iDyn".equalsIgnoreCase(attr[0])) {
				column.setHidden("true");
			}

			if ("iAlign".equalsIgnoreCase(attr[0])) {
				StaticFetcher fetcher = new StaticFetcher();
				fetcher.setValue("left", "左对齐");
				fetcher.setValue("center", "居中");
				fetcher.setValue("right", "右对齐");
				column.setPersistValueFetcher(form.getId(), fetcher);
			}

			// The grade choices run from 1 to the deepest level, plus level+1 for the last level.
			// For example, a maximum iLevel of 3 gives 1, 2, 3 and 4.
			if ("iGrade".equalsIgnoreCase(attr[0])) {
				StaticFetcher fetcher = new StaticFetcher();
				int grade = getGradeNumber();
				fetcher.setValue(grade + 1 + "", "末级");
				for (int n = 1; n <= grade; n++) {
					fetcher.setValue(n + "", n + "级");
				}
				column.setPersistValueFetcher(form.getId(), fetcher);
			}

			header.addColumn(column);
		}
	}

	/**
	 * Returns 0 when CM_MatClass has no rows or the maximum is null; a non-numeric value would
	 * make parseInt throw.
	 */
	public int getGradeNumber() {
		int grade = 0;
		List glist = getDbService().executeQuery(createSql("select max(iLevel) iLevel from CM_MatClass").getEso(null));
		if (glist != null && !glist.isEmpty()) {
			Map map = (Map) glist.get(0);
			if (map.get("iLevel") != null) {
				grade = Integer.parseInt(map.get("iLevel").toString());
			}
		}

		return grade;
	}

	/**
	 * 获取网格所有列配置
	 * 
	 * @return
	 */
	public List getColumnsAttr() {
		// 获取网格所有列配置
		List columnsAttr = new ArrayList();

		// 如果项目、自定义项都没有进行配置，则不发布网格列
		if ((items == null || items.equalsIgnoreCase("")) && (sqlid == null || sqlid.equals(""))) {
			// With neither items nor sqlid, the list is empty and createGrid draws an empty grid.
			return columnsAttr;
		}

		String[] attr = new String[] { "cItemGUID", "项目GUID", "ro" };
		columnsAttr.add(attr);
		attr = new String[] { "cItemName", "项目", "ro" };
		columnsAttr.add(attr);
		if (visible != null) {
			attr = new String[] { "iVisible", "显示", "ch" };
			columnsAttr.add(attr);
		}
		if (filter != null) {
			attr = new String[] { "iFilter", "过滤", "ch" };
			columnsAttr.add(attr);
		}
		if (sum != null) {
			attr = new String[] { "iSum", "合计", "ch" };
			columnsAttr.add(attr);
		}
		if (align != null) {
			attr = new String[] { "iAlign", "对齐方式", "coro" };
			columnsAttr.add(attr);
		}
		// One iCollect column serves both parameters; its caption changes to the subtotal label
		// whenever subtotal is set.
		if (collect != null || subtotal != null) {
			attr = new String[] { "iCollect", "汇总方式", "ch" };
			if (subtotal != null) {
				attr[1] = "分组小计";
			}
			columnsAttr.add(attr);
		}
		if (grade != null) {
			attr = new String[] { "iGrade", "级次", "coro" };
			columnsAttr.add(attr);
		}
		if (select != null) {
			attr = new String[] { "iSelect", "选择", "ch" };
			columnsAttr.add(attr);
		}
		if (lock != null) {
			attr = new String[] { "iLock", "锁定", "ch" };
			columnsAttr.add(attr);
		}
		if (vitems != null) {
			attr = new String[] { "cItemVName", "显示名称", "ed" };
			columnsAttr.add(attr);
		}
		// cDefine1 holds the class id of sqlid rows; addColumn hides it.
		if (sqlid != null) {
			attr = new String[] { "cDefine1", "自定义项", "ro" };
			columnsAttr.add(attr);
		}
		if (fix != null) {
			attr = new String[] { "iFix", "固定属性", "ro" };
			columnsAttr.add(attr);
		}
		attr = new String[] { "iDyn", "是否元数据", "ro" };
		columnsAttr.add(attr);

		return columnsAttr;
	}

	/**
	 * Maps a column id to its parameter string. visible, collect and grade get metadata items
	 * appended; ids with no parameter return "".
	 */
	public String getContentByParamName(AbstractForm form, DataMsgBus bus, String cName) {

		String itemsStr = "";

		if ("iVisible".equalsIgnoreCase(cName)) {
			itemsStr = getAddDynAttr(form, visible, "visible");
		}
		if ("iFilter".equalsIgnoreCase(cName)) {
			itemsStr = filter;
		}
		if ("iCollect".equalsIgnoreCase(cName)) {

			itemsStr = getAddDynAttr(form, collect, "collect");
		}
		if ("iGrade".equalsIgnoreCase(cName)) {

			itemsStr = getAddDynAttr(form, grade, "grade");
		}
		// With sum_sqlid set and a cClassGUID on the bus, each query row that has both code and
		// name is appended as "code:name". For example, "a:1" plus the row x/y gives "a:1;x:y".
		if ("iSum".equalsIgnoreCase(cName)) {
			String sumStr = sum;
			if (sum_sqlid == null || sum_sqlid.equals("")) {

			} else if (bus.getValue("cClassGUID") == null || bus.getValue("cClassGUID").equals("")) {

			} else {
				List list = getDbService().queryForList(sum_sqlid, bus);
				if (list != null && list.size() > 0) {
					for (int i = 0; i < list.size(); i++) {
						Map map = (Map) list.get(i);
						if (map.get("code") == null || map.get("name") == null) {

						} else {
							if (sumStr.trim().length() > 0 && sumStr.substring(sumStr.trim().length() - 1, sumStr.trim().length()).equals(";")) {
								sumStr += (map.get("code").toString().trim() + ":" + map.get("name").toString().trim());
							} else {
								sumStr += (";" + map.get("code").toString().trim() + ":" + map.get("name").toString().trim());
							}
						}
					}
				}
			}
			itemsStr = sumStr;
		}
		if ("iAlign".equalsIgnoreCase(cName)) {
			itemsStr = align;
		}
		if ("iSelect".equalsIgnoreCase(cName)) {
			itemsStr = select;
		}
		if ("iFix".equalsIgnoreCase(cName)) {
			itemsStr = fix;
		}
		if ("iLock".equalsIgnoreCase(cName)) {
			itemsStr = lock;
		}
		return itemsStr;
	}

	/**
	 * 添加工具条
	 */
	public void updateToolbar(AbstractForm form, DataMsgBus bus) {
		String formID = form.getId();
		PlainToolbar toolbar = new PlainToolbar();

		FlatButton refresh = new FlatButton();
		refresh.setName("btFresh");
		refresh.setCaption("刷新");
		refresh.setImg("img/Refresh.gif");
		refresh.setOnclick("PT.submit('" + formID + "',null,null,'action=refresh')");
		refresh.setWidth("44px");

		FlatButton ok = new FlatButton();
		ok.setName("btOK");
		ok.setCaption("确定");
		ok.setImg("img/ok.gif");
		// The save submit and the handover both use the client-side grid value, so the parent gets
		// the rows as shown without waiting for the server.
		ok.setOnclick("var bFlag=PT.wid('" + gridName + "').getObj().editStop();if(!bFlag) return false;PT.submit('" + formID + "',null,null,'action=save');var datas = PT.createMap();datas['formatList'] = PT.getValue('" + gridName + "');PT.putParentBusValue('" + formID + "',datas);PT.closeModal(datas);");
		ok.setWidth("44px");

		FlatButton btFirst = new FlatButton();
		btFirst.setName("btFirst");
		btFirst.setCaption("最上");
		btFirst.setImg("img/vfirst.gif");
		btFirst.setOnclick(getFirstFunction());
		btFirst.setWidth("42px");

		FlatButton btPrev = new FlatButton();
		btPrev.setName("btPrev");
		btPrev.setCaption("上移");
		btPrev.setImg("img/vprev.gif");
		btPrev.setOnclick(getPrevFunction());
		btPrev.setWidth("42px");

		FlatButton btNext = new FlatButton();
		btNext.setName("btNext");
		btNext.setCaption("下移");
		btNext.setImg("img/vnext.gif");
		btNext.setOnclick(getNextFunction());
		btNext.setWidth("42px");

		FlatButton btLast = new FlatButton();
		btLast.setName("btLast");
		btLast.setCaption("最下");
		btLast.setImg("img/vlast.gif");
		btLast.setOnclick(getLastFunction());
		btLast.setWidth("44px");

		FlatButton btDefault = new FlatButton();
		btDefault.setName("btDefault");
		btDefault.setCaption("默认设置");
		btDefault.setImg("img/SetShowFormula.gif");
		btDefault.setOnclick("PT.submit('" + formID + "',null,null,'action=default')");
		btDefault.setWidth("66px");

		toolbar.addToolbarButton(refresh, 0);
		toolbar.addToolbarButton(ok, 1);
		toolbar.addToolbarButton(btFirst, 2);
		toolbar.addToolbarButton(btPrev, 3);
		toolbar.addToolbarButton(btNext, 4);
		toolbar.addToolbarButton(btLast, 5);
		toolbar.addToolbarButton(btDefault, 6);

		form.updateBasicWidget("btFresh", refresh, bus);
		form.updateBasicWidget("btOK", ok, bus);
		form.updateBasicWidget("btFirst", btFirst, bus);
		form.updateBasicWidget("btPrev", btPrev, bus);
		form.updateBasicWidget("btNext", btNext, bus);
		form.updateBasicWidget("btLast", btLast, bus);
		form.updateBasicWidget("btDefault", btDefault, bus);

	}

	/**
	 * Enter is turned into a no-op. With fix set, the row-select handler replaces any
	 * onRowSelectFunctionName and recomputes the move-button state on each selection.
	 */
	public void addEvent() {
		event.setEvent("onEnterPressedHandler", "<![CDATA[;]]>", null);
		event.setEnableAutoSizeSaving(true);
		if (onRowSelectFunctionName != null && !onRowSelectFunctionName.equals("")) {
			event.setOnRowSelectHandler(onRowSelectFunctionName);
		}
		if (this.fix != null && !this.fix.equals("")) {
			// The move buttons set the bus value 'move' to 1 before they move a row, so the
			// reselect that follows skips one recompute and resets the value to 0.
			event.setOnRowSelectHandler("{var move = PT.getBusValue('move');if(move!=null&&move!=''&&move==1){PT.putBusValue('move',0);return true;}" + this.getButtonFunction() + "}");
		}
		// When a cItemVName edit is committed (state 2), the value may hold only letters, digits,
		// the listed punctuation, non-ASCII characters and whitespace; anything else raises an
		// alert and rejects the edit.
		String check = "var cItemVName_index = PT.wid('" + this.gridName + "').getIndexByColName('cItemVName');" + "if( cItemVName_index==colIndex&&state==2){" + "var cItemVName = PT.wid('" + this.gridName + "').getCellValue('cItemVName');" + "var regExp = /^(([a-zA-Z0-9\\|\\-/_.\\(\\)#$])|([^\\x00-\\xff])|([\\s]))*$/;" + "if(regExp.test(cItemVName)) return true;" + "else{" + "alert('不能包含非法字符');" + "return false;" + "}" + "}";
		if (onEditCellFunctionName != null && !onEditCellFunctionName.equals("")) {
			// The handler string is appended after the check as script text, so it must be a
			// JavaScript fragment that returns a value.
			event.setOnEditCellHandler(check + onEditCellFunctionName);
		} else if (this.collect != null && !this.collect.equals("") && this.subtotal == null) {
			event.setOnEditCellHandler(check + this.getDoCollectJs());
		} else {
			event.setOnEditCellHandler(check + " return true;");
		}
	}

	/**
	 * Parameters are matched without regard to case. subtotal sets both collect and subtotal, so
	 * the column gets the subtotal caption and the collect sync is skipped.
	 */
	public void setValue(String paramName, String value) {

		if ("items".equalsIgnoreCase(paramName)) {
			if (value == null) {
				this.items = "";
			} else {
				this.items = value;
			}
		}
		if ("visible".equalsIgnoreCase(paramName)) {
			if (value == null) {
				this.visible = "";
			} else {
				this.visible = value;
			}
		}
		if ("filter".equalsIgnoreCase(paramName)) {
			if (value == null) {
				this.filter = "";
			} else {
				this.filter = value;
			}
		}
		if ("collect".equalsIgnoreCase(paramName)) {
			if (value == null) {
				this.collect = "";
			} else {
				this.collect = value;
			}
		}
		if ("grade".equalsIgnoreCase(paramName)) {
			if (value == null) {
				this.grade = "";
			} else {
				this.grade = value;
			}
		}
		if ("sum".equalsIgnoreCase(paramName)) {
			if (value == null) {
				this.sum = "";
			} else {
				this.sum = value;
			}
		}
		if ("align".equalsIgnoreCase(paramName)) {
			if (value == null) {
				this.align = "";
			} else {
				this.align = value;
			}
		}
		if ("select".equalsIgnoreCase(paramName)) {
			if (value == null) {
				this.select = "";
			} else {
				this.select = value;
			}
		}
		if ("vitems".equalsIgnoreCase(paramName)) {
			if (value == null) {
				this.vitems = "";
			} else {
				this.vitems = value;
			}
		}
		if ("fix".equalsIgnoreCase(paramName)) {
			if (value == null) {
				this.fix = "";
			} else {
				this.fix = value;
			}
		}
		if ("lock".equalsIgnoreCase(paramName)) {
			if (value == null) {
				this.lock = "";
			} else {
				this.lock = value;
			}
		}
		if ("sum_sqlid".equalsIgnoreCase(paramName)) {
			this.sum_sqlid = value;
		}
		if ("onRowSelectFunctionName".equalsIgnoreCase(paramName)) {
			this.onRowSelectFunctionName = value;
		}
		if ("onEditCellFunctionName".equalsIgnoreCase(paramName)) {
			this.onEditCellFunctionName = value;
		}
		if ("grid".equalsIgnoreCase(paramName)) {
			this.gridName = value;
		}
		if ("sqlid".equalsIgnoreCase(paramName)) {
			this.sqlid = value;
		}
		if ("linkGridName".equalsIgnoreCase(paramName)) {
			this.linkGridName = value;
		}
		if ("subtotal".equalsIgnoreCase(paramName)) {
			this.collect = value;
			this.subtotal = value;
		}
	}

	/**
	 * With fix set, the move stops when the selected row is fixed (flag 1). Otherwise 'move' is
	 * set to 1, the edit is stopped, and the row goes to the top. The flags are then recomputed
	 * and the fixParam locks applied again.
	 */
	private String getFirstFunction() {
		StringBuilder stringBuilder = new StringBuilder();
		String moveFun = getStopEditJs() + "PT.wid(grid).moveTop();";
		if (this.fix != null && !this.fix.equals("")) {

			stringBuilder.append(getButtonFunction()).append("if(flag==1){").append("PT.putBusValue('move',0);").append("return true;").append("}else{").append("PT.putBusValue('move',1);").append("}").append(moveFun).append(getButtonFunction()).append(getFixFunction());
		} else {
			// Without fix, grid is declared here because the move script refers to it;
			// getButtonFunction declares it in the other branch.
			stringBuilder.append("var grid = '" + this.gridName + "';").append(moveFun).append(getFixFunction());
		}

		return stringBuilder.toString();
	}

	private String getPrevFunction() {
		StringBuilder stringBuilder = new StringBuilder();
		String moveFun = getStopEditJs() + "PT.wid(grid).moveUp();";
		if (this.fix != null && !this.fix.equals("")) {

			// Moving up is refused when the row is fixed (flag 1) or the row above is fixed or
			// missing (flags 3 and 4).
			stringBuilder.append(getButtonFunction()).append("if(flag==1||flag==3||flag==4){").append("PT.putBusValue('move',0);").append("return true;").append("}else{").append("PT.putBusValue('move',1);").append("}").append(moveFun).append(getButtonFunction()).append(getFixFunction());
		} else {
			stringBuilder.append("var grid = '" + this.gridName + "';").append(moveFun).append(getFixFunction());
		}

		return stringBuilder.toString();
	}

	private String getNextFunction() {
		StringBuilder stringBuilder = new StringBuilder();
		String moveFun = getStopEditJs() + "PT.wid(grid).moveDown();";
		if (this.fix != null && !this.fix.equals("")) {
			// Moving down is refused when the row is fixed (flag 1) or the row below is fixed or
			// missing (flags 2 and 4).
			stringBuilder.append(getButtonFunction()).append("if(flag==1||flag==2||flag==4){").append("PT.putBusValue('move',0);").append("return true;").append("}else{").append("PT.putBusValue('move',1);").append("}").append(moveFun).append(getButtonFunction()).append(getFixFunction());
		} else {
			stringBuilder.append("var grid = '" + this.gridName + "';").append(moveFun).append(getFixFunction());
		}

		return stringBuilder.toString();
	}

	private String getLastFunction() {
		StringBuilder stringBuilder = new StringBuilder();
		String moveFun = getStopEditJs() + "PT.wid(grid).moveBottom();";
		if (this.fix != null && !this.fix.equals("")) {
			// Like moving to the top, moving to the bottom is refused only when the selected row
			// itself is fixed.
			stringBuilder.append(getButtonFunction()).append("if(flag==1){").append("PT.putBusValue('move',0);").append("return true;").append("}else{").append("PT.putBusValue('move',1);").append("}").append(moveFun).append(getButtonFunction()).append(getFixFunction());
		} else {
			stringBuilder.append("var grid = '" + this.gridName + "';").append(moveFun).append(getFixFunction());
		}

		return stringBuilder.toString();
	}

	/**
	 * When an iCollect cell changes (state 1) and an iVisible column exists, the same row's
	 * iVisible takes the new collect value.
	 */
	private String getDoCollectJs() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("var collect_colIndex = $('").append(this.gridName).append("').getIndexByColName('iCollect');").append("var visible_colIndex = $('").append(this.gridName).append("').getIndexByColName('iVisible');\t").append("if((colIndex==collect_colIndex)&&visible_colIndex!=-1&&state==1){").append("\t$('").append(this.gridName).append("').setCellValue(rowId,'iVisible',$('").append(this.gridName).append("').getRowCellValue(rowId,collect_colIndex));").append("}").append("return true;");

		return stringBuilder.toString();
	}

	/**
	 * Sets flag from the selected row's iFix and its neighbours'. A missing neighbour counts as
	 * fixed, and a non-empty iFix counts as 1. flag 1 is a fixed row, 2 blocks only the next side,
	 * 3 only the previous side, 4 both, and 0 neither. For example, row 1 of 5 with rows 1 and 2
	 * unfixed gives pFix=1, nFix=0, so flag 3 disables Prev.
	 */
	private String getButtonFunction() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("var grid = '").append(this.gridName).append("';").append("var rowId = PT.wid(grid).getSelectedId()*1.0;").append("var rowNum = PT.wid(grid).getRowsNum()*1.0;").append("var iFix,nFix,pFix;").append("var flag = 0;").append("iFix = PT.wid(grid).getCellValue('iFix');").append("if(iFix==null||iFix==''){iFix = 0;}").append("if(rowId>1){").append("pFix = PT.wid(grid).getRowCellValue(rowId-1,PT.wid(grid).getIndexByColName('iFix'));").append("if(pFix==null||pFix==''){").append("pFix = 0;").append("}else{").append("pFix = 1;").append("}").append("}else{").append("pFix = 1;").append("}").append("if(rowId==rowNum){").append("nFix=1;").append("}else{").append("nFix = PT.wid(grid).getRowCellValue(rowId+1,PT.wid(grid).getIndexByColName('iFix'));").append("if(nFix==null||nFix==''){").append("nFix = 0;").append("}else{").append("nFix = 1;").append("}").append("}").append("if(iFix==1){").append("flag = 1;").append("}else if(iFix==0&&nFix==1&&pFix==0){").append("flag = 2;").append("}else if(iFix==0&&nFix==0&&pFix==1){").append("flag = 3;").append("}else if(iFix==0&&nFix==1&&pFix==1){").append("flag = 4;").append("}").append("if(PT.wid(grid).getIndexByColName('cItemVName')!=-1){").append("if(iFix==1){").append("PT.wid(grid).setCellEditable(rowId,PT.wid(grid).getIndexByColName('cItemVName'),false);").append("}else{").append("PT.wid(grid).setCellEditable(rowId,PT.wid(grid).getIndexByColName('cItemVName'),true);").append("}").append("}").append("if(flag==1){").append("PT.wid('btFirst').setDisabled(true);").append("PT.wid('btPrev').setDisabled(true);").append("PT.wid('btNext').setDisabled(true);").append("PT.wid('btLast').setDisabled(true);").append("}else if(flag==2){").append("PT.wid('btFirst').setDisabled(false);").append("PT.wid('btPrev').setDisabled(false);").append("PT.wid('btNext').setDisabled(true);").append("PT.wid('btLast').setDisabled(false);").append("}else if(flag==3){").append("PT.wid('btFirst').setDisabled(false);").append("PT.wid('btPrev').setDisabled(true);").append("PT.wid('btNext').setDisabled(false);").append("PT.wid('btLast').setDisabled(false);").append("}else if(flag==4){").append("PT.wid('btFirst').setDisabled(false);").append("PT.wid('btPrev').setDisabled(true);").append("PT.wid('btNext').setDisabled(true);").append("PT.wid('btLast').setDisabled(false);").append("}else{").append("PT.wid('btFirst').setDisabled(false);").append("PT.wid('btPrev').setDisabled(false);").append("PT.wid('btNext').setDisabled(false);").append("PT.wid('btLast').setDisabled(false);").append("}").append("PT.putBusValue('flag',flag);");
		return stringBuilder.toString();
	}

	/**
	 * Parses fixParam into column → guid → value. For each row it makes iGrade editable again,
	 * then locks the cells whose value is "0", or "2" for iVisible, the same rule createGrid uses.
	 * The '_BUFFALO_OBJECT_CLASS_' key is skipped so it is not read as a column. The script uses a
	 * grid variable declared by the script before it.
	 */
	private String getFixFunction() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("var fixParam = PT.getValue('fixParam');").append("if(fixParam==null||fixParam=='') return;").append("var fixParamMap = PT.createMap();").append("var fixParams = fixParam.split('&');").append("for(var i = 0;i<fixParams.length;i++){").append("var fixItem = fixParams[i].split('#');").append("if(fixItem.length==2){").append("var cItemGUID = fixItem[0];").append("var item = fixItem[1];").append("var items = item.split(';');").append("var fixItemMap = PT.createMap();").append("for(var j=0;j<items.length;j++){").append("var _items = items[j].split(':');").append("if(_items.length==2){").append("fixItemMap[_items[0]]=_items[1];").append("}").append("}").append("fixParamMap[cItemGUID]=fixItemMap;").append("}").append("}").append("for(var i=0;i<PT.wid(grid).getRowsNum();i++){").append("var rowId = PT.wid(grid).getRowId(i);").append("var cGUID = PT.wid(grid).getRowCellValue(rowId,PT.wid(grid).getIndexByColName('cItemGUID'));").append("PT.wid(grid).setCellEditable(rowId,PT.wid(grid).getIndexByColName('iGrade'),true);").append("for(var key in fixParamMap){").append("if(key!='_BUFFALO_OBJECT_CLASS_'){").append("var fixItemMap = fixParamMap[key];").append("for(var key_item in fixItemMap){").append("if(key_item!='_BUFFALO_OBJECT_CLASS_'){").append("if(key_item==cGUID&&(key!='iVisible'&&fixItemMap[key_item]=='0'||key=='iVisible'&&fixItemMap[key_item]=='2')){").append("PT.wid(grid).setCellEditable(rowId,PT.wid(grid).getIndexByColName(key),false);").append("}").append("}").append("}").append("}").append("}").append("}").append("return true;");
		return stringBuilder.toString();

	}

	/**
	 * Ends any active cell edit before the row is moved.
	 */
	private String getStopEditJs() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("PT.wid(grid).getObj().editStop();");
		return stringBuilder.toString();
	}
}
