/*
 * Fills form widgets from one database row. On a getEmpInfo submit it runs the query configured as
 * Empsqlid, with the bus supplying the parameters, and copies every returned column into the
 * widget of the same name. It then sends the collected script commands to the page. Both settings
 * arrive through setValue before any submit.
 */
package com.meltavan.a3.business.miscpay.fetcher;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;
import java.util.Set;

/**
 * 杂费单-获取员工和人员信息的数据取数插件类
 */
public class MiscpayInfoFetcher extends SqlPlugin implements SubmitListener {

	private JsCommand js = new JsCommand();

	private String Empsqlid;

	@Override
	public void setValue(String field, String value) {
		// Each js value is appended, so several configured script sentences are sent together in
		// one command.
		if ("js".equalsIgnoreCase(field)) {
			this.js.addCommandSentence(value);
		} else if ("Empsqlid".equalsIgnoreCase(field)) {
			this.Empsqlid = value;
		}
	}

	public void doSubmitAction(AbstractForm abstractForm, DataMsgBus defaultBus) {
		String sqlid = "";
		if (defaultBus.isAction("getEmpInfo")) {
			sqlid = this.Empsqlid;
		}
		// 读取员工信息
		Map message = getDbService().queryFirstRow(sqlid ,defaultBus);
		if (message != null && !message.isEmpty()) {
			for (String field : (Set<String>) message.keySet()) {
				abstractForm.updateWidgetValue(field, message.get(field),
						defaultBus);
			}
		}
		if (js != null) {
			abstractForm.sendCommand(js);
		}
	}
}
