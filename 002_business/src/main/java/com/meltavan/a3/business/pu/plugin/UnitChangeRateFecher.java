/*
 * On the "unitChange" action, looks up the conversion rate between a material and the chosen unit
 * and returns it to the form. The query must be configured through the "sqlid" key first.
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**获取该物料与其辅计量的变换率*/
public class UnitChangeRateFecher extends SqlPlugin implements SubmitListener
{
	private SqlInfo sqlid;
	
	@Override
	public void setValue(String columnid, String index)
	{
		if("sqlid".equals(columnid))
		{
			this.sqlid=this.createSqlWithId(index);
		}
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus)
	{
		if(bus.isAction("unitChange"))
		{
			String cUnitGUID=bus.getString("cUnitGUID");
			String cMatGUID=bus.getString("cMatGUID");
			// A missing or empty material ends the action with no return value.
			if("".equals(cMatGUID)||cMatGUID==null)
			{
				return;
			}else
			{
				// The material and then the unit are bound positionally. The trimmed result
				// becomes the form's return value.
				String rate=this.getDbService().getStringResult(sqlid.getPureSql(), new Object[]{cMatGUID,cUnitGUID}).trim();
				form.setReturn(rate);
			}
		}
	}
}
