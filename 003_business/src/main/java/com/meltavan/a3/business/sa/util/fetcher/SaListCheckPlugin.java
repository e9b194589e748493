/*
 * Guards single-bill check and uncheck on the sales in/out list, and sets list defaults when the
 * form is created. Paging, batch and print-count actions return at once. Any other action whose
 * name contains none of list, print or export must name an existing bill. After that, checkVerify
 * fails on a checked bill and uncheckVerify fails on an unchecked one. On creation the dDate
 * widget starts at the first day of the login month, and the amount precision is stored in the
 * page bus.
 */
package com.meltavan.a3.business.sa.util.fetcher;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

public class SaListCheckPlugin extends SqlPlugin implements SubmitListener,FormCreateListener{

	public void setValue(String key, String value) {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus dataBus) {
		if(dataBus.isAction("saoutforpage") || dataBus.isAction("sainforpage")){
			return;
		}
		
		if(dataBus.isAction("billBatchPrint")){
			return;
		}
		
		if(dataBus.isAction("batchCheck") || dataBus.isAction("batchUncheck")){
			return;
		}
		
		if(dataBus.isAction("batchPrintCount")){
			return;
		}
		
		boolean isCheck = true;
		// indexOf is case-sensitive, so only lowercase list, print or export skips the bill
		// lookups, and isCheck then stays true.
		if(dataBus.getCurrentAction().indexOf("list")!=-1 || dataBus.getCurrentAction().indexOf("print")!=-1 || dataBus.getCurrentAction().indexOf("export")!=-1){
			// 列表、打印、导出操作不校验单据状态
		}else{
			boolean isExist = getDbService().isExist("business_a3scm_saout_mssql.hasExit",dataBus);
			if(!isExist){
				throw new CodeException("business_a3scm_sainout.nobill", new String[0]);
			}
			isCheck = getDbService().isExist("business_a3scm_saout_mssql.hasChecked",dataBus);
		}
		
	
		if(dataBus.isAction("checkVerify")){
			if(isCheck ){
				throw new CodeException("business_a3scm_sainout.nouncheck", new String[0]);
			}
		}else if(dataBus.isAction("uncheckVerify")){
			if(!isCheck){
				throw new CodeException("business_a3scm_sainout.nocheck", new String[0]);
			}
		}

		// displayInfo is removed from the bus only after every check has passed.
		dataBus.remove("displayInfo");
	}

	public void onFormCreate(AbstractForm f,DataMsgBus bs) {
		f.updateWidgetValue("dDate",DateUtil.firstDayOfMonth(SecurityService.getLoginDate()),bs);
		Prefer.reLoad("U3_ST_AMTPrecision");
		f.storeIntoPageBus("amtprecision", Prefer.get("U3_ST_AMTPrecision"));
	}
}
