/*
 * Supplies select-box options from a configured SQL: setValue stores the "sql" text, and
 * getOptions runs it with the bus as parameters, so setValue must be called first.
 */
package com.meltavan.a3.business.retail.fetcher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * desc ：SqlInfo配置化下拉sql获取器
 */

public class OptionGetter implements ValueInf, SelectOptionGetter{

	private SqlInfo si;
	
	@Override
	public void setValue(String arg0, String arg1) {
		if("sql".equalsIgnoreCase(arg0)){
			si=new SqlInfo(arg1);
		}
	}

	@Override
	public List<Map> getOptions(DataMsgBus arg0) {
		DbSvr db = (DbSvr) Context.getBean("dbsvr");
		List<Map> list = db.executeQuery(si.getEso(arg0));
		// When the query returns no rows, one blank code/name option is added so that the select
		// always has an entry.
		if(list == null || list.isEmpty()){
			list = new ArrayList<Map>();
			Map map = new HashMap();
			map.put("code", "");
			map.put("name", "");
			list.add(map);
		}
		return list;
	}

}
