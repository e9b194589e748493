/*
 * On submit, reads the current amount-display flag through DisPalyRightGetPlugin and pushes it to
 * the form's displayInfo widget when it differs from the submitted value. When the flag is "0", it
 * hides the header pay amount and the list grid's price, amount, discount and tax columns, and
 * returns "noPriceLimit".
 */
package com.meltavan.a3.business.csepu.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 采购收入库单据金额是否显示权限插件
 */

public class PuInOutDisPlayRightPlugin extends SqlPlugin implements SubmitListener {
    /**
     * Takes no parameters; every key and value is ignored.
     */
    @Override
    public void setValue(String key, String value) {
    }

    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        String submittedInfo = bus.getString("displayInfo");
        DisPalyRightGetPlugin getPlugin =
                new DisPalyRightGetPlugin(getDbService());
        String displayInfo = getPlugin.getDisplayInfo();
        // Null-safe comparison: the widget is updated only on a change, including a change to null
        // when a value had been submitted.
        if (displayInfo == null ? submittedInfo != null : !displayInfo.equals(submittedInfo)) {
            form.updateWidgetValue("displayInfo", displayInfo);
        }
        // Only "0" hides amounts; null or any other value leaves every widget shown.
        if (displayInfo != null && "0".equals(displayInfo)) {
            // 不显示金额时隐藏价格相关字段

            // 头
            form.hideWidget("iPayAMT");

            // 列表
            GridCommand listCommand = new GridCommand("list");
            listCommand.setColumnHidden("iQuotedPrice", true);
            listCommand.setColumnHidden("iQuotedAMT", true);
            listCommand.setColumnHidden("iUnitPrice", true);
            listCommand.setColumnHidden("iAMT", true);
            listCommand.setColumnHidden("iTaxPrice", true);
            listCommand.setColumnHidden("iTotal", true);
            listCommand.setColumnHidden("iDisRate", true);
            listCommand.setColumnHidden("iDisAMT", true);
            listCommand.setColumnHidden("iTaxRate", true);
            listCommand.setColumnHidden("iTax", true);
            // The column changes reach the client only once the command is sent to the form.
            form.sendCommand(listCommand);

            // 返回不显示价格的标志
            form.setReturn("noPriceLimit");
        }
    }

}
