/*
 * Reference lookup for grid cells that copies the first row of a configured query into the current
 * grid row. setValue stores the query id and turns the promptid key into SQL text. Both getAcSql
 * forms return that text, and the bus form first sends the user's warehouse data-right ids as
 * cGUIDs. getSingleReferContent sends the cell name and the same warehouse ids, runs the query,
 * and returns the grid script.
 */
package com.meltavan.a3.business.sa.util.fetcher;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.system.security.dataright.DataService;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GridReferFetcher extends MultipleGridReferGetter{
	
	private String sqlid;		//定义参照sql
	
	private String promptSQL;	
	
	public void setValue(String key, String value) {	
		if ("sqlid".equalsIgnoreCase(key)) {
			this.sqlid = value;	
		}		
		if ("promptid".equalsIgnoreCase(key)) {
			// The SQL text is resolved only here, so getAcSql returns null until a promptid key
			// has been set.
			this.promptSQL = SqlInfo.createWithId(value).getSql();
		}
	}
	
	public String getAcSql() {
		return this.promptSQL;
	}	

	public String getAcSql(DataMsgBus dataBus) {
		String colName = "cStorGUID";
		String tableAlias = "ASJQX";
		List<String> idList = DataService.getDataRightStringList(tableAlias,colName);
		dataBus.send("cGUIDs", idList);
		return this.promptSQL;
	}
	
	public String getSingleReferContent(GridCommand gridcmd,
			DataMsgBus busmsg, String rowid, String cellname) {
		if (cellname == null || "".equalsIgnoreCase(cellname)) {
			return null;
		}		
		String content=null;		
		List<Map> list=  new ArrayList<Map>();
		busmsg.send("code", cellname);
		// 仓库数据权限
		List<String> cStorGUID = DataService.getDataRightStringList("ASJQX", "cStorGUID");
		busmsg.send("right_cStorGUID", cStorGUID);
		// Without a sqlid key, this.sqlid is still null when the query runs.
		list = getDbService().queryForList(this.sqlid, busmsg);		
		if (list != null && !list.isEmpty()) {
			Map map = list.get(0); 
			for(Object key : map.keySet()){
				if(map.get(key) != null){
					// The keys of the result map are used directly as grid column names.
					gridcmd.setCellValue(rowid, key.toString(), map.get(key).toString());
				}else{
					// Null columns are written as empty strings, so the cell is cleared instead of
					// keeping its old value.
					gridcmd.setCellValue(rowid, key.toString(), "");
				}
			}
			return gridcmd.getScriptContent();
		}
		// content is never assigned, so an empty or null result returns null and sends no script.
		return content;	
	}	
}
