/*
 * Fills a grid row's iOrigPrice cell with a sales price formatted to the U3_ST_PricePrecision
 * scale. setValue must run first: the "sql"/"sqlid" keys supply the per-row price query, and
 * "vagsql"/"vagsqlid" supply the SQL that getAcSql returns. getSingleReferContent runs the price
 * query through the dbsvr bean and writes the cell, or falls back to the passed code value when
 * the query gives no rows. It then returns the script that the grid command has built up.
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
public class PrOrigPriceReferFetcher extends  MultipleGridReferGetter {
	
	/**
	 * referSqlinfo is set by the "sql" and "sqlid" keys, and info by "vagsql" and "vagsqlid".
	 */
	private SqlInfo referSqlinfo;
	private SqlInfo info;

	/**
	 * Returns the text of whichever of "vagsql" or "vagsqlid" was set last; it throws
	 * NullPointerException if neither was configured.
	 */
	@Override
	public String getAcSql(DataMsgBus msg) {
		return info.getSql();
	}
	
	//重写单个的原价
	@Override
	public String getSingleReferContent(GridCommand cmd, DataMsgBus msg,String cGuid, String cCodeGuid) {
		//查询销售原价重写
		List listResult =  ((DbSvr) Context.getBean("dbsvr")).executeQuery(referSqlinfo.getEso(msg));
		
		//查询价格精度
		String pre = Prefer.get("U3_ST_PricePrecision");
		
		// An empty or null result means no price row was found, so the cCodeGuid argument itself
		// is formatted as the price.
		if (listResult == null || listResult.isEmpty()) {
			//没有有效的赠品政策时才使用，销售价格填充
			cmd.setCellValue(cGuid, "iOrigPrice", OutputFormatPlugin.getFmStringWithScale(cCodeGuid, Integer.valueOf(pre)));
		} else {
			// Only the first row is used; any further rows are ignored.
			Map m = (Map) listResult.get(0);
			String fieldName = null;
			String value = null;
			for (Object key : m.keySet()) {
				Object obj = m.get(key);
				value = obj == null ? "" : obj.toString();
				fieldName = key.toString();
				// Other columns in the row are read but not written; only iOrigPrice reaches the
				// grid.
				if (fieldName.equals("iOrigPrice")) {
					cmd.setCellValue(cGuid, fieldName, OutputFormatPlugin.getFmStringWithScale(value, Integer.valueOf(pre)));
				}
			}		
		}
		// The script includes every setCellValue made on cmd, including any made before this call.
		return cmd.getScriptContent();
	}
	
	/**
	 * Keys match case-insensitively.
	 */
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



}
