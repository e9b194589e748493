/*
 * Checks the rows chosen on a selection form before a document is generated from them. It loads a
 * row for each guid and reads the CO_Relation setup for createType. It throws if a chosen line
 * already has a relation, then compares configured columns across the rows. A must-match mismatch
 * returns code 1; may-differ mismatches return code 2 and ask whether to continue.
 */
package com.meltavan.a3.business.pu.csesettle.util.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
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

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

public class SettleBillSelectFormCheckPlugin extends SqlPlugin implements
		SubmitListener {                                           
	@Override
	public void setValue(String arg0, String arg1) {

	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bs) {
		// For each guid, cGUID is set on the bus before the fromListSqlId query is run.
		List<String> strIdlist =(List<String>) bs.getValue("guids");
		String relationsqlid = (String) bs.getValue("fromListSqlId");
		List list1 = new ArrayList();

		// 校验1
		if (strIdlist != null && !strIdlist.isEmpty()) {
			for (Object obj : strIdlist) {
				bs.send("cGUID", obj);
				// 获取业务数据的一行数据
				Map m = getDbService().queryFirstRow(relationsqlid, bs);
				// Whatever queryFirstRow returns is added; the column checks later skip null or
				// empty maps.
				list1.add(m);
			}
		}

		// 校验2
		Map<String, Object> tempm = getDbService().getOneRecorder(
				"select cCheckMustCols,cCheckNotMustCols,cDLineTable,cTypeNote from CO_Relation "
						+ " where cCreateType = ?",
				new Object[] { bs.getValue("createType") });

		// 数据中必须一致的列
		String mustcol = tempm.get("cCheckMustCols") == null ? null : tempm
				.get("cCheckMustCols").toString();
		// Entries are separated by semicolons and take the form column:label. For example,
		// "cSupGUID:Supplier;cDeptGUID:Dept" gives two checks, each keyed by the part before the
		// colon, with the label shown in the message.
		String[] mustcols = mustcol == null ? null : mustcol.split(";");

		// 单据类型描述
		String celltypenote = (String) tempm.get("cTypeNote");

		// 数据中不必一致的列
		String notmustcol = tempm.get("cCheckNotMustCols") == null ? null
				: tempm.get("cCheckNotMustCols").toString();
		String[] notmustcols = notmustcol == null ? null : notmustcol
				.split(";");

		// 校验是否有生成关系
		String cDLineTable = (String) tempm.get("cDLineTable");
		// 检查是否有重复的生成关系
		if (strIdlist != null && !strIdlist.isEmpty()) {
			for (Object obj : strIdlist) {

				// A relation found for any chosen guid throws with cTypeNote in the message,
				// before any column is compared.
				if (isHaveRelation(bs.getString("createType"), obj
						.toString(), cDLineTable)) {
					throw new CodeException("co_relation.cheackishaverelation",
							new String[] { celltypenote });
				}
			}
		}

		// 校验生成时必须一致的列
		if (mustcols != null) {// 是必须项时
			if (list1 != null) {
				for (String str : mustcols) {
					String[] temp = str.split(":");
					List list = new ArrayList();
					for (Object map : list1) {
						if (map != null
								&& ((Map<String, Object>) map).size() != 0) {
							// In the must-match check, every non-empty row must carry cSupGUID, or
							// a BusinessException is thrown.
							if (((Map<String, Object>) map).get("cSupGUID") == null){
								//业务异常
								throw new BusinessException("选中行的供应商必须输入。");
							}
							list.add(((Map<String, Object>) map).get(temp[0]));
						}
					}

					Object[] objs = list.toArray();
					// Pairs are compared from each index onward and nulls are skipped. For
					// example, values A, null, A pass, while A, B return code 1 naming temp[1].
					for (int i = 0; i < objs.length; i++) {
						for (int j = i; j < objs.length; j++) {
							if (objs[i] != null && objs[j] != null) {
								if (!objs[i].equals(objs[j])) {
									form
											.setReturn(new String[] { "1",
													"选择的数据中存在不相同的" + temp[1]
															+ ",请重新选择" });
									return;
								}
							}
						}
					}
				}
			}
		}

		// 校验生成时不必一致的列
		if (notmustcols != null) {
			if (list1 != null) {
				String names = "";
				for (String str : notmustcols) {
					boolean b = false;
					String[] temp = str.split(":");
					List list = new ArrayList();
					for (Object map : list1) {
						if (map != null
								&& ((Map<String, Object>) map).size() != 0) {
							list.add(((Map<String, Object>) map).get(temp[0]));
						}
					}
					Object[] objs = list.toArray();
					// The first mismatch adds the label and leaves both loops, so each entry adds
					// its label at most once. All entries are checked before the code 2 return.
					for (int i = 0; i < objs.length; i++) {
						for (int j = i; j < objs.length; j++) {
							if (objs[i] != null && objs[j] != null) {
								if (!objs[i].equals(objs[j])) {
									b = true;
									names = names + temp[1] + " ";
									break;
								}
							}
						}
						if (b) {
							break;
						}
					}
				}
				if (!"".equals(names)) {
					form
							.setReturn(new String[] { "2",
									"选择的数据中下列项目：" + names + "存在不一致情况,是否继续？" });
					return;
				}
			}
		}

	}
	
	/**
	 * boolean isHaveRelation(String relationType,String sLineId,String cDLineTable)
	 * <p>
	 * 功能描述：检查当前单据是否存在生成关系
	 * <p>
	 * 
	 * @param relationType
	 *            生成类型
	 * @param sLineId
	 *            源单明细id
	 * @param cDLineTable
	 * @return 存在true,不存在false.抛出异常说明执行过程有问题
	 */
	public static boolean isHaveRelation(String relationType, String sLineId,
			String cDLineTable) {

		CallableStatement cs = null;

		try {
			DbSvr dbsvr = (DbSvr) Context.getBean("dbsvr");
			DataSource ds = dbsvr.getDataSource();
			Connection conn = DataSourceUtils.getConnection(ds);
			// The procedure takes cCreateType, cSLineID and cDLineTable and returns flag as an
			// output parameter; only a flag of 1 counts as an existing relation.
			cs = conn
					.prepareCall("{call p_Corelation_isHaveRelation(?,?,?,?)}");
			cs.setString("cCreateType", relationType);
			cs.setString("cSLineID", sLineId);
			cs.setString("cDLineTable", cDLineTable);
			cs.registerOutParameter("flag", Types.INTEGER);

			cs.execute();

			int i = cs.getInt("flag");
			cs.close();

			if (i == 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ee) {
			ee.printStackTrace();
			// Any failure is printed and rethrown as a CodeException, so callers never get false
			// for a check that failed.
			throw new CodeException("co_relation.failed", new String[0]);
		}
	}
}
