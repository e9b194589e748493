/*
 * Fills quoted-price cells of a grid row from a configured query. setValue decides whether the
 * query is raw SQL or a named id. getSingleReferContent runs it with the bus values and returns
 * the client script. When no row is found, the typed value itself is formatted at price precision.
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.List;
import java.util.Map;

public class QuotedPriceReferFetcher extends MultipleGridReferGetter
		implements ValueInf, GridReferGetter
{

	private SqlInfo	info;
	/**
	 * Must be set by setValue before getAcSql or getSingleReferContent is called, or both throw
	 * NullPointerException.
	 */
	private SqlInfo	referSqlinfo;
	private String	vagsql;

	public String getAcSql(DataMsgBus bus)
	{
		return referSqlinfo.getSql();
	}
	@SuppressWarnings("unchecked")
	public String getSingleReferContent(GridCommand command, DataMsgBus bus, String rowIndex,
			String contentId)
	{
		DbSvr db = (DbSvr) Context.getBean("dbsvr");
		List list=db.executeQuery(referSqlinfo.getEso(bus));
		if(list==null||list.isEmpty())
		{
			// 查不到报价时按录入值格式化
			Prefer.get("U3_ST_PricePrecision");
			// With no row, the typed content is reformatted at U3_ST_PricePrecision and written to
			// iQuotedPrice.
			command.setCellValue(rowIndex, "iQuotedPrice",OutputFormatPlugin.getFmStringWithScale(contentId, Integer.valueOf(Prefer.get("U3_ST_PricePrecision"))));
		}
		else
		{
			Map m=(Map)list.get(0);
	 		// Each column of the first row goes to the cell of the same name, formatted at price
	 		// precision; a null becomes "" before formatting.
	 		for(Object key:m.keySet())
	 		{
	 			Object r=m.get(key);
				String strValue=r == null? "": r.toString();
				command.setCellValue(rowIndex,key.toString(),OutputFormatPlugin.getFmStringWithScale(strValue, Integer.valueOf(Prefer.get("U3_ST_PricePrecision"))));
				Prefer.get("U3_ST_PricePrecision");
				if("iQuotedPrice".equals(key))
				{
					// Only the iQuotedPrice cell also gets its display accuracy set.
					command.setCellAccuracy(rowIndex,"iQuotedPrice",Prefer.get("U3_ST_PricePrecision"));
				}
			}
		}
		return command.getScriptContent();
	}

	public void setValue(String key, String val)
	{
		// If both keys are supplied, the later call replaces the earlier query.
		if ("sql".equalsIgnoreCase(key)) {
			referSqlinfo=new SqlInfo(val);
		}
		else if ("sqlid".equalsIgnoreCase(key)) {
			referSqlinfo=SqlInfo.createWithId(val);
		}
	}
}
