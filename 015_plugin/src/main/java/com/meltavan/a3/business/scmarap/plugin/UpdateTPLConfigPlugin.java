/*
 * On submit, saves the current user's column-template choice for AP or AR payment details. It
 * picks a template id from the settlement-manner value on the bus and runs the configured update.
 * When no row was updated, it inserts a new row with a freshly generated key.
 */
package com.meltavan.a3.business.scmarap.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 更新模块列配置信息<br />
 */

public class UpdateTPLConfigPlugin extends SqlPlugin implements SubmitListener {

	private DbSvr db;

	private String sqlid;

	public UpdateTPLConfigPlugin() {
		if (null == db)
			db = this.getDbService();
	}

	public void setValue(String attName, String value) {
		if ("sqlid".equals(attName))
			sqlid = value;
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus transfer) {

		String cSubSysCode = transfer.getString("cSubSysCode");
		// The user id is put on the bus before either statement runs, so both the update and any
		// insert receive it.
		transfer.put("CUSERGUID", SecurityService.getUserId());

		// Only an exact AR code takes this branch; any other value, null included, is handled as
		// AP.
		if ("AR".equals(cSubSysCode)) {
			if ("0".equals(transfer
					.getString("A3_SC_SettleManner_arPayment")))
				transfer.put("CTPLGUID", "scmardetail1");
			else
				transfer.put("CTPLGUID", "scmardetail2");

			if (0 == db.execute(sqlid, transfer)) {
				transfer.put("CGUID", SimpleKey.getInstance().genKey());
				db.execute(
						"business_a3scm_payment_ar.insertTPLConfig",
						transfer);
			}

		} else {
			if ("0".equals(transfer
					.getString("A3_SC_SettleManner_apPayment")))
				transfer.put("CTPLGUID", "scmapdetail1");
			else
				transfer.put("CTPLGUID", "scmapdetail2");

			/* 更新配置信息，若没有更新到记录则插入 */
			if (0 == db.execute(sqlid, transfer)) {
				transfer.put("CGUID", SimpleKey.getInstance().genKey());
				db.execute(
						"business_a3scm_payment_ap.insertTPLConfig",
						transfer);
			}
		}
	}
}
