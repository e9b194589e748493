/*
 * Reads bus value "cCusGUID" as a code, runs the named SQL "business_a3scm_commonquery_util.getID"
 * with it, and returns the single string result to the view.
 */
package com.meltavan.a3.business.commonquery.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class GetGuidByCodePlugin  extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String name, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm view, DataMsgBus bus) {

        SqlInfo sinfo = SqlInfo.createWithId("business_a3scm_commonquery_util.getID");

        String code = bus.getString("cCusGUID");
        // For a null or empty code no query runs and setReturn is not called, so the view gets no
        // return value.
        if(code!=null&&!"".equals(code)){
            String cGUID= this.getDbService().getStringResult(sinfo.getPureSql(), new Object[] {code});
        	view.setReturn(cGUID);
        }

	}

}
