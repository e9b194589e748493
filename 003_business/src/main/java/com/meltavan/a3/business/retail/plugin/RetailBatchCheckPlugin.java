/*
 * Approves or unapproves a retail document keyed by cGUID. Approval writes the auditor and a fresh
 * timestamp key to the bus, then posts inventory accounting and then stock. Unapproval undoes
 * stock first, then inventory accounting, and clears the auditor. Each path ends by running the
 * configured status SQL with the bus as parameters, so that SQL sees the values sent just before
 * it.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.a3.business.scmia.process.IaAccount;
import com.meltavan.a3.business.scmst.plugin.StockAccount;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * @Description:零售单批量审核与取消审核操作类
 */
public class RetailBatchCheckPlugin extends SqlPlugin implements SubmitListener {
	
	/**
	 * 执行审核状态更新的sql
	 */
	private SqlInfo checksql;
	
	/**
	 * Only the checksql key is read. It must be set before any submit, since both actions call
	 * getEso on it.
	 */
	@Override
	public void setValue(String name,String value){
		if("checksql".equals(name)){
			this.checksql=createSqlWithId(value);
		}
	}
	
	
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr db=getDbService();
		//执行审核逻辑
		if(bus.isAction("batchcheck")){
			//记录审核人
			bus.send("cAuditorGUID",SecurityService.getId());
			//添加时间戳
			bus.send("cTimeStamp", SimpleKey.getInstance().genKey());
			
			//存货核算记账
			IaAccount iaAccount=new IaAccount(db);
			iaAccount.doAccount(bus.getString("cGUID"));
			//库存记账
			StockAccount stockAccount=new StockAccount(db);
			stockAccount.doAccount(bus.getString("cGUID"), Boolean.FALSE, Boolean.FALSE);
			//记录审核人
			bus.send("cAuditorGUID",SecurityService.getId());
			db.execute(checksql.getEso(bus));
		
		}else if (bus.isAction("batchUncheck")){
			//执行取消审核逻辑
			//取消库存记账
			StockAccount stockAccount=new StockAccount(db);
			
			// Approval passes FALSE as the first flag; here it is TRUE. Stock is undone before
			// inventory accounting, the reverse of the approval order.
			stockAccount.doAccount(bus.getString("cGUID"), Boolean.TRUE, Boolean.FALSE);
			//取消存货核算记账
			String cGuid=bus.getString("cGUID");
			IaAccount iaAccount=new IaAccount(db);
			iaAccount.doUnAccount(cGuid);
			//取消审核人，并在数据库中更新审核状态
			bus.send("cAuditorGUID",null);
			db.execute(checksql.getEso(bus));
		}
		
	}
}
