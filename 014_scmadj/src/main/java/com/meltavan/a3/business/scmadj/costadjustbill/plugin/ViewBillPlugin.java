/*
 * Opens the source bill behind a cost adjustment entry when the form is submitted. It reads cGUID
 * and cBillType from the message bus and picks a query by the list that holds the bill type: stock
 * record, adjustment bill, or settlement ledger joined to stock record lines. A missing row stops
 * the action with an exception. The first row's store id is kept, and a JavaScript call that opens
 * the matching bill form in a tab is run on the form.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import org.apache.commons.lang.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 查看单据
 */
public class ViewBillPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * Bill types whose header is read from ST_StkRecord; the three type lists share no codes, so
	 * at most one query is built.
	 */
	private String[] stockTypes = { "010", "013", "014", "022", "023", "024", "020", "026", "030", "040", "050" };// 收集所有相关存货单据类型

	/**
	 * Bill types read from IA_Adjust by cGUID.
	 */
	private String[] adjustTypes = { "092", "093" };// 收集相关出入库调整单据类型

	/**
	 * Bill types found through IA_SubsidiaryLedger rows whose stock line belongs to the given
	 * header.
	 */
	private String[] deleteTypes = { "094", "095" };// 收集相关结算回冲单据类型

	/**
	 * Configuration attributes are ignored; the type lists are fixed.
	 */
	public void setValue(String attr, String value) {
	}

	/**
	 * Does nothing unless both cGUID and cBillType are present and non-empty.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		List stocklist = cList(stockTypes);// 存货单据类型列表
		Arrays.asList(stockTypes);
		List adlist = cList(adjustTypes);// 调整单类型列表
		List dellist = cList(deleteTypes);// 结算回冲单类型列表
		boolean check = false;
		boolean checktype = false;
		// A value counts as present only when it is non-null and not equal to the empty string.
		if (dataMsgBus.getValue("cGUID") != null && !dataMsgBus.getValue("cGUID").equals("")) {
			check = true;
		}
		if (dataMsgBus.getValue("cBillType") != null && !dataMsgBus.getValue("cBillType").equals("")) {
			checktype = true;
		}
		if (check && checktype) {
			String guid = dataMsgBus.getValue("cGUID").toString();
			String billtype = dataMsgBus.getValue("cBillType").toString();
			// 转义单引号后再拼入SQL
			String sqlGuid = guid.replace("'", "''");
			SqlInfo sql = null;
			// The three checks are not chained with else, but because the lists are disjoint, only
			// one can assign sql.
			if (stocklist.contains(billtype)) {
				sql = createSql("select * from ST_StkRecord where cGUID = '" + sqlGuid + "'");
			}
			if (adlist.contains(billtype)) {
				sql = createSql("select * from IA_Adjust where cGUID = '" + sqlGuid + "'");
			}
			if (dellist.contains(billtype)) {
				sql = createSql("select * from IA_SubsidiaryLedger ia "
						+ "left join ST_StkRecordLine stkl on stkl.cGUID = ia.cStkLineGUID where stkl.cHeadGUID = '"
						+ sqlGuid + "' and ia.cBillType='" + billtype + "'");
			}
			String storeguid = "";
			// A type in none of the lists skips the lookup, and storeguid stays empty.
			if (sql != null) {
				List<Map<String, String>> result = getDbService().executeQuery(sql.getEso(dataMsgBus));
				// A null or empty result throws before any script is built, so no tab is opened
				// for a bill that cannot be found.
				if (result == null || result.size() == 0) {
					throw new CodeException("viewbill.exception", new String[0]);
				}
				// Only the first row is used, and only bill type 030 reads the store id.
				storeguid = result.get(0).get("cStoreGUID").toString();
			}
			String js = "";
			// Each branch escapes the whole param with escapeJavaScript so it fits inside the
			// single-quoted JS literal; for example, a guid of a'b gives cGUID=a\'b.
			if (billtype.equals("010")) {// 进货单中查看
				String param = "cGUID=" + guid;
				js = "var param = '" + StringEscapeUtils.escapeJavaScript(param) + "';"
						+ "PT.showTabForm('business_a3scm_puin_form',param,'进货单',null,null,'west,east');";

			} else if (billtype.equals("013")) {// 受托代销进货单
				String param = "cGUID=" + guid;
				js = "var param = '" + StringEscapeUtils.escapeJavaScript(param) + "';"
						+ "PT.showTabForm('business_a3scm_csepuin_form',param,'受托代销进货单',null,null,'west,east');";

			} else if (billtype.equals("014")) {// 受托代销退货单
				String param = "cGUID=" + guid;
				js = "var param = '" + StringEscapeUtils.escapeJavaScript(param) + "';"
						+ "PT.showTabForm('business_a3scm_csepureturn_form',param,'受托代销退货单',null,null,'west,east');";

			} else if (billtype.equals("022")) {// 销售退货单
				String param = "cGUID=" + guid;
				js = "var param = '" + StringEscapeUtils.escapeJavaScript(param) + "';"
						+ "PT.showTabForm('business_a3scm_sain_form',param,'销售退货单',null,null,'west,east');";

			} else if (billtype.equals("023")) {// 委托代销发货单
				String param = "cGUID=" + guid;
				js = "var param = '" + StringEscapeUtils.escapeJavaScript(param) + "';"
						+ "PT.showTabForm('business_a3scm_csout_form',param,'委托代销发货单',null,null,'west,east');";

			} else if (billtype.equals("024")) {// 委托代销退货单
				String param = "cGUID=" + guid;
				js = "var param = '" + StringEscapeUtils.escapeJavaScript(param) + "';"
						+ "PT.showTabForm('business_a3scm_csreturn_form',param,'委托代销退货单',null,null,'west,east');";

			} else if (billtype.equals("026")) {// 零售退货单
				String param = "cGUID=" + guid;
				js = "var param = '" + StringEscapeUtils.escapeJavaScript(param) + "';"
						+ "PT.showTabForm('business_a3scm_retailReturn_form',param,'零售退货单',null,null,'west,east');";

			} else if (billtype.equals("030")) {// 期初库存单
				// Opening stock is opened by store rather than by bill id, and it passes
				// updateGrid as the fourth argument, where the other branches pass null.
				String param = "cStoreGUID=" + storeguid;
				js = "var param = '" + StringEscapeUtils.escapeJavaScript(param) + "';"
						+ "PT.showTabForm('business_a3scm_stinit_form',param,'期初库存','updateGrid',null,'west,east');";

			} else if (billtype.equals("040")) {// 其他入库单
				String param = "cGUID=" + guid;
				js = "var param = '" + StringEscapeUtils.escapeJavaScript(param) + "';"
						+ "PT.showTabForm('business_a3scm_stkcomin_form',param,'其它入库单',null,null,'west,east');";

			} else if (billtype.equals("050")) {// 其他出库单
				String param = "cGUID=" + guid;
				js = "var param = '" + StringEscapeUtils.escapeJavaScript(param) + "';"
						+ "PT.showTabForm('business_a3scm_stkcomout_form',param,'其它出库单',null,null,'west,east');";
			} else if (billtype.equals("092")) {// 入库调整单
				// Adjustment bills add action=view and pt_control_action=load to the cGUID
				// parameter.
				String param = "cGUID=" + guid + ";action=view;pt_control_action=load";
				js = "var param = '" + StringEscapeUtils.escapeJavaScript(param) + "';"
						+ "PT.showTabForm('business_ia_inAdjustAddbill',param,'入库调整单',null,null,'west,east');";
			} else if (billtype.equals("093")) {// 出库调整单
				String param = "cGUID=" + guid + ";action=view;pt_control_action=load";
				js = "var param = '" + StringEscapeUtils.escapeJavaScript(param) + "';"
						+ "PT.showTabForm('business_ia_outAdjustAddbill',param,'出库调整单',null,null,'west,east');";
			} else if (billtype.equals("094")) {// 蓝字结算单
				// Settlement and counteract bills pass only pt_control_action=load after the
				// cGUID.
				String param = "cGUID=" + guid + ";pt_control_action=load";
				js = "var param = '" + StringEscapeUtils.escapeJavaScript(param) + "';"
						+ "PT.showTabForm('business_ia_iaSettleAcc',param,'蓝字结算单',null,null,'west,east');";
			} else if (billtype.equals("095")) {// 红字回冲单
				String param = "cGUID=" + guid + ";pt_control_action=load";
				js = "var param = '" + StringEscapeUtils.escapeJavaScript(param) + "';"
						+ "PT.showTabForm('business_ia_iaCounteract',param,'红字回冲单',null,null,'west,east');";
			}
			// A type with no branch here, such as 020, leaves js as the empty string.
			form.executeJs(js);
		}
	}

	/**
	 * Copies the array into a new raw ArrayList in order; a null or empty array gives null, not an
	 * empty list.
	 */
	private List cList(String[] str) {
		List list = null;
		if (str != null && str.length > 0) {
			list = new ArrayList();
			for (int i = 0; i < str.length; i++) {
				list.add(str[i]);
			}
		}
		return list;

	}

}
