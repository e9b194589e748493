/*
 * Acts as a grid cell reference for the material code in inbound and outbound adjustment bills.
 * setValue stores the lookup query id, the popup SQL or SQL id, and the related columns. When a
 * code is typed, the first matching row's columns are copied into the same-named cells of the
 * current row, and cBatchGUID is locked or unlocked by iBatchFlag. When nothing matches, the
 * related columns are cleared instead.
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

/**
 * 入库调整单、出库调整单存货编码单据参照
 */
public class AdjMaterialFetcher extends MultipleGridReferGetter {
	/**
	 * 根据输入编码获取数据的SQL
	 */
	private String sqlId;

	/**
	 * 参照弹出后的SQL编号
	 */
	private String vagSqlId;

	/**
	 * 参照弹出后的SQL
	 */
	private String sql;

	/**
	 * 参照时联动的其他列
	 */
	private String[] relaCols;

	/**
	 * 输入物料编码的最大长度
	 */
	private static final int INPUTCODE_LENGTH = 50;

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
			this.sqlId = value;
		} else if ("sql".equalsIgnoreCase(attr)) {
			this.sql = value;
		} else if ("vagsqlid".equalsIgnoreCase(attr)) {
			this.vagSqlId = value;
		} else if ("relaCols".equalsIgnoreCase(attr)) {
			// Both ; and , separate entries; for example, "a;b, c" gives a, b and " c", which are
			// trimmed when used.
			value = value.replaceAll(";", ",");
			relaCols = value.split(",");
		}
	}

	/**
	 * 参照弹出后的SQL
	 */
	public String getAcSql(DataMsgBus dataMsgBus) {
		// A configured popup SQL id takes precedence; otherwise the raw sql is returned, which is
		// null if it was never set.
		if (StringUtil.isBlank(vagSqlId)) {
			return sql;
		}
		return SqlInfo.createWithId(vagSqlId).getSql();
	}

	/**
	 * 获取参照内容
	 */
	public String getSingleReferContent(GridCommand grid, DataMsgBus dataMsgBus, String divId, String param) {
		// 仅当输入编码不大于某个指定长度时才进行后台查询
		if (param == null || param.length() > INPUTCODE_LENGTH) {
			return null;
		}
		DbSvr dbService = DbSvr.getDbService(null);
		// The typed code is the only bind parameter of the query named by sqlId.
		List lst = dbService.queryForList(sqlId, new Object[] { param });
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
				// Each column name of the row is used directly as the cell name.
				grid.setCellValue(divId, key.toString(), value);
			}
			Map map0 = (Map<String, Object>) lst.get(0);
			// A missing iBatchFlag counts as 0, which locks and empties cBatchGUID; any other
			// value makes it editable.
			String iBatchFlag = map0.get("iBatchFlag")==null?"0":map0.get("iBatchFlag").toString();
			if("0".equals(iBatchFlag)){
				grid.setCellEditable(divId, "cBatchGUID", false);
				grid.setCellValue(divId, "cBatchGUID","");
			}else{
				grid.setCellEditable(divId, "cBatchGUID", true);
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
		// Returns the script built up by the setCellValue and setCellEditable calls above.
		return grid.getScriptContent();
	}

}
