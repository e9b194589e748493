/*
 * Serves a grid reference cell. setValue records a query id and resolves the prompt SQL, getAcSql
 * returns that prompt SQL, and getSingleReferContent looks up one code and writes its first result
 * row into the grid row.
 */
package com.meltavan.a3.business.assembly.fetcher;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.system.security.dataright.DataService;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表格参照取数
 */
public class GridReferFetcher extends MultipleGridReferGetter {
	private String sqlid;
	private String promptSQL;
	
	@Override
	public void setValue(String name, String value) {
		if ("sqlid".equalsIgnoreCase(name)) {
			sqlid = value;
		}
		if ("promptid".equalsIgnoreCase(name)) {
			// The prompt SQL text is resolved once, at configuration time, not on every call.
			this.promptSQL = SqlInfo.createWithId(value).getSql();
		}
	}
	
	@Override
	public String getAcSql() {
		return promptSQL;
	} 

	@Override 
	public String getAcSql(DataMsgBus bus) {
		// The store data-right list is placed on the bus under cGUIDs before the prompt SQL is
		// returned.
		List<String> guids = DataService.getDataRightStringList("ASJQX", "cStorGUID");
		bus.send("cGUIDs", guids);
		return promptSQL;
	}
	
	@Override
	public String getSingleReferContent(GridCommand command,
			DataMsgBus dataMsgBus, String dataRowId, String code) {
		if(code == null || "".equalsIgnoreCase(code)) {
			return null;
		}
		List<String> guids = new ArrayList<String>();
		dataMsgBus.send("code", code);
		// The code goes on the caller's bus as "code" and the sqlid query runs with that bus. The
		// method returns null for an empty code or no rows; otherwise each column of the first row
		// fills the same-named cell.
		List	hps = getDbService().queryForList(sqlid, dataMsgBus);
		if(hps == null || hps.isEmpty()) {
			return null;
		} else {
			Map ls = (Map) hps.get(0);
			for(Object key : ls.keySet()){
				Object 	value = ls.get(key);
				if (value != null) {
					command.setCellValue(dataRowId, key.toString(), value.toString()); //设置单元格值
				} else {
					command.setCellValue(dataRowId, key.toString(), ""); //设置单元格值
				}
			}
			return command.getScriptContent(); //返回脚本
		}
	}
}
