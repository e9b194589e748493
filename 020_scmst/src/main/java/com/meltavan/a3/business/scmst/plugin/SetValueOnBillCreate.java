/*
 * When the form opens, fills three date widgets: smallestDate with the begin date of the SC
 * initial period, loginDate with the login date, and firstDate with the first day of the login
 * month.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Date;
import java.util.Map;

/**
 *表单创建事件处理 
 *
 */
public class SetValueOnBillCreate extends SqlPlugin implements FormCreateListener {

	@Override
	public void setValue(String key, String value) {
	}

	@Override
	public void onFormCreate(AbstractForm abstractForm, DataMsgBus dataMsgBus) {
		//账套最小日期
		Map beginEnd = ApUtil.getInitPeriodDate("SC");
		Date smallestDate = (Date) beginEnd.get("begin");
		
		// The begin entry must be present, because its toString() is cut to the first ten
		// characters for display.
		abstractForm.updateWidgetValue("smallestDate",smallestDate.toString().substring(0,10));
		
		//登录日
		Date loginDate = SecurityService.getLoginDate();
		Date firstDayOfLoginMonth = DateUtil.firstDayOfMonth(loginDate);
		//设置界面登录日期及当月首日
		abstractForm.updateWidgetValue("loginDate",loginDate);
		abstractForm.updateWidgetValue("firstDate",firstDayOfLoginMonth);
	}

}
