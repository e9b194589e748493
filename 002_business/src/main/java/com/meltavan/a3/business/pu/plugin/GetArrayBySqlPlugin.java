/*
 * Returns the first row of a lookup to the form as a string array, for the getDeptAndEmp action
 * keyed by supplier or the getDept action keyed by salesperson. setValue must supply EmpSqLid
 * before getDept runs. A blank key or an empty result returns null.
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class GetArrayBySqlPlugin extends SqlPlugin implements SubmitListener {
	// 存放配置的SQL
	private SqlInfo SupSql = null;
	private SqlInfo EmpSql = null;
	private SqlInfo StoSql = null;

	public GetArrayBySqlPlugin() {

	}

	// 根据供应商或业务员获取信息，以数组返回第一行的值
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String cSupGUID = "";
		String cEmpGUID = "";

		List<Map> list = null;
		if (bus.isAction("getDeptAndEmp")) {
			cSupGUID = bus.getString("cSupGUID");
			if ("".equals(cSupGUID) || null == cSupGUID) {
				// 供应商流水号为空
				form.setReturn(null);
				return;
			} else {
				// The supplier lookup uses a fixed SQL id and passes the whole bus as its
				// parameters.
				list = this.getDbService().queryForList(
						"business_a3scm_puin_util.getDeptAndEmp", bus);
			}
		}
		// 根据业务员参照获取部门
		else if (bus.isAction("getDept")) {
			cEmpGUID = bus.getString("cEmpGUID");
			if ("".equals(cEmpGUID) || null == cEmpGUID) {
				// 业务员流水号为"" 空
				form.setReturn(null);
				return;
			} else {
				// The salesperson lookup binds cEmpGUID to the configured EmpSql.
				list = this.getDbService().getListResult(this.EmpSql.getPureSql(),
						new Object[] { cEmpGUID });
			}

		}
		// Any other action leaves list null, so the form gets null.
		if (list != null && list.size() > 0) {
			Map mapPrice = list.get(0);
			// Values follow the returned map's iteration order, so the array order depends on that
			// map; null values stay null.
			Object[] values = mapPrice.values().toArray();
			String[] rets = new String[values.length];
			for (int i = 0; i < rets.length; i++) {
				rets[i] = values[i] == null ? null : values[i].toString();
			}
			form.setReturn(rets);
		} else {
			form.setReturn(null);
		}

	}

	public void setValue(String name, String value) {
		// Setting names are compared case-sensitively, exactly as written.
		if ("SupSqLid".equals(name)) {
			this.SupSql = SqlInfo.createWithId(value);
		} else if ("EmpSqLid".equals(name)) {
			this.EmpSql = SqlInfo.createWithId(value);
		}else if ("StoSqLid".equals(name)) {
			this.StoSql = SqlInfo.createWithId(value);
		}
	}
}
