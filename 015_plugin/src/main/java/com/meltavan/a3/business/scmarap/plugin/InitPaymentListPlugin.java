/*
 * Backs a payment list grid whose rows come from the SQL named by the dataSqlid attribute. Form
 * creation and submit both run the same routine. That routine sets or clears the default lower
 * voucher-date bound on the bus, then writes the AP or AR settlement-manner preference into the
 * paytype widget.
 */
package com.meltavan.a3.business.scmarap.plugin;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.business.ia.iareport.plugin.AbsManualDynamicGridPlugin;

/**
 * 初始化回显预付款查询list<br/>
 */

public class InitPaymentListPlugin extends AbsManualDynamicGridPlugin implements
		FormCreateListener, SubmitListener {

	private String sqlId;

	public void setValue(String attName, String attValue) {
		// Every attribute goes to the base grid plugin first, so its own attributes still take
		// effect; only dataSqlid is also kept here.
		super.setValue(attName, attValue);
		if ("dataSqlid".equalsIgnoreCase(attName))
			sqlId = attValue;
	}

	/**
	 * 表单创建事件
	 */
	public void doFormCreate(AbstractForm form, DataMsgBus bus) {

		getPayType(form, bus);

	}

	/**
	 * 按钮框事件
	 */
	public void doFormSubmit(AbstractForm form, DataMsgBus bus) {

		getPayType(form, bus);

	}
	
	private void getPayType(AbstractForm form, DataMsgBus bus) {

		//未指定单据时，列表查询的日期下限默认为登录日期所在月第一日，否则清空
		String flag=bus.getString("iSumFlag");
		// With no vouguid on the bus, only the four AP/AR list-sum and list-detail forms get a
		// default bound. With a vouguid, the bound is sent as null.
		if (bus.getValue("vouguid")==null)
		{
			if (form.getId()
					.equals("business_a3scm_payment_apListSum_form")
					|| form.getId().equals(
							"business_a3scm_payment_arListSum_form")
					|| form.getId().equals(
							"business_a3scm_payment_apListDetail_form")
					|| form.getId().equals(
							"business_a3scm_payment_arListDetail_form")
							)
			{
				Object field = bus.getControlInfo("pt_control_printcolname");
				// Both branches send the same first-day-of-month string for the login date. So the
				// default is applied whenever iSumFlag is absent, whatever the print-column
				// control info holds.
				if (flag==null&&field==null) {
					bus.send("dVouDateLower", DateUtil
							.date2Str(DateUtil.firstDayOfMonth(SecurityService
									.getLoginDate())));
				} else if (flag==null&&field!=null) {
					bus.send("dVouDateLower", DateUtil
							.date2Str(DateUtil.firstDayOfMonth(SecurityService
									.getLoginDate())));
				}
			}
		}
		else
		{
		  bus.send("dVouDateLower",null) ;
		}
		/* 结算方式 */
		String cSubSysCode = bus.getString("cSubSysCode");
		String key = "";
		// Any subsystem code other than AP, compared case-insensitively, reads the AR preference
		// key.
		if (cSubSysCode.equalsIgnoreCase("AP")) {
			key = "A3_SC_SettleManner_apPayment";
		} else {
			key = "A3_SC_SettleManner_arPayment";
		}
		String paytype = Prefer.get(key).toString();
		form.updateWidgetValue("paytype", paytype);
	}

	public SqlInfo getSqlInfo(AbstractForm form, DataMsgBus transfer) {

		SqlInfo listinfo = createSqlWithId(sqlId);
		return listinfo;

	}

}
