/*
 * Hides eleven price, amount, discount and tax columns of the list grid when DisPalyRightGetPlugin
 * reports display info "0", sending them to the form in one grid command. Any other value,
 * including null, leaves the columns visible. The check runs on every submit, whatever the action.
 */
package com.meltavan.a3.business.csepu.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * @description 无价格显示权限时隐藏表体的价格、金额列
 */
public class PumxListDisPlayRightPlugin extends SqlPlugin implements SubmitListener {
	/**
	 * Configuration keys are ignored.
	 */
	public void setValue(String key, String value) {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus pb) {
		String rightInit = new DisPalyRightGetPlugin(getDbService()).getDisplayInfo();
		if (rightInit != null&& "0".equals(rightInit)) {
			GridCommand grid = new GridCommand("list");
			grid.setColumnHidden("iAMT_Ap", true);
			grid.setColumnHidden("iQuotedPrice", true);
			grid.setColumnHidden("iQuotedAMT", true);
			grid.setColumnHidden("iUnitPrice", true);
			grid.setColumnHidden("iAMT", true);
			grid.setColumnHidden("iTaxPrice", true);
			grid.setColumnHidden("iTotal", true);
			grid.setColumnHidden("iDisRate", true);
			grid.setColumnHidden("iDisAMT", true);
			grid.setColumnHidden("iTaxRate", true);
			grid.setColumnHidden("iTax", true);
			form.sendCommand(grid);
		}
	}
}
