/*
 * Hides fourteen columns of the purchase detail list grid when the display right is "0". These are
 * the four settlement columns plus ten price, amount, discount and tax columns. The display right
 * is fetched fresh on every submit. No other form value is read, and no return value is set.
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 采购明细列表查询显示控制
 * 
 * 
 */
public class PumxListDisPlayRightPlugin extends SqlPlugin implements SubmitListener
{

	//~ Methods ================================================================

	/**
	 * @see com.meltavan.platform.view.listener.SubmitListener#doSubmitAction(com.meltavan.platform.view.AbstractForm,
	 *      com.meltavan.platform.view.DataMsgBus)
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus)
	{
		// The bus is not consulted; the display right always comes from the fetcher.
		DisPalyRightGetPlugin ind = new DisPalyRightGetPlugin(this.getDbService());
		String displayInfo = ind.getDisplayInfo();

		// Null or any value other than "0" leaves every column visible.
		if (displayInfo != null && "0".equals(displayInfo))
		{
			GridCommand cmd = new GridCommand("list");
			cmd.setColumnHidden("iAMT_Ap", true);
			cmd.setColumnHidden("iAMT_AccAp", true);
			cmd.setColumnHidden("iAMT_NoAp", true);
			cmd.setColumnHidden("iAMT_settle", true);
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
			// All fourteen hidings travel in this single command to the "list" grid.
			form.sendCommand(cmd);
		}
	}

	public void setValue(String key, String val)
	{
	}
}
