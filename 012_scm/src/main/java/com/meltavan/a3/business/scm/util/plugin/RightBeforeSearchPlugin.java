/*
 * Puts data-right filter values on the bus before a list query and removes them once the results
 * come back. setValue stores configured "type;field" entries. fleshBus adds six fixed entries,
 * which overwrite configured entries with the same key. For each key it then sends the value that
 * DataService.getDataRightStringList returns for that type and field. The submit hook only
 * refreshes the bus.
 */
package com.meltavan.a3.business.scm.util.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IBeforeQuery;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.system.security.dataright.DataService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class RightBeforeSearchPlugin extends Plugin implements
		IBeforeQuery,IDoResult, SubmitListener {
	
	private Map<String,String> datarightsparam = new HashMap<String,String>();

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		
		this.fleshBus(bus);

	}

	public SqlInfo doBeforeQuery(SqlInfo info, DataMsgBus bus) {
		
		this.fleshBus(bus);
		return info;
	}

	public List<Map> doResult(DataMsgBus bus, SqlInfo info, List<Map> list) {
			
		if(this.datarightsparam != null && !this.datarightsparam.isEmpty())
			for(String key : this.datarightsparam.keySet()){
				// Removing every key keeps these filter values from staying on the bus after the
				// query.
				bus.remove(key);
			}
		return list;
	}

	public void setValue(String propName, String value) {
		 this.datarightsparam.put(propName, value);
	}
	
	//设置权限的过滤sql
	private void fleshBus(DataMsgBus bus)
	{
		Map<String,String> m = getinfo();
		
		if(!CollectionUtil.isBlankMap(m))
			for(String key : (Set<String>) m.keySet()){
				this.datarightsparam.put(key, CollectionUtil.getStringFromMap(m, key));
			}
		
		if(!CollectionUtil.isBlankMap(this.datarightsparam))
			for(String key : this.datarightsparam.keySet()){
				// Each value must hold a type and a field separated by ";"; e.g. "ASJQX;cStorGUID"
				// gives type ASJQX and field cStorGUID.
				String[] ss = this.datarightsparam.get(key).split(";");
				bus.send(key, DataService.getDataRightStringList(ss[0].trim(), ss[1].trim()));
			}
	}
	
	private Map<String,String> getinfo(){
		Map m = new HashMap<String,String>();
		m.put("right_cStorGUID", "ASJQX;cStorGUID");
		m.put("right_cUserGUID", "ASJQX;cUserGUID");
		m.put("right_cBillGUID", "BJEQX;cBillGUID");
		m.put("right_cDeptGUID", "ASJQX;cDeptGUID");
		m.put("right_cCustGUID", "ASJQX;cCustGUID");
		m.put("right_cSupGUID", "ASJQX;cSupGUID");	
		return m;
	}

}
