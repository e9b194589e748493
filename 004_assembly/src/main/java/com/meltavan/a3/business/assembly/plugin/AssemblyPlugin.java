/*
 * Adds business rules to the assembly and disassembly bill form, whose header lives in ST_Assembly
 * and whose detail rows live in ST_AssemblyLine. Hooks that run before save, modify, delete, check
 * and uncheck reject the action when the record is gone, already audited, or owned by another
 * user. doAfterCheck turns the bill's rows into stock-in and stock-out records by submitting new
 * bills to the other-in and other-out forms. It then writes the generated ids back onto each
 * assembly line and sets auto-check flags in the page bus. doBeforeUncheck reads those stored ids
 * to delete the generated records and clear the links. Row 0 is always the assembled item; the
 * remaining rows are its components, grouped by store.
 */
package com.meltavan.a3.business.assembly.plugin;

import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 组装拆卸单插件类
 */
public class AssemblyPlugin extends BillActionBeforeAfterConductor
	implements FormCreateListener {

	/**
	 * Form-create hook of the listener interface; intentionally empty.
	 */
	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus pageBus) {

	}
	
	@Override
	public Map<String, String> initPreference(AbstractForm form, DataMsgBus pageBus) {
		// Returns null instead of a map of plugin preferences.
		return null;
	}

	public BusinessKey getBillCodeGen(AbstractForm form, DataMsgBus pageBus) {
		return null;
	}

	public void setValue(String key, String value) {

	}

	/**
	 * 单据新增操作前
	 */
	public void doBeforeNew(AbstractForm form, DataMsgBus pageBus) {
		// Stamps the session user's "id" into the creator widget, so a new bill starts with the
		// current user as its creator.
		form.updateWidgetValue("cCreatorGUID", pageBus.getInSession("id"));
	}

	/**
	 * 单据修改准备后
	 */
	public void doAfterPreparemodify(AbstractForm form, DataMsgBus pageBus) {
		// Overwrites the creator widget with the current session user whenever an existing bill is
		// opened for editing.
		form.updateWidgetValue("cCreatorGUID", pageBus.getInSession("id"));
	}

	/**
	 * 单据新增操作后
	 */
	public void doAfterNew(AbstractForm form, DataMsgBus pageBus) {

	}

	/**
	 * 新增或修改-保存单据前
	 */
	public void doBeforeSave(AbstractForm form, DataMsgBus pageBus) {
		// Applies only when cGUID is non-blank, that is, when an existing bill is being saved; a
		// new bill skips both existence checks. The row must still exist in ST_Assembly, otherwise
		// overdateRecord is thrown.
		if(pageBus.getValue("cGUID") != null && !pageBus.getValue("cGUID").toString().trim().equals("")){
			Map map = (Map) getDbService().getOneRecorder(
					"select * from ST_Assembly where cGUID=?",
					new Object[] {  pageBus.getValue("cGUID").toString().trim() });
			if (map == null || map.isEmpty()) {
				throw new CodeException("st_assembly.overdateRecord", new String[] {});
			}
		}
		
		// An existing bill whose iAuditStatus is '1' cannot be saved again; the same
		// overdateRecord key is reported.
		if(pageBus.getValue("cGUID") != null && !pageBus.getValue("cGUID").toString().trim().equals("")){
			Map assemblyMap = (Map) getDbService().getOneRecorder(
					"select * from ST_Assembly where iAuditStatus='1' and cGUID=?",
					new Object[] {  pageBus.getValue("cGUID").toString().trim() });
			
			if (assemblyMap != null && !assemblyMap.isEmpty()) {
				throw new CodeException("st_assembly.overdateRecord", new String[] {});
			}
		}
		
		// The bill date is compared with the begin date of the "SC" initial period, and the save
		// is rejected with scDateWrong when that begin date falls after the bill date.
		Date dDate = (Date) pageBus.getDate("dDate");
		Map initDate = ApUtil.getInitPeriodDate("SC");
		Date scBeginDate = (Date) initDate.get("begin");
		if (DateUtil.is1After2(scBeginDate, dDate)) {
			throw new CodeException("st_assembly.scDateWrong", new String[] {});
		}
		// Every save resets cCurGUID to the currency whose iNative is 1, replacing whatever the
		// form held; doAfterCheck later reads this value from the saved header.
		String currentId = (String) getDbService().getStringResult("select cGUID from GL_Currency where iNative=?", 
				new Object[] {1});
		pageBus.send("cCurGUID", currentId);
		
		// The in/out type with iRsFlag 1 is stored as cInTypeID and the one with iRsFlag 0 as
		// cOutTypeID. The generated stock-in and stock-out bills pick up these ids from the saved
		// header.
		String cInTypeID = (String)getDbService().getStringResult("select u.cGUID  from CO_InOutType u where u.iRsFlag=?", 
				new Object[] {1});
		pageBus.send("cInTypeID", cInTypeID);
		String cOutTypeID = (String)getDbService().getStringResult("select u.cGUID  from CO_InOutType u where u.iRsFlag=?", 
				new Object[] {0});
		pageBus.send("cOutTypeID", cOutTypeID);
		
		String cBillType = pageBus.getString("cBillType");
		List<Map> list = pageBus.getList("list");
		// Rows with no cMatGUID are collected here and removed in a second pass, because removing
		// from list inside its own for-each would throw ConcurrentModificationException.
		List<Map> removelist = new ArrayList<Map>();
        //去除空行
		if(list != null && !list.isEmpty()){
			for(Map mm : list){
				if(mm.get("cMatGUID") == null){
					removelist.add(mm);
				}
			}
		}
		if(list != null && !list.isEmpty()){
			for(Map mm : removelist){
				list.remove(mm);
			}
		}
		// Checks each remaining row. A row whose cMatGUID is an empty string was not removed above
		// and reaches the else branch, which throws st_assembly.cMatGUID.
		for (Map map : list) {
			if(map.get("cMatGUID") != null && !"".equals(map.get("cMatGUID"))){
				// Each row costs one CM_Material lookup for the batch flag. When the flag is 1, a
				// blank cBatchGUID is rejected and the error names the row's cMatName.
				if (getDbService().getNumberResult("select iBatchFlag from CM_Material where cGUID=?",// 如果启用批次管理，批次是必输项
						new Object[] { map.get("cMatGUID") }).intValue() == 1) {
					if (map.get("cBatchGUID") == null || map.get("cBatchGUID").toString().trim().equals("")) {
						throw new CodeException("st_assembly.cBatchGUID", new String[] { map.get("cMatName").toString() });
					}
				}
				// A second lookup for the guarantee flag. When it is 1, both dOverDate and
				// dProduction must be non-blank.
				if (getDbService().getNumberResult("select iGuaranteeFlag from CM_Material where cGUID=?",// 如果启用保质期管理，保质期和失效期为必输项
						new Object[] { map.get("cMatGUID") }).intValue() == 1) {
					if (map.get("dOverDate") == null || map.get("dOverDate").toString().trim().equals("")) {
						throw new CodeException("st_assembly.dOverDate", new String[] { map.get("cMatName").toString() });
					}
					if (map.get("dProduction") == null || map.get("dProduction").toString().trim().equals("")) {
						throw new CodeException("st_assembly.dProduction", new String[] { map.get("cMatName").toString() });
					}
				}
				//限制行仓库不能为空
				String cStoreGUID = CollectionUtil.getStringFromMap(map, "cStoreGUID");
				// GRID_COLUMNNUM is only used as the message argument that identifies the row
				// whose store is missing.
				String tar = (String)map.get("GRID_COLUMNNUM");
				if(StringUtil.isBlank(cStoreGUID)){
					throw new CodeException("st_assembly.nullstore", new String[] {tar});
				}
				
				// When iMUnitPrice is blank, iUnitPrice is set to null so that no unit price is
				// kept for the row.
				if(StringUtil.isBlank(CollectionUtil.getStringFromMap(map, "iMUnitPrice"))){
					map.put("iUnitPrice", null);
				}
			} else {
				throw new CodeException("st_assembly.cMatGUID", new String[] {});
			}
		}
		// Row 0 must be a material whose iAssembly is "1", for both bill types. The message is
		// labelled 组装单 for type "074" and 拆卸单 for any other type.
		Map<String,Object> firstLine = list.get(0);
		if(!CollectionUtil.isBlankMap(firstLine)){
			
			Map<String,Object> mat =
					ApUtil.loadMain("CM_Material", "cGUID", CollectionUtil
							.getStringFromMap(firstLine, "cMatGUID"));
			String iAssembly = CollectionUtil
					.getStringFromMap(mat, "iAssembly"); // 是否组装件
			String cMatName = CollectionUtil
					.getStringFromMap(mat, "cMatName"); // 物料名称
			String billTypeName = "";
			if("074".equals(cBillType)){
				billTypeName = "组装单";
			} else {
				billTypeName = "拆卸单";
			}
			if(StringUtil.isBlank(iAssembly) || !"1".equals(iAssembly)){
				throw new CodeException("st_assembly.noiAssemblyMaterial",
						new String[] { billTypeName, cMatName});
			}
		}
		
		// Chooses the rows whose stock leaves a store for the negative-balance check. For "074"
		// that is rows 1 to n-1; otherwise only row 0. Example: a "074" bill with rows 0, 1 and 2
		// checks rows 1 and 2. subList returns a view of list, and addAll copies those rows into
		// the new list.
		List<Map> listCheckNegativeLst = new ArrayList<Map>();
		if("074".equals(cBillType)){
			List<Map> addMapList = list.subList(1, list.size());
			listCheckNegativeLst.addAll(addMapList);
		} else {
			listCheckNegativeLst.add(list.get(0));
		}
		
		// 验证选择仓库是否可以负结存
		StUtil.checkZeroSt(pageBus,listCheckNegativeLst,false);
		}
		
	/**
	 * 新增或修改-保存单据后
	 */
	public void doAfterSave(AbstractForm form, DataMsgBus pageBus) {
		// autocheckAssflag "1" is stored only when the type is "074" or "075" and
		// U3_ST_AutoCheck_StkAssembly is "y". In every other case nothing is stored under that
		// key.
		String autocheckAssflag = "";//保存后是否自动审核组装拆卸单
    	String U3_ST_AutoCheck_StkAssembly = Prefer.get("U3_ST_AutoCheck_StkAssembly");
    	String cBillType = pageBus.getValue("cBillType").toString();//单据类型
    	if("074".equals(cBillType) && U3_ST_AutoCheck_StkAssembly.equals("y")) {
			autocheckAssflag = "1";
			form.storeIntoPageBus("autocheckAssflag", autocheckAssflag);
		}else if ("075".equals(cBillType) && U3_ST_AutoCheck_StkAssembly.equals("y")) {
			autocheckAssflag = "1";
			form.storeIntoPageBus("autocheckAssflag", autocheckAssflag);
		}
    	// Runs only for the plain "save" action. When U3_ST_AutoNew_StkAssembly is "y", the form's
    	// current state is kept as billBeginState; otherwise an empty string is stored.
    	if(pageBus.isAction("save")){
			if("y".equals(Prefer.get("U3_ST_AutoNew_StkAssembly"))){
				form.storeIntoPageBus("billBeginState", form.getCurrentState(pageBus));
			} else {
				form.storeIntoPageBus("billBeginState", "");
			}
		}
	}
	
	/**
	 * 单据修改准备前
	 * 修改单据时规则：1、按照状态规则：如果审核状态为“已审核”的，不允许修改 
	 * 2、按照级别规则：只允许修改自己创建的。
	 */
	public void doBeforePreparemodify(AbstractForm form, DataMsgBus pageBus) {
		// Runs three checks in order. A missing record gives overdateRecord. An audited record (1)
		// gives updateState. When U3_ST_AltSelf_StkAssembly is "n" and the creator differs from
		// the current user, notAllowToUpdateAssembly is thrown.
		Map map = (Map) getDbService().getOneRecorder(
				"select * from ST_Assembly where cGUID=?",
			new Object[] { pageBus.getValue("cGUID") });
		if (map == null || map.isEmpty()) {
			throw new CodeException("st_assembly.overdateRecord",
					new String[] {});
		}
		Integer result = getDbService().getNumberResult("select iAuditStatus from ST_Assembly where cGUID=?", new Object[] {pageBus.getValue("cGUID")});//按照修改规则：如果审核状态为“已审核”的，不允许修改 
		if (result.intValue() == 1) {
			throw new CodeException("st_assembly.updateState", new String[] {});
		}
		String altselfflag = Prefer.get("U3_ST_AltSelf_StkAssembly");
		String currentUser = SecurityService.getId();
		Map<String, Object> recorder = getDbService().getOneRecorder(
				"select cCreatorGUID from ST_Assembly where cGUID=?",
				new Object[] { pageBus.getValue("cGUID") });
		// A null cCreatorGUID skips the ownership rule, so a bill with no recorded creator can be
		// modified by anyone.
		if (recorder.get("cCreatorGUID") != null && altselfflag.equals("n")
				&& !currentUser.equals(recorder.get("cCreatorGUID").toString())) {// 按照修改规则：只允许修改自己创建的
			throw new CodeException("st_assembly.notAllowToUpdateAssembly",
					new String[] {});
		}
		
	}
	
	/**
	 * 单据删除前
	 */
	public void doBeforeDelete(AbstractForm form, DataMsgBus pageBus) {
		
		// Uses the same three checks as doBeforePreparemodify, but with the delete-specific error
		// keys notDelete and notAllowToDeleteAssembly.
		Map map = (Map) getDbService().getOneRecorder(
				"select * from ST_Assembly where cGUID=?",
				new Object[] { pageBus.getValue("cGUID") });
			if (map == null || map.isEmpty()) {
				throw new CodeException("st_assembly.overdateRecord",
						new String[] {});
			}
		
		Integer result = getDbService().getNumberResult("select iAuditStatus from ST_Assembly where cGUID=?", new Object[] {pageBus.getValue("cGUID")});//按照删除规则：如果审核状态为“已审核”的，不允许删除 
		if (result.intValue() == 1) {
			throw new CodeException("st_assembly.notDelete",
			new String[] {});
		}
		String altselfflag = Prefer.get("U3_ST_AltSelf_StkAssembly");
		String currentUser = SecurityService.getId();
		Map<String, Object> recorder = getDbService().getOneRecorder(
				"select cCreatorGUID from ST_Assembly where cGUID=?",
				new Object[] { pageBus.getValue("cGUID") });
		// When cCreatorGUID is null, the ownership rule is skipped for deletion as well.
		if (recorder.get("cCreatorGUID") !=null && altselfflag.equals("n")
				&& !currentUser.equals(recorder.get("cCreatorGUID").toString())) {//按照删除规则：只允许删除自己创建的
			throw new CodeException("st_assembly.notAllowToDeleteAssembly",
					new String[] {});
		}
	}

	/**
	 * 审核之前
	 */
	public void doBeforeCheck(AbstractForm form, DataMsgBus pageBus) {
		
		
		// A bill can be checked only if it still exists and its iAuditStatus is not 1.
		Map map = (Map) getDbService().getOneRecorder(
				"select * from ST_Assembly where cGUID=?",
				new Object[] { pageBus.getValue("cGUID") });
			if (map == null || map.isEmpty()) {
				throw new CodeException("st_assembly.overdateRecord",
						new String[] {});
			}
			
		Integer result = getDbService().getNumberResult("select iAuditStatus from ST_Assembly where cGUID=?", new Object[] {pageBus.getValue("cGUID")});//按照审核规则：如果审核状态为“已审核”的，不允许审核 
		if (result.intValue() == 1) {
			throw new CodeException("st_assembly.iAuditStatus1",
			new String[] {});
		}
	}
	
	/**
	 * 生成组装单其他入库单
	 */
	@SuppressWarnings("unchecked")
	public void createStkRecordInBill(AbstractForm form, DataMsgBus pageBus,List<Map> list,Map  mapSub){
		
		// Only row 0, the assembled item, goes into the one-row stock-in bill. The bill uses row
		// 0's store, iRSFlag 1, bill type "040" and the header's cInTypeID.
		List<Map> listIn = new ArrayList<Map>();
		Map map = list.get(0);
		listIn.add(map);
		DataMsgBus paramBus = new DataMsgBus();
		paramBus.send("list", listIn);
		paramBus.send("cSysType", "SC");
		paramBus.send("cBillCode", "");
		paramBus.send("cStoreGUID", map.get("cStoreGUID"));
		// Generates the next "ST_CKD_INUMBER" key and writes it into pageBus. Because send returns
		// the bus, getValue reads the same number back for the new bill. After doAfterCheck,
		// pageBus therefore holds the number of the last bill generated.
		paramBus.send("iNumber", pageBus.send("iNumber",BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8).genKey(null)).getValue("iNumber"));
		// Keeps only the first ten characters of the header date's string form.
		paramBus.send("dDate", mapSub.get("dDate").toString().substring(0, 10));
		paramBus.send("iRedFlag", 0);
		paramBus.send("iRSFlag", 1);
		paramBus.send("cDeptGUID", (String)mapSub.get("cDeptGUID"));
		paramBus.send("cEmpGUID", (String)mapSub.get("cEmpGUID"));
		paramBus.send("cCreatorGUID", pageBus.getInSession("id"));
		paramBus.send("cBillType", "040");
		paramBus.send("cBusType", "04004");
		paramBus.send("cIOTypeID", (String)mapSub.get("cInTypeID"));
		paramBus.send("cCurGUID", (String)mapSub.get("cCurGUID"));
		paramBus.send("iCurRate",CollectionUtil.getBigDecimal(mapSub, "iCurRate").intValue());
		// The bus is marked as a save in the editnewbill state, so the target form creates a new
		// record.
		paramBus.setNewAction("save");
		paramBus.setBusFormState("editnewbill");
		AbstractForm.callFormSubmitService(
				"business_a3scm_stkcomin_form",
				paramBus, false);
	}

	/**
	 * 生成组装单其他出库单（按仓库）
	 */
	public void createStkRecordOutBill(AbstractForm form, DataMsgBus pageBus,List<Map> list,Map  mapSub,String gid,String code){
		
		// Receives the rows of one store group and builds a stock-out bill from them. It uses
		// iRSFlag 0, bill type "050", the header's cOutTypeID, and the store id and bill code
		// passed in; doAfterCheck always passes an empty code.
		DataMsgBus paramBus = new DataMsgBus();
		paramBus.send("list", list);
		paramBus.send("cSysType", "SC");
		paramBus.send("cBillCode", code);
		paramBus.send("cStoreGUID", gid);
		paramBus.send("iNumber", pageBus.send("iNumber",BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8).genKey(null)).getValue("iNumber"));
		paramBus.send("dDate", mapSub.get("dDate").toString().substring(0, 10));
		paramBus.send("iRedFlag", 0);
		paramBus.send("iRSFlag", 0);
		paramBus.send("cDeptGUID", (String)mapSub.get("cDeptGUID"));
		paramBus.send("cEmpGUID", (String)mapSub.get("cEmpGUID"));
		paramBus.send("cCreatorGUID", pageBus.getInSession("id"));
		paramBus.send("cBillType", "050");
		paramBus.send("cBusType", "05004");
		paramBus.send("cIOTypeID", (String)mapSub.get("cOutTypeID"));
		paramBus.send("cCurGUID", (String)mapSub.get("cCurGUID"));
		paramBus.send("iCurRate",CollectionUtil.getBigDecimal(mapSub, "iCurRate").intValue());
		paramBus.setNewAction("save");
		paramBus.setBusFormState("editnewbill");
		AbstractForm.callFormSubmitService(
				"business_a3scm_stkcomout_form",
				paramBus, false);
	}
	
	
	/**
	 * 生成拆卸单其他出库单
	 */
	@SuppressWarnings("unchecked")
	public void createStkRecordOutBillDis(AbstractForm form, DataMsgBus pageBus,List<Map> list,Map  mapSub){
		
		// For a disassembly, row 0, the item being taken apart, leaves stock in a one-row
		// stock-out bill from its own store.
		List<Map> listIn = new ArrayList<Map>();
		Map map = list.get(0);
		listIn.add(map);
		DataMsgBus paramBus = new DataMsgBus();
		paramBus.send("list", listIn);
		paramBus.send("cSysType", "SC");
		paramBus.send("cBillCode", "");
		paramBus.send("cStoreGUID", map.get("cStoreGUID"));
		paramBus.send("iNumber",pageBus.send("iNumber",BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8).genKey(null)).getValue("iNumber"));
		paramBus.send("dDate", mapSub.get("dDate").toString().substring(0, 10));
		paramBus.send("iRedFlag", 0);
		paramBus.send("iRSFlag", 0);
		paramBus.send("cDeptGUID", (String)mapSub.get("cDeptGUID"));
		paramBus.send("cEmpGUID", (String)mapSub.get("cEmpGUID"));
		paramBus.send("cCreatorGUID", pageBus.getInSession("id"));
		paramBus.send("cBillType", "050");
		paramBus.send("cBusType", "05005");
		paramBus.send("cIOTypeID", (String)mapSub.get("cOutTypeID"));
		paramBus.send("cCurGUID", (String)mapSub.get("cCurGUID"));
		paramBus.send("iCurRate", CollectionUtil.getBigDecimal(mapSub, "iCurRate").intValue());
		paramBus.setNewAction("save");
		paramBus.setBusFormState("editnewbill");
		AbstractForm.callFormSubmitService(
				"business_a3scm_stkcomout_form",
				paramBus, false);
	}
	
	/**
	 * 生成拆卸单其他入库单（按仓库）
	 */
	@SuppressWarnings("unchecked")
	public void createStkRecordInBillDis(AbstractForm form, DataMsgBus pageBus,List<Map> list,Map  mapSub,String gid,String code){
		
		// For a disassembly, one store group of component rows enters stock in a stock-in bill.
		// The bill uses iRSFlag 1, bill type "040" and the header's cInTypeID.
		DataMsgBus paramBus = new DataMsgBus();
		paramBus.send("list", list);
		paramBus.send("cSysType", "SC");
		paramBus.send("cBillCode", code);
		paramBus.send("cStoreGUID", gid);
		paramBus.send("dDate", mapSub.get("dDate").toString().substring(0, 10));
		paramBus.send("iRedFlag", 0);
		paramBus.send("iRSFlag", 1);
		paramBus.send("iNumber",pageBus.send("iNumber",BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8).genKey(null)).getValue("iNumber"));
		paramBus.send("cDeptGUID", (String)mapSub.get("cDeptGUID"));
		paramBus.send("cEmpGUID", (String)mapSub.get("cEmpGUID"));
		paramBus.send("cCreatorGUID", pageBus.getInSession("id"));
		paramBus.send("cBillType", "040");
		paramBus.send("cBusType", "04005");
		paramBus.send("cIOTypeID", (String)mapSub.get("cInTypeID"));
		paramBus.send("cCurGUID", (String)mapSub.get("cCurGUID"));
		paramBus.send("iCurRate", CollectionUtil.getBigDecimal(mapSub, "iCurRate").intValue());
		paramBus.setNewAction("save");
		paramBus.setBusFormState("editnewbill");
		AbstractForm.callFormSubmitService(
				"business_a3scm_stkcomin_form",
				paramBus, false);
	}
	
	/**
	 * 审核时检测其他出库单是否自动审核
	 */
	public List checkStOut(AbstractForm form, DataMsgBus pageBus,String guid,List list) {
		
		// Builds the returned list in order. Element 0 is the full id list, which is also stored
		// as cStkOutID. Element 1 is a flag, when one is set: "1" if U3_ST_AutoCheck_ComOut is "y"
		// and the record at guid is unaudited (0), and "0" if the preference is not "y". When the
		// preference is "y" but the record is already audited, no flag is added.
		List returnResult = new ArrayList();
		DataMsgBus paramBus = new DataMsgBus();
		String autocheckqtckdflag = "";
		String U3_ST_AutoCheck_ComOut = Prefer.get("U3_ST_AutoCheck_ComOut");
		int iAuditStatus = getDbService().getNumberResult("select iAuditStatus from ST_StkRecord where cGUID=?", new Object []{guid}).intValue();
		
		form.storeIntoPageBus("cStkOutID",list);
		returnResult.add(list);
		if(U3_ST_AutoCheck_ComOut.equals("y")){
			if(iAuditStatus == 0){
				autocheckqtckdflag = "1";
				form.storeIntoPageBus("autocheckqtckdflag", autocheckqtckdflag);
				returnResult.add(autocheckqtckdflag);
			}
		}else{
			autocheckqtckdflag = "0";
			form.storeIntoPageBus("autocheckqtckdflag", autocheckqtckdflag);
			returnResult.add(autocheckqtckdflag);
		}
		AbstractForm.callFormSubmitService(
				"business_a3scm_stkcomout_form",
				paramBus, false);
		
		return returnResult;
	}

	/**
	 * 审核时检测其他入库单是否自动审核
	 */
	public List checkStIn(AbstractForm form, DataMsgBus pageBus,String guid,List list) {
		
		// Mirrors checkStOut for stock-in records, using U3_ST_AutoCheck_ComIn and the page-bus
		// keys cStkInID and autocheckqtrkdflag.
		List returnResult = new ArrayList();
		DataMsgBus paramBus = new DataMsgBus();
		String autocheckqtrkdflag = "";
		String U3_ST_AutoCheck_ComIn = Prefer.get("U3_ST_AutoCheck_ComIn");
		int iAuditStatus = getDbService().getNumberResult("select iAuditStatus from ST_StkRecord where cGUID=?", new Object []{guid}).intValue();
		
		form.storeIntoPageBus("cStkInID",list);
		returnResult.add(list);
		if(U3_ST_AutoCheck_ComIn.equals("y")){
			if(iAuditStatus == 0){
				autocheckqtrkdflag = "1";
				form.storeIntoPageBus("autocheckqtrkdflag", autocheckqtrkdflag);
				returnResult.add(autocheckqtrkdflag);
			}
		}else{
			autocheckqtrkdflag = "0";
			form.storeIntoPageBus("autocheckqtrkdflag", autocheckqtrkdflag);
			returnResult.add(autocheckqtrkdflag);
		}
		AbstractForm.callFormSubmitService(
				"business_a3scm_stkcomin_form",
				paramBus, false);
		
		return returnResult;
	}
	
	@SuppressWarnings("unchecked")
	public void doAfterCheck(AbstractForm form, DataMsgBus pageBus) {
		// Collects the result of each checkStOut and checkStIn call; setReturn sends the whole
		// list to the front end at the end.
		List returnResult = new ArrayList();
		String currentid = SecurityService.getId();
		String cCurAssembly = pageBus.getValue("cGUID").toString();
		// Writes the auditor both to the database and to the widget.
		getDbService().update("update ST_Assembly set cAuditorGUID=? where cGUID=?",
				new Object[] {currentid,cCurAssembly});//审核人
		form.updateWidgetValue("cAuditorGUID", currentid);//审核人
		
		/**
		 * 根据单据类型生成其他出库单和其他入库单
		 */
		String cBillType = pageBus.getValue("cBillType").toString();//单据类型
		if("074".equals(cBillType)){
			// Loads the lines through the named query and rereads the saved header. The header
			// carries cCurGUID, cInTypeID and cOutTypeID, which doBeforeSave wrote.
			List<Map> list = getDbService().queryForList("stassembly.subLoadSqlForList",pageBus);
			Map  mapSub = getDbService().getOneRecorder("select * from ST_Assembly where cGUID=? ", new Object[] {cCurAssembly});
			if(list.size()>0){
				//对出库单进行分组（根据不同仓库）
				Map group =new HashMap();
				// Groups component rows 1 to n-1 by cStoreGUID, so each store gets one stock-out
				// bill. Example: rows 1 and 2 in store A and row 3 in store B give two bills, and
				// A's bill has two lines.
				for(int i = 1 ;i<list.size();i++){
					if(group.containsKey(((Map) list.get(i)).get("cStoreGUID"))){
						((List)group.get(((Map) list.get(i)).get("cStoreGUID"))).add(list.get(i));
					}else{
						List<Map> value = new ArrayList<Map>();
						value.add(list.get(i));
						group.put(((Map) list.get(i)).get("cStoreGUID").toString(),value);
					}
				}
				Set stkRecordKey = group.keySet();//仓库的guid集合
				List cStkid = new ArrayList();//组装其他出库单产生的guid,用来做审核的集合
				// Each stock-out line is found by the row's cGUID. The header of that line is
				// written back, together with the line id, onto the assembly line identified by
				// cGUID_AssLine. doBeforeUncheck later reads cStkID from that line.
				for(Object o:stkRecordKey){
					List<Map> groupList = (List<Map>) group.get(o);
					//生成其他出库单
					createStkRecordOutBill(form, pageBus, groupList, mapSub,o.toString(),"");
					for(Map m:groupList){
						String cStkIDByOut =getDbService().getStringResult("select cHeadGUID from ST_StkRecordLine where ST_StkRecordLine.cGUID =?", 
								new Object[] { m.get("cGUID")});
						//写入出库单记录的id到组装单中
						Crud admin = new Crud("ST_AssemblyLine");
						admin.define("cStkID;cStkLineID", new Object[] {cStkIDByOut,m.get("cGUID")});
						admin.defineCondition("cGUID",
								new Object[] { m.get("cGUID_AssLine") });
						Eso upEso = admin.getUpdateEso(); 
						DbSvr.getDbService(null).execute(upEso);
						// Rows from the same store share one header, so the duplicate check keeps
						// one id per generated bill.
						if(!cStkid.contains(cStkIDByOut)){
							cStkid.add(cStkIDByOut);
						}
					}
				}
					// Each generated bill is checked once, after every store has its bill.
					if (cStkid != null && !cStkid.isEmpty()) {
						// Stock-out headers are checked only after every store has its bill. Each
						// checkStOut call receives the complete id list.
						for (Object cStkOutID : cStkid) {
							List temp = checkStOut(form, pageBus, (String) cStkOutID, cStkid);
							returnResult.add(temp);
						}
					}
				//生成组装单的入库单
				createStkRecordInBill(form, pageBus, list, mapSub);
				String cStkIDByInID = getDbService()
						.getStringResult(
								"select cHeadGUID from ST_StkRecordLine where ST_StkRecordLine.cGUID =?",
								new Object[] { ( (Map)list.get(0)).get("cGUID") });
				//更新组装单记录
				Crud admin = new Crud("ST_AssemblyLine");
				admin.define("cStkID;cStkLineID", new Object[] {cStkIDByInID,((Map)list.get(0)).get("cGUID")});
				admin.defineCondition("cGUID",
						new Object[] { ((Map)list.get(0)).get("cGUID_AssLine") });
				Eso upEso = admin.getUpdateEso(); 
				DbSvr.getDbService(null).execute(upEso);
				List cStkInID = new ArrayList();
				cStkInID.add(cStkIDByInID);
				List temp = checkStIn(form, pageBus, cStkIDByInID, cStkInID);
				returnResult.add(temp);
				}
			}else if("075".equals(cBillType)){
				// For "075" the directions are reversed. Row 0 goes out in a single stock-out
				// bill, which is linked and checked first. The components are then grouped by
				// store into stock-in bills.
				List<Map> list = getDbService().queryForList("stassembly.subLoadSqlForList",pageBus);
				Map  mapSub = getDbService().getOneRecorder("select * from ST_Assembly where cGUID=? ", new Object[] {cCurAssembly});
				if(list.size()>0){
					//生成拆卸单的出库单
					createStkRecordOutBillDis(form, pageBus, list, mapSub);
					String cStkIDByOutID = getDbService()
							.getStringResult(
									"select cHeadGUID from ST_StkRecordLine where ST_StkRecordLine.cGUID =?",
									new Object[] { ( (Map)list.get(0)).get("cGUID") });
					//更新拆卸单出库的记录
					Crud admin = new Crud("ST_AssemblyLine");
					admin.define("cStkID;cStkLineID", new Object[] {cStkIDByOutID,((Map)list.get(0)).get("cGUID")});
					admin.defineCondition("cGUID",
							new Object[] { ((Map)list.get(0)).get("cGUID_AssLine") });
					Eso upEso = admin.getUpdateEso(); 
					DbSvr.getDbService(null).execute(upEso);
					List cStkOutID = new ArrayList();
					cStkOutID.add(cStkIDByOutID);
					List temp = checkStOut(form, pageBus, cStkIDByOutID, cStkOutID);
					returnResult.add(temp);
					
					Map group =new HashMap();
					for(int i = 1 ;i<list.size();i++){
						if(group.containsKey(((Map) list.get(i)).get("cStoreGUID"))){
							((List)group.get(((Map) list.get(i)).get("cStoreGUID"))).add(list.get(i));
						}else{
							List<Map> value = new ArrayList<Map>();
							value.add(list.get(i));
							group.put(((Map) list.get(i)).get("cStoreGUID").toString(),value);
						}
					}
					Set stkRecordKey = group.keySet();
					List cStkid = new ArrayList();
					for(Object o:stkRecordKey){
						List<Map> groupList = (List<Map>) group.get(o);
						// Each store group becomes one stock-in bill. Its header id is written
						// back onto the group's assembly lines, and each distinct header is
						// collected for checkStIn.
						createStkRecordInBillDis(form, pageBus, groupList, mapSub, o.toString(), "");
						for(Map m:groupList){
							String cStkIDByIn =getDbService().getStringResult("select cHeadGUID from ST_StkRecordLine where ST_StkRecordLine.cGUID =?", 
									new Object[] { m.get("cGUID")});
							Crud admin1 = new Crud("ST_AssemblyLine");
							admin1.define("cStkID;cStkLineID", new Object[] {cStkIDByIn,m.get("cGUID")});
							admin1.defineCondition("cGUID",
									new Object[] { m.get("cGUID_AssLine") });
							Eso upEso1 = admin1.getUpdateEso(); 
							DbSvr.getDbService(null).execute(upEso1);
							
							if(!cStkid.contains(cStkIDByIn)){
								cStkid.add(cStkIDByIn);
							}
						}
				}
						if (cStkid != null && !cStkid.isEmpty()) {
							for (Object cStkInID : cStkid) {
								List temp1 = checkStIn(form, pageBus, (String) cStkInID, cStkid);
								returnResult.add(temp1);
							}
						}
		}
		}
		//将自动审核记录返回前台
		form.setReturn(returnResult);
	}
	
	public void doBeforeUncheck(AbstractForm form, DataMsgBus pageBus) {
		// Uncheck is refused when the bill is gone (overdateRecord) or not audited
		// (iAuditStatus0), and when it has no lines.
		Map map = (Map) getDbService().getOneRecorder(
				"select * from ST_Assembly where cGUID=?",
				new Object[] { pageBus.getValue("cGUID") });
		if (map == null || map.isEmpty()) {
			throw new CodeException("st_assembly.overdateRecord", new String[]{});
		}
		Integer iAuditStatus = getDbService().getNumberResult("select iAuditStatus from ST_Assembly where cGUID=?", new Object[] {pageBus.getValue("cGUID")});
		if (iAuditStatus.intValue() == 0) {
			throw new CodeException("st_assembly.iAuditStatus0", new String[]{});
		}
		
		/**
		 * 用来删除生成的单据，其他入库单和其他出库单
		 */
		String cBillType = pageBus.getValue("cBillType").toString();//单据类型
		List<Map> list = getDbService().queryForList("stassembly.subLoadSqlForList",pageBus);//查询出来做判断
		if (list == null || list.isEmpty()) {
			throw new CodeException("st_assembly.notUncheckOverdateRecord", new String[]{});
		}
		// Every linked stock record is checked before anything is deleted. An audited record gives
		// notUncheckForAll; a record with any line whose iAccountFlag is 1 gives iAccountFlag. A
		// failure therefore leaves all generated bills in place.
		for(Map mm : list){
				String cStkID = getDbService().getStringResult("select cStkID from ST_AssemblyLine where cGUID=?", new Object[] { mm.get("cGUID").toString()});
				//生成的其他出入库单只要有一张已审核，则不能弃审
				Integer flag = getDbService().getNumberResult("select iAuditStatus from ST_StkRecord where cGUID=?", new Object[] { cStkID});
				if (flag.intValue() == 1) {
					throw new CodeException("st_assembly.notUncheckForAll", new String[] {});
				}
			//判断记账标识，如果有一张已记账，则不能删除
			if (getDbService().isHasResult("select iAccountFlag from ST_StkRecordLine where cHeadGUID=? and iAccountFlag=?",
									new Object[] {cStkID,1})) {
				throw new CodeException("st_assembly.iAccountFlag",new String[] {});
			}
	}
		// For "074", row 0's link points to the stock-in bill, which is deleted through the
		// stock-in form without first checking that it still exists.
		if("074".equals(cBillType)){
			
				Map mapIn = (Map)list.get(0);
				String idInStk =  getDbService().getStringResult("select cStkID from ST_AssemblyLine where cGUID=?", new Object[] {mapIn.get("cGUID")});
				if(idInStk!=null&&!idInStk.equals("")){
					//删除一张组装其他入库的单据
					DataMsgBus paramBus = new DataMsgBus();
					paramBus.send("cGUID", idInStk);
					paramBus.setNewAction("delete");
					AbstractForm.callFormSubmitService(
							"business_a3scm_stkcomin_form",
							paramBus, false);
				}
			// Component rows in the same store share one cStkID. Once the first row's bill has
			// been deleted, the later rows find no ST_StkRecord and continue, so each bill is
			// deleted only once.
			for(int i = 1 ;i<list.size();i++){
				Map mapOut = (Map)list.get(i);
				String idOutStk =  getDbService().getStringResult("select cStkID from ST_AssemblyLine where cGUID=?", new Object[] {mapOut.get("cGUID")});
				if(idOutStk!=null &&!idOutStk.equals("")){
					//如果绑定的其他出库单不存在，则跳过删除
					Map mapStIn = getDbService().getOneRecorder("select * from ST_StkRecord where cGUID=?", new Object[] {idOutStk});
					if (mapStIn == null || mapStIn.isEmpty()) {
						continue;
					}
					//删除一张组装其他出库的单据
					DataMsgBus paramBus = new DataMsgBus();
					paramBus.send("cGUID", idOutStk);
					paramBus.setNewAction("delete");
					AbstractForm.callFormSubmitService(
							"business_a3scm_stkcomout_form",
							paramBus, false);
				}
			}
			
		}else if("075".equals(cBillType)){
			
			// For "075", row 0's link points to the stock-out bill, which is deleted through the
			// stock-out form.
			Map mapIn = (Map)list.get(0);
			String idInStk =  getDbService().getStringResult("select cStkID from ST_AssemblyLine where cGUID=?", new Object[] {mapIn.get("cGUID")});
			if(idInStk!=null&&!idInStk.equals("")){
				//删除一张拆卸其他出库的单据
				DataMsgBus paramBus = new DataMsgBus();
				paramBus.send("cGUID", idInStk);
				paramBus.setNewAction("delete");
				AbstractForm.callFormSubmitService(
						"business_a3scm_stkcomout_form",
						paramBus, false);
			}
		// Each component row's stock-in bill is deleted through the stock-in form. The existence
		// check skips bills that an earlier row of the same store already removed.
		for(int i = 1 ;i<list.size();i++){
			Map mapOut = (Map)list.get(i);
			String idOutStk =  getDbService().getStringResult("select cStkID from ST_AssemblyLine where cGUID=?", new Object[] {mapOut.get("cGUID")});
			if(idOutStk!= null && !idOutStk.equals("")){
				//如果绑定了其他入库单，判断对应的其他入库单是否存在，如果不存在，则不执行删除
				Map mapIntIn = getDbService().getOneRecorder("select * from ST_StkRecord where cGUID=?", new Object[] {idOutStk});
				if (mapIntIn == null || mapIntIn.isEmpty()) {
					continue;
				}
				//删除一张拆卸其他入库单的数据
				DataMsgBus paramBus = new DataMsgBus();
				paramBus.send("cGUID", idOutStk);
				paramBus.setNewAction("delete");
				AbstractForm.callFormSubmitService(
						"business_a3scm_stkcomin_form",
						paramBus, false);
			}
		}
	}
		//清空组装单记录明细中“其他出入库单a和其他出入库单b”字段
		for(Map n : list){
			// Clears cStkID and cStkLineID on every line to empty strings, so the next check
			// creates and links fresh records.
			getDbService().update("update ST_AssemblyLine set cStkID=?, cStkLineID=? where cGUID=?", 
					new Object[] {"", "", n.get("cGUID")});
		}
		// Clears the auditor in the page bus.
		pageBus.send("cAuditorGUID", null);
		
	}

	/**
	 * 弃审之后
	 */
	public void doAfterUncheck(AbstractForm form, DataMsgBus pageBus) {
		// Clears the auditor widget after an uncheck.
		form.updateWidgetValue("cAuditorGUID", "");
	}
}
