/*
 * Handles the lifecycle hooks of the cost adjustment bill form. It fills in defaults for a new
 * bill, and it validates and tidies the detail grid before save. It also guards modify, delete,
 * audit and unaudit against the bill's IA_Adjust row, and turns the print and copy widgets on or
 * off. Each guard reads the bill by the cGUID on the bus, so a bill that has been removed fails
 * with the dnotdelete code. Audit calls IaAccount.doAccount and StockAdjAccount.doAccount only
 * after its status checks pass. Unaudit calls the matching steps in reverse order.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.a3.business.scmia.process.IaAccount;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class InAdjustBillBeforeAfterActionPlugin extends BillActionBeforeAfterConductor {

	@Override
	public void setValue(String paramString1, String paramString2) {

	}

	@Override
	public BusinessKey getBillCodeGen(AbstractForm paramAbstractForm,
			DataMsgBus paramDataMsgBus) {
		return null;
	}

	@Override
	public Map<String, String> initPreference(AbstractForm paramAbstractForm,
			DataMsgBus bus) {
		// A cGUID on the bus means an existing bill is being opened, and if no IA_Adjust row has
		// that id, opening fails. A null cGUID, as for a new bill, skips the lookup.
		if (bus.getValue("cGUID")!=null&&!getDbService().isHasResult("select 1 from IA_Adjust ad where ad.cguid=?", new Object[]{bus.getValue("cGUID")})) {
			throw new CodeException("business_iaadj_costadjust.dnotdelete");
        }
		// Opened bills can be printed, and the creator field stays read-only because the code sets
		// it in doBeforeNew and doAfterPreparemodify.
		paramAbstractForm.disableWidget("print", false);
		paramAbstractForm.disableWidget("cCreator", true);
		return null;
	}

	@Override
	public void doBeforeNew(AbstractForm paramAbstractForm, DataMsgBus bus) {
		// New bills default to the login date and to the current user as creator. Print stays off
		// until doAfterLoad turns it back on.
		Date dDate = SecurityService.getLoginDate();
		String cStaffGUID = SecurityService.getId();
		CommonPlugin plugin =  new CommonPlugin();
		
		paramAbstractForm.updateWidgetValue("dDate", dDate);
		paramAbstractForm.updateWidgetValue("cCreator", cStaffGUID); 
		paramAbstractForm.disableWidget("print", true);
	}

	@Override
	public void doBeforeSave(AbstractForm paramAbstractForm, DataMsgBus bus) {
		/**
		 * 调用 保存前plugin 进行单据校验
		 */
		// 常用校验检查plugin
		InAdjustAddBillBeforeSaved beforeSavedPlugin = new InAdjustAddBillBeforeSaved();
		// The header checks run first and may throw, so the grid is not examined for a bill whose
		// header fails.
		beforeSavedPlugin.doBeforeAction(bus);
		
		// 明细行校验plugin
		InAdjustAddBillBeforeSavedEach beforeSavedenPlugin = new InAdjustAddBillBeforeSavedEach();
		List<Map<String, Object>> lstIaadjust = bus.getList("list");		
		
		
		 // A missing or empty grid is rejected before any rows are filtered.
		 if (null==lstIaadjust||lstIaadjust.size()==0) {
    			throw new CodeException("business_iaadj_costadjust.gridCannotBeNull");
    	 }
		
		
		// 去掉物料、调整单据和金额都为空的行
		List<Object> ech = new ArrayList<Object>();
    	// A row is kept if any one of material, adjusted bill or amount is non-null and non-empty,
    	// and only rows with all three blank are collected. For example, a row with just iAMT =
    	// "5" is kept, while a row with all three null or "" is dropped.
    	for (Map map : lstIaadjust) {
    	   if( (map.get("cMatGUID")!=null && !"".equalsIgnoreCase(map.get("cMatGUID").toString())) || 
    		     (map.get("cJustInId")!=null && !"".equalsIgnoreCase(map.get("cJustInId").toString())) || 
    		       (map.get("iAMT")!=null && !"".equalsIgnoreCase(map.get("iAMT").toString())) ){
    		   continue;
    	   }    			    		    
    	    
    	    ech.add(map);      	    	    
		}
    	// Removal runs in a second loop because removing from the list while the for-each above
    	// iterates it would throw ConcurrentModificationException.
    	for (Object map : ech) {
    	    lstIaadjust.remove(map);
		}
    	if(lstIaadjust.size()>1){
    		// A pairwise scan looks for repeated cJustInId values by comparing each row i with
    		// every later row j. For ids A, B, A, the pair i=0, j=2 matches and the save fails
    		// with the echo code. Rows with a null id never match.
    		for (int i = 0;i < lstIaadjust.size()-1 ; i++) {
    			String strRdID1 = lstIaadjust.get(i).get("cJustInId")==null?null:lstIaadjust.get(i).get("cJustInId").toString();
    			for (int j = i+1; j < lstIaadjust.size(); j++) {
    				String strRdID2 = lstIaadjust.get(j).get("cJustInId")==null?null:lstIaadjust.get(j).get("cJustInId").toString();
                    if(strRdID1!=null&&strRdID2!=null&&!("".equalsIgnoreCase(strRdID1) && "".equalsIgnoreCase(strRdID2))){
                        if (strRdID1.equals(strRdID2)) {// contain
                        	throw new CodeException("business_iaadj_costadjust.echo");
                        }
                    }
    			}
			}
    	}
		
    	// The grid is checked again because dropping blank rows can leave it empty, for example
    	// when its only row had all three fields blank.
    	if (null==lstIaadjust||lstIaadjust.size()==0) {
		throw new CodeException("business_iaadj_costadjust.gridCannotBeNull");
		}	
    	// Per-row checks run only on the filtered rows. The filtered list is then written back to
    	// the grid, so the blank rows are gone from the form too.
    	for (Map<String, Object> map : lstIaadjust) {
		beforeSavedenPlugin.doBeforeEach(bus, map);
		}
    	paramAbstractForm.updateWidgetValue("list", lstIaadjust, bus);

	}

	@Override
	public void doAfterSave(AbstractForm paramAbstractForm, DataMsgBus bus) {
		// Only a plain save sets these page values. When the matching preference is exactly "y",
		// autocheckflag becomes "1" and billBeginState takes the form's current state. Otherwise
		// an empty string is stored.
		if(bus.isAction("save")){
           if ("y".equals(Prefer.get("A3_SC_AutoCheck_costAdjust"))) {
			   paramAbstractForm.storeIntoPageBus("autocheckflag", "1");
	       }else{
			   paramAbstractForm.storeIntoPageBus("autocheckflag", "");
	       }
	       if ("y".equals(Prefer.get("A3_SC_AutoNew_costAdjust"))) {
			   paramAbstractForm.storeIntoPageBus("billBeginState", paramAbstractForm.getCurrentState(bus));
	       }else{
			   paramAbstractForm.storeIntoPageBus("billBeginState", "");
	       }
		}
	}

	@Override
	public void doBeforePreparemodify(AbstractForm form, DataMsgBus bus) {
	//当前选中单据对应的记录
	Map<String,Object> current = getDbService().queryFirstRow("business_iaadj_costAdjust.selectAdjustByID", bus);
	
	String userId = SecurityService.getId();//获取当前用户ID
	// When the A3_SC_AltSelf_costAdjust preference is "n" in any letter case, only the user
	// recorded as cCreator may modify the bill, and a bill with no creator passes. A cGUID with no
	// matching row means the bill was removed.
	if(current!=null){
		Object prefer = null;
		final String keyPreFlow = "A3_SC_AltSelf_costAdjust";
		prefer = Prefer.get(keyPreFlow);
		if(prefer!=null&&prefer.toString().equalsIgnoreCase("n")){//不允许
			if(current.get("cCreator")!=null){
				if((!userId.equals(current.get("cCreator").toString()))){
					throw new CodeException("business_iaadj_costAdjust.notupdateOtherUserBill");
				}
			}
		}
	
	}else if(bus.getValue("cGUID")!=null&&current==null){
		throw new CodeException("business_iaadj_costadjust.dnotdelete");
	}
	// An audited bill (iAuditStatus 1) cannot be modified, and a bill whose iAuto is "1" is
	// refused as well. Both checks run after the creator check.
	if(getDbService().getNumberResult("select iAuditStatus from IA_Adjust where cGUID=?", new Object[]{bus.getValue("cGUID")}).intValue()==1){
    	throw new CodeException("business_iaadj_costadjust.dnotcheckupdate");
    }
    if("1".equals(current.get("iAuto").toString())){
        throw new CodeException("business_iaadj_costadjust.canotdelete");
    }	
	
	//禁用打印按钮
	form.disableWidget("print", true);

	}
	@Override
	public void doAfterPreparemodify(AbstractForm form, DataMsgBus bus) {
		//制单人默认
		String userId = SecurityService.getId();//获取当前用户ID
		// Editing hands the bill to the current user, so the creator is reset on both the widget
		// and the bus.
		form.updateWidgetValue("cCreator", userId);
		bus.send("cCreator", userId);
	}
	@Override
	public void doBeforeDelete(AbstractForm paramAbstractForm, DataMsgBus bus) {
		//当前选中单据对应的记录
		Map<String,Object> current = getDbService().queryFirstRow("business_iaadj_costAdjust.selectAdjustByID", bus);
		
		String userId = SecurityService.getId();//获取当前用户ID
		// These are the same creator and existence rules as before modify, but each message gets
		// one empty argument.
		if(current!=null){
			Object prefer = null;
			final String keyPreFlow = "A3_SC_AltSelf_costAdjust";
			prefer = Prefer.get(keyPreFlow);
			if(prefer!=null&&prefer.toString().equalsIgnoreCase("n")){//不允许
				if(current.get("cCreator")!=null){
					if((!userId.equals(current.get("cCreator").toString()))){
						throw new CodeException("business_iaadj_costAdjust.notupdateOtherUserBill",new String[] { "" });
					}
				}
			}
		
		}else if(bus.getValue("cGUID")!=null&&current==null){
			throw new CodeException("business_iaadj_costadjust.dnotdelete",new String[] { "" });
		}
		// Audited bills cannot be deleted.
		if(getDbService().getNumberResult("select iAuditStatus from IA_Adjust where cGUID=?", new Object[]{bus.getValue("cGUID")}).intValue()==1){
        	throw new CodeException("business_iaadj_costadjust.dnotcheckupdate");
        }
		
	       // The bill is read again for its flags. An iAccountflag of 1 blocks deletion with a
	       // message naming the cBillCode, and an iAuto of "1" blocks it as well.
	       Map<String, Object> re = getDbService().queryFirstRow(
					"business_iaadj_costAdjust.selectAdjustByID", bus);
			   if (re.get("iAccountflag")!=null && Integer.parseInt(re.get("iAccountflag").toString())==1) {
					//如果单据生成凭证，则不能删除
	                throw new CodeException("business_iaadj_costadjust.notdelete", new String[] { bus.getValue("cBillCode").toString() });			
	         }
            if("1".equals(re.get("iAuto").toString())){
                throw new CodeException("business_iaadj_costadjust.canotdelete");
            }

	}
	

	@Override
	public void doAfterLoad(AbstractForm paramAbstractForm, DataMsgBus paramDataMsgBus) {
		// A loaded bill can be printed and copied.
		paramAbstractForm.disableWidget("print", false);
		paramAbstractForm.disableWidget("copybill", false);		 
	}
	
	@Override
	public void doBeforeCheck(AbstractForm paramAbstractForm, DataMsgBus bus) {
		// Audit requires the IA_Adjust row to exist and not to be audited already. Only then do
		// the IaAccount step and then the StockAdjAccount step run, the latter with false.
		Map<String, Object> m = getDbService()
				.getOneRecorder(
						"select * from IA_Adjust where cGUID=?",
						new Object[] { bus.getValue("cGUID") });	
		 if(m==null||m.isEmpty()){
	        	throw new CodeException("business_iaadj_costadjust.dnotdelete");
	        }
		
		if(getDbService().getNumberResult("select iAuditStatus from IA_Adjust where cGUID=?", new Object[]{bus.getValue("cGUID")}).intValue()==1){
        	throw new CodeException("business_iaadj_costadjust.dnotcheck");
        }
		new IaAccount(getDbService())
				.doAccount(bus.getString("cGUID"));
		
		new StockAdjAccount(getDbService()).doAccount(bus.getString("cGUID"),false);
		// The auditor comes from the session id and is sent on the bus with the audit.
		bus.send("cAuditorGUID",(String)bus.getInSession("id"));
	}

	@Override
	public void doAfterCheck(AbstractForm paramAbstractForm, DataMsgBus bus) {

		String loginid = (String) bus.getInSession("id");
		bus.send("cAuditorGUID",loginid);
		// The form shows the audited state and the auditor without a reload.
		paramAbstractForm.updateWidgetValue("cAuditorGUID",loginid);
		paramAbstractForm.updateWidgetValue("iAuditStatus","1");
		
	}

	@Override
	public void doBeforeUncheck(AbstractForm paramAbstractForm, DataMsgBus bus) {
		Map<String, Object> m = getDbService()
				.getOneRecorder(
						"select * from IA_Adjust where cGUID=?",
						new Object[] { bus.getValue("cGUID") });	
		 if(m==null||m.isEmpty()){
	        	throw new CodeException("business_iaadj_costadjust.dnotdelete");
	        }
	    // Unaudit is refused with the bill code in the message when the checkHasSettedByGUID query
	    // returns a row. It is also refused when the bill is not audited (iAuditStatus 0).
	    Map<String,Object> dbre = getDbService().queryFirstRow("business_iaadj_costAdjust.checkHasSettedByGUID", bus);
		if(dbre!=null&&!dbre.isEmpty()){
			throw new CodeException("business_iaadj_costAdjust.haveVoucherValid1",new String[]{m.get("cBillCode").toString()});
		}
		if(getDbService().getNumberResult("select iAuditStatus from IA_Adjust where cGUID=?", new Object[]{bus.getValue("cGUID")}).intValue()==0){
        	throw new CodeException("business_iaadj_costadjust.dnotuncheck");
        }
		// The accounting steps are undone in reverse of the audit order: first the stock step with
		// true, then IaAccount.doUnAccount. The auditor is then cleared on both the bus and the
		// form.
		new StockAdjAccount(getDbService()).doAccount(bus.getString("cGUID"), true);
		new IaAccount(getDbService())
		.doUnAccount(bus.getString("cGUID"));
		bus.send("cAuditorGUID", null);
		paramAbstractForm.updateWidgetValue("cAuditorGUID", "");
	}

	@Override
	public void doAfterUncheck(AbstractForm paramAbstractForm,
			DataMsgBus paramDataMsgBus) {

	}

}
