/*
 * Works as a grid cell reference lookup. setValue stores the query ids and the list of related
 * columns from configuration. getSingleReferContent runs the query named by sqlid with the typed
 * code and copies the first result row into the current grid row through the GridCommand; when
 * nothing matches, it blanks the relaCols columns instead. Either way it returns the command's
 * script. getAcSql separately chooses between the literal sql text and the SQL registered under
 * vagsqlid.
 */
package com.meltavan.a3.business.scm_makvou.acctset.fetcher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * table cell的参照Fetcher
 */
public class GridRefer extends MultipleGridReferGetter {
	private String sqlid;
	private String sql = "";
	private String vagsqlid = "";
	private String[] relaCols;
	// 输入长度的控制,根据GRID输入编码框的长度来设置
	public static int INPUTCODE_LENGTH = 50;

	/**
	 * Blank values are ignored, so an earlier or default value is kept; names match
	 * case-insensitively and values are trimmed. For example, relaCols "a;b, c" splits into "a",
	 * "b", " c", and each entry is trimmed later when columns are cleared.
	 */
	public void setValue(String pname, String pvalue) {
		if (StringUtils.isBlank(pvalue))
			return;
		pvalue = pvalue.trim();
		if ("sqlid".equalsIgnoreCase(pname))
			sqlid = pvalue;
		else if ("sql".equalsIgnoreCase(pname))
			sql = pvalue;
		else if ("vagsqlid".equalsIgnoreCase(pname))
			vagsqlid = pvalue;
		else if ("relaCols".equalsIgnoreCase(pname))
			relaCols = pvalue.replaceAll(";", ",").split(",");
	}

	/**
	 * With no vagsqlid the literal sql field is returned, which is an empty string unless
	 * configured.
	 */
	public String getAcSql(DataMsgBus dmb) {
		if (StringUtil.isBlank(vagsqlid)) {
			return sql;
		}
		SqlInfo si = SqlInfo.createWithId(vagsqlid);
		return si.getSql();
	}

	/*
	 * 按输入编码查询参照数据并填充到当前行；查不到数据时清空关联列
	 */
	public String getSingleReferContent(GridCommand gc, DataMsgBus dmb,
			String curCell, String inputCode) {
		// A null code, or one longer than INPUTCODE_LENGTH (50 characters), skips the query and
		// yields null instead of a script.
		if (inputCode != null && inputCode.length() <= INPUTCODE_LENGTH) {
			DbSvr dbService = DbSvr.getDbService(null);
			// 处理会计档案的参照过滤问题
			List result = dbService.queryForList(sqlid,
					new Object[] { inputCode });
			// 1 表示该行有数据，没有数据的这将要清空当前行的所有参照列
			if (result != null && !result.isEmpty()) {
				// Only the first result row is used; any further rows are ignored.
				Map data = (Map) result.get(0);
				// 将data中的键值对转换到cell中去,主要用于参照列返回的数据的转换
				for (Object key : data.keySet()) {
					// Each result column name is used as the cell name, and a null or blank value
					// is written as an empty string.
					gc.setCellValue(curCell, key.toString(),
							(StringUtils.isBlank(ObjectUtils.toString(data.get(key)))) ? ""
									: data.get(key).toString());
				}
			} else {
				// When nothing matched, each relaCols entry left non-empty after trimming is set
				// to an empty string in the current row.
				if (relaCols != null && relaCols.length > 0) {
					for (String col : relaCols) {
						col = col.trim();
						// 如果是grid的真实cellName，那么就清除
						if (col != null && !"".equalsIgnoreCase(col)) {
							gc.setCellValue(curCell, col, "");
						}
					}
				}
			}
			return gc.getScriptContent();
		} else {
			return null;
		}
	}

}
