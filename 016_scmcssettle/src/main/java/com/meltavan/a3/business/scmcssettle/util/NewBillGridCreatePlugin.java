/*
 * Fills a target bill's grid with rows copied from selected source bill lines. It reads the
 * CO_Relation row for createType to learn which header fields to carry over, which columns are
 * quantities with which precision field, and which column takes a merged quantity. Each selected
 * source line is then fetched with the fromListSqlId query. Grid rows being replaced are removed,
 * and the new rows are added in csrcLineGUID order with per-cell precision scripts. Rows without
 * material are deleted and header values are copied to the form. setValue("gridid") must run
 * first.
 */
package com.meltavan.a3.business.scmcssettle.util;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewBillGridCreatePlugin extends SqlPlugin implements ValueInf, SubmitListener {

	/**
	 * Set through setValue. It is used both to read the current rows from the bus and to address
	 * the grid in commands.
	 */
	String gridid = null;

	@Override
	public void doSubmitAction(AbstractForm arg0, DataMsgBus msgBus) {
		
		List fromList = msgBus.getList(gridid);
		List list = new ArrayList();

		// A CO_Relation row with a non-null cGridColumnDef must exist for createType, because its
		// fields are read directly.
		Map<String, String> m = this.getDbService().getOneRecorder(
				"select cColUpdateToBasicW,cGridColumnDef,cUninColumn,cUnionColCondition from " + "CO_Relation" + " where cCreateType = ?", 
				new Object[]{msgBus.getValue("createType")});

		// 获取复制单据带出相应的表头字段值
		String[] head = (null == m.get("cColUpdateToBasicW") ? null : m
				.get("cColUpdateToBasicW").toString().split(";"));

		Map pMap = new HashMap();
		// 获取自制单据上的精度字段，未指定时对应iPrecision
		String[] temp = m.get("cGridColumnDef").toString().split(";");
		// Entries are colon separated: index 0 is the column, index 4 is "q" for a quantity
		// column, and an optional index 5 names its precision field. Example:
		// "iQTY2:a:b:c:q:iPrec2" maps iQTY2 to iPrec2, and "iQTY3:a:b:c:q" maps iQTY3 to
		// iPrecision. Entries with fewer than five parts are ignored.
		for (int ii = 0; ii < temp.length; ii++) {
			String[] pqArrays = temp[ii].split(":");
			if (null != pqArrays && pqArrays.length >= 5) {
				if ("q".equals(pqArrays[4])) {
					if(pqArrays.length>5){
						pMap.put(pqArrays[0], pqArrays[5]);
					}else{
						pMap.put(pqArrays[0], "iPrecision");
					}
				}
			}
		}
		
		// 获取单据行GUID和时间戳的对应关系
		Map<String, String> guidSelectedMap = (Map<String, String>) msgBus.getValue("guidSelectedMap");
		Map<String, String> timeGuidMap = (Map<String, String>) msgBus.getValue("timeGuidMap");
		// Stays null when the bus has no selectUnitQtyMap1 or holds the text "null". It is only
		// applied when merging.
		Map<String, Double> unitQtyMap = null;

		// 前台传过来的数量参数
		if (null == msgBus.getValue("selectUnitQtyMap1") || "null".equals(msgBus.getValue("selectUnitQtyMap1").toString())) {
			unitQtyMap = null;
		} else {
			unitQtyMap = (Map<String, Double>) msgBus.getValue("selectUnitQtyMap1");
		}

		String sqlid = (String) msgBus.getValue("fromListSqlId");
		String hbflag = msgBus.getString("hbflag");

		// Entries with a null or empty value are skipped. Each remaining value is a source line
		// GUID to fetch.
		for (Object key2 : guidSelectedMap.keySet()) {

			if ("".equals(null == guidSelectedMap.get(key2) ? "" : guidSelectedMap.get(key2))) {
				continue;
			}

			// 获取选过来的单据行Id对应的单据行GUID
			String changeGUID = guidSelectedMap.get(key2);
			// When not merging (hbflag not "on"), a source line already in the grid as an unsaved
			// row (same csrcLineGUID, empty cGUID) is not fetched again. When merging, every
			// selected line is fetched.
			boolean guidExits = false;

			if (!"on".equals(hbflag) && null != fromList && !fromList.isEmpty()) {

				// 当不合并生成目标单据并且目标单据已有数据的判断
				for (Object key : fromList) {

					if (changeGUID.equals(((Map) key).get("csrcLineGUID"))
							&& (null == ((Map) key).get("cGUID") || ""
									.equals(((Map) key).get("cGUID")))) {
						guidExits = true;
					}
				}
			}

			// 根据当前数据不存在才进行数据的生成
			if (!guidExits) {

				// Each fetch sets cGUID to the source line. It adds cInvType, iRedFlag and
				// iPriceType only when the bus holds non-empty values for them.
				SqlInfo sql = SqlInfo.createWithId(sqlid);
				Map param = new HashMap();
				param.put("cGUID", changeGUID);
				if (null != msgBus.getValue("cInvType") && !"".equals(msgBus.getValue("cInvType"))) {
					param.put("cInvType", msgBus
							.getValue("cInvType"));
				}
				if (null != msgBus.getValue("iRedFlag") && !"".equals(msgBus.getValue("iRedFlag"))) {
					param.put("iRedFlag", msgBus
							.getValue("iRedFlag"));
				}
				if (null != msgBus.getValue("iPriceType") && !"".equals(msgBus.getValue("iPriceType"))) {
					param.put("iPriceType", msgBus
							.getValue("iPriceType"));
				}

				Eso eso = sql.getEso(param);
				// 查询数据
				List list2 = this.getDbService().executeQuery(eso);
				// Only the first row is used. An empty result aborts the whole action with
				// purinvoice.srcolddata2 before any command is sent.
				if (null != list2 && !list2.isEmpty()) {
					Map m2 = (Map) list2.get(0);
					if (m2 != null && !m2.isEmpty()) {
						// 合并生成时使用前台传来的数量
						if (null != unitQtyMap && unitQtyMap.containsKey(m2.get("cGUID")) && "on".equals(hbflag)) {

							// When merging, the quantity sent from the front end for this source
							// cGUID overwrites the column named by cUninColumn.
							m2.put(m.get("cUninColumn").toString(), unitQtyMap.get(m2.get("cGUID")));
						}

						list.add(m2);
					}
					if (null != timeGuidMap && null != timeGuidMap.get(changeGUID)
							&& !"".equals(timeGuidMap.get(changeGUID))) {
						m2.put("srcTimeStamp", (Object) timeGuidMap.get(changeGUID));
					}
				} else {
					throw new CodeException("purinvoice.srcolddata2", new String[]{});
				}
			}

		}

		// Row deletions and additions collect in gc, and precision scripts collect in jc. Nothing
		// reaches the client until both are sent at the end.
		GridCommand gc = new GridCommand(gridid);
		JsCommand jc = new JsCommand();

		// 遍历原先表格，删除后生成的行再重新加入
		if (null != fromList && !fromList.isEmpty()) {
			for (Object fromRow : fromList) {

				// cGUID如果不为空代表为原有行，不删除
				if (null == ((Map) fromRow).get("cGUID")
						|| ""
								.equals(((Map) fromRow).get("cGUID").toString())) {

					// Only unsaved rows reach this point.
					Object id = ((Map) fromRow).get("csrcLineGUID");
					if (null != id && !"".equals(id)) {

						String headguid = "";
						String srcHeadGUID = "";

						// 单据类型为350时比较表头客户与来源单据客户
						if("350".equals(msgBus.getString("cBillType"))){
							headguid = (null == msgBus.getString("cCustGUID") ? ""
									: msgBus.getString("cCustGUID"));
							if(list.size()!=0)
								srcHeadGUID = ((Map)list.get(0)).get("cCustGUID").toString();
						}
						
						// srcHeadGUID stays empty for bill types other than 350, so this branch
						// deletes only when the first fetched row's customer differs from the
						// header customer. Even then, it deletes only if no selection names the
						// row's source id or that id lists several GUIDs joined by commas.
						if(!headguid.equals(srcHeadGUID) && !"".equals(srcHeadGUID)){
						
							if(guidSelectedMap.isEmpty() || !guidSelectedMap.containsValue(id) || 
									id.toString().indexOf(",") != -1){
								
								gc.deleteRow((((Map) fromRow).get("myrowid") == null) ? ((Map) fromRow)
										.get("GRID_ROWID").toString() : ((Map) fromRow).get("GRID_ROWID").toString());
							}
						}
						
						// A row is also deleted when any fetched row's csrcLineGUID contains its
						// id as a substring, so re-fetched lines replace the old row rather than
						// duplicating it.
						for (Object key : list) {
							if (((Map) key).get("csrcLineGUID").toString().indexOf(
									id.toString()) != -1) {
								gc
										.deleteRow((((Map) fromRow).get("myrowid") == null) ? ((Map) fromRow)
												.get("GRID_ROWID").toString()
												: ((Map) fromRow).get("GRID_ROWID").toString());
							}
						}
					}
				}
			}
		}

		if (null != list) {

			// 生成数据按单据行的ID正序排列
			Collections.sort(list, new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((Map) o1).get("csrcLineGUID").toString()
							.compareTo(((Map) o2).get("csrcLineGUID").toString());
				}
			});

			int count = 0;
			for (Object key : list) {
				// Each row is rebuilt with string values and without null columns. Both cguid and
				// cGUID are set to null, which marks the row as unsaved in the sense tested above.
				HashMap map = new HashMap();

				for (String columnid : ((Map<String, Object>) key).keySet()) {
					if (null != ((Map<String, Object>) key).get(columnid)) {
						map.put(columnid, ((Map<String, Object>) key).get(columnid)
								.toString());
						map.put("cguid", null);
						map.put("cGUID", null);
					}
				}

				// count is the position passed to addRow and to getRowId, so the precision
				// commands address the row just added.
				gc.addRow(count, map);
				
				/*根据来源单据列精度设置各个列的控制精度*/
				jc.addCommandPiece("PT.wid('" + gridid+ "').setCellAccuracy(PT.wid('" + gridid + "').getRowId(" + count + "),'iUnitQTY'," + map.get("iPrecision") + ");");
				jc.addCommandPiece("PT.wid('" + gridid+ "').setCellAccuracy(PT.wid('" + gridid + "').getRowId(" + count + "),'iQTY'," + map.get("iPrecision") + ");");
				jc.addCommandPiece("PT.wid('" + gridid+ "').setCellAccuracy(PT.wid('" + gridid + "').getRowId(" + count + "),'kucunshuliang'," + map.get("iPrecision") + ");");
				// Each quantity column in pMap takes its precision from the row field named there.
				// Example: iQTY2 mapped to iPrec2, with the row's iPrec2 = 3, emits
				// setCellAccuracy(..., 'iQTY2', 3).
				for (Object qtyCol : pMap.keySet()) {
					jc.addCommandPiece("PT.wid('" + gridid+ "').setCellAccuracy(PT.wid('" + gridid + "').getRowId(" + count + "),'" + qtyCol + "'," + map.get(pMap.get(qtyCol)) + ");");
				}
				
				count++;
			}
		}
	
		/*判断表头是从表格中已有的存货中提取字段，还是以传过来的单据行GUID重新取值*/
		
		final List materiallist=msgBus.getList("list");
		if (null != materiallist && !materiallist.isEmpty()) {
			for (Object key : materiallist) {

				// cMatGUID为空的行删除
				if (null == ((Map) key).get("cMatGUID")
						|| ""
								.equals(((Map) key).get("cMatGUID"))) {
					gc.deleteRow((((Map) key).get("myrowid") == null) ? ((Map) key)
							.get("GRID_ROWID").toString() : ((Map) key).get("GRID_ROWID").toString());
					 
				}
			}
		}
	
		if(null != list && !list.isEmpty() && head != null) {

			// Department, employee and mobile are filled from rows in order until a row with a
			// non-empty cDeptGUID is reached, after which none of the three change. Example:
			// cDeptGUID values "", "D1", "D2" give D1. Other head fields keep the first non-empty
			// value.
			Map lastmap = new HashMap();
			for (int i = 0; i < list.size(); i++) {

				for (String st : head) {
					// 部门、人员、电话取上一个有值的
					if (("cDeptGUID".equals(st)) || ("cEmpGUID".equals(st))
							|| ("cMobile".equals(st))) {
						if (lastmap.get("cDeptGUID") == null
								|| "".equals(lastmap.get("cDeptGUID"))) {
							if (null != ((Map) list.get(i)).get("cDeptGUID")
									&& !"".equals(((Map) list.get(i)).get("cDeptGUID"))) {
								lastmap.put("cDeptGUID", ((Map) list.get(i)).get("cDeptGUID").toString());
							}
							if (null != ((Map) list.get(i)).get("cEmpGUID")
									&& !"".equals(((Map) list.get(i)).get("cEmpGUID"))) {
								lastmap.put("cEmpGUID", ((Map) list.get(i)).get("cEmpGUID").toString());
							}
							if (null != ((Map) list.get(i)).get("cMobile")
									&& !"".equals(((Map) list.get(i)).get("cMobile"))) {
								lastmap.put("cMobile", ((Map) list.get(i)).get("cMobile").toString());
							}
						}
					// 其他取第一个有值的
					} else {
						if (lastmap.get(st) == null
								|| "".equals(lastmap.get(st))) {
							lastmap
									.put(st, (null == ((Map) list.get(i)).get(st) ? "" : ((Map) list.get(i)).get(st).toString()));
						}
					}
				}
			}

			for (String s2 : head) {

				// Empty values are never written, so header content stays as it is when no source
				// row had a value.
				if (!("".equals(lastmap.get(s2)) || null == lastmap.get(s2))) {
					// 仓库字段仅在表头未选择仓库时带出
					if("cStoreGUID".equals(s2)){
						if ("".equals(msgBus.getString("cStoreGUID")) || null == msgBus.getString("cStoreGUID")) {
							arg0.updateWidgetValue(s2, (Object)lastmap
									.get(s2));
						}
						continue;
					}
					arg0.updateWidgetValue(s2, (Object)lastmap
							.get(s2));
				}
			}
		}
		
		arg0.storeIntoPageBus("crInflag", "1");
		arg0.sendCommand(gc);
		arg0.sendCommand(jc);
	
	}

	// 获取数量字段
	private List getQtyCols(DataMsgBus bus) {
		List s = new ArrayList();
		Map<String, String> m = this.getDbService().getOneRecorder(
				"select cGridColumnDef,cTypeNote,csql,cFilterFormId from CO_Relation"
						+ " where cCreateType = ?", new Object[]{bus.getValue("createType")});

		String[] temp = m.get("cGridColumnDef").toString().split(";");
		for (int ii = 0; ii < temp.length; ii++) {
			String[] pqArrays = temp[ii].split(":");
			if (null != pqArrays && 5 == pqArrays.length) {
				// 判断是否数量字段
				if ("q".equalsIgnoreCase(pqArrays[4])) {
					s.add(pqArrays[0]);
				}
			}
		}
		return s;
	}

	@Override
	public void setValue(String key, String value) {
		if (key.equals("gridid"))
			this.gridid = value;
	}

}
