/*
 * Sets the lower voucher-date bound widget to the day before the start of the "SC" initial period,
 * so the date range opens just before that period.
 */
package com.meltavan.a3.business.voucherbill.common.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Date;

public class SetDefaultBeforeOpen extends Plugin implements SubmitListener{

    public SetDefaultBeforeOpen() {
    }

	public void setValue(String key, String value) {
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataInfo) {
		form.updateWidgetValue("dVouDateLower", DateUtil.preDay((Date)ApUtil.getInitPeriodDate("SC").get("begin")));
	}
}
