/*
 * Hooks into the stock-check bill's lifecycle: new, modify, save, delete, audit and unaudit.
 * Saving checks the bill date against the SC initial period, blocks edits of audited checks,
 * allows one unaudited check per store, and applies batch, shelf-life and duplicate rules to each
 * line. Auditing splits the lines by real minus book quantity into a stock-out bill for shortages
 * and a stock-in bill for surpluses. It saves both through their form services and stores their
 * keys on ST_StkCheck. Unauditing deletes those generated bills and clears the keys, and the
 * after-hooks keep the auditor and linked-bill widgets in step.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class StCheckBillConductorPlugin extends BillActionBeforeAfterConductor implements FormCreateListener{

	/**
	 * 设置创建人GUID值
	 */
	@Override
	public void doBeforeNew(AbstractForm form, 
			DataMsgBus dataMsgBus) {
		// The session's id becomes the creator shown on a new bill.
		Object cEmployeeGUID = dataMsgBus.getInSession("id");
		form.updateWidgetValue("cCreatorGUID", cEmployeeGUID);
	}
	
	/**
	 * 修改重新赋值
	 */
	@Override
	public void doAfterPreparemodify(AbstractForm form, 
			DataMsgBus dataMsgBus) {
		// Entering modify also overwrites the creator widget with the current session user,
		// replacing the creator the loaded bill had.
		Object cCreatorGUID = dataMsgBus.getInSession("id");
		form.updateWidgetValue("cCreatorGUID", cCreatorGUID);
		
	}
	
	/**
	 * 新增后作用
	 */
	@Override
	public void doAfterNew(AbstractForm form, DataMsgBus dataMsgBus) {
		
	}
	
	/**
	 * 保存时判断大于启用日期
	 */
	@Override
	public void doBeforeSave(AbstractForm form, DataMsgBus dataMsgBus) {
		Date startDate = (Date) ApUtil.getInitPeriodDate("SC").get("begin");
		Date dDate = (Date) dataMsgBus.getDate("dDate"); 
		// The bill date may not precede the begin date of the SC initial period; the error message
		// carries the first ten characters of that begin date.
		if(DateUtil.is1After2(startDate, dDate)){
			throw new CodeException("ST.BILL.DATE.NOT.IN.RANG", new String[]{DateUtil.date2Str(startDate).substring(0, 10)});
		}
		
		//仓库的名称
		Object cStorGUID = dataMsgBus.getValue("cStoreGUID");
		// The store name is fetched here only to fill the one-open-check-per-store message below.
		String cuName = getDbService().getStringResult("select m.cName from CM_Storehouse m where m.cGUID = ?", new Object[]{cStorGUID});
		
		// 修改状态下保存盘点单时，判断该单据是否已审核
		if((dataMsgBus.getValue("cGUID")!=null && !dataMsgBus.getValue("cGUID").toString().trim().equals(""))){
			Map resultMap = getDbService().getOneRecorder("select * from ST_StkCheck where iAuditStatus='1' and cGUID=?", new Object[]{dataMsgBus.getValue("cGUID").toString().trim()});
			if (resultMap != null && !resultMap.isEmpty()) {
				throw new CodeException("st_check.overdateRecord", new String[]{});
			}
		}
		
		
		List<Map<String, Object>> list = (List<Map<String, Object>>) dataMsgBus.getValue("list"); 
		// A check with no lines is rejected.
		if(list == null || list.size()==0){
			throw new CodeException("st_init.st_StInitLine", new String[]{});
		}else{
			// Only a null cGUID takes the new branch here. A new bill is refused while any
			// unaudited (status 0) check exists for the same store, and a modified bill excludes
			// its own row from that search. Example: store S has open check A; saving a new check
			// for S fails, while resaving A passes.
			if(dataMsgBus.getValue("cGUID")==null){//新增
				List<Map<String, Object>> list2 = getDbService().getListResult("select * from ST_StkCheck where iAuditStatus=? and cStoreGUID=?", new Object[]{0,dataMsgBus.getValue("cStoreGUID")});
				if(list2!=null && list2.size()>=1){
					throw new CodeException("st_check.new", new String[]{cuName});
				}
			}else{//修改
				List<Map<String, Object>> list2 = getDbService().getListResult("select * from ST_StkCheck where iAuditStatus=? and cStoreGUID=? and cGUID !=?", new Object[]{0,dataMsgBus.getValue("cStoreGUID"),dataMsgBus.getValue("cGUID")});
				if(list2!=null && list2.size()>=1){
					throw new CodeException("st_check.new", new String[]{cuName});
						}
					}
			
			// Lines are validated in order, and the first failing line aborts the whole save.
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map = (Map<String, Object>) list.get(i);
				// 物料可能因为数据问题为空
				if(map.get("cMatGUID")==null || map.get("cMatGUID").equals("")){
					throw new CodeException("st_init.cMatGUID",new String[]{});
				}
				
    			// 批号管理
				Integer nCount=getDbService().getNumberResult("select iBatchFlag from CM_Material where cGUID=?", new Object[]{map.get("cMatGUID")}).intValue();
				if(nCount==1 && (map.get("cBatchGUID")==null || map.get("cBatchGUID").toString().trim().equals(""))){
					throw new CodeException("st_check.cBatchGUID",new String[]{map.get("cMatName").toString()});
				}
					
				// 保质期管理
				Integer iCount=getDbService().getNumberResult("select iGuaranteeFlag from CM_Material where cGUID=?", new Object[]{map.get("cMatGUID")}).intValue();
				if(iCount==1 && (map.get("dOverDate")==null || map.get("dOverDate").toString().trim().equals("")||(map.get("dProduction")==null || map.get("dProduction").toString().trim().equals("")))){
					throw new CodeException("st_check.dOverDate",new String[]{map.get("cMatName").toString()});
				}
				// 判断单据明细是否存在重复物料（与之前的行比较）
				for (int j = 0; j < list.size() && j != i; j++) {
					Map<String, Object> ckListmap = (Map<String, Object>) list.get(j);
					
					if (map.get("cMatGUID").toString().equals(ckListmap.get("cMatGUID").toString())&&(map.get("cBatchGUID")+"").equals((ckListmap.get("cBatchGUID")+""))
							) {
						throw new CodeException("st_check.repeatMaterial", new String[]{});
					}
				}
				// A missing or blank iNumber is filled from the grid's GRID_COLUMNNUM value.
				if(!map.containsKey("iNumber") || StringUtils.isBlank((String)map.get("iNumber"))){
					map.put("iNumber", map.get("GRID_COLUMNNUM").toString());
				}
			}
		}
	}
	
	/*
	 *  保存后作用 保存并新增流程起始状态
	 */
	@Override
	public void doAfterSave(AbstractForm form, DataMsgBus dataMsgBus) {
		// Applies only after a save of a new bill. With U3_ST_AutoNew_StkCheck set to y, the
		// current form state is kept as billBeginState; otherwise billBeginState is set to an
		// empty string.
		if(BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(dataMsgBus.getCurrentFormState()) && dataMsgBus.isAction("save")){
			// 保存并新增根据参数 决定流程起始状态
			if ("y".equals(Prefer.get("U3_ST_AutoNew_StkCheck"))) {
				String billBeginState = form.getCurrentState(dataMsgBus);
				form.storeIntoPageBus("billBeginState", billBeginState);
				}else{
					form.storeIntoPageBus("billBeginState", "");
				}
			
		}
		String cGUID = dataMsgBus.getValue("cGUID").toString();
		
		// With U3_ST_AutoCheck_StkCheck set to y, autocheckflag 1 goes onto the page bus; with any
		// other value nothing is written.
		String preference = Prefer.get("U3_ST_AutoCheck_StkCheck");
		if (preference.equals("y")) {
			form.storeIntoPageBus("autocheckflag", "1");
		}
	}
	
	/*
	 * 修改前校验 (盘点_修改)
	 */
	@Override
	public void doBeforePreparemodify(AbstractForm form, DataMsgBus dataMsgBus) {
		// A bill that no longer exists is reported before any other check.
		Map recode1 = getDbService().getOneRecorder("select iAuditStatus from ST_StkCheck where cGUID=?", new Object[]{dataMsgBus.getValue("cGUID")});
		if (recode1 == null) {
			throw new CodeException("st_check.overdateRecord", new String[]{});
		}
	 Integer audit=getDbService().getNumberResult("select iAuditStatus from ST_StkCheck where cGUID=?", new Object[]{dataMsgBus.getValue("cGUID")}).intValue();
	 // Audited checks can't be modified.
	 if(audit==1){
		 throw new CodeException("st_check.updateState", new String[]{});
	 }
	 // The return is set to true before the creator check, but an exception thrown below still
	 // stops the modify.
	 form.setReturn(true);
	 
	 
	// 修改他人参数后端  U3_ST_AltSelf_StkCheck
		String preference = Prefer.get("U3_ST_AltSelf_StkCheck");
		// 检查某个单据是否是自己创建的
		String cEmpGUID = SecurityService.getId();
		Map recode = getDbService().getOneRecorder("select cCreatorGUID from ST_StkCheck where cGUID=?",
				new Object[] { dataMsgBus.getValue("cGUID") });
		// 判断当前操作的人GUID和单据的创建人GUID是否一致
		if (recode.get("cCreatorGUID") != null && preference.equals("n")
				&& !cEmpGUID.equals(recode.get("cCreatorGUID").toString())) {
			throw new CodeException("st_check.notAllowToUpdateCheck", new String[] {});
		}
	 
	}
	
	/*
	 * 删除前校验 (盘点_删除)
	 */
	@Override
	public void doBeforeDelete(AbstractForm form, DataMsgBus dataMsgBus) {
		// Checks run in this order: existence, then the creator rule, then audit status. An
		// audited check is never deleted.
		Map resultMap = getDbService().getOneRecorder("select * from ST_StkCheck where cGUID=?", new Object[]{dataMsgBus.getValue("cGUID")});
		if(resultMap == null || resultMap.isEmpty()){
			throw new CodeException("st_check.overdateRecord", new String[]{});
		}
		
		// 判断是否是自己创建的
		// 修改他人参数后端  U3_ST_AltSelf_StkCheck
		String preference = Prefer.get("U3_ST_AltSelf_StkCheck");
		// 检查某个单据是否是自己创建的
		String cEmpGUID = SecurityService.getId();
		Map recode = getDbService().getOneRecorder("select cCreatorGUID from ST_StkCheck where cGUID=?",
				new Object[] { dataMsgBus.getValue("cGUID") });
		// 判断当前操作的人GUID和单据的创建人GUID是否一致
		if (recode.get("cCreatorGUID") != null && preference.equals("n")
				&& !cEmpGUID.equals(recode.get("cCreatorGUID").toString())) {
			throw new CodeException("st_check.notAllowToDeleteCheck", new String[] {});
		}
		
		 Integer audit=getDbService().getNumberResult("select iAuditStatus from ST_StkCheck where cGUID=?", new Object[]{dataMsgBus.getValue("cGUID")}).intValue();
		 if(audit==1){
			 throw new CodeException("st_check.notDelete", new String[]{});
		 }
	}
	
	/*
	 * 盘点单审核前操作
	 */
	@Override
	public void doBeforeCheck(AbstractForm form, DataMsgBus dataMsgBus) {
		// Before auditing, the check must exist and still be unaudited.
		Map resultMap = getDbService().getOneRecorder("select * from ST_StkCheck where cGUID=?", new Object[]{dataMsgBus.getValue("cGUID")});
		if(resultMap == null || resultMap.isEmpty()){
			throw new CodeException("st_check.overdateRecord", new String[]{});
		}
		
		Integer audit=getDbService().getNumberResult("select iAuditStatus from ST_StkCheck where cGUID=?", new Object[]{dataMsgBus.getValue("cGUID")}).intValue();
		if(audit==1){
			throw new CodeException("st_check.iAuditStatus1", new String[]{});
		}
		
		// 先取出主表
		List<Map<String, Object>> masterList= getDbService().getListResult("select * from ST_StkCheck where cGUID=?", new Object[]{dataMsgBus.getValue("cGUID")});
		// Only the first row of the header query is used.
		Map<String, Object> master=masterList.get(0);
		if(master==null || master.toString().trim().equals("")){
			throw new CodeException("st_check.maincGUIDnull", new String[]{});
		}
		// 再取出子表
		List<Map<String, Object>> sublist=getDbService().getListResult("select * from ST_StkCheckLine where cHeadGUID=?", new Object[]{dataMsgBus.getValue("cGUID")});
		// A check without lines can't be audited.
		if(sublist==null || sublist.size()==0){
			throw new CodeException("st_check.subcGUIDnull", new String[]{});
		}
		
		//定义出库、入库两个总线
		DataMsgBus comout=new DataMsgBus();
		DataMsgBus comin=new DataMsgBus();
		List<Map<String, Object>> dtlout=new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> dtlin=new ArrayList<Map<String,Object>>();
		
		Map<String, Object> returnmap=new HashMap<String, Object>();
		List<Map<String, Object>> billGUIDs=new ArrayList<Map<String,Object>>();
		//循环遍历分别标记盘盈、盘亏明细
		for (Map<String, Object> thisdtl : sublist) {
			// The difference is real minus book quantity. Real 12 and book 10 give +2, so the line
			// goes to stock-in; real 7 and book 10 give -3, so it goes to stock-out. A line whose
			// quantities match joins neither bill.
			double diff=Double.parseDouble(thisdtl.get("iRealQTY").toString())-Double.parseDouble(thisdtl.get("iAccQTY").toString());
			if(diff>0){
				dtlin.add(thisdtl);
			}else if(diff<0){
				dtlout.add(thisdtl);
			}
			
		}
		// 生成一张其它出库单（单据类型程序写死了）
		
		if (dtlout.size() != 0) {
		// 当前操作人
		String cOperatorGUID = SecurityService.getId();
		// Runs only when some line is short. The header copies the date (first ten characters),
		// supplier, store, department and employee from the check. The creator is the current
		// user, with fixed codes SC, 050 and 05002 and iRSFlag 0.
		comout.send("dDate", master.get("dDate").toString().substring(0, 10));
		comout.send("cSupGUID", master.get("cSupGUID"));
		comout.send("cStoreGUID", master.get("cStoreGUID"));
		comout.send("cDeptGUID", master.get("cDeptGUID"));
		comout.send("cEmpGUID", master.get("cEmpGUID"));
		comout.send("cCreatorGUID", cOperatorGUID);
		comout.send("cSysType", "SC");//固定
		comout.send("cBillType", "050");//固定
		comout.send("cBusType", "05002");//固定
		comout.send("iRSFlag", "0");
		comout.send("iRedFlag", "0");
		comout.send("iAccountflag", "0");
		comout.send("iInitFlag", "0");
		comout.send("cCurGUID", null);
		comout.send("iCurRate", "1");
		for (Map<String, Object> detail : dtlout) {
			// Quantities are stored as positive book minus real: book 10 and real 7 give iUnitQTY
			// 3, and iQTY does the same on the iA-prefixed fields. iAMT is the absolute value of
			// iDifAMT, and iUnitPrice takes iAPrice only when iPrice is not null.
			detail.put("iQTY", Double.parseDouble(detail.get("iAAccQTY").toString())-Double.parseDouble(detail.get("iARealQTY").toString()));
			detail.put("iUnitQTY", Double.parseDouble(detail.get("iAccQTY").toString())-Double.parseDouble(detail.get("iRealQTY").toString()));
			detail.put("iUnitPrice", detail.get("iPrice") == null ? null : detail.get("iAPrice"));
			detail.put("iMUnitPrice", detail.get("iPrice"));
			detail.put("iAMT", detail.get("iDifAMT") == null ? null : Math.abs(Double.parseDouble( detail.get("iDifAMT").toString())));
			// The check line's own cGUID and cHeadGUID are stripped before the map goes into the
			// new bill's list.
			detail.remove("cGUID");
			detail.remove("cHeadGUID");
			
		}
		comout.send("list", dtlout);

		// 调用保存服务
		comout.setNewAction("save");
		comout.setBusFormState("editnewbill");
		// The save runs through the stock-out form's submit service as a new bill. The cGUID read
		// back from comout afterwards is linked to the check as cStkOutID, put on the page bus and
		// put into returnmap.
		AbstractForm.callFormSubmitService("business_a3scm_stkcomout_form", comout, false);
		
		getDbService().update("update ST_StkCheck set cStkOutID=? where cGUID=?", new Object[]{comout.get("cGUID"),dataMsgBus.getValue("cGUID")});
		form.storeIntoPageBus("cStkOutID", comout.get("cGUID"));
		returnmap.put("cStkOutID", comout.get("cGUID"));
		
		//盘亏自动审核
		String autoAudit = Prefer.get("U3_ST_AutoCheck_ComOut");
		// When U3_ST_AutoCheck_ComOut is y, autocheckqtckdflag is 1; any other value gives 0. The
		// page bus gets strings, while returnmap gets integers.
		if (autoAudit.equals("y")) {
			form.storeIntoPageBus("autocheckqtckdflag", "1");
			returnmap.put("autocheckqtckdflag", 1);
		} else {
			form.storeIntoPageBus("autocheckqtckdflag", "0");
			returnmap.put("autocheckqtckdflag", 0);
		}
		}
		
		//新建其他入库单
		if (dtlin.size() != 0) {
			// 当前操作人
			String cOperatorGUID = SecurityService.getId();
			// Mirrors the shortage branch for surplus lines, with codes 040 and 04002 and iRSFlag
			// 1.
			comin.send("dDate", master.get("dDate").toString().substring(0, 10));
			comin.send("cSupGUID", master.get("cSupGUID"));
			comin.send("cStoreGUID", master.get("cStoreGUID"));
			comin.send("cDeptGUID", master.get("cDeptGUID"));
			comin.send("cEmpGUID", master.get("cEmpGUID"));
			comin.send("cCreatorGUID", cOperatorGUID);
			comin.send("cSysType", "SC");//固定
			comin.send("cBillType", "040");//固定
			comin.send("cBusType", "04002");//固定
			comin.send("iRSFlag", "1");
			comin.send("iRedFlag", "0");
			comin.send("iAccountflag", "0");
			comin.send("iInitFlag", "0");
			comin.send("cCurGUID", null);
			comin.send("iCurRate", "1");

			for (Map<String, Object> detail : dtlin) {
				// Here quantities are real minus book: real 12 and book 10 give iUnitQTY 2.
				detail.put("iQTY", Double.parseDouble(detail.get("iARealQTY").toString())-Double.parseDouble(detail.get("iAAccQTY").toString()));
				detail.put("iUnitQTY", Double.parseDouble(detail.get("iRealQTY").toString())-Double.parseDouble(detail.get("iAccQTY").toString()));
				detail.put("iUnitPrice", detail.get("iPrice") == null ? null : detail.get("iAPrice"));
				detail.put("iMUnitPrice", detail.get("iPrice"));
				detail.put("iAMT", detail.get("iDifAMT") == null ? null : Math.abs(Double.parseDouble( detail.get("iDifAMT").toString())));
				detail.remove("cGUID");
				detail.remove("cHeadGUID");
				
			}
			
			comin.send("list", dtlin);

			// 调用保存服务
			comin.setNewAction("save");
			comin.setBusFormState("editnewbill");
			// The cGUID read back from comin is linked to the check as cStkInID.
			AbstractForm.callFormSubmitService("business_a3scm_stkcomin_form", comin, false);
			
			getDbService().update("update ST_StkCheck set cStkInID=? where cGUID=?", new Object[]{comin.get("cGUID"),dataMsgBus.getValue("cGUID")});
			form.storeIntoPageBus("cStkInID", comin.get("cGUID"));
			returnmap.put("cStkInID", comin.get("cGUID"));
			
			//盘盈自动审核
			String autoAudit = Prefer.get("U3_ST_AutoCheck_ComIn");
			// Uses the same flag scheme as the shortage branch, driven by U3_ST_AutoCheck_ComIn
			// and written as autocheckqtrkdflag.
			if (autoAudit.equals("y")) {
				form.storeIntoPageBus("autocheckqtrkdflag", "1");
				returnmap.put("autocheckqtrkdflag", 1);
			} else {
				form.storeIntoPageBus("autocheckqtrkdflag", "0");
				returnmap.put("autocheckqtrkdflag", 0);
			}
			}
		
		// returnmap stays empty when every line matches its book quantity.
		form.setReturn(returnmap);
	}
	
	
	
	/*
	 * 盘点单审核后操作
	 */
	@Override
	public void doAfterCheck(AbstractForm form, DataMsgBus dataMsgBus) {
		
		String cEmployeeGUID = SecurityService.getId();
		String cGUID = dataMsgBus.getValue("cGUID").toString();
		// The current user becomes the auditor, written both to the row and to the widget.
		this.getDbService().update("update ST_StkCheck set cAuditorGUID=? where cGUID=?", new Object[]{cEmployeeGUID,cGUID});
		form.updateWidgetValue("cAuditorGUID", cEmployeeGUID);
		
		// The links stored by doBeforeCheck are read back, so the widgets show the bills generated
		// during the audit.
		String instockGUID = this.getDbService().getStringResult("select cStkInID from ST_StkCheck where cGUID=?", new Object[]{cGUID});
		String outstockGUID = this.getDbService().getStringResult("select cStkOutID from ST_StkCheck where cGUID=?", new Object[]{cGUID});
		
		form.updateWidgetValue("cStkInID", instockGUID);
		form.updateWidgetValue("cStkOutID", outstockGUID);
	}
	
	/*
	 *  反审核前
	 */
	@Override
	public void doBeforeUncheck(AbstractForm form, DataMsgBus dataMsgBus) {
		
		Map resultMap = getDbService().getOneRecorder("select * from ST_StkCheck where cGUID=?", new Object[]{dataMsgBus.getValue("cGUID")});
		if(resultMap == null || resultMap.isEmpty()){
			throw new CodeException("st_check.overdateRecord", new String[]{});
		}
		
		String cGUID = dataMsgBus.getValue("cGUID").toString();
		
		Integer audit=getDbService().getNumberResult("select iAuditStatus from ST_StkCheck where cGUID=?",new Object[]{dataMsgBus.getValue("cGUID")}).intValue();
		// Only an audited check (status other than 0) can be unaudited.
		if(audit==0){
			 throw new CodeException("st_check.iAuditStatus0", new String[]{});
		 }
		
		// outGUID holds cStkInID and is deleted through the stock-in form; inGUID holds cStkOutID
		// and is deleted through the stock-out form. Each delete is skipped when its key is null
		// or empty.
		String outGUID = this.getDbService().getStringResult("select cStkInID from ST_StkCheck where cGUID=?", new Object[]{dataMsgBus.getValue("cGUID")});
		String inGUID = this.getDbService().getStringResult("select cStkOutID from ST_StkCheck where cGUID=?", new Object[]{dataMsgBus.getValue("cGUID")});
		DataMsgBus bus=null;
		
		
		//删除入库单
		if(outGUID!=null&&!outGUID.equals("")){
			bus=new DataMsgBus();
			bus.send("cGUID", outGUID);
			bus.setNewAction("delete");
			AbstractForm.callFormSubmitService("business_a3scm_stkcomin_form", bus, false);
		}
		
		//删除出库单
		if(inGUID!=null&&!inGUID.equals("")){
			bus=new DataMsgBus();
			bus.send("cGUID", inGUID);
			bus.setNewAction("delete");
			AbstractForm.callFormSubmitService("business_a3scm_stkcomout_form", bus, false);
		}
		
		//之前生成的入库单和出库单清空GUID
		getDbService().update("update ST_StkCheck set cStkInID=null,cStkOutID=null where cGUID=?",
				new Object[]{cGUID});
	}
	/*
	 *  反审核后
	 */
	@Override
	public void doAfterUncheck(AbstractForm form, DataMsgBus dataMsgBus) {
		String cGUID = dataMsgBus.getValue("cGUID").toString();
		// Sets the auditor to an empty string, not null, and blanks the three related widgets; the
		// bill links were already set to null in doBeforeUncheck.
		this.getDbService()
				.update("update ST_StkCheck set cAuditorGUID='' where cGUID=?",new Object[]{cGUID});
		form.updateWidgetValue("cAuditorGUID","");
		form.updateWidgetValue("cStkInID","");
		form.updateWidgetValue("cStkOutID","");
		
	}

	@Override
	public void onFormCreate(AbstractForm abstractForm, DataMsgBus dataMsgBus) {
		
		
	}

	@Override
	public Map<String, String> initPreference(AbstractForm form,
			DataMsgBus bus) {
		// No preferences are supplied to the form.
		return null;
	}

	@Override
	public void setValue(String key, String value) {
		
	}

	
	
	

}
