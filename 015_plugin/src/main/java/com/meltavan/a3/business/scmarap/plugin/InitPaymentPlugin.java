/*
 * When a payment form is created, fills paytype from the settlement-manner preference for the AP
 * or AR side chosen by cflag. It also fills sysDate with the start of the current period. Submit
 * and attribute setting do nothing. The date takes two lookups: the period year and month, then
 * that month's begin date.
 */
package com.meltavan.a3.business.scmarap.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class InitPaymentPlugin extends SqlPlugin implements FormCreateListener,
		SubmitListener {

	@Override
	public void setValue(String attName, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus transfer) {

	}

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus transfer) {
		String cflag = transfer.getString("cflag");
		String key = "";
		// cflag is matched case-insensitively, and any value other than AP selects the AR
		// preference key.
		if (cflag.equalsIgnoreCase("AP"))
			key = "A3_SC_SettleManner_apPayment";
		else
			key = "A3_SC_SettleManner_arPayment";
		
		String paytype = Prefer.get(key).toString();
		form.updateWidgetValue("paytype", paytype);
		form.updateWidgetValue("sysDate", getSysDate(), transfer);
	}

	/**
	 * 插件获取当前系统日期<br>
	 * 供新增付款/收款时默认单据日期
	 */
	private Date getSysDate() {
		//当前年，当前月
		int year = 0, month = 0;
		// The period query must return exactly one row. No rows raises ap.noCurMonth and several
		// rows raise ap.initError.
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
		List list1 = getDbService().queryForList("business_a3scm_payment_ap.getPeriodDate",
				new Object[]{year,month} );
		// The month lookup follows the same one-row rule, with ap.monthError for duplicates; the
		// row's dBeginDate is returned.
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
