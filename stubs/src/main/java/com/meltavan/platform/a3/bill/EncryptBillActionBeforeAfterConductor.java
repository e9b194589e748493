// Stand-in for the host platform: a bill plug-in over tables with encrypted columns, only what the plug-ins call.
package com.meltavan.platform.a3.bill;

import com.meltavan.platform.a3.util.EncryptUtil;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

/** Like its base, with the encryption key opened around each hook. */
public abstract class EncryptBillActionBeforeAfterConductor extends BillActionBeforeAfterConductor {

	@Override
	public void doBeforeBillSubmit(AbstractForm form, DataMsgBus bus) {
		EncryptUtil.beforeQuery(getDbService());
		try {
			super.doBeforeBillSubmit(form, bus);
		} finally {
			EncryptUtil.afterQuery(getDbService());
		}
	}

	@Override
	public void doAfterBillSubmit(AbstractForm form, DataMsgBus bus) {
		EncryptUtil.beforeQuery(getDbService());
		try {
			super.doAfterBillSubmit(form, bus);
		} finally {
			EncryptUtil.afterQuery(getDbService());
		}
	}
}
