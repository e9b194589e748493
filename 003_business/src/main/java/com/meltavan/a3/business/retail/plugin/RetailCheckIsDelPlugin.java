/*
 * Answers a pre-delete check for a retail document by reporting whether a configured query finds
 * rows for its cGUID.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 判断是否可以删除的插件
 *
 */
public class RetailCheckIsDelPlugin  extends SqlPlugin implements SubmitListener  {

	public void setValue(String param0, String param1) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		Object cGuid=bus.getValue("cGUID");
		//执行删除之前判断是否可以删除的逻辑
		if(bus.isAction("isDel")){
			// The named query gets cGUID as its only parameter, and the form receives true when
			// any row matches.
			boolean flag = this.getDbService().isExist("business_a3scm_retail.check_isDel",new Object[]{cGuid});
			form.setReturn(flag);
		}
	}

}
