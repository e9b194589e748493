/*
 * Checks that line unit prices on a purchase-side document do not exceed each material's maximum
 * purchase price, and checks an authorization password. The SQL that loads document lines is
 * injected through setValue("sql"). The form id chooses which preference switches the price check
 * on. When the check is on and the action is "comparePrice" or "beforeBatchCheck", each line's
 * maximum price is converted to the line's unit and compared. Violations become a message returned
 * to the form, or an exception for batch checks. The "verify" action compares a password against a
 * preference.
 */
package com.meltavan.a3.business.scm.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Title: 购销存系列>>判断报价是否大于最高进价<br>
 * Description: 根据前台选择数据，完成判断价格非法后的进行的操作<br>
 * </p>
 **/
public class ComPareMaxPricePlugin extends SqlPlugin implements 	SubmitListener {
	
	/**
	 * Set only through setValue with key "sql". It must be set before a price check runs.
	 */
	private String sql = null;

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msg) {
		
		//判断该模块是否主控最高进价
		String nodeName = "";
		String a3_id="";
		String formID = form.getId();
		// An unmatched form id leaves the preference key empty and the node name blank. The node
		// name is used only in the batch-check error.
		if (formID.contains("business_a3scm_puin_form")) { // 进货单
			a3_id = "A3_SC_HighPrice_puIn";
			nodeName = "进货";
		} else if(formID.contains("business_a3scm_puout_form")){  // 采购退货
			a3_id = "A3_SC_HighPrice_puOut";
			nodeName = "采购退货";
		} else if(formID.contains("business_a3scm_csepuin_form")){  // 受托代销进货
			a3_id = "A3_SC_HighPrice_CSEPUIn";
			nodeName = "受托代销进货";
		} else if(formID.contains("business_a3scm_csepureturn_form")){  // 受托代销退货
			a3_id = "A3_SC_HighPrice_CSEPUReturn";
			nodeName = "受托代销退货";
		}
		
		if ("y".equalsIgnoreCase(Prefer.get(a3_id)) && (msg.isAction("comparePrice")|| msg.isAction("beforeBatchCheck"))) {// 判断报价是否大于最高进价
				
				// Loads the lines of the document whose cGUID is in the request.
				List<Map> list = this.getDbService().getListResult(this.sql,new Object[] { msg.getValue("cGUID") });
				
				StringBuffer exceptionStr = new StringBuffer();
				for (Object obj : list ) {
					
					// Lines lacking either a maximum price or a unit price are skipped entirely.
					if (((Map) obj).get("imaxprice")!= null && !"".equals(((Map) obj).get("imaxprice").toString()) && null != ((Map) obj).get("iUnitPrice")  && !"".equals(((Map) obj).get("iUnitPrice").toString())){
						// 报价
						BigDecimal iUnitPrice = new BigDecimal(((Map) obj).get("iUnitPrice").toString());
						//换算率
						BigDecimal iChangeRate = new BigDecimal(((Map) obj).get("iChangeRate").toString());
						if (MathUtil.getBigDecimal(iChangeRate).compareTo(new BigDecimal(0)) == 0){
							throw new CodeException("a3scm_puin_grid.isZore", new String[0]);
						}
						
						//主单位换算率
						BigDecimal iPuChangeRate = new BigDecimal(((Map) obj).get("iPuChangeRate").toString()); 
						// 最高进价
						BigDecimal iMaxPirce = new BigDecimal(((Map) obj).get("imaxprice").toString()).multiply(iChangeRate).divide(iPuChangeRate, RoundingMode.HALF_UP);
						//验证最高进价
						if (OutputFormatPlugin.compare(iUnitPrice, iMaxPirce, "price") == 1){						
							int point = Integer.valueOf(OutputFormatPlugin.getPreferValue("U3_ST_PricePrecision"));

							exceptionStr.append(((Map) obj).get("cMatName").toString());
							exceptionStr.append("[");
							exceptionStr.append(((Map) obj).get("cMatCode").toString());
							exceptionStr.append("]");
							exceptionStr.append(" 价格为");
							exceptionStr.append(OutputFormatPlugin.getFmStringWithScale(iUnitPrice,point));
							exceptionStr.append("（每" + ((Map) obj).get("cUnitName").toString() + "）");
							exceptionStr.append("超过最高进价");
							exceptionStr.append(OutputFormatPlugin.getFmStringWithScale(iMaxPirce,point));
							exceptionStr.append("（每" + ((Map) obj).get("cUnitName").toString() + "）");
							exceptionStr.append("\n\n");
						}
					}
				}
				
				String str = exceptionStr.toString();
				if (!"".equals(str)) {
					if(msg.isAction("beforeBatchCheck")) {  
						// Batch checks fail the whole batch on any violation instead of returning
						// the per-line message.
						throw new CodeException("business_a3scm_puinlist.beforeBatchCheckOverMaxPrice" , new String[]{nodeName});
					}
					// Drops the trailing "\n\n" of the last entry. An empty result string means
					// every checked line is within its maximum.
					str = str.substring(0, exceptionStr.length()-2);
				}
				
				form.setReturn(str);
		} else if (msg.isAction("verify")) {
				// The request names which preference holds the expected password. A missing
				// password or preference yields "norights".
				String rightsStr = msg.getString("superRightType");
				String superRightsStr = Prefer.get(rightsStr);
				String superRights = msg.getValue("cAuthPwd") == null ? null : msg.getValue("cAuthPwd").toString();
				if(superRights != null && superRightsStr != null && superRights.equals(superRightsStr)){
					form.setReturn("pass");
				} else {
					form.setReturn("norights");
				}
		} 
	}

	@Override
	public void setValue(String key, String value) {
		if ("sql".equals(key)) {
			this.sql = value;
		}
	}
}
