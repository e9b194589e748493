/*
 * Runs pre-check and pre-uncheck checks for sales bills and sales returns and gathers the warnings
 * into one message. It flags lines priced below their lowest sale price, customers whose
 * receivables plus this bill pass the credit limit, and receivable ages beyond the credit period.
 * Batch checks throw a short reason at the first failing group. A single action returns the
 * message with an iSuper flag and a prompt to continue. Each query's SQL comes from a setValue key
 * and must be set before its step runs.
 */
package com.meltavan.a3.business.sa.util.fetcher;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaLowPrcCustCreVerifyPlugin extends SqlPlugin implements SubmitListener{
	
	private SqlInfo siGetCustCred;			//获取客户信用限额，信用期
	private SqlInfo siGetLowPrice;			//销售价比最低售价低的物品
	private SqlInfo siGetLgstAge;			//账期最大已等于最大天数物品
	private SqlInfo siGetDebtAMT;			//获取客户应收账款
	private SqlInfo siGetCurrTotal;			//本单金额（未使用）
	private SqlInfo siGetSumTotal;			//本单金额（合计）
	public void setValue(String k, String v) {
		if("get_CustCred".equals(k)){
			siGetCustCred = this.createSqlWithId(v);
		} else if("get_LowPrice".equals(k)){
			siGetLowPrice = this.createSqlWithId(v);
		} else if("get_LgstAge".equals(k)){
			siGetLgstAge = this.createSqlWithId(v);
		} else if("get_DebtAMT".equals(k)){
			siGetDebtAMT = this.createSqlWithId(v);
		} else if("get_CurrTotal".equals(k)){
			siGetCurrTotal = this.createSqlWithId(v);
		} else if("get_SumTotal".equals(k)){
			siGetSumTotal = this.createSqlWithId(v);
		}
	}
	
	// 审核前校验最低售价、客户信用额度和信用期
	public void doSubmitAction(AbstractForm form, DataMsgBus dataBus) {
		DbSvr db = this.getDbService();
		String msg = "";
		String formid = "";		//销售单、销售退货单标识
		BigDecimal iLowPrice = BigDecimal.ZERO;
		BigDecimal iUnitPrice = BigDecimal.ZERO;
		
		String id = form.getId();
		// saout gives saOut, otherwise sain gives saIn, and a match at the very start of the id
		// does not count. With neither, formid stays empty and the credit steps are skipped.
		if (id.indexOf("saout") > 0) {
			formid = "saOut";
		} else if (id.indexOf("sain") > 0) {
			formid = "saIn";
		}

		//-----精度设置----------
		Prefer.reLoad("U3_ST_PricePrecision");
		// Both precision preferences must be numeric text, because parseInt throws
		// NumberFormatException otherwise.
		int pricescale = Integer
				.parseInt(Prefer.get("U3_ST_PricePrecision"));
		Prefer.reLoad("U3_ST_AMTPrecision");
		int amtscale = Integer.parseInt(Prefer
				.get("U3_ST_AMTPrecision"));
		
		//---业务流程中可设置参数  A3_SC_LowPrice_-----
		String prefervalue = Prefer.get("A3_SC_LowPrice_" + formid);
		// The lowest-price check needs the per-form preference to be y and a check action; uncheck
		// never runs it.
		if("y".equalsIgnoreCase(prefervalue) && (dataBus.isAction("beforecheck") || dataBus.isAction("beforeBatchCheck"))){
			List<Map> lstMap = db.executeQuery(siGetLowPrice.getEso(dataBus));
			if(lstMap != null && !lstMap.isEmpty()){
				for(Map m : lstMap){
					if(m.get("iLowPrice") != null){
						iLowPrice = new BigDecimal(m.get("iLowPrice").toString());
						iUnitPrice = new BigDecimal(m.get("iUnitPrice").toString());
						// A line is reported when its lowest price exceeds its unit price, for
						// example 10.00 against 9.50. Equal prices pass.
						if(iLowPrice.compareTo(iUnitPrice) > 0){
							//销售价格低于最低售价。
							msg = msg  + "● 物品 ["+m.get("cMatCode")+"]"+m.get("cMatName")+" 每"+m.get("cUnitName").toString()+"销售价格为" +OutputFormatPlugin.getFmStringWithScale(iUnitPrice, pricescale) +"，低于最低售价"+OutputFormatPlugin.getFmStringWithScale(iLowPrice,pricescale) + "。\n\n";
						}
					}
				}
			}
			
			// In batch mode the detailed text is dropped and a short reason is thrown, which ends
			// the whole validation.
			if(dataBus.isAction("beforeBatchCheck")){
				if(msg.length() > 0){
					throw new CodeException("business_a3scm_sainout.beforeBatchCheck",new String[]{"销售价格低于最低售价。"});
				}
			}
			
		}

		//-----------判断是否超过客户信用额度---------------
		
		if((dataBus.isAction("beforecheck") || dataBus.isAction("beforeBatchCheck")) && "saOut".equalsIgnoreCase(formid) 
				|| (dataBus.isAction("beforeuncheck") || dataBus.isAction("beforeBatchUncheck")) && "saIn".equalsIgnoreCase(formid)){
			// Reached for checks on sales bills and unchecks on sales returns, because && binds
			// before ||. Mode 0 turns credit control off, 1 or 3 tests the limit, and 2 or 3 tests
			// the period.
			Prefer.reLoad("A3_SC_CustCredit");
			String creditconstrol = Prefer.get("A3_SC_CustCredit"); //客户信用控制类型
			if (!creditconstrol.equalsIgnoreCase("0")) {
				List<Map> custcredit = db
						.executeQuery(siGetCustCred.getEso(dataBus));
			
				if(custcredit != null && !custcredit.isEmpty()){
					Map m = custcredit.get(0);
					if( m.get("iCreLimit") != null && (creditconstrol.equalsIgnoreCase("1") || creditconstrol.equalsIgnoreCase("3"))){
						List<Map> mpList = db.executeQuery(siGetDebtAMT.getEso(dataBus));
						List<Map> mpCurrList = db.executeQuery(siGetSumTotal.getEso(dataBus));

						BigDecimal iSumAMT = BigDecimal.ZERO;
						if(mpList != null && !mpList.isEmpty()){
							iSumAMT = MathUtil.toBigDecimal(mpList.get(0).get("iDebtAMT"));
						}
						
						//本单金额（合计）
						BigDecimal iCurrTotal = BigDecimal.ZERO;
						if(mpCurrList != null && !mpCurrList.isEmpty()){
							iCurrTotal = MathUtil.toBigDecimal(mpCurrList.get(0).get("iSumTotal"));
						}
						// Example: a limit of 10000, receivables of 8000 and this bill at 2500 sum
						// to 10500, compare returns negative, and a warning is added.
						BigDecimal iCreLimit = MathUtil.toBigDecimal(m.get("iCreLimit"));
						if("saOut".equalsIgnoreCase(formid)) {
							// 比较：如果客户信用额度 < (应收账款+本单金额) 
							if( OutputFormatPlugin.compare(iCreLimit, iSumAMT.add(iCurrTotal),"curr") < 0 ){
								//客户超过信用额度
								msg = msg  + "● 客户应收账款为"+OutputFormatPlugin.getFmStringWithScale(iSumAMT,amtscale)+"，加上本单金额"+OutputFormatPlugin.getFmStringWithScale(iCurrTotal,amtscale)+"后将大于客户的信用额度"+OutputFormatPlugin.getFmStringWithScale(iCreLimit,amtscale)+"。\n\n";
							}
						} else {
							// Returns are tested with the same sum; only the wording differs.
							if( OutputFormatPlugin.compare(iCreLimit, iSumAMT.add(iCurrTotal),"curr") < 0 ){
								msg = msg  + "● 客户应收账款为"+OutputFormatPlugin.getFmStringWithScale(iSumAMT,amtscale)+"，加上本单金额的绝对值"+OutputFormatPlugin.getFmStringWithScale(iCurrTotal,amtscale)+"后将大于客户的信用额度"+OutputFormatPlugin.getFmStringWithScale(iCreLimit,amtscale)+"。\n\n";
							}
						}
						
						// Only a batch check throws here. beforeBatchUncheck collects the message
						// the way a single action does.
						if(dataBus.isAction("beforeBatchCheck")){
							if(msg.length() > 0){
								throw new CodeException("business_a3scm_sainout.beforeBatchCheck",new String[]{"超过客户信用额度。"});
							}
						}
					}
					
					// The credit period applies only to sales bills, even when this block was
					// entered for a return uncheck.
					if(m.get("iCreDate") != null && (creditconstrol.equalsIgnoreCase("2") || creditconstrol.equalsIgnoreCase("3")) && "saOut".equalsIgnoreCase(formid)){
						List<Map> mpList = db.executeQuery(siGetLgstAge.getEso(dataBus));
						if(mpList != null && !mpList.isEmpty()){
							// iCreDate must come back as a Short for this cast. iAge must be a
							// whole number, since its BigDecimal text goes through parseInt.
							Short iCreDate = (Short) m.get("iCreDate");
							String strMinAge= MathUtil.toBigDecimal(mpList.get(0).get("iAge")).toString();
							int iMinAge = Integer.parseInt(strMinAge);
							// Example: a 30-day period with an iAge of 45 adds a warning, while an
							// iAge of exactly 30 passes.
							if(iMinAge > iCreDate){
								msg = msg  + "● 客户存在应收账期为"+iMinAge+"天的应收账款，账期已超过客户信用期（"+iCreDate+"天）。\n\n";
							}
							
							if(dataBus.isAction("beforeBatchCheck")){
								if(msg.length() > 0){
									throw new CodeException("business_a3scm_sainout.beforeBatchCheck",new String[]{"超过客户信用期。"});
								}
							}
						}
					}
				}
			}
		}
		
		//当前登录用户是否有超级审核权
		if(msg.length() > 0){
			//销售单、销售退货单都要可以超级审核、反超级审核[超级审核标志]
			if(dataBus.isAction("beforecheck")){
				// iSuper is 1 when the super-right preference has any value, and 0 when it is null
				// or empty.
				prefervalue = "1";			//默认，都可以超级审核
				Prefer.reLoad("A3_SC_SuperRight_sa");
				String valueright = Prefer.get("A3_SC_SuperRight_sa");
				Map m = new HashMap();
				m.put("msg", msg+"继续审核吗？");
				if(valueright == null || valueright.length() == 0){
					prefervalue = "0";		//登录用户没有超级审核的权限
				}
				m.put("iSuper", prefervalue);
				form.setReturn(m);
			} else {
				//反审核有信息时
				prefervalue = "1";			//默认，都可以超级审核
				Prefer.reLoad("A3_SC_SuperRight_sa");
				String valueright = Prefer.get("A3_SC_SuperRight_sa");
				Map m = new HashMap();
				m.put("msg", msg+"继续反审核吗？");
				if(valueright == null || valueright.length() == 0){
					prefervalue = "0";		//登录用户没有超级审核的权限
				}
				m.put("iSuper", prefervalue);
				form.setReturn(m);
			}
		}
	}
	
}
