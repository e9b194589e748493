/*
 * Fills grid cells of one row from a configured reference query and serves as a grid reference
 * plugin. setValue must run first to build referSqlinfo from either raw SQL or a SQL id. getAcSql
 * hands that SQL's text to the assist lookup, and getSingleReferContent runs the same SqlInfo
 * against the bus. Every cell it writes is formatted to the scale in the U3_ST_PricePrecision
 * preference, and the accumulated grid script is returned to the caller.
 */
package com.meltavan.a3.business.csepu.plugin;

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

/**
 * 参照插件实现
 */
public class QuotedPriceReferFetcher extends
		MultipleGridReferGetter implements ValueInf,
		GridReferGetter {
	private SqlInfo info;
	private String vagsql;

	public String getAcSql(DataMsgBus bus) {
		// 辅助功能-助记码或名称参照帮助 sql
		return this.referSqlinfo.getSql();
	}

	public String getSingleReferContent(GridCommand command, DataMsgBus bus,
			String rowid, String referinfo) {
		DbSvr dbsvr = (DbSvr) Context.getBean("dbsvr");
		// Only the first row of the result is used; any further rows are ignored.
		List<Map> searcheList = dbsvr.executeQuery(this.referSqlinfo
				.getEso(bus));
		if (searcheList == null || searcheList.isEmpty()) {
			// 未查到数据时按参照值设置报价
			String qty = Prefer.get("U3_ST_PricePrecision");
			// With no match, the typed reference text itself becomes the quoted price; for example
			// "12.5" with precision 2 is passed through the formatter at scale 2.
			command.setCellValue(rowid, "iQuotedPrice", OutputFormatPlugin
					.getFmStringWithScale(referinfo, Integer
							.valueOf(Prefer.get("U3_ST_PricePrecision"))));
		} else {
			Map sue = searcheList.get(0);
			// Each column of the first row is copied to the cell of the same name and
			// price-formatted whatever the column is; a null column becomes an empty string before
			// formatting.
			for (Object key : sue.keySet()) {
				Object valueobj = sue.get(key);
				String value = valueobj == null ? "" : String
						.valueOf(valueobj);
				command.setCellValue(rowid, key.toString(),
						OutputFormatPlugin.getFmStringWithScale(value, Integer
								.valueOf(Prefer.get("U3_ST_PricePrecision"))));
				Prefer.get("U3_ST_PricePrecision");
				// Only iQuotedPrice also gets its input accuracy set to the price precision.
				if ("iQuotedPrice".equals(key)) {
					command.setCellAccuracy(rowid, "iQuotedPrice", Prefer
							.get("U3_ST_PricePrecision"));
				}
			}
		}

		return command.getScriptContent();
	}

	private SqlInfo referSqlinfo;

	/**
	 * Names are matched ignoring case, unknown names are ignored, and a later call replaces the
	 * earlier SqlInfo.
	 */
	public void setValue(String name, String value) {
		if ("sql".equalsIgnoreCase(name)) {
			this.referSqlinfo = new SqlInfo(value);
		} else if ("sqlid".equalsIgnoreCase(name)) {
			this.referSqlinfo = SqlInfo.createWithId(value);
		}
	}

}
