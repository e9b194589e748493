/*
 * Looks up a grid reference value: the cell's model value is put on the bus as "code" and the
 * query configured by "sqlid" is run. The first row's columns are written back through the grid
 * command. getAcSql serves the SQL text already resolved from "showsqlid".
 */
package com.meltavan.a3.business.priceset.fetcher;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.List;
import java.util.Map;

public class SaPriceGridValueFetcher extends MultipleGridReferGetter {

	private String sql;

	private String showSql;
	
	public String getAcSql(DataMsgBus bus) {
		return showSql;
	}

	/**
	 * "sqlid" is kept as given and passed to queryForList later, while "showsqlid" is turned into
	 * SQL text here once, so getAcSql does no lookup per call.
	 */
	public void setValue(String name, String value) {
		if("sqlid".equalsIgnoreCase(name)) {
			sql = value;		
		} else if("showsqlid".equalsIgnoreCase(name)) {
			showSql = SqlInfo.createWithId(value).getSql();
		}
		
	}

	public String getSingleReferContent(GridCommand cmd, DataMsgBus bus,
			String colId, String modelValue) {
		bus.send("code", modelValue);
		List list = this.getDbService().queryForList(sql, bus);
		
		// No match yields null, and no cell values are set.
		if(list == null || list.isEmpty()) {
			return null;
		}
		Map map = (Map) list.get(0);
		// Only the first row is used, and every column of it is copied; a null column value
		// becomes "" so no cell is left holding a stale value.
		for(Object key : map.keySet()) {
			cmd.setCellValue(colId, key.toString(), map.get(key) == null ? "" : map.get(key).toString());
		}
		return cmd.getScriptContent();
	}
}
