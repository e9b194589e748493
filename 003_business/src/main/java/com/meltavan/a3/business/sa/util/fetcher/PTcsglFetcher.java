/*
 * On submit, reloads the preference whose key arrives in pt_csgl and hands its fresh value back to
 * the form as the return value.
 */
package com.meltavan.a3.business.sa.util.fetcher;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class PTcsglFetcher extends Plugin implements
SubmitListener{

	@Override
	public void setValue(String key, String value) {
		
	}

	@Override
	public void doSubmitAction(AbstractForm f, DataMsgBus bs) {
		String ptcsgl = bs.getString("pt_csgl");
		Prefer.reLoad(ptcsgl);
		f.setReturn(Prefer.get(ptcsgl));
	}

}
