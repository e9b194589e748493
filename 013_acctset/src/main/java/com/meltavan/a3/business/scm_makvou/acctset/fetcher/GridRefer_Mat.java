/*
 * Works as a grid cell reference lookup in the same way as the plain fetcher, with one extra gate.
 * For the two business type codes checked in getSingleReferContent, the material named by the
 * bus's code field must have a non-zero iEntrust flag, otherwise no lookup runs. Past that gate,
 * the sqlid query fills the current row from its first result row or clears the relaCols cells,
 * and the command's script is returned. setValue supplies the query ids and columns beforehand.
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

import org.apache.commons.lang.StringUtils;

/**
 * 
 * table cell的参照Fetcher
 */
public class GridRefer_Mat extends MultipleGridReferGetter {
	private String sqlid;
	private String sql = "";
	private String vagsqlid = "";
	// 参照列多对一类型
	private String[] relaCols;
	// 输入长度的控制,根据GRID输入编码框的长度来设置
	public static int INPUTCODE_LENGTH = 50;

	/**
	 * Blank values are ignored and names match case-insensitively; relaCols accepts both ";" and
	 * "," as separators.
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

	public String getAcSql(DataMsgBus dmb) {
		if (StringUtil.isBlank(vagsqlid)) {
			return sql;
		}
		SqlInfo si = SqlInfo.createWithId(vagsqlid);
		return si.getSql();
	}

	/**
	 * Description: 对业务类型30031、01002，商品未委托加工时不返回参照内容
	 */
	public String getSingleReferContent(GridCommand gc, DataMsgBus dmb,
			String curCell, String inputCode) {
		// A null code, or one longer than INPUTCODE_LENGTH, returns null without touching the
		// grid.
		if (inputCode != null && inputCode.length() <= INPUTCODE_LENGTH) {
			DbSvr dbService = DbSvr.getDbService(null);
			// For the two business type codes compared below, an iEntrust value of 0 for the
			// material returns null before the reference query, so no cell is filled or cleared.
			String iBusGUID = dmb.getString("cBusTypeGUID");
			if (iBusGUID != null
					&& (iBusGUID.equals("30031")
							|| iBusGUID
									.equals("01002"))) {
				// 商品是否委托加工
				String matCode = dmb.getString("code");
				Number countTemp = dbService
						.getNumberResult(
								"select iEntrust from CM_Material where cMatCode=?",
								new Object[] { matCode });
				if (countTemp.intValue() == 0) {
					return null;
				}
			}
			// 处理会计档案的参照过滤问题
			List result = dbService.queryForList(sqlid,
					new Object[] { inputCode });

			// 1 表示该行有数据，没有数据的这将要清空当前行的所有参照列
			if (result != null && !result.isEmpty()) {
				Map data = (Map) result.get(0);
				// 将data中的键值对转换到cell中去,主要用于参照列返回的数据的转换
				for (Object key : data.keySet()) {
					// Each result column becomes a cell of the current row, and a null or blank
					// value is written as an empty string.
					gc.setCellValue(curCell, key.toString(),
							(data.get(key) == null || StringUtils.isBlank(data.get(key).toString())) ? ""
									: data.get(key).toString());
				}
			} else {
				// With no match, each relaCols entry that is non-empty after trimming is cleared;
				// for example, "a;;b" clears a and b and skips the empty middle entry.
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
