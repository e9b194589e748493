/*
 * Grid reference lookup. setValue binds the lookup SQL id and resolves the autocomplete SQL text.
 * When a cell value is entered, the first matching row is written into that grid row as cell
 * values, and the resulting script is returned.
 */
package com.meltavan.a3.business.scmcssettle.util;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GridReferFetcher extends MultipleGridReferGetter {
	
	private String sqlid;
	
	private String promptSQL;

	@Override
	public void setValue(String key, String value) {
		if ("sqlid".equalsIgnoreCase(key)) {
			sqlid = value;
		}
		if("promptid".equalsIgnoreCase(key)){
			// The prompt SQL is resolved to text once here. Both getAcSql variants return it
			// unchanged and ignore the bus.
			promptSQL = SqlInfo.createWithId(value).getSql();
		}		
	}

	@Override
	public String getAcSql() {
		return promptSQL;
	}
	
	@Override
	public String getAcSql(DataMsgBus msgBus){
		return promptSQL;
	}	

	@Override
	public String getSingleReferContent(GridCommand gridCommand,
			DataMsgBus msgBus, String colName, String value) {
		// Null or empty input yields null, meaning no script.
		if (value == null || "".equalsIgnoreCase(value))
			return null;
		
		List<String> lCodes = new ArrayList<String>();
		// The entered value is placed on the bus as "code" so the sqlid query can filter on it.
		msgBus.send("code", value);
		List<Map> refers = this.getDbService().queryForList(sqlid, msgBus);
		if (refers == null || refers.isEmpty()) {
			return null;
		} else {

			Map<String, Object> m = refers.get(0);
			for (Object key : m.keySet()) {
				// Null columns become empty strings, so the lookup clears those cells instead of
				// leaving old content.
				if(m.get(key)!=null){
					gridCommand.setCellValue(colName, key.toString(), m.get(key).toString());
				}else{
					gridCommand.setCellValue(colName, key.toString(), "");
				}
			}
			return gridCommand.getScriptContent();
		}

	}

}
