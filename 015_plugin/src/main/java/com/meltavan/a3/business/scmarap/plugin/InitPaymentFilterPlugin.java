/*
 * Sets the filter's lower voucher-date bound when the form is created, and does nothing on submit
 * or when an attribute is set.
 */
package com.meltavan.a3.business.scmarap.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Date;

public class InitPaymentFilterPlugin extends SqlPlugin implements
		FormCreateListener, SubmitListener{

	@Override
	public void setValue(String attName, String value) {
		
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus transfer) {
	}

	/**
	 * Only when iInitFlag is "0" does dVouDateLower get the first day of the month that holds the
	 * session's login date. Any other flag leaves the widget as it is.
	 */
	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus transfer) {
		/*刚开始初始化阶段，将查询条件默认为本月*/
		if(transfer.getString("iInitFlag").equalsIgnoreCase("0"))
			form.updateWidgetValue("dVouDateLower", DateUtil.firstDayOfMonth((Date)ApUtil.getValue(transfer.getInSession("logindate"))));
	}
	
}
