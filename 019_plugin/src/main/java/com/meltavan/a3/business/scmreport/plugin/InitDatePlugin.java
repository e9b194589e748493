/*
 * When a report form is created, fills in any unset date-range bounds. The lower bound becomes the
 * first day of the month two months before the login month, and the upper bound becomes the last
 * day of the login month, so the default spans three calendar months. Bounds that already have a
 * value on the bus are kept.
 */
package com.meltavan.a3.business.scmreport.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.Calendar;
import java.util.Date;

public class InitDatePlugin extends SqlPlugin implements FormCreateListener {

	public void setValue(String arg0, String arg1) {

	}

	public void onFormCreate(AbstractForm form, DataMsgBus paramDataMsgBus) {
		Date loginDate = SecurityService.getLoginDate();
		Date dTemp=loginDate;
		Date nowday = DateUtil.lastDayOfMonth(dTemp);
		Date beforeday =  DateUtil.firstDayOfMonth(dTemp);
		Calendar c = Calendar.getInstance();
		c.setTime(beforeday);
		// With a login date in May, beforeday is the 1st of May, this step moves it to the 1st of
		// March, and nowday is the 31st of May.
		c.add(Calendar.MONTH, -2);

		Date month =  c.getTime();
		String dDateLower = paramDataMsgBus.getString("dDateLower");
		String dDateUpper = paramDataMsgBus.getString("dDateUpper");

		// A null value and an empty string both count as unset.
		if(dDateLower == null || "".equals(dDateLower)){
			form.updateWidgetValue("dDateLower",month );
		}
		if(dDateUpper == null || "".equals(dDateUpper)){
			form.updateWidgetValue("dDateUpper", nowday);
		}
	}
}
