/*
 * When a settlement bill is deleted, removes its rows from ST_CSESettleBillAssistLine by matching
 * cSettlebillGUID to the cGUID on the bus.
 */
package com.meltavan.a3.business.pu.csesettle.util.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * <b>类名称: </b>DelSettleAssistPlugin    <br>
 * <b>功能描述: </b> 删除票据时将表ST_CSESettleBillAssistLine中对应的数据删除掉<br>
 */
public class DelSettleAssistPlugin extends SqlPlugin implements SubmitListener{

	@Override
	public void setValue(String arg0, String arg1) {
		
	}

	//删除ST_CSESettleBillAssistLine中对应的数据
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
		String guidStr = msgBus.getString("cGUID");
		
		// The delete is built through Crud as a condition on cSettlebillGUID and run on the
		// database service obtained with a null argument.
		Crud crud = new Crud("ST_CSESettleBillAssistLine");
		crud.defineCondition("cSettlebillGUID", new Object[]{guidStr});
		Eso eso = crud.getDeleteEso();
		DbSvr db = DbSvr.getDbService(null);
		db.execute(eso);
	}

}
