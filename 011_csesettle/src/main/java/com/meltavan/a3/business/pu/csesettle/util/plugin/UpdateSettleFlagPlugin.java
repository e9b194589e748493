/*
 * Sets iSettleFlag on each stock record line returned by the searchSettleInfo query, after a
 * settlement bill is saved or deleted.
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
 * <b>类名称: </b>UpdateSettleFlagPlugin <br>
 * <b>功能描述: </b>增加结算单更新入库单结算标志的功能<br>
 */
public class UpdateSettleFlagPlugin extends SqlPlugin implements SubmitListener{

	//根据保存或删除动作更新入库单结算标志
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
		List<Object> list = (List<Object>) getDbService().queryForList("business_a3scm_CSESettleUtil.searchSettleInfo", msgBus);

		for(Object o : list){
			Map<String,Object> map = (Map) o;	
			Object cGUID = map.get("cGUID");
			BigDecimal iUnitQTY = MathUtil.getBigDecimal(map.get("iUnitQTY"));
			BigDecimal iSettleQTY = MathUtil.getBigDecimal(map.get("iSettleQTY"));
			if(msgBus.isAction("save")){
				// On save, a line is marked 1 only when iSettleQTY equals iUnitQTY in value: 10
				// and 10.00 give 1, while 10 and 4 give 0. On delete, every returned line goes
				// back to 0. Other actions change nothing.
				if(iUnitQTY.compareTo(iSettleQTY) == 0){
					getDbService().update("update ST_StkRecordLine set iSettleFlag = '1' where cGUID = ?", new Object[]{cGUID});
				} else{
					getDbService().update("update ST_StkRecordLine set iSettleFlag = '0' where cGUID = ?", new Object[]{cGUID});
				}
				
			} else if(msgBus.isAction("delete")){
				getDbService().update("update ST_StkRecordLine set iSettleFlag = '0' where cGUID = ?", new Object[]{cGUID});
			}
		}
	}

	@Override
	public void setValue(String arg0, String arg1) {

	}

}
