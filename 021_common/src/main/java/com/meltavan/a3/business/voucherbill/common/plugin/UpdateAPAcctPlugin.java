/*
 * Fills an account widget with the payable or receivable account for the chosen party and
 * currency, found through AcctUtil. The widget names and a fallback subsystem code come from
 * configuration.
 */
package com.meltavan.a3.business.voucherbill.common.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

public class UpdateAPAcctPlugin extends Plugin implements SubmitListener{

    /**
     * These default widget names can be replaced through setValue.
     */
    private String acctWidget = "cAcctAPGUID";
    private String curWidget = "cCurGUID";
    private String supWidget = "cSupGUID";
    private String cSubSysCode = "";
    
    public void setValue(String key, String value) {
        if("acctWidget".equalsIgnoreCase(key)){
            acctWidget = value;
        }else if("curWidget".equalsIgnoreCase(key)){
            curWidget = value;
        }else if("supWidget".equalsIgnoreCase(key)){
            supWidget = value;
        }else if("cSubSysCode".equalsIgnoreCase(key)){
        	cSubSysCode = value;
        }
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus dataInfo) {
    	String supGUID = dataInfo.getString(supWidget);
        String curGUID = dataInfo.getString(curWidget);
        String sysCode = (String)ApUtil.NVL(dataInfo.getString("cFlag"), cSubSysCode);
        
        // With no party selected there is nothing to look up, so the account widget keeps its
        // value.
        if(supGUID==null)return ;
        
        String acct = "";
        // Codes other than AP or AR leave acct empty. AcctUtil also returns "" for a null currency
        // or when no matching account is found, and any empty result leaves the widget unchanged.
        if("AP".equals(sysCode))
        	acct = AcctUtil.getApAcct(supGUID, curGUID);
        else if("AR".equals(sysCode))
        	acct = AcctUtil.getArAcct(supGUID, curGUID);
        
        if(acct != null && !"".equals(acct))	
        	form.updateWidgetValue(acctWidget, acct);
    }
}
