/*
 * Grid refer for the standard sale price: the configured SQL runs with the request bus, and the
 * first row's columns are written into the grid row, with the price formatted to the
 * U3_ST_PricePrecision scale. setValue must load the SQL before getAcSql or getSingleReferContent
 * is used.
 */
package com.meltavan.a3.business.retail.fetcher;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.List;
import java.util.Map;

/**
 * 标准售价参照
 */
public class QuotedPriceReferFetcher extends MultipleGridReferGetter implements ValueInf, GridReferGetter{

	private SqlInfo referSqlinfo;
	
	public String getAcSql(DataMsgBus arg0) {
		return referSqlinfo.getSql();
	}

	public String getSingleReferContent(GridCommand gc, DataMsgBus db, String rowId, String iQuotedPrice) {
		DbSvr dbsvr = (DbSvr) Context.getBean("dbsvr");
		List list = (List) dbsvr.executeQuery(referSqlinfo.getEso(db));
		// When there is no row, only the price the user entered is reformatted to the price
		// precision.
		if(list!=null && !list.isEmpty())
		{
			Map<String,Object> modelData = (Map<String,Object>) list.get(0);
			// Each column is copied to the cell of the same name; for iQuotedPrice, the raw value
			// is then overwritten by the formatted one, so the order of these two writes matters.
			for (Object key : modelData.keySet()) {
				Object obj=modelData.get(key);
				String value=obj == null ? "" : obj.toString();
				gc.setCellValue(rowId, key.toString(), value);
				if("iQuotedPrice".equals(key)){
					gc.setCellValue(rowId, "iQuotedPrice",
								OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(modelData.get("iQuotedPrice")),
									Integer.parseInt(Prefer.get("U3_ST_PricePrecision"))));
			 		
				}
			}	 
		}else
			gc.setCellValue(rowId, "iQuotedPrice",
					OutputFormatPlugin.getFmStringWithScale(iQuotedPrice,Integer.valueOf(Prefer.get("U3_ST_PricePrecision"))));
		return gc.getScriptContent();
	}

	private SqlInfo info;

	/**
	 * "sql" and "sqlid" set the refer query by text or by id, and "vagsql" and "vagsqlid" set the
	 * second SqlInfo; a later call for the same slot replaces the earlier one.
	 */
	public void setValue(String arg0, String arg1) {
		if("sql".equalsIgnoreCase(arg0)){
			referSqlinfo =new SqlInfo(arg1);
		}else if("sqlid".equalsIgnoreCase(arg0)){
			referSqlinfo=SqlInfo.createWithId(arg1);
		}else if("vagsqlid".equalsIgnoreCase(arg0)){
			info=SqlInfo.createWithId(arg1);
		}else if("vagsql".equalsIgnoreCase(arg0)){
			info=new SqlInfo(arg1);
		}
	}
}
