/*
 * Hides price and cost columns of one grid on submit, according to display flags fetched from the
 * database. setValue splits the column settings into arrays and stores the grid name.
 * doSubmitAction reads two flags, and for each flag equal to "0" it sends a GridCommand hiding
 * that group's columns.
 */
package com.meltavan.a3.business.sa.util.plugin;

import com.meltavan.a3.business.retail.fetcher.DisplayInfoGetFetcher;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;

/**
 * 根据boss中的权限控制，隐藏grid中的价格列和成本列。
 */
public class SecurityColumnDisplayInfoPlugin extends SqlPlugin implements SubmitListener {
	private String[] priceColumns; // 进价列
	private String[] costColumns; // 成本列
	private String gridname; // 当前grid则名字

	@Override
	public void setValue(String key, String value) {
		// Splitting on ";" turns "price;amount" into two column names.
		if ("priceColumns".equalsIgnoreCase(key))
			priceColumns = value.split(";");
		else if ("costColumns".equalsIgnoreCase(key))
			costColumns = value.split(";");
		else if ("gridName".equalsIgnoreCase(key))
			this.gridname = value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus databus) {
		// 根据boss中设置的权限判断当前用户，显示及隐藏价格和成本数据
		List<String> displayInfo =  (List<String>) new DisplayInfoGetFetcher(getDbService()).getDisplayInfo(); // "0"表示否，否则表示是
		// The first element governs the price columns and the second the cost columns; any value
		// other than "0" leaves that group visible.
		String priflag = displayInfo.get(0);
		String costflag = displayInfo.get(1);
		if ("0".equals(priflag)) {
			GridCommand command = new GridCommand(gridname);
			for (String price : priceColumns)
				command.setColumnHidden(price, true);
			form.sendCommand(command);
		}
		if ("0".equals(costflag)) {
			// Each group gets its own command, so two commands are sent when both flags are "0".
			GridCommand command = new GridCommand(gridname);
			for (String cost : costColumns)
				command.setColumnHidden(cost, true);
			form.sendCommand(command);
		}
	}

}
