/*
 * Validates an output VAT invoice form before save, modify and delete. On save, the invoice date
 * must fall within an accounting period, and that period's fields are sent back to the form. A
 * code-and-number pair held by another invoice is rejected. Lines without a material code are
 * dropped, and the others get precision and discount fields. Modify and delete only require that
 * the invoice still exists.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.a3.ftc.tax.service.Util;
import com.meltavan.platform.a3.bill.EncryptBillActionBeforeAfterConductor;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;

/**
 * 开票单据保存、修改、删除前的处理
 *
 */
public class OutPutBillConductor extends EncryptBillActionBeforeAfterConductor {

	/**
	 * Set by doBeforeSave and checkCanUpdateOrDelete before checkInvoiceCode uses it.
	 */
	private DbSvr db;
	
	@Override
	public Map<String, String> initPreference(AbstractForm arg0, DataMsgBus arg1) {
		return null;
	}

	@Override
	public void setValue(String arg0, String arg1) {
		
	}
	
	@Override
	public void doBeforeSave(AbstractForm af, DataMsgBus dmb) {//新增，修改
		db = getDbService();
		
		String invoiceDate =dmb.getString("dInvoiceDate");
		Map m =Util.getTimeMap(db, invoiceDate);
		if(m == null || m.isEmpty()){
			throw new BusinessException("开票日期不在任何会计期间内，不允许保存。");
		}
		dmb.sendout(m);
		//发票代码+发票号码不重复
		String cCode = dmb.getString("cCode");
		String cInvoiceCode =dmb.getString("cInvoiceCode");
		String cGUID = dmb.getString("cGUID");
		checkInvoiceCode(cCode, cInvoiceCode,cGUID);
		String price = "";
		Prefer.reLoad("A3_FTC_Tax_PricePrecision");
		price = Prefer.get("A3_FTC_Tax_PricePrecision");
		List list = dmb.getList("list");
		// A missing line list is an error, while an empty one passes with nothing to fill.
		if(list == null){
			throw new CodeException("ftc_a3tax_output_BILL_EMPTY_LIST_ERR");
		}
		if(list != null && !list.isEmpty()){
			
			for(int i=0; i<list.size(); i++){
				Map m1 = (Map) list.get(i);
				if(m1.get("cMatCode") == null){
					list.remove(m1);
					i--;
				}else{
					m1.put("iAMT_discount", m1.get("iAMT"));//折扣金额
					m1.put("iTax_discount", m1.get("iTax"));//折扣税额
					m1.put("iTotal_discount", m1.get("iTotal"));//折扣合计
					m1.put("iQTYPrcs", m1.get("iPrecision"));//数量小数位
					m1.put("iPricePrcs", price);//单价小数位
					m1.put("iTaxPricePrcs", price);//含税单价小数位
					m1.put("iNumber",i+1);
				}
			}
		}
	}

	/**
	 * 发票代码+发票号码不重复
	 */
	private void checkInvoiceCode(String cCode, String cInvoiceCode, String cGUID) {
		String result = "";
		// A null code matches rows stored with a null or empty code.
		if(cCode == null){
			result = db.getStringResult("select top 1 cGUID from TX_OutputVATInvoice where (cCode is null or cCode = '') and cInvoiceCode = ?",new Object[]{cInvoiceCode});
		}else{
			result = db.getStringResult("select top 1 cGUID from TX_OutputVATInvoice where cCode = ? and cInvoiceCode = ?",new Object[]{cCode,cInvoiceCode});
		}
		// Fails when another invoice holds the pair. For a new invoice without a cGUID, any match
		// fails; when editing, a match with a different cGUID fails.
		if((result != null && cGUID == null) || (result != null && !result.equals(cGUID))){
			throw new BusinessException("发票代码+发票号码不允许重复。");
		}
	}
	
	@Override
	public void doBeforePreparemodify(AbstractForm af, DataMsgBus dmb) {//修改
		checkCanUpdateOrDelete(af,dmb);
	}
	
	@Override
	public void doBeforeDelete(AbstractForm af, DataMsgBus dmb) {//删除
		checkCanUpdateOrDelete(af,dmb);
	}
	
	/**
	 * 判断是否能够修改或者删除
	 */
	private void checkCanUpdateOrDelete(AbstractForm af, DataMsgBus dmb) {
		db = getDbService();
		boolean  isHas = db.isHasResult("select 1 from TX_OutputVATInvoice where cGUID = ?",new Object[]{dmb.getString("cGUID")});
		if(!isHas) throw new CodeException("ftc_a3tax_output.nobill");
	}

}
