/*
 * Builds a grid whose columns are the configured header columns plus one read-only column for each
 * row of Co_ExSys, with the row query text supplied by the database function
 * f_common_getExUserInfo. getGrid copies every configured header column into a new Header, and
 * addNewColumn then appends the external-system columns and writes their names to the rColInfo
 * widget. Format, accuracy and sum-column lookups all read the map built by
 * getSqlAccuracyFormatFormula, whose format and accuracy maps are empty as built in this class.
 */
package com.meltavan.a3.common.exuser.plugin;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.AddQuerySumRowPlugin;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.Header;
import com.meltavan.u3.business.ia.iareport.plugin.AbsManualDynamicGridPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 界面上grid的列号是根据外部系统的id来取的，以外部系统id为准，
 * 外部系统记录条数即为列数
 *
 */
public class ExUserGirdCreatePlugin extends AbsManualDynamicGridPlugin {

	/**
	 * Comma-terminated list of the dynamic column names, rebuilt on each addNewColumn call; for
	 * example, systems with GUIDs A and B give "rA,rB,".
	 */
	private String sumparam = "";

	public void doFormCreate(AbstractForm form, DataMsgBus bus) {}
	
	public void doFormSubmit(AbstractForm form, DataMsgBus bus) {}
	
	/**
	 * 查询sql由数据库函数生成
	 */
	public SqlInfo getSqlInfo(AbstractForm form, DataMsgBus bus){
		this.clearIdoResult();
		// A sum-row plugin is mounted with realtime set to false each time the query is built.
		AddQuerySumRowPlugin addSumRowPlugin = new AddQuerySumRowPlugin();
		addSumRowPlugin.setRealtime(false);
		this.mountPlugin(addSumRowPlugin);
		
		// The database function returns SQL text, so the result columns, including the r-prefixed
		// ones, must match the names that addNewColumn creates.
		String sql = getDbService().getStringResult("select dbo.f_common_getExUserInfo()", new Object[0]);
		return new SqlInfo(sql);
	}
	
	@Override
	public Map<String, String> getAccuracy(AbstractForm form, DataMsgBus bus){
		Map<String,String> Accuracy = super.getAccuracy(form, bus);
		// The superclass may return null, so an empty map is used to let putAll run.
		if(Accuracy == null){
			Accuracy = new HashMap<String,String>();
		}
		// Entries from the accuracy map replace any superclass entries that have the same column
		// key.
		Accuracy.putAll(getSqlAccuracyFormatFormula(bus).get("accuracy"));
		return Accuracy;
	}
	
	/**
	 * Description 获取指定列的format
	 */
	public Map<String, String> getFormat(AbstractForm form, DataMsgBus bus) {
		Map<String, String> accuracy = super.getFormat(form, bus);
		if (accuracy == null) {
			accuracy = new HashMap<String, String>();
		}
		// Format entries are merged over the superclass formats in the same way as accuracy.
		accuracy.putAll(getSqlAccuracyFormatFormula(bus).get("format"));
		return accuracy;
	}
	
	/**
	 * Description 获取需要合计列
	 */
	public String[] getHjCols(DataMsgBus bus) {

		// The keys of the format map are the candidate sum columns.
		Object[] format = getSqlAccuracyFormatFormula(bus).get("format").keySet()
				.toArray();

		List<String> a = new ArrayList<String>();
		for (Object c : format) {
			String s = c.toString();

			// Keys whose first four characters equal "rate", ignoring case, are not summed. This
			// check needs every key to be at least four characters long.
			if (!s.substring(0, 4).equalsIgnoreCase("rate")) {
				a.add(s);
			}

		}

		// With the map built in this class, the format map is empty, so the array returned here is
		// empty.
		String[] temp = new String[a.size()];
		int i = 0;
		for (String t : a) {

			temp[i] = t.toString();

			i++;

		}

		return temp;

	}
	
