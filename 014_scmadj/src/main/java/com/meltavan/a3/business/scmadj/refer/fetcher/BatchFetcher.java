/*
 * Acts as a grid reference for the batch cell. It looks up a batch by the typed code together with
 * the row's material and store ids from the message bus. The first matching row's columns are
 * copied into the row's cells, and when nothing matches, only cBatchGUID is cleared.
 */
package com.meltavan.a3.business.scmadj.refer.fetcher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 批号
 */
public class BatchFetcher extends MultipleGridReferGetter {
	/**
	 * 批号
	 */
	private String sqlId;
	/**
	 * 参照弹出后的SQL编号
	 */
	private String vagSqlId = "";

	/**
	 * The attribute name is matched case-insensitively, so sqlid and sqlId both set the lookup
	 * query.
	 */
	public void setValue(String attr, String value) {
		if (StringUtils.isBlank(value)) {
			return;
	    }
		value = value.trim();
		if ("sqlId".equalsIgnoreCase(attr)) {
			this.sqlId = value;
		} else if ("vagsqlid".equalsIgnoreCase(attr)) {
			vagSqlId = value;
		}

	}

	/**
	 * Always resolves vagSqlId, with no fallback, even when it is still the default empty string.
	 */
	public String getAcSql(DataMsgBus paramDataMsgBus) {
		SqlInfo info = SqlInfo.createWithId(vagSqlId);
		return info.getSql();
	}

	public String getSingleReferContent(GridCommand grid, DataMsgBus dataMsgBus, String divId, String param) {
		// 仅当输入编码不大于某个指定长度时才进行后台查询
		if (param != null && param.length() <= 50) {
			DbSvr dbService = DbSvr.getDbService(null);
			String matGUID = (String) dataMsgBus.getValue("cMatGUID");
			String storeGUID = (String) dataMsgBus.getValue("cStoreGUID");
			// The bind order is the code, then the material, then the store, and it must match the
			// placeholders of the query named by sqlId.
			List lst = dbService.queryForList(sqlId, new String[] { param, matGUID, storeGUID });
			// 填入单据表体中的列数据
			if (lst != null && !lst.isEmpty()) {
				Map<String, Object> map = (Map<String, Object>) lst.get(0);
				Iterator it = map.keySet().iterator();
				while (it.hasNext()) {
					Object key = it.next();
					String value = "";
					if (map.get(key) != null) {
						value = map.get(key).toString();
					}
					grid.setCellValue(divId, key.toString(), value);
				}

			} else {
				// Only the batch id is cleared; other batch-derived cells keep their values.
				grid.setCellValue(divId, "cBatchGUID", "");
			}
			return grid.getScriptContent();
		} else {
			return null;
		}
	}

}
