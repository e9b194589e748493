/*
 * Runs one configured statement for both batch audit and batch unaudit; only the values put on the
 * bus beforehand differ. setValue must supply checksql before any submit.
 */
package com.meltavan.a3.business.pu.csesettle.util.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * <b>类名称: </b>SettleBatchCheckPlugin   <br>
 * <b>功能描述: </b> 批量审核  <br>
 */

public class SettleBatchCheckPlugin extends SqlPlugin implements SubmitListener {
	private SqlInfo checksql;

	public void setValue(String attName, String attVal) {
		if ("checksql".equals(attName)) {
			checksql = createSqlWithId(attVal);
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bs) {
		DbSvr db = getDbService();
		if (bs.isAction("batchcheck")) {
			bs.send("cAuditorGUID", SecurityService.getId());

			// On audit, the bus carries the current user id as cAuditorGUID and a newly generated
			// key as cTimeStamp.
			bs.send("cTimeStamp", SimpleKey.getInstance().genKey());
			bs.send("cAuditorGUID", SecurityService.getId());
			db.execute(checksql.getEso(bs));
			
		} else if (bs.isAction("batchUncheck")) {
			// On unaudit, cAuditorGUID is sent as null and no new timestamp is made; any other
			// action does nothing.
			bs.send("cAuditorGUID", null);
			db.execute(checksql.getEso(bs));
		}
	}

}
