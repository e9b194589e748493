/*
 * Before a save, rejects an empty price list and any two grid rows that share the same material
 * and the same customer (type "single") or customer class (type "class").
 */
package com.meltavan.a3.business.priceset.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;

public class SAPricebeforesavePlugin implements IBeforeAction {

	public boolean doBeforeAction(DataMsgBus bus) {
		//保存前检查列表中是否有物品与客户（或客户大类）都相同的重复行
		if(bus.isAction("save")){
			List list = bus.getList("list");
			if(list == null || list.isEmpty()){
				throw new CodeException("sa.price.NotFoundDataForSave", new String[]{});	
			}
			String type = bus.getString("type");
			Map map1;
			Object code1;
			Object name1;
			Map map2;
			Object code2;
			Object name2;
			// Every row is compared with every row, including itself; the self-match is skipped
			// because its GRID_COLUMNNUM is equal. Missing GUIDs compare as "", so two rows with
			// the same material and no customer also count as duplicates.
			for(Object m1 : list) {
				for(Object m2 : list) {
					map1 = (Map) m1;
					map2 = (Map) m2;	
					
					code1 = map1.get("cMatGUID") == null ? "" : map1.get("cMatGUID");
					name1 = "single".equalsIgnoreCase(type) ? (map1.get("cCustGUID") == null ? "" : map1.get("cCustGUID")) 
							: (map1.get("cCustClassGUID") == null ? "" : map1.get("cCustClassGUID"));
					
					code2 = map2.get("cMatGUID") == null ? "" : map2.get("cMatGUID");
					name2 = "single".equalsIgnoreCase(type) ? (map2.get("cCustGUID") == null ? "" : map2.get("cCustGUID")) 
							: (map2.get("cCustClassGUID") == null ? "" : map2.get("cCustClassGUID"));
					
					// For any other type value, no duplicate check is done.
					if(("single".equalsIgnoreCase(type) || "class".equalsIgnoreCase(type))
							&& name2.equals(name1) && code2.equals(code1) 
							&& !map1.get("GRID_COLUMNNUM").toString().equalsIgnoreCase(map2.get("GRID_COLUMNNUM").toString())) {
						throw new CodeException("sa.price.ExistedForNewPriceSave", new String[]{map1.get("GRID_COLUMNNUM").toString(),map2.get("GRID_COLUMNNUM").toString()});
					}
				}
			}
		}
		
		return true;
	}

}
