/*
 * Sets the form return to "cannot" when settlement bills exist and any row from the
 * changeSettleAssist query still has a nonzero balanceQTY. It throws nothing, so the caller
 * decides what that return means.
 */
package com.meltavan.a3.business.pu.csesettle.util.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 类名称: ChangeSettleAssistPlugin   <br>
 * 功能描述： 修改结算依据的时候，判断结算余额是否为0，若不为0，不允许修改 <br>
 */
public class ChangeSettleAssistPlugin extends SqlPlugin implements
		SubmitListener {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
		// 判断表PU_CSESettleBill中是否已经录入数据
		// 若已经录入，则修改结算依据后对已录入的情况进行判断
		if(getDbService().getNumberResult("select count(*) from PU_CSESettleBill", new Object[]{}).intValue() != 0) {
			List<Object> list = (List<Object>) getDbService().queryForList("business_a3scm_CSESettleUtil.changeSettleAssist", msgBus);
			for(Object o : list){
				Map m = (Map) o;
				// compareTo is used rather than equals, so a balance of 0.00 counts as zero
				// whatever its scale.
				if(MathUtil.getBigDecimal(m.get("balanceQTY")).compareTo(new BigDecimal(0)) != 0){
					form.setReturn("cannot");
				}
			}
		}
	}

	@Override
	public void setValue(String arg0, String arg1) {
		
	}

}
