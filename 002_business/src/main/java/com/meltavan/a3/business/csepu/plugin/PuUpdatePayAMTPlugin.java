/*
 * Fills the iPayAMT widget when the updatePayAMT action is submitted after a supplier is chosen.
 * It runs the named updatePayAMT query with the bus values, blanks the field on a null result, and
 * otherwise formats the number to the U3_ST_AMTPrecision preference, using 6 decimals when it is
 * unset. Other actions and an empty cSupGUID leave the form unchanged.
 */
package com.meltavan.a3.business.csepu.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 
 * @description 参照供应商之后更新付款金额的Plugin<br>
 */
public class PuUpdatePayAMTPlugin extends SqlPlugin implements SubmitListener {
    /**
     * No settings are taken, so every key is ignored.
     */
    public void setValue(String key, String value) {

    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        if (bus.isAction("updatePayAMT")) {
            String cSupGUID = bus.getString("cSupGUID");
            if (cSupGUID == null || "".equals(cSupGUID)) {
                return;
            }
            Number re = getDbService().queryForNumber("business_a3scm_csepuin_util.updatePayAMT", bus);
            if (re == null) {
                form.updateWidgetValue("iPayAMT", "");
            } else {
                String iAmtP = OutputFormatPlugin.getPreferValue("U3_ST_AMTPrecision") == null ? "6" : OutputFormatPlugin.getPreferValue("U3_ST_AMTPrecision");
                int preNum = Integer.valueOf(iAmtP);
                String amtResult = OutputFormatPlugin.getFmStringWithScale(re, preNum);
                form.updateWidgetValue("iPayAMT", amtResult, bus);
            }
        }

    }
}
