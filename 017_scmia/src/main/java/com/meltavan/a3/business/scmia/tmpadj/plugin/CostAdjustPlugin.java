/*
 * Switches the cost-accounting setting to "ApartStore" and turns temporary adjustment rows into
 * cost adjustment bills. Rows from the named query run with the submitted message are filtered and
 * grouped by store. Each store gets one header in IA_Adjust and one line per row in IA_AdjustLine,
 * and each saved bill is then posted through IaAccount and StockAdjAccount. When no row survives
 * the filter, a MsgException stops the submit; otherwise the user is told how many bills were
 * made.
 */
package com.meltavan.a3.business.scmia.tmpadj.plugin;

import com.meltavan.a3.business.scmadj.costadjustbill.plugin.StockAdjAccount;
import com.meltavan.a3.business.scmia.process.IaAccount;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.MsgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CostAdjustPlugin extends Plugin implements SubmitListener {
	public void setValue(String key, String value) {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus msg) {
		DbSvr dbSvr = DbSvr.getDbService(null);
		// 修改成本核算方式
		modifyCostAccType(dbSvr);
		// 按组织分组生成成本调整单
		Map<String, List> adjustBills = groupByStore(dbSvr
				.queryForList("business_a3scm_ia_iaTmpKee.getTmpAdjList",
						msg));
		// The setting has already been written by this point; an empty grouping means every row
		// had a null or zero amount or no store.
		if (adjustBills.isEmpty())
			throw new MsgException("没有可以调整的记录！");
		genCostAdjustBill(dbSvr, adjustBills);
		form.sendMessage("成功生成" + (adjustBills.size()) + "张成本调整单，请重新登录系统查看。");
	}

	/**
	 * 切换库存成本核算方式为分仓核算。
	 */
	private void modifyCostAccType(DbSvr dbSvr) {
		dbSvr.update("update PT_csgl set realvalue=? where code='A3_IA_CostAccType'","ApartStore");
	}

	/**
	 * 按组织分组生成成本调整单。
	 */
	private void genCostAdjustBill(DbSvr dbSvr, Map<String, List> adjustBills) {
		// 按组织分单
		for (String sstoreid : adjustBills.keySet()) {
			Map adjustBill = new HashMap();
			adjustBill.put("cguid", SimpleKey.getInstance().genKey());
			// Bill codes come from a key built with the static prefix "IAADJ" and a yyyyMM date
			// prefix.
			adjustBill.put("cBillCode", BusinessKey.initAsStaticAndDatePrefixKey("IAADJ", "yyyyMM",5).genKey(null));
			adjustBill.put("cBillType", "092");
			adjustBill.put("iRSFlag", 1);
			adjustBill.put("dDate", DateUtil.now());
			adjustBill.put("cStoreGUID", sstoreid);
			adjustBill.put("iAuto", 1);// 是否自动生成
			// The status is set to 1 here, so the posting check below always passes and every bill
			// is accounted right after it is saved.
			adjustBill.put("iAuditStatus", 1);
			adjustBill.put("cAuditorGUID",SecurityService.getId());
			adjustBill.put("cCreator", SecurityService.getId());
			adjustBill.put("cRemark", "总仓改分仓成本调整");
			adjustBill.put("cTimeStamp", String.valueOf(System.nanoTime()));
			List matList = new ArrayList();
			// 遍历每个物料
			List<Map> adjList = adjustBills.get(sstoreid);
			for (Map tempAdj : adjList) {
				Map matMap = new HashMap();
				matMap.put("cguid", SimpleKey.getInstance().genKey());
				matMap.put("cHeadGUID", adjustBill.get("cguid"));
				matMap.put("cMatGUID", tempAdj.get("cMatGUID"));
				// Each line's iAMT carries the row's iAdjAMT unchanged, and cHeadGUID ties the
				// line to its header.
				matMap.put("iAMT", tempAdj.get("iAdjAMT"));
				matMap.put("cTimeStamp", String.valueOf(System.nanoTime()));
				matList.add(matMap);
			}
			// 保存一张单据
			saveAdjustBill(adjustBill,matList,dbSvr);
			// 已审核的单据直接记账
			if(adjustBill.get("iAuditStatus").equals(1)){
				new IaAccount(dbSvr).doAccount(adjustBill.get("cguid").toString());
				new StockAdjAccount(dbSvr).doAccount(adjustBill.get("cguid").toString(), false);
			}
		}
	}

	/**
	 * 按组织分条件分组。
	 */
	private Map<String, List> groupByStore(List<Map> adjustBills) {
		Map<String, List> map = new HashMap<String, List>();
		for (Map tempAdj : adjustBills) {
			// A row is kept only when iAdjAMT is present and parses to a nonzero double, and
			// cStoreGUID is present. For example, rows (S1, 5.0), (S1, 0), (S2, null) and (S2, -3)
			// group as S1 to the first row and S2 to the last. A non-numeric amount throws
			// NumberFormatException.
			if (tempAdj.get("iAdjAMT") != null
					&& Double.parseDouble(tempAdj.get("iAdjAMT").toString()) != 0
					&& tempAdj.get("cStoreGUID") != null) {
				String sstoreid = tempAdj.get("cStoreGUID").toString();
				List list = map.get(sstoreid);
				if (list == null) {
					list = new ArrayList();
					list.add(tempAdj);
					map.put(sstoreid, list);
				} else {
					list.add(tempAdj);
				}
			}
		}
		return map;
	}

	/**
	 * 保存成本调整单。
	 */
	private void saveAdjustBill(Map<String,Object> billMap,List<Map<String,Object>> matList,DbSvr dbSvr){
		// Nothing is written when the header map or the line list is empty.
		if (billMap==null | billMap.isEmpty()|matList==null|matList.isEmpty())return;
		// 写入表头信息
		String columnns="cguid,cBillCode,cBillType,iRSFlag,dDate,cStoreGUID,iAuto,iAuditStatus,cAuditorGUID,cCreator,cRemark,cTimeStamp";
		// Values follow the same order as the column string, so the two must change together.
		Object[] objs = {billMap.get("cguid"), billMap.get("cBillCode"), billMap.get("cBillType"),
				billMap.get("iRSFlag"),billMap.get("dDate"),billMap.get("cStoreGUID"),billMap.get("iAuto"),billMap.get("iAuditStatus"),
				billMap.get("cAuditorGUID"),billMap.get("cCreator"),billMap.get("cRemark"),billMap.get("cTimeStamp")};
		dbSvr.insertRow("IA_Adjust", columnns, objs);
		// 写入表体
		columnns="cguid,cHeadGUID,cMatGUID,iAMT,cTimeStamp";
		for(Map matMap:matList){
			objs = new Object[]{matMap.get("cguid"), matMap.get("cHeadGUID"), matMap.get("cMatGUID"),
					matMap.get("iAMT"),matMap.get("cTimeStamp")};
			dbSvr.insertRow("IA_AdjustLine", columnns, objs);
		}
	}

}
