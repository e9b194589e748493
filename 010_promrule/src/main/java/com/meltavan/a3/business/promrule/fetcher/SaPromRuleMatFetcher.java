/*
 * Runs the configured query with the material code bound, and copies each column of the first
 * result row into the grid row's cells. It can then replace iOrigPrice with one of the CM_Material
 * price columns, chosen by a selector code ("1" to "6") read from the message bus under the
 * iOrigPrice key. Values are formatted to the U3_ST_PricePrecision scale. setValue must be called
 * before getSingleReferContent and getAcSql, which read the two SqlInfo fields it fills.
 */
package com.meltavan.a3.business.promrule.fetcher;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.List;
import java.util.Map;

/**
 * 设置原价
 */
public class SaPromRuleMatFetcher extends  MultipleGridReferGetter {
	
	/**
	 * Price query set by "sql" or "sqlid"; only its pure SQL is used, with cCodeGuid as the single
	 * bind value.
	 */
	private SqlInfo referSqlinfo;
	/**
	 * Set by "vagsql" or "vagsqlid" and returned by getAcSql.
	 */
	private SqlInfo info;
	
	//重写单个的原价
	@Override
	public String getSingleReferContent(GridCommand cmd, DataMsgBus msg,String cGuid, String cCodeGuid) {
		//查询销售原价重写
		List listResult =  ((DbSvr) Context.getBean("dbsvr")).getListResult(referSqlinfo.getPureSql(),cCodeGuid);
		
		//查询价格精度
		String pre = Prefer.get("U3_ST_PricePrecision");
		
		// When no row is found, no cells are written and only the existing script is returned.
		if (listResult != null && !listResult.isEmpty()) {
			Map m = (Map) listResult.get(0);
			String fieldName = null;
			String value = null;
			for (Object key : m.keySet()) {
				Object obj = m.get(key);
				value = obj == null ? "" : obj.toString();
				fieldName = key.toString();
				// Each column is copied unformatted, so iOrigPrice from the query stands unless a
				// selector below replaces it.
				cmd.setCellValue(cGuid,fieldName,value);
				
				// The bus value under iOrigPrice acts as a selector code, not as a price.
				String priceBlms = msg.getString("iOrigPrice");
				// A missing selector leaves the copied value in place for this column.
				if(priceBlms==null||priceBlms==""){
					continue;
				}
				String priceBlm = priceBlms.toString();
				
				// The selector picks the column: "1" gives iSalPrice, "2" to "5" give iSalPrice1
				// to iSalPrice4, and "6" gives iRetailPrice. For example, selector "3" with
				// precision "2" writes that material's iSalPrice2 at scale 2.
				if("1".equals(priceBlm)){
					cmd.setCellValue(cGuid, "iOrigPrice", OutputFormatPlugin.getFmStringWithScale(getDbService().getStringResult("select iSalPrice from CM_Material where cMatCode=?",cCodeGuid), Integer.valueOf(pre)));
				}else if("2".equals(priceBlm)){
					cmd.setCellValue(cGuid, "iOrigPrice", OutputFormatPlugin.getFmStringWithScale(getDbService().getStringResult("select iSalPrice1 from CM_Material where cMatCode=?",cCodeGuid), Integer.valueOf(pre)));
				}else if("3".equals(priceBlm)){
					cmd.setCellValue(cGuid, "iOrigPrice", OutputFormatPlugin.getFmStringWithScale(getDbService().getStringResult("select iSalPrice2 from CM_Material where cMatCode=?",cCodeGuid), Integer.valueOf(pre)));
				}else if("4".equals(priceBlm)){
					cmd.setCellValue(cGuid, "iOrigPrice", OutputFormatPlugin.getFmStringWithScale(getDbService().getStringResult("select iSalPrice3 from CM_Material where cMatCode=?",cCodeGuid), Integer.valueOf(pre)));
				}else if("5".equals(priceBlm)){
					cmd.setCellValue(cGuid, "iOrigPrice", OutputFormatPlugin.getFmStringWithScale(getDbService().getStringResult("select iSalPrice4 from CM_Material where cMatCode=?",cCodeGuid), Integer.valueOf(pre)));
				}else if("6".equals(priceBlm)){
					// Any other selector value leaves the copied iOrigPrice unchanged. Because
					// this block sits inside the column loop, it repeats once per column.
					cmd.setCellValue(cGuid, "iOrigPrice", OutputFormatPlugin.getFmStringWithScale(getDbService().getStringResult("select iRetailPrice from CM_Material where cMatCode=?",cCodeGuid), Integer.valueOf(pre)));
				}
				
			}		
		}
		// Returns the script of all cell updates made on cmd.
		return cmd.getScriptContent();
	}
	@Override
	public void setValue(String name, String value) {
		if ("sql".equalsIgnoreCase(name)) {
			this.referSqlinfo = new SqlInfo(value);
		} else if ("sqlid".equalsIgnoreCase(name)) {
			this.referSqlinfo = SqlInfo.createWithId(value);
		} else if ("vagsqlid".equalsIgnoreCase(name)) {
			this.info = SqlInfo.createWithId(value);
		} else if ("vagsql".equalsIgnoreCase(name)) {
			this.info = new SqlInfo(value);
		}
	}

	@Override
	public String  getAcSql (DataMsgBus bus){
		return info.getSql();
		
	}
	
	
}
