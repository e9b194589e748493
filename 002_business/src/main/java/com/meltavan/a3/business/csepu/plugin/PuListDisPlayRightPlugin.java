/*
 * Hides the amount and price columns of the "list" grid when the display right read by
 * DisPalyRightGetPlugin is "0"; any other value, or none, leaves every column visible.
 */
package com.meltavan.a3.business.csepu.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

public class PuListDisPlayRightPlugin extends SqlPlugin implements
        SubmitListener {

    public PuListDisPlayRightPlugin() {
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        DisPalyRightGetPlugin ppp = new DisPalyRightGetPlugin(this.getDbService());
        String right = ppp.getDisplayInfo();
        if (right != null && "0".equals(right)) {
            GridCommand command = new GridCommand("list");
            // 价格和金额列隐藏
            command.setColumnHidden("iAMT_Ap", true);
            command.setColumnHidden("iAMT", true);
            command.setColumnHidden("iTotal", true);
            command.setColumnHidden("iDisAMT", true);
            form.sendCommand(command);
        }
    }

    /**
     * Takes no configuration parameters; every name is ignored.
     */
    public void setValue(String paramName, String paramValue) {
    }

}
