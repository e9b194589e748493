/*
 * Validates selected source bills before they are used to create a document of type createType. It
 * reloads the chosen rows by wrapping the listing query named by fromListSqlId in a cGUID filter,
 * reads the column rules for createType from CO_Relation, and refuses the selection when the
 * stored procedure reports a bill as already related. It then compares the configured columns
 * across the rows. A mismatch in a must-match column returns code "1" and stops; mismatches in
 * optional columns are gathered and returned together as code "2", asking whether to continue.
 */
package com.meltavan.a3.business.csout.plugin;

import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.datasource.DataSourceUtils;

public class CsOutBillSelectFormCheckPlugin extends SqlPlugin implements SubmitListener {

	public void setValue(String name, String value) {

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus methodData) {

		List ids = (List) methodData.getValue("guids");

		// An empty or missing selection returns without any check or result.
		if (StUtil.isNaN(ids)) {
			return;
		}

		// 当前单据列表的信息
		String fromListSqlId = (String) methodData.getValue("fromListSqlId");
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		List<String> idList = new ArrayList<String>();
		for (Object id : ids) {
			// 单引号转义，防止拼接到SQL中被注入
			idList.add(id.toString().replace("'", "''"));
		}

		String listSql = SqlInfo.createWithId(fromListSqlId).getSql();
		if (!StUtil.isNaN(idList)) {
			String joinStr = StUtil.join(idList, ",", "'", "'");
			// The listing query becomes the derived table t, so its cGUID column filters the rows.
			String sql = "select top 999999999 t.* from (" + listSql
					+ ") t where t.cGUID in (" + joinStr + ")";
			SqlInfo info = new SqlInfo(sql);
			mapList = getDbService().executeQuery(info.getEso(methodData));
		}

		// 从对照表获取必须一致校验列和不需要一致校验的列
		Map<String, Object> co_mapList = getDbService()
				.getOneRecorder("select cCheckMustCols,cCheckNotMustCols,cDLineTable,cTypeNote from CO_Relation where cCreateType = ?", new Object[] { methodData.getValue("createType") });

		// 必须一致校验列
		String[] OnlyOfCols = co_mapList.get("cCheckMustCols") == null ? null
				: co_mapList.get("cCheckMustCols").toString().split(";");

		// 必须一致校验列存在不一致的时候需要提醒的内容
		String typeNote = (String) co_mapList.get("cTypeNote");

		// 不需要一致校验的列
		String[] notOnlyOfCols = co_mapList.get("cCheckNotMustCols") == null ? null
				: co_mapList.get("cCheckNotMustCols").toString().split(";");
		String dLineTable = (String) co_mapList.get("cDLineTable");

		// The first bill reported as related aborts the whole selection, with cTypeNote in the
		// message.
		if (ids != null && !ids.isEmpty()) {
			for (Object cGUID : ids) {
				if (isHaveRelation(methodData.getString("createType"), cGUID
						.toString(), dLineTable)) {
					throw new CodeException("co_relation.cheackishaverelation",
							new String[] { typeNote });
				}
			}
		}

		if (OnlyOfCols != null) {
			if (mapList != null) {
				for (String col : OnlyOfCols) {
					// Each rule is "column:label": the part before the colon is read from the rows
					// and the part after is shown in the message.
					String[] strCol = col.split(":");
					List<Object> cColvalue = new ArrayList<Object>();
					for (Map<String, Object> map : mapList) {
						if (map != null && !map.isEmpty()) {
							cColvalue.add(map.get(strCol[0]));
						}
					}
					Object[] cColValues = cColvalue.toArray();

					for (int i = 0; i < cColValues.length; i++) {
						// Every pair of values is compared and nulls are skipped, so [A, null, A]
						// passes while [A, B] fails.
						for (int j = i; j < cColValues.length; j++) {
							if ((cColValues[i] != null && cColValues[j] != null)
									&& !cColValues[i].equals(cColValues[j])) {
								form
										.setReturn(new String[] {
												"1",
												"选择的数据中存在不相同的"
														+ strCol[1]
														+ ",请重新选择" });
								// The first must-match failure returns at once, so the optional
								// columns are not checked.
								return;
							}
						}
					}
				}
			}
		}

		if (notOnlyOfCols != null) {
			if (mapList != null) {
				String messageErr = "";
				for (String col : notOnlyOfCols) {
					boolean isbroken = false;
					String[] strCol = col.split(":");
					List<Object> cColvalue = new ArrayList<Object>();
					for (Map<String, Object> map : mapList) {
						if (map != null && !map.isEmpty()) {
							cColvalue.add(map.get(strCol[0]));
						}
					}
					Object[] cColValues = cColvalue.toArray();

					for (int i = 0; i < cColValues.length; i++) {
						for (int j = i; j < cColValues.length; j++) {
							if ((cColValues[i] != null && cColValues[j] != null)
									&& !cColValues[i].equals(cColValues[j])) {
								isbroken = true;
								messageErr += strCol[1] + " ";
								// Breaking both loops on the first mismatch adds each label to
								// messageErr once.
								break;
							}
						}
						if (isbroken == true) {
							break;
						}
					}
				}
				if (!"".equals(messageErr)) {
					form.setReturn(new String[] {
							"2",
							"选择的数据中下列项目：" + messageErr + "存在不一致情况"
									+ ",是否继续？" });
					return;
				}
			}
		}
	}

	/**
	 * 是否存在对照关系
	 * 
	 * @param createType
	 * @param sLineId
	 * @param dLineTable
	 * @return
	 */
	public static boolean isHaveRelation(String createType, String sLineId,
			String dLineTable) {
		// Calls p_Corelation_isHaveRelation with named parameters; an output flag of 1 means
		// related and any other value means not. Any failure, including connection errors, becomes
		// co_relation.failed.
		try {
			Connection conn = DataSourceUtils
					.getConnection(((DbSvr) Context.getBean("dbsvr"))
							.getDataSource());
			CallableStatement proc = conn
					.prepareCall("{call p_Corelation_isHaveRelation(?,?,?,?)}");
			proc.setString("cCreateType", createType);
			proc.setString("cSLineID", sLineId);
			proc.setString("cDLineTable", dLineTable);
			proc.registerOutParameter("flag", Types.INTEGER);
			proc.execute();
			int flag = proc.getInt("flag");
			proc.close();
			if (flag == 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CodeException("co_relation.failed", new String[] {});
		}
	}

}
