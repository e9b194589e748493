/*
 * Answers a form submit by finding the records linked to the bill whose ID arrives as bus value
 * "cGUID" in CO_RelationMain, restricted to creation types 1130, 1140 and 1150. check runs first
 * and throws a BusinessException when no such link exists. doSubmitAction then reads the linked
 * cDMainID values. It returns a map to the view: "type" is "one" with a single ID, or "many" with
 * the IDs joined by getResult.
 */
package com.meltavan.a3.business.commonquery.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillQueryVoucherPlugin extends SqlPlugin implements SubmitListener {
	
	@Override
	public void setValue(String name, String value) {
		
	}

	@Override
	public void doSubmitAction(AbstractForm view, DataMsgBus bus) {
		DbSvr db = getDbService();
		String cGUID = bus.getString("cGUID");
		// check throws before the list query when no link exists, so on that path the list query
		// never runs.
		check(view, bus, db);

		List result = db.getListResult("select cDMainID from CO_RelationMain where cSMainID = ? and (cCreateType ='1130' or cCreateType='1140' or cCreateType='1150')", new Object[]{cGUID});
			if(result != null && !result.isEmpty()){
			Map map = new HashMap();
			// A single row yields a plain ID string, so the caller must read "type" to know
			// whether "result" holds one ID or a comma-separated list.
			if(result.size()==1){
				map.put("type", "one");
				map.put("result", ((Map)result.get(0)).get("cDMainID").toString());
			}else{
				map.put("type", "many");
				map.put("result", getResult(result,"cDMainID"));
			}
			view.setReturn(map);
		}else{
			// Raises the same exception as check for a null or empty list.
			throw new BusinessException("单据尚未生成凭证，请核实");
		}
	}
	
	/**
	 * Collects the attr value of each row and joins them with commas; for rows with values A, B
	 * and C the buffer becomes "A,B,C," and the trailing comma is cut, giving "A,B,C".
	 */
	public String getResult(List<Map> list, String attr){
		List<String> outList = new ArrayList();
		StringBuffer strBuff = new StringBuffer();
		for(Map map:list){
			outList.add(map.get(attr).toString());
		}
		for(String str:outList){
			strBuff.append(str).append(",");
		}
		return strBuff.substring(0, strBuff.length()-1);
	}
	
	
	public void check(AbstractForm view, DataMsgBus bus, DbSvr db){
		String cGUID = bus.getString("cGUID");
		String tableName = bus.getString("tableName");
			if(!db.isHasResult("select 1 from CO_RelationMain where cSMainID = ? and (cCreateType ='1130' or cCreateType='1140' or cCreateType='1150')", new Object[]{cGUID})){
				throw new BusinessException("单据尚未生成凭证，请核实");
			}
	}
	

}
