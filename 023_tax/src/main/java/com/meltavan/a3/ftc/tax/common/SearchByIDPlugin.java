/*
 * A submit listener that runs one configured query with values from the request bus and puts the
 * resulting rows into the form widget named grid.
 */
package com.meltavan.a3.ftc.tax.common;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 根据通过ID搜索结果到grid中的SearchByID功能增强
 * 功能描述: 继承SqlPlugin类实现SubmitListener接口 
 *
 */
public class SearchByIDPlugin extends SqlPlugin implements SubmitListener {
	/** 仅在本类内使用 */
	private SqlInfo sql;

	/**
	 * Only the "sql" key is used; it must be set before doSubmitAction, otherwise sql stays null.
	 */
	public void setValue(String key, String value) {
		if ("sql".equals(key)) {
			this.sql = createSql(value);
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus controller) {
		/**获得一个grid控件给他重新设置值*/
		form.updateWidgetValue("grid", getDbService().executeQuery(this.sql.getEso(controller)));
	}

}
