/*
 * Runs before a sales-out or sales-return bill is checked or unchecked and collects warnings:
 * lines priced below their lowest sale price, a customer whose receivables plus this bill exceed
 * the credit limit, and receivables older than the credit period. setValue binds the SQL
 * statements from configuration keys before doSubmitAction runs them. In batch actions a warning
 * throws a CodeException that stops the action. In single actions the collected messages go back
 * to the form through setReturn, with a prompt to continue and an iSuper flag read from a
 * preference.
 */
package com.meltavan.a3.business.csout.fetcher;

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

public class CsOutLowPrcCustCreVerifyPlugin extends SqlPlugin implements SubmitListener{
	private SqlInfo siGetCustCred;
	private SqlInfo siGetLowPrice;
	private SqlInfo siGetLgstAge;
	private SqlInfo siGetDebtAMT;
	private SqlInfo siGetCurrTotal;
	private SqlInfo siGetSumTotal;
	/**
	 * Binds each known configuration key to its SQL statement; other keys are ignored, and a key
	 * that never arrives leaves its field null.
	 */
	public void setValue(String key, String value) {
		if ("get_CustCred".equals(key)) { 
			this.siGetCustCred = this.createSqlWithId(value);
		} else if ("get_LowPrice".equals(key)) {
			this.siGetLowPrice = this.createSqlWithId(value);
		} else if ("get_LgstAge".equals(key)) {
			this.siGetLgstAge = this.createSqlWithId(value);
		} else if ("get_DebtAMT".equals(key)) {
			this.siGetDebtAMT = this.createSqlWithId(value);
		} else if ("get_SumTotal".equals(key)) {
			this.siGetSumTotal = this.createSqlWithId(value);
		}
	}
	public void doSubmitAction(AbstractForm form, DataMsgBus dmb) {
		DbSvr db=this.getDbService();
		String sMsg="";
		
		String billType="";
		// The bill type comes from the form id: an id containing "csout" after its first character
		// gives csOut, one containing "csreturn" gives cSReturn, and otherwise billType stays
		// empty and the credit block below is skipped.
		String formId=form.getId();
		if(formId.indexOf("csout")>0)
			billType="csOut";
		else if(formId.indexOf("csreturn")>0)
			billType="cSReturn";
		
		// The low-price check runs only on check actions, and only when this bill type's
		// preference is "y", ignoring case.
		if ("y".equalsIgnoreCase(Prefer.get("A3_SC_LowPrice_"+billType))&&(dmb.isAction("beforecheck")||dmb.isAction("beforeBatchCheck"))) {
			List<Map> lListLowPrice=db.executeQuery(siGetLowPrice.getEso(dmb));
			BigDecimal bLowPrice,bUPrice;
			if(lListLowPrice!=null && ! lListLowPrice.isEmpty())
			for (Map map : lListLowPrice) {
				if(map.get("iLowPrice")!=null){
					// Lines without iLowPrice are skipped; a line is flagged when its lowest price
					// is above its unit price, e.g. lowest 10.00 against unit 9.50 gives a
					// message, while equal prices do not.
					bLowPrice=new BigDecimal(map.get("iLowPrice").toString());
					bUPrice=new BigDecimal(map.get("iUnitPrice").toString());
					if(bLowPrice.compareTo(bUPrice)>0){
						sMsg=sMsg+"● 物品 ["+map.get("cMatCode")+"]"+map.get("cMatName")+" 每"+map.get("cUnitName").toString()+"销售价格为"+OutputFormatPlugin.getFmBdPrice(bUPrice)+"，"+"低于最低售价"+OutputFormatPlugin.getFmBdPrice(bLowPrice)+"。"+"\n\n";
					}
				}
			}
			// A batch check fails at once on any low-price line; a single check keeps the message
			// so the user can be asked later.
			if (dmb.isAction("beforeBatchCheck") && sMsg.length()>0) {
				throw new CodeException("business_a3scm_sainout.beforeBatchCheck", new String[] { "销售价格低于最低售价。" });
			}
		}
		// 出库单在审核时、退货单在反审核时检查客户信用
		if((dmb.isAction("beforecheck")||dmb.isAction("beforeBatchCheck")) && "csOut".equalsIgnoreCase(billType)
				|| (dmb.isAction("beforeuncheck")||dmb.isAction("beforeBatchUncheck")) && "cSReturn".equalsIgnoreCase(billType)){
		
			List<Map> lListCustCred;
			List<Map> lListDebtAMT;
			List<Map> lListSumTotal;
			List<Map> lListLgstAge;
			
			// The credit-monitor preference is reloaded before it is read, so a changed setting
			// takes effect; "0" turns the credit checks off, "1" and "3" check the limit, and "2"
			// and "3" check the credit period.
			Prefer.reLoad("A3_SC_CustCredit");
			String sCustCredMoni=Prefer.get("A3_SC_CustCredit");
			if(!sCustCredMoni.equalsIgnoreCase("0")){
				lListCustCred=db.executeQuery(siGetCustCred.getEso(dmb));
				if(lListCustCred!=null && ! lListCustCred.isEmpty()){
					// Only the first row of the credit query is used; a null iCreLimit skips the
					// limit check, but the period check further down still runs.
					Map custCred=lListCustCred.get(0);//查询出客户的信用
					if(custCred.get("iCreLimit")!=null){
						if(sCustCredMoni.equalsIgnoreCase("1") || sCustCredMoni.equalsIgnoreCase("3")){
							lListDebtAMT=db.executeQuery(siGetDebtAMT.getEso(dmb));//查询出客户的应收账款
							lListSumTotal=db.executeQuery(siGetSumTotal.getEso(dmb));//查询出本单合计
							//查询出客户的应收账款
							BigDecimal iDebtAMT=BigDecimal.ZERO;
							if(lListDebtAMT!=null && ! lListDebtAMT.isEmpty())
								iDebtAMT=MathUtil.toBigDecimal(lListDebtAMT.get(0).get("iDebtAMT"));

							//查询出本单合计
							BigDecimal iSumTotal=BigDecimal.ZERO;
							if(lListSumTotal!=null && ! lListSumTotal.isEmpty())
								iSumTotal=MathUtil.toBigDecimal(lListSumTotal.get(0).get("iSumTotal"));

							//客户信用额度
							BigDecimal iCreLimit=MathUtil.toBigDecimal(custCred.get("iCreLimit"));

							if("csOut".equalsIgnoreCase(billType)){
								// Flags when receivables plus the bill total exceed the limit
								// under compare with "curr"; e.g. limit 1000, debt 800 and bill
								// 300 give 1100, above 1000, so a message is added. The return
								// branch uses the same test with wording about the absolute value.
								if(OutputFormatPlugin.compare(iCreLimit, iDebtAMT.add(iSumTotal), "curr")<0) {
									sMsg=sMsg+"● 客户应收账款为"+OutputFormatPlugin.getFmBdAMT(iDebtAMT)+"，"+"加上本单金额"+
											OutputFormatPlugin.getFmBdAMT(iSumTotal)+"后将大于客户的信用额度"+OutputFormatPlugin.getFmBdAMT(iCreLimit)+"。"+"\n\n";
								}
							}else{ //红字退货单
								if(OutputFormatPlugin.compare(iCreLimit, iDebtAMT.add(iSumTotal), "curr")<0) {
									sMsg=sMsg+"● 客户应收账款为"+OutputFormatPlugin.getFmBdAMT(iDebtAMT)+"，"+"加上本单金额的绝对值"+
											OutputFormatPlugin.getFmBdAMT(iSumTotal)+"后将大于客户的信用额度"+OutputFormatPlugin.getFmBdAMT(iCreLimit)+"。"+"\n\n";
								}
							}
						}
					}
					// Batch check and batch uncheck both stop here if any message has been
					// collected so far.
					if (!(dmb.isAction("beforeBatchCheck") || dmb.isAction("beforeBatchUncheck"))) {
					} else if (sMsg.length() > 0) {
						throw new CodeException(
								"business_a3scm_sainout.beforeBatchCheck",
								new String[] { "超过客户信用额度。" });
					}
					//超期
					if(billType.equalsIgnoreCase("csOut") && custCred.get("iCreDate")!=null){
						if(sCustCredMoni.equalsIgnoreCase("2") || sCustCredMoni.equalsIgnoreCase("3")){//信用期
							lListLgstAge=db.executeQuery(siGetLgstAge.getEso(dmb));
							if(lListLgstAge!=null && ! lListLgstAge.isEmpty()){
								//客户信用期
								Short iCreDate=(Short)custCred.get("iCreDate");
								//客户出现的最大日期
								int iAge=Integer.parseInt(MathUtil.toBigDecimal(lListLgstAge.get(0).get("iAge")).toString());
								// E.g. an oldest receivable of 45 days against a 30-day credit
								// period adds a message; 30 against 30 does not.
								if(iAge>iCreDate)
									sMsg=sMsg+"● 客户存在应收账期为"+iAge+"天的应收账款，账期已超过客户信用期（"+iCreDate.toString()+"天）。"+"\n\n";
							}
						}
					}
					// Only a batch check throws on the credit-period message; a batch uncheck goes
					// on to the return map.
					if (!(dmb.isAction("beforeBatchCheck"))) {
					} else if (sMsg.length() > 0) {
						throw new CodeException(
								"business_a3scm_sainout.beforeBatchCheck",
								new String[] { "超过客户信用期。" });
					}
				}
			}
		}
		
		// Remaining messages go back for confirmation: the prompt asks whether to continue
		// checking for beforecheck and whether to continue unchecking otherwise. iSuper is "1"
		// when the super-right preference has a value and "0" when it is null or empty.
		if(sMsg.length()>0){
			String iSuper="1",sSuperRight;
			Prefer.reLoad("A3_SC_SuperRight_sa");
			sSuperRight=Prefer.get("A3_SC_SuperRight_sa");
			Map returnMap = new HashMap();
			if(dmb.isAction("beforecheck"))
				returnMap.put("msg", sMsg+"继续审核吗？");
			else
				returnMap.put("msg", sMsg+"继续反审核吗？");
							
			if(sSuperRight==null || sSuperRight.length()==0)
				iSuper="0";

			returnMap.put("iSuper",iSuper);
			form.setReturn(returnMap);
		}
	}
}