	/**
	 * Description 获取动态grid
	 */
	public Grid getGrid(AbstractForm form, DataMsgBus bus) {
		// 得到未更新的grid
		Grid oldGrid = (Grid) form.getClonedWidget(this.getGridName());
		// grid的表头
		Header oldGridHeader = oldGrid.getHeader();
		// 表头列
		List<Column> headCols = oldGridHeader.getHeadRows();
		// Each configured column is recreated attribute by attribute in a new Header, and the
		// dynamic columns are added to that Header.
		Header newHeader = new Header();
		if (headCols != null && !headCols.isEmpty()) {
			for (int i = 0, size = headCols.size(); i < size; i++) {
				// 重新创建一个列
				Column column = (Column) headCols.get(i);
				Column newCol = new Column(column.getName(), column.getLabel());
				newCol.setAccrcol(column.getAccrcol());
				newCol.setAccuracy(column.getAccuracy());
				newCol.setAlign(column.getAlign());
				newCol.setAttr(column.getAttr());
				newCol.setBlank(column.getBlank());
				newCol.setColor(column.getColor());
				newCol.setFomula(column.getFomula());
				newCol.setFormat(column.getFormat());
				newCol.setHidden(column.getHidden());
				newCol.setHj(column.getHj());
				newCol.setIgnore(column.getIgnore());
				newCol.setLock(column.getLock());
				newCol.setMinwidth(column.getMinwidth());
				newCol.setReferWidgets(column.getReferWidgets());
				newCol.setSort(column.getSort());
				newCol.setType(column.getType());
				newCol.setUrl(column.getUrl());
				newCol.setValidator(column.getValidator());
				newCol.setViid(column.getViid());
				newCol.setWidth(column.getWidth());
				newHeader.addColumn(newCol);
			}

		}
		// The dynamic columns always follow the configured ones, in the order Co_ExSys returns its
		// rows.
		addNewColumn(form, bus, newHeader);
		// The new Header starts without an event or grid name, so both are copied over before it
		// replaces the old header.
		newHeader.setEvent(oldGridHeader.getEvent());
		newHeader.setGridName(oldGridHeader.getGridName());
		oldGrid.setHeader(newHeader);
		return oldGrid;
	}
	
	/**
	 *根据外部系统的记录数来创建列，并更新列数信息
	 *
	 */
	public void addNewColumn(AbstractForm form, DataMsgBus bus,Header header) {
		// Reset on each call so the names from an earlier grid build do not build up.
		sumparam = "";
		String judgetStatement = "select cGUID as cExSysGUID,cName as cExSysName from Co_ExSys";
		List list = getDbService().getListResult(judgetStatement, new Object[0]);
		String colInfo = "";
		for(int i=0; i<list.size(); i++){
			String cExSysGUID = CollectionUtil.getStringFromMap((Map)list.get(i), "cExSysGUID");
			String cExSysName = CollectionUtil.getStringFromMap((Map)list.get(i), "cExSysName");
			Column col = null;
			if (i == 0) {
				// The first dynamic column has the group caption "外部关联" before the comma. Later
				// columns use "#cspan", which spans the first column's caption so that all the
				// external-system columns share it.
				col = new Column("r" + cExSysGUID, "外部关联" + "," + cExSysName);
			} else {
				col = new Column("r" + cExSysGUID, "#cspan" + "," + cExSysName);
			}
			col.setType("ro");
			col.setSort("str");
			col.setWidth("120px");
			header.addColumn(col);
			sumparam += "r" + cExSysGUID + ",";
			// With systems A and B this gives "$rA$rB". An empty Co_ExSys table gives an empty
			// string and adds no columns.
			colInfo += "$" + "r" + cExSysGUID;
		}
		form.updateWidgetValue("rColInfo", colInfo);
	}
	
	/**
	 * Description 取得生成sql语句或者仓库合并时需要的定制数据
	 * 
	 * @param bus
	 *            请求数据
	 * @return key:sql format accuracy formula 分别对应：sql
	 *         format accuracy formula 的信息
	 * 
	 */
	public Map<String, Map<String, String>> getSqlAccuracyFormatFormula(
			DataMsgBus bus) {
		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
		Map<String, String> formatMap = new HashMap<String, String>();
		Map<String, String> precisionMap = new HashMap<String, String>();
		Map<String, String> formulaMap = new HashMap<String, String>();
		StringBuffer formulaStr = new StringBuffer();
		Map<String, String> sqlMap = new HashMap<String, String>();
		// The sum SQL and the formula string are both empty strings, and each of the four keys
		// always maps to a non-null map.
		sqlMap.put("sqlsum", (new StringBuffer()).toString());
		map.put("sql", sqlMap);
		map.put("format", formatMap);
		map.put("accuracy", precisionMap);
		formulaMap.put("formulas", formulaStr.toString());
		map.put("formula", formulaMap);
		return map;

	}
	
}
