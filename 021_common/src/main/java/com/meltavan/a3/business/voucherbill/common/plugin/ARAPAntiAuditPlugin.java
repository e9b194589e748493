/*
 * Reverses the audit of a receivable or payable voucher. After the inherited submit step runs, it
 * refuses the reversal if a payment line or a generated voucher refers to the record. Otherwise it
 * clears the audit user, date and status on both the message bus and the form widgets, writes the
 * audit columns to AP_APVoucher keyed by cGUID, logs the action and tells the user. The subsystem
 * code picks payable or receivable wording for the errors, while cFlag and iInitFlag pick the
 * wording of the log.
 */
package com.meltavan.a3.business.voucherbill.common.plugin;

import com.meltavan.platform.bill.NameMappingUpdatePlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Common.plugin.ValidatePlugin;

public class ARAPAntiAuditPlugin extends ValidatePlugin implements SubmitListener{

	public ARAPAntiAuditPlugin(){
	}
	
	public void setValue(String key, String value) {
		
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataInfo) {
		// "AP" gives payable wording in the errors; any other value, null included, gives
		// receivable wording.
		String subSysCode = dataInfo.getString("cSubSysCode");//子系统
        super.doSubmitAction(form, dataInfo);
        String payStr = "select 1 from AP_PaymentLine ap where ap.cVouGUID=?";
        DbSvr db = DbSvr.getDbService(null);
        // A row here with create type '1130' whose source main ID is this record's cGUID blocks
        // the reversal as an already generated voucher.
        String sqlRelation = "select top 1 cSMainID from CO_RelationMain t WHERE cCreateType='1130' and t.cSMainID = ?";
        // The payment check runs first, so a record that is both paid and linked reports the
        // payment error.
        if(db.isHasResult(payStr,new Object[]{dataInfo.getValue("cGUID")})){
        	if("AP".equals(subSysCode)){
        		throw new CodeException("business_a3scm_voucherbill.dpaymentuncheck", new String[]{"应付单已经被付款"});
        	}else{
        		throw new CodeException("business_a3scm_voucherbill.dpaymentuncheck", new String[]{"应收单已经被收款"});	
        	}
        }else if(db.isHasResult(sqlRelation,new Object[]{dataInfo.getValue("cGUID")})){
        	if("AP".equals(subSysCode)){
        		throw new CodeException("business_a3scm_voucherbill.unAuditeIsVoucher",new String[]{"应付单已经生成凭证"});
    		}else{
    			throw new CodeException("business_a3scm_voucherbill.unAuditeIsVoucher",new String[]{"应收单已经生成凭证"});
    		}
        }
        // A null user and date with status 0 go on the bus so that the column update below writes
        // the cleared values.
        dataInfo.send("cAuditGUID", null);
        dataInfo.send("dAuditDate", null);
        dataInfo.send("iAuditStatus", 0);
        
        form.updateWidgetValue("cAuditGUID", null, dataInfo);
        form.updateWidgetValue("dAuditDate", null, dataInfo);
        form.updateWidgetValue("iAuditStatus", 0, dataInfo);

        NameMappingUpdatePlugin appro = new NameMappingUpdatePlugin();
        // cAuditNotion is in the update list although this method never sets it.
        String[] updateColumns = {"cAuditGUID","dAuditDate","cAuditNotion","iAuditStatus"};
        String[] keyColumns = {"cGUID"};
        appro.setMainKeyFields(keyColumns);
        appro.setMainUpdateFields(updateColumns);
    	appro.setTable("AP_APVoucher");
    	appro.doSubmitInTransaction(form, dataInfo);
    	// The voucher code is reloaded from AP_APVoucher after the update. An iInitFlag of "0"
    	// adds the opening-balance prefix to the log text.
    	dataInfo.log("反审核"+("0".equals(dataInfo.getString("iInitFlag")) ? "期初":"")+("AP".equals(dataInfo.getString("cFlag")) ? "应付单" : "应收单")+"["+ApUtil.loadMain("AP_APVoucher", "cGUID", dataInfo.getString("cGUID")).get("cVouCode")+"]");
    	form.sendMessage("完成反审核！");
	}

}
