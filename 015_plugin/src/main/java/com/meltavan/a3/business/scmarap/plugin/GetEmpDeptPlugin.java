/*
 * On submit of a new document, reads the first row of the configured SQL and copies its employee
 * and department keys into the form. A submit that carries a non-empty guid returns at once and
 * leaves both widgets untouched. If the query finds no row, both widgets are set to null.
 */
package com.meltavan.a3.business.scmarap.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

/**
 * 通过员工主键获得部门主键<br/>
 */

public class GetEmpDeptPlugin extends SqlPlugin implements SubmitListener {

	private String sqlid;
	private DbSvr db;

	public GetEmpDeptPlugin() {
		if (null == db)
			db = this.getDbService();
	}

	public void setValue(String attName, String value) {
		// The attribute name is matched case-sensitively here, unlike the other plugins in this
		// package.
		if ("sqlid".equals(attName))
			sqlid = value;
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus transfer) {
		
		/* 单据列表直接打开单据，不取部门员工信息 */
		if(null != transfer.getString("guid") &&  !"".equals(transfer.getString("guid")))
			return;
		
		Map empDeptmap = db.queryFirstRow(sqlid, transfer);
		form.updateWidgetValue("cEmpGUID", null == empDeptmap ? null
				: empDeptmap.get("cEmpGUID"));

		form.updateWidgetValue("cDeptGUID", null == empDeptmap ? null
				: empDeptmap.get("cDeptGUID"));
	}

}
