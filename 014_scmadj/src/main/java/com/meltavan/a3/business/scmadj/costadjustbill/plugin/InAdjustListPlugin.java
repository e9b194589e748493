/*
 * Handles submits from the cost adjustment list. A delete action validates and then removes the
 * selected bill. A check action validates whether the action named in the bus "action" value may
 * go ahead. Both actions first load the bill by cGUID and throw when a cGUID is given but no row
 * exists. When the A3_SC_AltSelf_costAdjust preference is "n" in any letter case, only the
 * recorded creator may proceed, and a bill with no creator passes.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

public class InAdjustListPlugin extends SqlPlugin implements SubmitListener {

	@SuppressWarnings("unchecked")
	public void doSubmitAction(AbstractForm paramAbstractForm,
			DataMsgBus paramDataMsgBus) {

		if (paramDataMsgBus.isAction("delete")) {
			Map<String,Object> re = getDbService().queryFirstRow("business_iaadj_costAdjust.selectAdjustByID", paramDataMsgBus);
			String userId = SecurityService.getId();//获取当前用户ID 
			// Audited bills (iAuditStatus "1") cannot be deleted, and this is checked before the
			// creator rule.
			if(re!=null){
				if("1".equals(re.get("iAuditStatus").toString())){
					throw new CodeException("business_iaadj_costadjust.dnotcheckupdate",new String[] { });
				}
				Object prefer = null;
				final String keyPreFlow = "A3_SC_AltSelf_costAdjust";
				prefer = Prefer.get(keyPreFlow);
				if(prefer!=null&&prefer.toString().equalsIgnoreCase("n")){//不允许
					if(re.get("cCreator")!=null){
						if((!userId.equals(re.get("cCreator").toString()))){
							throw new CodeException("business_iaadj_costAdjust.notupdateOtherUserBill",new String[] { });
						}
					}
				}
			}else if(paramDataMsgBus.getValue("cGUID")!=null&&re==null){
				throw new CodeException("business_iaadj_costadjust.dnotdelete",new String[] { "" });
			}
			


			if (paramDataMsgBus.getValue("cGUID") != null) {

				String pk = paramDataMsgBus.getValue("cGUID").toString();
				// Lines are deleted by the header id before the header itself, so the child rows
				// go before the row they refer to.
				getDbService().execute(
						"business_iaadj_costAdjust.deleteAdjustLineByHeadGUID",
						new Object[] { pk });// 删除表体
				getDbService().execute(
						"business_iaadj_costAdjust.deleteAdjustByID",
						new Object[] { pk });// 删除本表头

				// The success message names the bill code when one is on the bus, and otherwise
				// uses a generic text.
				if (paramDataMsgBus.getValue("cBillCode") != null) {
					paramAbstractForm.sendMessage(paramDataMsgBus
							.getValue("cBillCode") + "号成本调整单删除成功!");
				} else {
					paramAbstractForm.sendMessage("单据删除成功!");
				}

			}

		}
		if(paramDataMsgBus.isAction("check")){
			
			Map<String,Object> re = getDbService().queryFirstRow("business_iaadj_costAdjust.selectAdjustByID", paramDataMsgBus);
			String userId = SecurityService.getId();//获取当前用户ID 
			if(re!=null){
				// A "view" action, or no action at all, skips the audit and creator checks, so
				// viewing is allowed whatever the bill's audit status or creator.
				if(paramDataMsgBus.getValue("action")!=null&&!paramDataMsgBus.getValue("action").equals("view")){
				if("1".equals(re.get("iAuditStatus").toString())){
					throw new CodeException("business_iaadj_costadjust.dnotcheckupdate",new String[] { });
				}
				Object prefer = null;
				final String keyPreFlow = "A3_SC_AltSelf_costAdjust";
				prefer = Prefer.get(keyPreFlow);
				if(prefer!=null&&prefer.toString().equalsIgnoreCase("n")){//不允许
					if(re.get("cCreator")!=null){
						if((!userId.equals(re.get("cCreator").toString()))){
							throw new CodeException("business_iaadj_costAdjust.notupdateOtherUserBill",new String[] { });
						}
					}
				}
				}
			}else if(paramDataMsgBus.getValue("cGUID")!=null&&re==null){
				throw new CodeException("business_iaadj_costadjust.dnotdelete",new String[] { "" });
			}
			//如果单据是修改或删除状态 增加如果是自动生成的单据，提示不能修改或删除
			if(re!=null&&paramDataMsgBus.getValue("action")!=null&&(paramDataMsgBus.getValue("action").equals("modify")||paramDataMsgBus.getValue("action").equals("delete"))){
		       if("1".equals(re.get("iAuto").toString())){
		           throw new CodeException("business_iaadj_costadjust.canotdelete");
		       }
			}
		}
		

	}

	@Override
	public void setValue(String paramString1, String paramString2) {

	}

}
