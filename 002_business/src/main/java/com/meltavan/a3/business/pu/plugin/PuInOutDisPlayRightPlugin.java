/*
 * Hides price and amount fields on the purchase-in entry form when the display-right value is "0".
 * The value comes from the bus. If it is blank, it is fetched and written back into the
 * displayInfo widget so later submits carry it. Hiding covers two header widgets and ten columns
 * of the "list" grid, and the form then returns "noPriceLimit".
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 采购入库单整单录入参照显示控制
 * 
 * 
 */

public class PuInOutDisPlayRightPlugin extends SqlPlugin implements SubmitListener
{
	public void setValue(String key, String value)
	{

	}
	public void doSubmitAction(AbstractForm form, DataMsgBus bus)
	{
		String displayInfo = bus.getString("displayInfo");
		if (displayInfo == null || "".equals(displayInfo))
		{
			DisPalyRightGetPlugin ind = new DisPalyRightGetPlugin(this.getDbService());
			displayInfo = ind.getDisplayInfo();
			// Storing the fetched value in the widget avoids a lookup on each later submit.
			form.updateWidgetValue("displayInfo", displayInfo);
		}

		if (displayInfo != null && "0".equals(displayInfo))
		{
			form.hideWidget("iPayAMT");
			form.hideWidget("iPayTotal");
			GridCommand cmd = new GridCommand("list");
			cmd.setColumnHidden("iQuotedPrice", true);
			cmd.setColumnHidden("iQuotedAMT", true);
			cmd.setColumnHidden("iUnitPrice", true);
			cmd.setColumnHidden("iAMT", true);
			cmd.setColumnHidden("iTaxPrice", true);
			cmd.setColumnHidden("iTotal", true);
			cmd.setColumnHidden("iDisRate", true);
			cmd.setColumnHidden("iDisAMT", true);
			cmd.setColumnHidden("iTaxRate", true);
			cmd.setColumnHidden("iTax", true);
			form.sendCommand(cmd);
			// Callers receive "noPriceLimit" only when the fields were hidden; otherwise no return
			// value is set.
			form.setReturn("noPriceLimit");
		}
	}

}
