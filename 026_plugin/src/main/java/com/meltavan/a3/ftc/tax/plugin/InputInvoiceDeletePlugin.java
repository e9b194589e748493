/*
 * Handles the deleteRow and deleteRows submit actions for input VAT invoices. A single delete
 * first checks that the row still exists and only messages the user if it is gone. A batch delete
 * builds one IN list from the semicolon-separated ids in "info". Both paths log and then delegate
 * the actual SQL to SqlDeletePlugin.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.bill.SqlDeletePlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class InputInvoiceDeletePlugin extends SqlPlugin implements SubmitListener {
	@Override
	public void setValue(String prefix, String prefixValue) {
	}

	@Override
	public void doSubmitAction(AbstractForm f, DataMsgBus dm) {
		if (dm.isAction("deleteRow")) {
			String id = dm.getString("cGUID");
			// A row already removed, for example by another user, stops here with a message and no
			// delete or log entry.
			if (!getDbService().isHasResult("select * from TX_InputVATInvoice where cguid=?", new Object[] { id })) {
				f.sendMessage("删除单据已不存在，请确认！");
				return;
			}
			dm.log("删除凭证" + dm.getValue("cVouCode"));
			SqlDeletePlugin delete = new SqlDeletePlugin();
			delete.addSql("delete TX_InputVATInvoice where cGUID={cGUID}");
			delete.doSubmitAction(f, dm);
		} else if (dm.isAction("deleteRows")) {
			// "a;b" becomes 'a','b'; each id is quoted by toSqlLiteral and commas go between them
			// but not after the last.
			String[] info = dm.getString("info").split(";");
			String cGUIDInfo = "";
			for(int i = 0 ;i<info.length;i++){
				if(i!=info.length-1){
					cGUIDInfo=cGUIDInfo+toSqlLiteral(info[i])+",";
				}else{
					cGUIDInfo=cGUIDInfo+toSqlLiteral(info[i]);
				}
			}
			dm.log("删除凭证" + dm.getValue("cVouCode"));
			SqlDeletePlugin delete = new SqlDeletePlugin();
			delete.addSql("delete TX_InputVATInvoice where cGUID in (" + cGUIDInfo + ")");
			delete.doSubmitAction(f, dm);
		}
	}

	/**
	 * Trims, strips one pair of surrounding single quotes, doubles inner quotes and re-wraps: "
	 * 'ab' " gives 'ab', and o'k gives 'o''k'.
	 */
	private static String toSqlLiteral(String value) {
		String v = value.trim();
		if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
			v = v.substring(1, v.length() - 1);
		}
		return "'" + v.replace("'", "''") + "'";
	}
}
