/*
 * Hides seven amount and settlement columns of the purchase list grid when the display right is
 * "0". Any other value, or null, leaves the grid unchanged.
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 采购列表查询显示控制
 * 
 * 
 */
public class PuListDisPlayRightPlugin extends SqlPlugin implements SubmitListener
{

	//~ Methods ================================================================

	/**
	 * @see com.meltavan.platform.view.listener.SubmitListener#doSubmitAction(com.meltavan.platform.view.AbstractForm,
	 *      com.meltavan.platform.view.DataMsgBus)
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus)
	{
		// Unlike the entry form, this always fetches the display right fresh and never reads it
		// from the bus. So every submit costs one lookup.
		DisPalyRightGetPlugin ind = new DisPalyRightGetPlugin(this.getDbService());
		String displayInfo = ind.getDisplayInfo();

		if (displayInfo != null && "0".equals(displayInfo))
		{
			GridCommand cmd = new GridCommand("list");
			cmd.setColumnHidden("iAMT_Ap", true);
			cmd.setColumnHidden("iAMT_AccAp", true);
			cmd.setColumnHidden("iAMT_NoAp", true);
			cmd.setColumnHidden("iAMT_settle", true);
			cmd.setColumnHidden("iAMT", true);
			cmd.setColumnHidden("iTotal", true);
			cmd.setColumnHidden("iDisAMT", true);
			// The command only takes effect once it is sent to the form.
			form.sendCommand(cmd);
		}
	}

	public void setValue(String key, String val)
	{
	}
}
