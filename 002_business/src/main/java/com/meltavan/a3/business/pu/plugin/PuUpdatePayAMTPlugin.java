/*
 * On the "updatePayAMT" action, with a non-empty supplier, queries the actual payment amount for
 * that supplier. The result goes into the iPayAMT widget. A null result clears the widget.
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 根据供应商带出实际付款金额
 */
public class PuUpdatePayAMTPlugin extends SqlPlugin implements SubmitListener
{

	@Override
	public void setValue(String key, String val)
	{
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus)
	{
		if(bus.isAction("updatePayAMT"))
		{
			String cSupGUID=bus.getString("cSupGUID");
			if(cSupGUID!=null&&!"".equals(cSupGUID))
			{
				Number n;
				n=this.getDbService().queryForNumber("business_a3scm_puin_util.updatePayAMT", bus);
				if(n==null)
				{
					form.updateWidgetValue("iPayAMT","");
				}
				else
				{
					// The scale comes from U3_ST_AMTPrecision and falls back to 6 when that
					// preference is null. A non-numeric preference would throw
					// NumberFormatException.
					form.updateWidgetValue("iPayAMT", OutputFormatPlugin.getFmStringWithScale(n,OutputFormatPlugin.getPreferValue("U3_ST_AMTPrecision")==null?6:Integer.valueOf(OutputFormatPlugin.getPreferValue("U3_ST_AMTPrecision"))),bus);
				}
			}
		}
	}

}
