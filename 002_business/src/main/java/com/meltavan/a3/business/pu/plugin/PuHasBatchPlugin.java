/*
 * Answers a submit with "true" or "false" depending on whether a named existence query finds rows
 * for the submitted bus values. An inflag of "0" selects check_hasBatch1. Any other value,
 * including a missing one, selects check_hasBatch2.
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 采购选单时判断物料是否有批号
 *
 */
public class PuHasBatchPlugin extends SqlPlugin implements SubmitListener
{

	public void setValue(String arg0, String arg1)
	{
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus)
	{

		/*
		 * 根据表头入库类型，执行不同的SQL语句
		 */
		
		if("0".equals(bus.getString("inflag")))
		{
			if(this.getDbService().isExist("business_a3scm_puin_check.check_hasBatch1",bus))
			{
				// The result goes back to the caller as the string "true" or "false", not as a
				// boolean.
				form.setReturn("true");
			}else
			{
				form.setReturn("false");
			}
		} 
		else
		{
			if (this.getDbService().isExist("business_a3scm_puin_check.check_hasBatch2", bus))
			{
				form.setReturn("true");
			}else
			{
				form.setReturn("false");
			}
		}

	}

}
