/*
 * Runs a customer credit check before single or batch check and uncheck of a settlement bill,
 * controlled by the A3_SC_CustCredit preference. setValue binds the four queries by SQL id.
 * doSubmitAction reads the customer's credit limit and credit days, then compares them with unpaid
 * receivables plus this bill's total and with the age returned by the age query, building a
 * warning text. Batch check stops with an exception on any breach. Other actions return the text
 * and a permission flag to the form for the user to confirm.
 */
package com.meltavan.a3.business.scmcssettle.plugin;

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

public class CustCreVerifyPlugin extends SqlPlugin implements SubmitListener {

	private SqlInfo siGetCustCred;// 基本信息
	private SqlInfo siGetLgstAge;// 出库单库龄信息
	private SqlInfo siGetDebtAMT;// 未折扣累计应收账款
	private SqlInfo siGetSumTotal;// 本单金额
	
	/**
	 * Keys that do not match leave their field null. siGetCustCred is used whenever the preference
	 * is not "0", and the other three only in the modes that need them.
	 */
	@Override
	public void setValue(String key, String value) {
		 if("get_CustCred".equals(key)){
			siGetCustCred=createSqlWithId(value);
	   	 }else if("get_LgstAge".equals(key)){
	   		 siGetLgstAge=createSqlWithId(value);
	   	}else if("get_DebtAMT".equals(key)){
	   		siGetDebtAMT=createSqlWithId(value);
	   	}else if("get_SumTotal".equals(key)){
	   		siGetSumTotal=createSqlWithId(value);
	   	}		
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
		DbSvr ds = this.getDbService();
		
		String msg = "";
		
		if (msgBus.isAction("beforecheck")||msgBus.isAction("beforeBatchCheck")||msgBus.isAction("beforeuncheck")||msgBus.isAction("beforeBatchUncheck")){
			Prefer.reLoad("A3_SC_CustCredit");
			String custcred = Prefer.get("A3_SC_CustCredit");
			// Modes: "0" skips everything, "1" checks the credit limit only, "2" the credit period
			// only, and "3" both. Any other non-zero value reads the customer row but runs neither
			// check.
			if (!custcred.equalsIgnoreCase("0")){
				List<Map> lCustCred = ds.executeQuery(siGetCustCred.getEso(msgBus));
				if (lCustCred != null && !lCustCred.isEmpty()) {
					// 获取客户基本档案信息
					Map mCustCred = lCustCred.get(0);

					if (mCustCred.get("iCreLimit") != null){
						// 判断信用检验
						if (custcred.equalsIgnoreCase("1")
								|| custcred.equalsIgnoreCase("3")) {
							// 未折扣累计应收账款
							List<Map> DebtAMT = ds.executeQuery(siGetDebtAMT.getEso(msgBus));
							// 本单金额
							List<Map> SumTotal = ds.executeQuery(siGetSumTotal.getEso(msgBus));
							// A missing row counts as zero, so a customer with no receivables is
							// judged on this bill's total alone.
							BigDecimal amount = BigDecimal.ZERO;
							if (DebtAMT != null && !DebtAMT.isEmpty()) {
								amount = MathUtil.toBigDecimal(DebtAMT.get(0).get("iDebtAMT"));
							}
							BigDecimal i = BigDecimal.ZERO;
							if (SumTotal != null && !SumTotal.isEmpty()) {
								i = MathUtil.toBigDecimal(SumTotal.get(0).get("iSumTotal"));
							}
							BigDecimal amount2 = MathUtil.toBigDecimal(mCustCred.get("iCreLimit"));
							// Example: limit 10000, receivables 8000 and bill 2500 give 10500, so
							// compare is below zero and a line is added. A total of exactly 10000
							// adds nothing.
							if (OutputFormatPlugin.compare(amount2, amount.add(i), "curr")<0) {
								msg = msg
										+ "● 客户应收账款为"
										+ OutputFormatPlugin.getFmBdAMT(amount)
										+ "，加上本单金额"
										+ OutputFormatPlugin.getFmBdAMT(i)
										+ "后将大于客户的信用额度"
										+ OutputFormatPlugin.getFmBdAMT(amount2)
										+ "。\n\n";
							}
						}
					}

					// For batch check, any credit-limit message aborts the whole action here, so
					// the credit-period query never runs.
					if (msgBus.isAction("beforeBatchCheck") && msg.length() > 0){
						throw new CodeException("business_a3scm_cssettle.beforeBatchCheck", new String[]{"超过客户信用额度。"});	
					}
					if (mCustCred.get("iCreDate") != null){
						// 判断信用期检验
						if (custcred.equalsIgnoreCase("2")
							|| custcred.equalsIgnoreCase("3")) {
							// 账龄
							List<Map> Age = ds.executeQuery(siGetLgstAge
									.getEso(msgBus));
							if (Age != null && !Age.isEmpty()) {
								Map iAge_map = Age.get(0);
								// Example: credit days 30 and age 45 give 45 > 30, so a line
								// naming 45 and 30 days is appended. An age of 30 adds nothing.
								Short iAge_s = (Short) mCustCred.get("iCreDate");
								int iAge = Integer.parseInt(MathUtil.toBigDecimal(iAge_map.get("iAge")).toString());
								if (iAge > iAge_s) {
									msg = msg + "● 客户存在应收账期为"
											+ iAge
											+ "天的应收账款，账期已超过客户信用期（"
											+ iAge_s + "天）。\n\n";
								}
							}
						}
					}

					// In batch check, text here can only come from the period check, since a limit
					// breach has already thrown.
					if (msgBus.isAction("beforeBatchCheck") && msg.length() > 0){
						throw new CodeException("business_a3scm_cssettle.beforeBatchCheck", new String[]{"超过客户信用期。"});	
					}
				}
			}
		}
		
		// Both messages go into one prompt. iSuper is "1" when the A3_SC_SuperRight_sa preference
		// has any value and "0" when it is null or empty.
		if (msg.length() > 0) {

			String iSuper = "1";
			// 是否有权限处理
			Prefer.reLoad("A3_SC_SuperRight_sa");
			String superRight = Prefer.get("A3_SC_SuperRight_sa");
			Map<String, String> m = new HashMap<String, String>();
			// Only single check gets the check wording. Every other action that reaches here,
			// including batch uncheck, gets the uncheck wording.
			if (msgBus.isAction("beforecheck")){
				m.put("msg", msg + "继续审核吗？");
			}else{
				m.put("msg", msg + "继续反审核吗？");
			}
			if (superRight == null || superRight.length() == 0) {
				iSuper = "0";
			}
			m.put("iSuper", iSuper);
			form.setReturn(m);

			return;
		}
		
	}

}
