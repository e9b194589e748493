/*
 * On submit, sets the form's sysDate to the start date of the current period and fills the list
 * widget with rows from the configured SQL. The date takes two lookups: first the period's year
 * and month, then that month's begin date.
 */
package com.meltavan.a3.business.scmarap.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class GetBillListPlugin extends SqlPlugin implements SubmitListener {

	private String sqlid = null;

	public void setValue(String attName, String value) {
		if("sqlid".equalsIgnoreCase(attName))
			sqlid = value;
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus transfer) {
		// sysDate is set before the list query runs, so a failed period lookup throws before the
		// list is loaded.
		form.updateWidgetValue("sysDate", getSysDate(), transfer);
		form.updateWidgetValue("list", getDbService().queryForList(sqlid, transfer));
	}

	/**
	 * 插件获取当前系统日期<br>
	 * 供新增付款/收款时默认单据日期
	 */
	private Date getSysDate() {
		//当前年，当前月
		int year = 0, month = 0;
		// Exactly one period row must come back; no rows or several rows stop the submit with a
		// coded error.
		List list = getDbService().queryForList("business_a3scm_payment_ap.getPeriod",new Object[]{"SC"});
		if(list == null || list.size() == 0)
			throw new CodeException("ap.noCurMonth",new String[]{});
		else if(list.size() > 1)
			throw new CodeException("ap.initError",new String[]{});
		else{
			Map map = (Map)list.get(0);
			year = Integer.valueOf(map.get("iInitYear").toString());
			month = Integer.valueOf(map.get("iInitMonth").toString());
		}

		//当前月的起始日期
		Date startDate = null;
		// The year and month just read select the period row, and its dBeginDate becomes the
		// default document date.
		List list1 = getDbService().queryForList("business_a3scm_payment_ap.getPeriodDate",
				new Object[]{year,month} );
		if(list1 == null || list1.size() == 0)
			throw new CodeException("ap.noCurMonth",new String[]{});
		else if(list1.size() > 1)
			throw new CodeException("ap.monthError",new String[]{});
		else{
			Map map = (Map)list1.get(0);
			startDate = (Date)map.get("dBeginDate");
		}
		return startDate;
	}

}
