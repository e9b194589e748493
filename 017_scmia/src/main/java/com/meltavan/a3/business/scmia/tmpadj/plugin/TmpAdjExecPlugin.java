/*
 * On submit, rebuilds the temporary costing tables and re-runs temporary accounting by handing the
 * plugin's own database service to IaTmpAccount.doAdCount; the submitted message is not read.
 */
package com.meltavan.a3.business.scmia.tmpadj.plugin;

import com.meltavan.a3.business.scmia.process.IaTmpAccount;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class TmpAdjExecPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus msg) {
		IaTmpAccount acount = new IaTmpAccount(getDbService());
		acount.doAdCount();

	}

}
