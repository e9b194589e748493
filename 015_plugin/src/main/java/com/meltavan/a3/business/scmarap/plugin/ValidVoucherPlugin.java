/*
 * Returns true to the form when the voucher validation query, run with the submit bus as
 * parameters, yields at least one row, and false when it yields none.
 */
package com.meltavan.a3.business.scmarap.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;

public class ValidVoucherPlugin extends SqlPlugin implements
		SubmitListener {

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus transfer) {
		List list=getDbService().queryForList("business_a3scm_payment_valid.VoucherValid", transfer);
		if(list.size()>0)
		{
			form.setReturn(true);
		}
		else
		{
			form.setReturn(false);
		}
	}

	@Override
	public void setValue(String attName, String value) {
	
	}

}
