/*
 * Hooks into input VAT invoice saving. Before a save, it derives iYear and iMonth from the check
 * date or invoice date via the ledger periods. It then rejects an invoice whose code and number
 * duplicate a stored invoice. Either step stops the save by throwing BusinessException.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.Map;

public class InputInvoiceBeforeAfterConductor extends BillActionBeforeAfterConductor {
    /**
     * Picks one leaf period whose begin and end dates enclose the given date.
     */
    public final String GET_YEARANDMONTH_SQL = "select top 1 iYear,iMonth from GL_Period where iLeaf=1 and ? between dBeginDate and dEndDate";
    @Override
    public void setValue(String prefix, String prefixValue) {
    }

    @Override
    public Map<String, String> initPreference(AbstractForm form, DataMsgBus bus) {
        return null;
    }

    @Override  
    public void doBeforeSave(AbstractForm form, DataMsgBus bus) {  
    	//组装年月字段
    	setYearAndMonth(form,bus);
    	// Year and month are set first, so a date outside every period fails before the duplicate
    	// check runs.
    	validateBeforeSave(form,bus);  
    }  
    
    
    /** 保存前验证发票号码及发票代码是否与库中发票重复；修改时排除当前单据 */
    private void validateBeforeSave(AbstractForm form, DataMsgBus bus) {
    	// The two conditions are complements, so exactly one runs; editing an existing bill passes
    	// its own cguid so it is not counted as its own duplicate.
    	if(!BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())){//新增状态时，验证发票号码及发票代码是否与库中重复
    		 numAndCodeValidate(bus.getString("cInvoiceCode"), bus.getString("cCode"),"");
    	}else if(BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())){//修改状态时，排除当前单据后验证是否与库中重复
    		numAndCodeValidate(bus.getString("cInvoiceCode"),bus.getString("cCode"),bus.getString("cguid"));
    	}
    }
    
    private void numAndCodeValidate(String cInvoiceCode, String cCode,String cguid) {
    	// Matches rows with the same invoice code and either the same number or, when the number
    	// is null, any number, excluding the given cguid.
    	if(getDbService().isHasResult("select top 1 t.* from TX_InputVATInvoice t where cInvoiceCode=? and (cCode=? or ? is null) and (cguid!=?)", new Object[]{cInvoiceCode,cCode,cCode,cguid})){
    		throw new BusinessException("\uf0fc 发票号码及发票代码不允许同时与库中发票重复。");
    	}
	}


	/**设置年月**/
    public void setYearAndMonth(AbstractForm form, DataMsgBus bus) {
		String dateString = "";
		//如果填了认证日期，时间按认证日期，否则按开票日期
    	if(bus.getString("iCheckTime")!=null){
    		dateString = bus.getString("iCheckTime");
    	}else{
    		dateString = bus.getString("dInvoiceDate");
    	}
    	//根据日期找年月
    	Map ym = getDbService().getOneRecorder(GET_YEARANDMONTH_SQL, new Object[]{dateString});
    	// No matching leaf period means no row, so the save is refused rather than stored without
    	// a year and month.
    	if(ym == null || ym.isEmpty()) {
    		throw new BusinessException("认证日期不在任何会计期间内，不允许保存。");
    	}
    	//填入年月
    	form.updateWidgetValue("iYear", ym.get("iYear"));
    	form.updateWidgetValue("iMonth", ym.get("iMonth"));
    }
}
