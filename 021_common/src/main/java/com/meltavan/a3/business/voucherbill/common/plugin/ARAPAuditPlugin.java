/*
 * Marks a receivable or payable voucher as audited. After the inherited submit step, it stamps the
 * session user, today's date and status 1 onto the message bus and form widgets. It then writes
 * the audit columns to AP_APVoucher by cGUID inside a transaction, logs the action and reports
 * completion. Unlike the reversal plugin, it runs no blocking checks first.
 */
package com.meltavan.a3.business.voucherbill.common.plugin;

import com.meltavan.platform.bill.NameMappingUpdatePlugin;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Common.plugin.ValidatePlugin;

import java.util.Date;

public class ARAPAuditPlugin extends ValidatePlugin implements SubmitListener{

	public ARAPAuditPlugin(){
	}
	
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataInfo) {
        super.doSubmitAction(form, dataInfo);
        Date today = DateUtil.today();
        // The session "id" value is recorded as the auditor GUID.
        String user = (String) ApUtil.getValue(dataInfo.getInSession("id"));
        dataInfo.send("cAuditGUID", user);
        dataInfo.send("dAuditDate", today);
        dataInfo.send("iAuditStatus", 1);
        
        form.updateWidgetValue("cAuditGUID", user, dataInfo);
        form.updateWidgetValue("dAuditDate", today, dataInfo);
        form.updateWidgetValue("iAuditStatus", 1, dataInfo);

        // This uses the same four update columns and cGUID key as the reversal plugin, so audit
        // and reversal write the same fields.
        NameMappingUpdatePlugin appro = new NameMappingUpdatePlugin();
        String[] updateColumns = {"cAuditGUID","dAuditDate","cAuditNotion","iAuditStatus"};
        String[] keyColumns = {"cGUID"};
        appro.setMainKeyFields(keyColumns);
        appro.setMainUpdateFields(updateColumns);
        
    	appro.setTable("AP_APVoucher");
    	appro.doSubmitInTransaction(form, dataInfo);
    	// An iInitFlag of "0" marks an opening-balance voucher, and cFlag "AP" picks payable
    	// rather than receivable wording.
    	dataInfo.log("审核"+("0".equals(dataInfo.getString("iInitFlag")) ? "期初":"")+("AP".equals(dataInfo.getString("cFlag")) ? "应付单" : "应收单")
    			+"["+ApUtil.loadMain("AP_APVoucher", "cGUID", dataInfo.getString("cGUID")).get("cVouCode")+"]");
    	form.sendMessage("完成审核！");
	}

}
