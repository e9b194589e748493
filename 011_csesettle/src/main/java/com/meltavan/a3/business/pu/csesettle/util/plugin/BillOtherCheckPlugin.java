/*
 * Stops a settlement bill from being submitted in two cases: the current settlement-basis
 * preference no longer matches the basis stored on the bill, or a linked adjustment document is
 * already audited. Each failure throws a CodeException, so reaching the end of doSubmitAction
 * means the submit may go on.
 */
package com.meltavan.a3.business.pu.csesettle.util.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

/**
 * 类名称：BillOtherCheckPlugin <br>
 * 功能描述：根据结算票据的获取结算依据方式对结算依据改变后相关票据审核状态检查  <br>
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BillOtherCheckPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String cGUIDstr = bus.getString("cGUID");
		//1.检查结算配置中结算依据是否被改变
		//当前结算依据
		Prefer.reLoad("A3_SC_CSESettle_Basis");
		String preBasis = Prefer.get("A3_SC_CSESettle_Basis");
		// A preference of "0" maps to fromIn, and any other value, including null, maps to
		// fromOut.
		String settleBasis = "0".equalsIgnoreCase(preBasis) ? "fromIn" : "fromOut";
		//结算票据依据
		String settleasist = getDbService().getStringResult("select iSettleAssist from PU_CSESettleBill where cGUID = ?", new Object[]{cGUIDstr});
		
		// A bill stored with 0 must still be fromIn and one stored with 1 must still be fromOut.
		// Any other stored value, such as null, passes this check.
		if ("0".equals(settleasist)) {
			if ("fromOut".equals(settleBasis)) {
				throw new CodeException("business_a3scm_CSESettle_util.settleBasisHasChanged", new String[0]);
			}
		} else if ("1".equals(settleasist)) {
			if ("fromIn".equals(settleBasis)) {
				throw new CodeException("business_a3scm_CSESettle_util.settleBasisHasChanged", new String[0]);
			}
		}

		//2.检查关联的调整单是否已审核
		List list = getDbService().getListResult("select cDMainID from CO_RelationDetail where cSMainID=?", new Object[]{cGUIDstr});
		if (list == null) {
			return;
		}
		
		for (Object o : list) {
			Map<String,Object> map = (Map<String,Object>)o;
			// Each linked cDMainID is looked up in IA_Adjust, and an audit status of 1 on any one
			// of them stops the submit.
			int t = getDbService().getNumberResult("select iAuditStatus from IA_Adjust where cguid=?", new Object[]{map.get("cDMainID")}).intValue();
			if(t == 1){
				throw new CodeException("business_a3scm_CSESettle_bill.adjustBillHasChecked", new String[0]);
			}
		}
	}

	@Override
	public void setValue(String arg0, String arg1) {

	}

}
