/*
 * Guards bill actions by requiring the bill to exist. Before submit it runs the check_isExit named
 * query, with the bus supplying the parameters, through the dbsvr bean. Only when a record is
 * found does it run the inherited ValidatePlugin submit validation; otherwise it throws
 * miscpay_bill.nobill.
 */
package com.meltavan.a3.business.miscpay.plugin;

import com.meltavan.platform.bill.Bill;
import com.meltavan.platform.bill.BillConductor;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.plugin.ValidatePlugin;

/**
 * 提交前要求效验数据是否存在
 */
public class IsExitValidatePlugin extends ValidatePlugin implements BillConductor {

	/**
	 * Left empty so the inherited validation runs only through doBeforeBillSubmit, after the
	 * existence check.
	 */
	@Override
	public void doSubmitAction(AbstractForm abstractForm, DataMsgBus defaultBus) {

	}

	public void doAfterBillSubmit(AbstractForm abstractForm, DataMsgBus defaultBus) {

	}

	public void doBeforeBillSubmit(AbstractForm abstractForm, DataMsgBus defaultBus) {
		DbSvr dbService = (DbSvr) Context.getBean("dbsvr");
		if (dbService.isExist("business_a3scm_miscpay_util.check_isExit", defaultBus)) {
			super.doSubmitAction(abstractForm, defaultBus);
		} else {
			throw new CodeException("miscpay_bill.nobill", new String[] {});
		}
	}

	public void setBillObject(Bill bill) {

	}

	public CodeException onCodeException(AbstractForm abstractForm, DataMsgBus defaultBus,
			CodeException ce) {
		return ce;
	}
}
