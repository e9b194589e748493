/*
 * On submit of one of four sales report forms, reads two display flags through
 * DisplayInfoGetFetcher and hides the price, amount, cost and profit columns of the grid named
 * "list" when a flag is "0". doSubmitAction hands straight to disPlay, which picks the column set
 * by form id and sends each set as its own GridCommand. The fetched list is read by position:
 * element 0 governs price and amount columns, and element 1 governs cost columns. The profit
 * columns belong to both sets, so they are hidden when either flag is "0".
 */
package com.meltavan.a3.business.scmreport.plugin;

import com.meltavan.a3.business.retail.fetcher.DisplayInfoGetFetcher;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;

public class DisPlayForSaReportPlugin extends SqlPlugin implements SubmitListener {
	/**
	 * The body is empty, so any configured parameter values are ignored.
	 */
	public void setValue(String arg0, String arg1) {

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus paramDataMsgBus) {
		disPlay(form, paramDataMsgBus);
	}

	private void disPlay(AbstractForm form, DataMsgBus paramDataMsgBus) {

		DisplayInfoGetFetcher fetcher = new DisplayInfoGetFetcher(getDbService());
		// For the detail, ranking and structure forms, indexes 0 and 1 are both read, so the list
		// needs at least two elements. The receipt ranking form reads only index 0. The checks use
		// "0".equals, so a null element hides nothing.
		List list = fetcher.getDisplayInfo();

		String id = form.getId();
		// The form-id checks are separate ifs rather than else-ifs, but a form has one id, so at
		// most one block runs.
		if ("business_a3scm_scmreport_salinelist_form".equals(id)) {// 销售统计 --》销售明细表

			// Flag 0 set to "0" hides the quoted, unit and tax-inclusive prices, the amounts,
			// discount, tax and the reEarn pair.
			if ("0".equals(list.get(0))) {
				GridCommand gridCommand = new GridCommand("list");
				gridCommand.setColumnHidden("iQuotedPrice", true);
				gridCommand.setColumnHidden("iQuotedAMT", true);
				gridCommand.setColumnHidden("iUnitPrice", true);
				gridCommand.setColumnHidden("iAMT", true);
				gridCommand.setColumnHidden("iTaxPrice", true);
				gridCommand.setColumnHidden("iTotal", true);
				gridCommand.setColumnHidden("iDisRate", true);
				gridCommand.setColumnHidden("iDisAMT", true);
				gridCommand.setColumnHidden("iTaxRate", true);
				gridCommand.setColumnHidden("iTax", true);
				gridCommand.setColumnHidden("reEarn", true);
				gridCommand.setColumnHidden("reEarnRate", true);
				form.sendCommand(gridCommand);
			}
			// This is a separate command on the same grid. When both flags are "0" the grid
			// receives two commands, and reEarn and reEarnRate are marked hidden in each.
			if ("0".equals(list.get(1))) {
				GridCommand gridCommand = new GridCommand("list");
				gridCommand.setColumnHidden("iUnitCost", true);
				gridCommand.setColumnHidden("iCost", true);
				gridCommand.setColumnHidden("reEarn", true);
				gridCommand.setColumnHidden("reEarnRate", true);
				form.sendCommand(gridCommand);
			}
		}
		// The ranking form names its profit columns maoli and maoliRate instead of reEarn, and the
		// same two flags drive them.
		if ("business_a3scm_scmreport_saStat_form".equals(id)) {// 销售统计 --》销售统计排行
			if ("0".equals(list.get(0))) {
				GridCommand gridCommand = new GridCommand("list");
				gridCommand.setColumnHidden("iQuotedPrice", true);
				gridCommand.setColumnHidden("iQuotedAMT", true);
				gridCommand.setColumnHidden("iDisAMT", true);
				gridCommand.setColumnHidden("iUnitPrice", true);
				gridCommand.setColumnHidden("iAMT", true);
				gridCommand.setColumnHidden("iTaxPrice", true);
				gridCommand.setColumnHidden("iTotal", true);
				gridCommand.setColumnHidden("iTax", true);
				gridCommand.setColumnHidden("maoli", true);
				gridCommand.setColumnHidden("maoliRate", true);
				form.sendCommand(gridCommand);
			}
			if ("0".equals(list.get(1))) {
				GridCommand gridCommand = new GridCommand("list");
				gridCommand.setColumnHidden("iUnitCost", true);
				gridCommand.setColumnHidden("iCost", true);
				gridCommand.setColumnHidden("maoli", true);
				gridCommand.setColumnHidden("maoliRate", true);
				form.sendCommand(gridCommand);
			}
		}
		// The receipt ranking only has amount columns, so only flag 0 is consulted and list.get(1)
		// is never read for this form.
		if ("business_a3scm_scmreport_sainStat_form".equals(id)) {// 销售统计 --》实收统计排行
			if ("0".equals(list.get(0))) {
				GridCommand gridCommand = new GridCommand("list");
				gridCommand.setColumnHidden("iSaAMT", true);
				gridCommand.setColumnHidden("iReturnAMT", true);
				gridCommand.setColumnHidden("iFactAMT", true);
				form.sendCommand(gridCommand);
			}
		}
		// The structure analysis hides each amount's share column (the ...Rate name) together with
		// the amount, so no percentage is left showing for a hidden amount.
		if ("business_a3scm_scmreport_saleStructure_form".equals(id)) {// 销售统计 --》销售结构分析
			if ("0".equals(list.get(0))) {
				GridCommand gridCommand = new GridCommand("list");
				gridCommand.setColumnHidden("iQuotedAMT", true);
				gridCommand.setColumnHidden("iQuotedAMTRate", true);
				gridCommand.setColumnHidden("iDisAMT", true);
				gridCommand.setColumnHidden("iDisAMTRate", true);
				gridCommand.setColumnHidden("iAMT", true);
				gridCommand.setColumnHidden("iAMTRate", true);
				gridCommand.setColumnHidden("iTotal", true);
				gridCommand.setColumnHidden("iTotalRate", true);
				gridCommand.setColumnHidden("iTax", true);
				gridCommand.setColumnHidden("iTaxRateTotal", true);
				gridCommand.setColumnHidden("reEarn", true);
				gridCommand.setColumnHidden("reEarnRate", true);
				form.sendCommand(gridCommand);
			}
			if ("0".equals(list.get(1))) {
				GridCommand gridCommand = new GridCommand("list");
				gridCommand.setColumnHidden("iCost", true);
				gridCommand.setColumnHidden("iCostRate", true);
				gridCommand.setColumnHidden("reEarn", true);
				gridCommand.setColumnHidden("reEarnRate", true);
				form.sendCommand(gridCommand);
			}
		}
	}
}
