/*
 * Acts as a general grid cell reference, configured through setValue with a lookup query id, the
 * popup SQL or SQL id, and the related columns. A typed code of up to INPUTCODE_LENGTH characters
 * is looked up, and each column of the first row is written into the same-named cell of the
 * current row. When nothing matches, the listed related columns are emptied.
 */
package com.meltavan.a3.business.scmadj.refer.fetcher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GridRefer extends MultipleGridReferGetter {

	/**
	 * 通过输入编码获取数据的SQL
	 */
	private String sqlid;

	/**
	 * 参照cell时实际执行的SQL获取参照结果
	 */
	private String sql = "";

	/**
	 * 参照弹出后的SQL编号
	 */
	private String vagsqlid = "";

	/**
	 * 参照弹出时联动的其他列
	 */
	private String[] relaCols;

	/**
	 * 输入物料编码的最大长度
	 */
	public static int INPUTCODE_LENGTH = 50;

	/**
	 * 设置私有属性
	 */
	public void setValue(String attr, String value) {
		// Blank values are ignored, so an earlier setting is kept.
		if (StringUtils.isBlank(value)) {
			return;
	    }
		value = value.trim();
		if ("sqlid".equalsIgnoreCase(attr)) {
			this.sqlid = value;
		} else if ("sql".equalsIgnoreCase(attr)) {
			this.sql = value;
		} else if ("vagsqlid".equalsIgnoreCase(attr)) {
			this.vagsqlid = value;
		} else if ("relaCols".equalsIgnoreCase(attr)) {
			// Both ; and , separate column names; entries are trimmed later, when they are
			// cleared.
			value = value.replaceAll(";", ",");
			relaCols = value.split(",");
		}
	}

	/**
	 * 参照弹出后的SQL
	 */
	public String getAcSql(DataMsgBus dataMsgBus) {
		// Without a popup SQL id, the raw sql is returned, which defaults to "" when it was never
		// set.
		if (StringUtil.isBlank(vagsqlid)) {
			return sql;
		} else {
			return SqlInfo.createWithId(vagsqlid).getSql();
		}
	}

	public String getSingleReferContent(GridCommand grid, DataMsgBus dataMsgBus, String divId, String param) {
		// 仅当输入编码不大于某个指定长度时才进行后台查询
		if (param != null && param.length() <= GridRefer.INPUTCODE_LENGTH) {
			DbSvr dbService = DbSvr.getDbService(null);
			List lst = dbService.queryForList(sqlid, new Object[] { param });
			// 填入单据表体中的列数据
			if (lst != null && !lst.isEmpty()) {
				Map<String, Object> map = (Map<String, Object>) lst.get(0);
				Iterator it = map.keySet().iterator();
				while (it.hasNext()) {
					Object key = it.next();
					String value = "";
					if (map.get(key) != null) {
						// Values are converted with toString(), so any column type may be returned.
						// Blank strings become "".
						value = StringUtils.isBlank(map.get(key).toString()) ? "" : map.get(key).toString();

					}
					grid.setCellValue(divId, key.toString(), value);
				}
			} else if (relaCols != null && relaCols.length > 0) {// 未查到物料信息时清空联动的其他列
				for (String col : relaCols) {
					col = col.trim();
					if (col == null || "".equalsIgnoreCase(col)) {
						continue;
					}
					grid.setCellValue(divId, col, "");
				}
			}
			return grid.getScriptContent();
		} else {
			return null;
		}
	}
}
