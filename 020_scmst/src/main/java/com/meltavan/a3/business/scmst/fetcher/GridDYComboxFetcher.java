/*
 * Builds dropdown options by running the query whose id was set through setValue, with the bus as
 * its parameters. When the query gives null or no rows, a single blank code/name entry is returned
 * instead.
 */
package com.meltavan.a3.business.scmst.fetcher;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridDYComboxFetcher extends SqlPlugin implements ValueInf,SelectOptionGetter {

	private String sqlid;

	public void setValue(String key, String value) {
		if ("sqlid".equalsIgnoreCase(key)) {
			sqlid = value;
		}
	}
	public List<Map> getOptions(DataMsgBus bus) {
		List<Map> list=new ArrayList<Map>() ;
		List<Map> rs =	 this.getDbService().queryForList(sqlid, bus);
		// A non-empty result is returned as it is, without the blank entry.
		if(rs==null || rs.isEmpty()){
			if(rs==null){
				rs=list;
			}
			Map  map=new HashMap();
			map.put("code", "");
			map.put("name", "");
			rs.add(0,map);
		}
		return rs;
	}



}
