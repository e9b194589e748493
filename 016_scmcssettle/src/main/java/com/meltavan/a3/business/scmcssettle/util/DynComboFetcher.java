/*
 * Supplies drop-down options from the query bound by the "sqlid" setting, evaluated against the
 * current message bus.
 */
package com.meltavan.a3.business.scmcssettle.util;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynComboFetcher extends SqlPlugin implements ValueInf,SelectOptionGetter{
	
	private SqlInfo si;

	@Override
	public void setValue(String key, String value) {
		if(key.equals("sqlid")){
			si=createSqlWithId(value);
		}
	}

	@Override
	public List<Map> getOptions(DataMsgBus msgBus) {		
		List<Map> lSmp = this.getDbService().executeQuery(si.getEso(msgBus));
		
		// An empty or missing result becomes one option with empty code and name, so the caller
		// always gets a list of at least one entry.
		if(lSmp==null||lSmp.isEmpty()){
			lSmp = new ArrayList<Map>();
			Map<String,String> mStub = new HashMap<String, String>();
			mStub.put("code", "");
			mStub.put("name", "");
			lSmp.add(mStub);
		}
		
		return lSmp;
	}

}
