/*
 * Looks up the reference row for a code typed into a grid cell and writes every column of the
 * first row found back into that cell's fields. setValue supplies the lookup query id and a prompt
 * query, and must run before getSingleReferContent reads sqlid. Both getAcSql overloads return the
 * same prompt SQL text.
 */
package com.meltavan.a3.business.pu.csesettle.util.fetcher;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <b>类名称: </b>GridReferFetcher <br>
 * <b>功能描述: </b>获取参照值 <br>
 */
// 获取参照值:联动获取参照值
@SuppressWarnings({"unchecked", "rawtypes"})
public class GridReferFetcher extends MultipleGridReferGetter {
	private String sqlid;
	private String promptSQL;

	public void setValue(String attName, String attVal) {
		if ("sqlid".equalsIgnoreCase(attName)) {
			sqlid = attVal;
		}
		// promptid 对应的SQL作为提示SQL
		if ("promptid".equalsIgnoreCase(attName)) {
			// The prompt query's SQL text is resolved once, when the attribute is set, not on each
			// call.
			promptSQL = SqlInfo.createWithId(attVal).getSql();
		}
	}

	public String getAcSql() {
		return promptSQL;
	}

	// 使用有Bus参数的
	public String getAcSql(DataMsgBus bs) {
		return promptSQL;
	}

	@Override
	public String getSingleReferContent(GridCommand comm, DataMsgBus bs,
			String cellName, String code) {

		// A null or empty code returns null without querying or touching the grid.
		if (null == code || "".equalsIgnoreCase(code))
			return null;

		List list = new ArrayList();

		bs.send("code", code);
		list = getDbService().queryForList(sqlid, bs);

		if (list != null && !list.isEmpty()) {
			Map m = (Map) list.get(0);
			Iterator it = m.keySet().iterator();
			while (it.hasNext()) {
				Object o = it.next();
				Object obj = m.get(o);
				if (obj != null) {
					// Each column name becomes a field of the cell, and a null value is written as
					// an empty string; only the first row is used.
					comm.setCellValue(cellName, o.toString(), obj.toString());
				} else {
					comm.setCellValue(cellName, o.toString(), "");
				}
			}
		} else {
			return null;
		}

		return comm.getScriptContent();
	}
	
}
