/*
 * Answers two submit actions by returning the first result row as a string array. getDeptAndEmp
 * runs a named query keyed by supplier, and getDept runs the configured employee SQL with the
 * employee GUID. An empty or missing GUID, an unknown action or no result returns null.
 */
package com.meltavan.a3.business.csepu.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class GetArrayBySqlPlugin extends SqlPlugin implements SubmitListener {

	private SqlInfo supSql = null;
	
	private SqlInfo EmpSql = null;
	
	private SqlInfo stoSql = null;
	
	@SuppressWarnings("rawtypes")
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String cSupGUID = "";
		String cEmpGUID = "";
		List	rs = null;
		if (bus.isAction("getDeptAndEmp")) {
			cSupGUID = bus.getString("cSupGUID");
			if ("".equals(cSupGUID) || cSupGUID == null) {
				form.setReturn(null);
				return;
			}
			rs = getDbService().queryForList("business_a3scm_puin_util.getDeptAndEmp", bus);
		}else if (bus.isAction("getDept")) {
			cEmpGUID = bus.getString("cEmpGUID");
			if ("".equals(cEmpGUID) || cEmpGUID == null) {
				form.setReturn(null);
				return;
			}
			// EmpSql comes from the case-sensitive key EmpSqLid and must be set before this action
			// runs.
			rs = getDbService().getListResult(this.EmpSql.getPureSql(), new Object[]{cEmpGUID});
		}
		if (rs != null && rs.size()>0) {
			Map temp = (Map)rs.get(0);
			// Array order follows the map's value iteration order; null values stay null.
			Object[] arr = temp.values().toArray();
			String[] returnArr = new String[arr.length];
			for (int i = 0; i < returnArr.length; i++) {
				returnArr[i] = arr[i] == null ? null:arr[i].toString();
			}
			form.setReturn(returnArr);
		}else
			form.setReturn(null);
		
		
	} 

	/* (non-Javadoc)
	 * @see com.meltavan.platform.view.listener.SubmitListener#setValue(java.lang.String, java.lang.String)
	 */
	@Override
	public void setValue(String key, String value) {
		// Keys must match exactly, case included.
		if("SupSqLid".equals(key))
			supSql = SqlInfo.createWithId(value);
		else if("EmpSqLid".equals(key))
			EmpSql = SqlInfo.createWithId(value);
		else if("StoSqLid".equals(key))
			stoSql = SqlInfo.createWithId(value);
	}

}
