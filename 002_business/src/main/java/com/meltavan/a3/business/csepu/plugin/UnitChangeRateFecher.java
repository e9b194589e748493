/*
 * On the unitChange submit action, returns to the form the default conversion rate for a material
 * and unit, using the SQL configured by the sqlid setting.
 */
package com.meltavan.a3.business.csepu.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 根据物料和单位去获取默认的换算率
 */
public class UnitChangeRateFecher extends SqlPlugin implements SubmitListener {
	private SqlInfo sqlid;
	
	public void setValue(String key, String value) {
		if ("sqlid".equals(key)) {
			this.sqlid = this.createSqlWithId(value);

		}
	}
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		if (bus.isAction("unitChange")) {
			String unitGuid = bus.getString("cUnitGUID");
			String matGuid = bus.getString("cMatGUID");
			// Without a material no lookup runs and nothing is returned to the form.
			if ("".equals(matGuid) || matGuid == null) {
				return;
			}
			// The material is bound first and the unit second; the result is trimmed before it is
			// returned.
			String sstrn_ = this.getDbService().getStringResult(this.sqlid.getPureSql(),new Object[]{matGuid,unitGuid});
			form.setReturn(sstrn_.trim());
		}
	
	}

}
