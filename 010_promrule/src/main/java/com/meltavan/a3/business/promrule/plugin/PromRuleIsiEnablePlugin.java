/*
 * Handles the iEnable and uniEnable actions on an SA_PromRule header, keyed by the bus cGUID.
 * Enabling requires the record to exist and not already be enabled (iEnableStatus 1). Every line
 * must have a material, and no conflicting rule may be found by the saPeomRule.cBillRe query. Only
 * then is iEnableStatus set to 1. Disabling requires the record to exist and be enabled, then sets
 * it to 0. Any other action does nothing.
 */
package com.meltavan.a3.business.promrule.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 点击启用、禁用按钮时的操作。<br>
 * 校验被启用的赠品政策中是否已经有需要换货的商品，如果有，则不能启用该赠品政策<br>
 * 
 *设置主单的 iEnableStatus状态  启用1 禁用0
 *
 */
@SuppressWarnings("rawtypes")
public class PromRuleIsiEnablePlugin extends SqlPlugin implements SubmitListener {

	public void setValue(String name, String value) {
		
	}
	

	public void doSubmitAction(AbstractForm fm, DataMsgBus bus) {
		if (bus.isAction("iEnable")){
			/*
			 * 增加校验，cGUID不存在,报错
			 */
			Map last = getDbService().getOneRecorder("select * from SA_PromRule where cGUID=?",bus.getValue("cGUID"));
			if (last == null || last.isEmpty()){
				throw new CodeException("sa_PromRule.overdateRecord");
			} 
			//查询是否禁用 0为禁用，能启用  1为启用，不能重新启动
			int iEnableStatus = getDbService().getNumberResult("select iEnableStatus from SA_PromRule where cGUID=?", new Object[]{bus.getValue("cGUID")}).intValue();
			// A rule that is already enabled cannot be enabled again.
			if(iEnableStatus==1){
				throw new CodeException("sa_PromRule.iEnable");
			}
			//查询所有启用的明细cMatGUID
			List result = this.getDbService().getListResult("select * from SA_PromRuleLine  prl where prl.cHeadGUID=? ", new Object[] { bus.getValue("cGUID") });
			// With no lines, every check is skipped and the rule is enabled directly.
			for (Iterator iterator = result.iterator(); iterator.hasNext();) {
				Map pm = (Map) iterator.next();
				if(pm.get("cMatGUID")==null||"".equals(pm.get("cMatGUID"))){
					throw new CodeException("sa_PromRule.cMatGUID");
				}
				
				//查询启用的政策中是否有开着单据写明该满赠政策
				SqlInfo info = SqlInfo.createWithId("saPeomRule.cBillRe");
				// The customer comes from the stored header, not the submitted bus, and is
				// reloaded on each line.
				Map head = ApUtil.loadMain("SA_PromRule", "cGUID", bus.getValue("cGUID"));
				DataMsgBus subBus = new DataMsgBus();
				subBus.send("cCustGUID", CollectionUtil
						.getStringFromMap(head, "cCustGUID"));
				// Adds a customer filter to the SQL: "is null" when blank, otherwise a "= ?"
				// placeholder.
				String realSql = PromRulePlugin.getSqlForCustomer(info, subBus);
				// The order must match the placeholders in saPeomRule.cBillRe: material, the
				// start/end date pair twice, the rule's own cGUID, and iUseTo twice.
				Object[] params = new Object[]{pm.get("cMatGUID"),bus.getString("dStartDate"),bus.getString("dEndDate"),bus.getString("dStartDate"),bus.getString("dEndDate"),bus.getString("cGUID"),bus.getString("iUseTo"),bus.getString("iUseTo")};
				String cCustGUID = subBus.getString("cCustGUID");
				// The customer is appended last only when getSqlForCustomer added its "?", so the
				// placeholder and parameter counts stay equal.
				if (!StringUtil.isBlank(cCustGUID)) {
					Object[] all = new Object[params.length + 1];
					System.arraycopy(params, 0, all, 0, params.length);
					all[params.length] = cCustGUID;
					params = all;
				}
				// Any returned row counts as a conflicting rule and blocks enabling.
				Map rint = getDbService().getOneRecorder(realSql, params);
				if(rint!=null&&!rint.isEmpty()){
					throw new CodeException("sa_PromRule.RecBillForList");
				}
			}
			
			//如果在政策启用时校验通过
			this.getDbService().update("update SA_PromRule set iEnableStatus=1 where cGUID=?", new Object[]{bus.get("cGUID").toString()});
			fm.sendMessage("启用成功");
			bus.log("操作:启用方案" + bus.getString("cName"));
			
			
		} else if (bus.isAction("uniEnable")){// 点击禁用事件
			/*
			 * 增加校验，cGUID不存在,报错
			 */
			Map last = getDbService().getOneRecorder("select * from SA_PromRule where cGUID=?", bus.getValue("cGUID"));
			if (last == null || last.isEmpty()){
				throw new CodeException("sa_PromRule.overdateRecord");
			}
			//查询是否禁用
			int iEnableStatus = getDbService().getNumberResult("select iEnableStatus from SA_PromRule where cGUID=?", new Object[]{bus.getValue("cGUID")}).intValue();
			// A rule that is already disabled cannot be disabled again.
			if(iEnableStatus==0){
				throw new CodeException("sa_PromRule.uniEnable");
			}
			//启用禁用
			try{
				// A failed update is reported and ends the action.
				this.getDbService().update("update SA_PromRule set iEnableStatus=0 where cGUID=?", new Object[] { bus.get("cGUID") });
			}catch(Exception e){
				fm.sendMessage("出错了");
				e.printStackTrace();
				return;
			}
			fm.sendMessage("禁用成功");
			bus.log("操作:禁用方案" + bus.getString("cName"));
			
		
		}
		
	
	}
}
