/*
 * On submit, runs the configured "sql" with the bus cGUID as its only parameter. If there are no
 * rows, it throws sa_PromRule.overdateRecord, which stops the submit.
 */
package com.meltavan.a3.business.promrule.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.Map;

public class CheckcGUIDIsExistPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * Holds only the "sql" key; doSubmitAction fails with NullPointerException if it was never
	 * set.
	 */
	private Map map = new HashMap();
	
	@Override
	public void setValue(String name, String value) {
		if(name.equalsIgnoreCase("sql")){
			map.put("sql", value);
		}
	}

	@Override
	public void doSubmitAction(AbstractForm fm, DataMsgBus bus) {
		/*
		 * 增加校验，cGUID不存在,报错
		 */
		boolean isHas = getDbService().isHasResult(map.get("sql").toString(), new Object[] { bus.getValue("cGUID") });
		
		if(!isHas){
			throw new CodeException("sa_PromRule.overdateRecord");
		}
		
	}

}
