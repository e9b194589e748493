/*
 * Switches the invoice statistics grid between grouping layouts on submit. The submitted "number"
 * selects a format form id. Per-column visibility rows for the current user and that form are then
 * loaded, and the fixed column hides for the chosen grouping are applied on top. Everything is
 * sent as one command to the form's "list" grid. The number codes are the same ones
 * TaxOutputInvStatisticsDynamicGridPlugin uses to build its SQL: 0 customer and material, 1
 * material, 2 material class, 3 customer, 4 area.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

/**
 *	输出发票信息查询统计动态改变显示格式
 */
public class DynShowPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * Database service taken from the plugin base in the constructor and used for the format
	 * configuration query.
	 */
	private DbSvr db;

	public DynShowPlugin() {
		if (null == db) {
			db = this.getDbService();
		}
	}

	@Override
	public void setValue(String property, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataObj) {
		// Only "1" to "4" change the form id; any other value, including null, keeps the
		// customer-and-material format form.
		String number = dataObj.getString("number");
		String cFormID = "ftc_a3tax_report_outputVATInvStatisticsCusAndMatFormat_form";
		if ("1".equals(number)) {
			cFormID = "ftc_a3tax_report_outputVATInvStatisticsMatFormat_form";
		} else if ("2".equals(number)) {
			cFormID = "ftc_a3tax_report_outputVATInvStatisticsMatClassFormat_form";
		} else if ("3".equals(number)) {
			cFormID = "ftc_a3tax_report_outputVATInvStatisticsCusFormat_form";
		} else if ("4".equals(number)) {
			cFormID = "ftc_a3tax_report_outputVATInvStatisticsAreaFormat_form";
		}
		// The current user id and the chosen form id go into the bus because the formatConfig
		// query reads its parameters from it.
		dataObj.put("cPKID", SecurityService.getId());
		dataObj.put("cFormID", cFormID);
		List formatConfig = db.queryForList(
				"ftc_a3tax_report_outputVATInvStatistics.formatConfig", dataObj);

		GridCommand command = new GridCommand("list");
		// Each row names a column in cItemGUID; the column stays visible only when iVisible is
		// "1", so for example "0" or "2" hides it.
		for (Map map : (List<Map>) formatConfig) {
			command.setColumnHidden(map.get("cItemGUID").toString(),
					!"1".equals(map.get("iVisible").toString()));
		}

		// 是否动态显示-物料
		if ("1".equals(number)) {
			command.setColumnHidden("cCusName", true);
			command.setColumnHidden("cCustTaxNo", true);
			command.setColumnHidden("cMatClassCode", true);

		}
		// 是否动态显示-物料分类
		else if ("2".equals(number)) {
			command.setColumnHidden("cCusName", true);
			command.setColumnHidden("cCustTaxNo", true);
			command.setColumnHidden("cMatName", true);
			command.setColumnHidden("cSpec", true);
			command.setColumnHidden("cUnitGUID", true);
			command.setColumnHidden("iMatQTY", true);
			command.setColumnHidden("iAvgPrice", true);

		}
		// 是否动态显示-客户基本属性
		else if ("3".equals(number)) {
			command.setColumnHidden("cMatName", true);
			command.setColumnHidden("cSpec", true);
			command.setColumnHidden("cUnitGUID", true);
			command.setColumnHidden("iMatQTY", true);
			command.setColumnHidden("iAvgPrice", true);
			command.setColumnHidden("cMatClassName", true);
		} else if ("4".equals(number)) {
			command.setColumnHidden("cCusName", true);
			command.setColumnHidden("cCustTaxNo", true);
			command.setColumnHidden("cMatName", true);
			command.setColumnHidden("cSpec", true);
			command.setColumnHidden("cUnitGUID", true);
			command.setColumnHidden("iMatQTY", true);
			command.setColumnHidden("iAvgPrice", true);
			command.setColumnHidden("cMatClassName", true);
		}
		// All visibility changes travel in this single command, so nothing reaches the grid before
		// the loop and the mode hides are done.
		form.sendCommand(command);
	}

}
