/*
 * Runs the named SQL "business_a3scm_commonquery_util.getCodeById" with bus value "id" as its one
 * parameter and returns the single string result to the view.
 */
package com.meltavan.a3.business.commonquery.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class GetCustClassByIDPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String name, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm view, DataMsgBus bus) {

		SqlInfo sinfo = SqlInfo.createWithId("business_a3scm_commonquery_util.getCodeById");
		
		String cCusGUID = bus.getString("id");
        // For a null or empty id no query runs and setReturn is not called, so the view gets no
        // return value.
        if(cCusGUID!=null&&!"".equals(cCusGUID)){
            String id= this.getDbService().getStringResult(sinfo.getPureSql(), new Object[] {cCusGUID});
        	view.setReturn(id);
        }
	}
}
