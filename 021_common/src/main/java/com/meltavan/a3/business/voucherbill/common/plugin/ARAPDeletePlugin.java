/*
 * Deletes a receivable or payable voucher row from AP_APVoucher by its cGUID after the inherited
 * submit step, then reports success.
 */
package com.meltavan.a3.business.voucherbill.common.plugin;

import com.meltavan.platform.bill.SqlDeletePlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.plugin.ValidatePlugin;

public class ARAPDeletePlugin extends ValidatePlugin implements SubmitListener{

	public ARAPDeletePlugin(){
	}
	
	public void setValue(String key, String value) {
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataInfo) {
        super.doSubmitAction(form, dataInfo);
    	// The log is written before the delete and takes cVouCode from the bus rather than from
    	// the table.
    	dataInfo.log("删除"+("0".equals(dataInfo.getString("iInitFlag")) ? "期初":"")+("AP".equals(dataInfo.getString("cFlag")) ? "应付单" : "应收单")+"["+dataInfo.getValue("cVouCode")+"]");
        SqlDeletePlugin sql = new SqlDeletePlugin();
        sql.addSql("delete AP_APVoucher where cGUID={cGUID}");
        sql.doSubmitAction(form, dataInfo);
        form.sendMessage("删除成功");
	}

}
