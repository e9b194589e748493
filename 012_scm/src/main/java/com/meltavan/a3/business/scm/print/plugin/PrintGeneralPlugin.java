/*
 * Builds the print data for a bill as a map with "HEAD" and "DETAIL" entries. It first copies the
 * bill's parameters back onto the bus from a session attribute named by the bus value
 * pt_control_printsess. It then runs the inherited head and detail queries against that bus.
 */
package com.meltavan.a3.business.scm.print.plugin;

import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrintGeneralPlugin extends AbstractBillBatchPrintPlugin {
	
	@Override
	public HashMap<String, Object> orgData(AbstractForm form, DataMsgBus bus) {

		// 获取session内的参数
		String sessName = bus.getString("pt_control_printsess");
		if (null != sessName) {
			Map<String, Object> llist = (Map<String, Object>) SessUtil.getAttribute(sessName);
			if (null != llist) {
				// The session map keeps the bill data under the SessParam key; these values feed
				// the query parameters below.
				bus.putAll((Map) llist.get(SessParam));// 重新在总线上设置单据数据
			}
		}
		
		HashMap<String, Object> result = new HashMap<String, Object>();

			// 获取表头数据
			Map<String, Object> mainData = new HashMap<String, Object>();
			List<Map<String, Object>> list = this.getDbService().queryForList(this.mainsql, bus);
			// Every head row is merged into one map, so a later row overwrites same-named columns
			// of an earlier one.
			for (Map<String, Object> map : list) {
				mainData.putAll(map);
			}
			mainData.put("Print_Company", "【" + bus.getString(Print_Company) + "】");
			mainData.put("Print_Date", bus.getString(Print_Date));
			
			result.put("HEAD", mainData);

			// 获取表体数据
			List<Map<String, Object>> detailData = new ArrayList<Map<String, Object>>();
			detailData = this.getDbService().queryForList(this.detailsql, bus);
			result.put("DETAIL", detailData);

		return result;
	}

}
