/*
 * Deletes the rows of TMP_A3_Settle2ndSearch whose iSearchFlag equals the flag sent on the bus.
 */
package com.meltavan.a3.business.pu.csesettle.util.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class Del2ndSearchTempDBPlugin extends SqlPlugin implements SubmitListener{

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bs) {
		//清除临时查询库中指定查询标志的记录
		
		String todayStr = bs.getString("iSearchFlag");
		// A missing or empty flag, or the literal text "null", returns without deleting, so no
		// delete runs on an unusable condition value.
		if(todayStr == null || "".equals(todayStr) || "null".equals(todayStr)){
			return;
		}
		Crud crud = new Crud("TMP_A3_Settle2ndSearch");
		crud.defineCondition("iSearchFlag", new Object[]{todayStr});
		Eso eso = crud.getDeleteEso();
		DbSvr db = DbSvr.getDbService(null);
		db.execute(eso);
	}

	@Override
	public void setValue(String arg0, String arg1) {
		
	}

}
