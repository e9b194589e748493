/*
 * Lifecycle hooks for the initial outbound bill. They read their "initCsOut" preferences through
 * initPreference, and the isAutoCheck, isAutoNew and cannotModifyOther helpers read them back with
 * bill.getPreference. Save assigns a serial number, drops rows without a material and renumbers
 * the rest after checking free items. Check adds the line account through CsLineAccount and
 * uncheck deletes it. Change, delete and modify are allowed only for the right audit status and,
 * when the preference says so, only for the bill's creator. After save, check and uncheck, the
 * header amounts are refreshed, and the body is refreshed too except on save.
 */
package com.meltavan.a3.business.csout.plugin;

import com.meltavan.a3.business.csout.util.CsLineAccount;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitCsOutBillConductorPlugin extends BillActionBeforeAfterConductor {
	//加载参数设置
	@Override
	public Map<String, String> initPreference(AbstractForm arg0, DataMsgBus arg1) {
		// The three preference keys are built from this name, and the returned map keys are the
		// names the helpers later ask for.
		String paraName = "initCsOut";
	    String isCanUpdateOther = Prefer.get("A3_SC_AltSelf_" + paraName);
	    String isAutoCheck = Prefer.get("A3_SC_AutoCheck_" + paraName);
	    String isAutoNew= Prefer.get("A3_SC_AutoNew_" + paraName);

	    Map<String,String> map = new HashMap<String,String>();
    	map.put("isAutoCheck", isAutoCheck);
    	map.put("autoNew", isAutoNew);
    	map.put("canModifyOther", isCanUpdateOther);
		return map;
	}
	
	/**
	 * 保存后是否自动审核，参数不为n时自动审核
	 * 
	 * @param bus
	 * @return
	 */
	private boolean isAutoCheck(DataMsgBus bus) {
		// Any value other than "n", including null, means auto-check.
		String value = (String) bill.getPreference(bus, "isAutoCheck");
		if ("n".equals(value)) {
			return false;
		}
		return true;
	}
	
	/**
	 * 是否保存后自动新增
	 */
	private boolean isAutoNew(DataMsgBus bus) {
		// Only the exact value "y" turns on auto-new; null or anything else means no.
		String value = (String) bill.getPreference(bus, "autoNew");
		if ("y".equals(value)) {
			return true;
		}
		return false;
	}
	
    /**
     * 判断是否可修改他人制单的单据
     * @param bus
     * @return
     */
	private boolean cannotModifyOther(DataMsgBus bus) {
	    // Returns true only when the preference is "n" and the login id differs from the creator.
	    // If there is no bill info, the creator is null and the comparison fails, so the result is
	    // true.
	    String value = (String) bill.getPreference(bus, "canModifyOther");
	    String loginId = SecurityService.getId();
		Map<String, Object> billInfo = bill.getBillInfo(bus);
		String billCreatorGUID = billInfo == null ? null : CollectionUtil.getStringFromMap(billInfo, "cCreatorGUID");
		if("n".equals(value)){
		    if(!loginId.equalsIgnoreCase(billCreatorGUID)){
		    	return true;
	        }
		}
		return false;
	}
	
	/**
	 * 新增单据后，在表头上自行填充<strong>制单人</strong>，取登录名id。<br>
	 */
	@Override
	public void doAfterNew(AbstractForm form, DataMsgBus bus) {
		// The creator is taken from the session id.
		form.updateWidgetValue("cCreatorGUID", bus.getInSession("id"));
	}
	
	/**
	 * 保存前生成单据序号，移除空行并校验自由项
	 * 
	 * @param form
	 * @param bus
	 */
	@Override
	public void doBeforeSave(AbstractForm form, DataMsgBus bus) {
		// A new eight-place serial is generated when a new bill is saved and sent as iNumber.
		if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
			String cNumber = BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8).genKey(null);
			bus.send("iNumber", cNumber);
		}
		// An empty body saves without any row work.
		List<Map<String, Object>> list = bus.getList("list");
		if (list==null || list.isEmpty()){
			return;
		} else{
			// Rows with a null cMatCode are removed, and i-- keeps the index on the row that moved
			// into the gap. The remaining rows are numbered in order: rows A, blank, B become A=1
			// and B=2. checkFree throws on a missing free item, which stops the save.
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> orderMap = list.get(i);
				if (orderMap.get("cMatCode") == null) {
					list.remove(orderMap);
					i--;
				} else {
					checkFree(list.get(i));
					list.get(i).put("iNumber", i + 1);
				}
			}
		}
	}

	/**
	 * 保存成功后，根据设置看是否自动审核，是否自动新增，并刷新表单
	 */
	@Override
	public void doAfterSave(AbstractForm form, DataMsgBus bus) {
	    // The page bus flag is only ever set to "1" here and is never cleared.
	    if (isAutoCheck(bus)) {
	        form.storeIntoPageBus("autocheckflag", "1");
		}
		if (isAutoNew(bus)) {
			// When auto-new is on, the current state is stored as the state to start from;
			// otherwise it is stored empty.
			form.storeIntoPageBus("billBeginState", form.getCurrentState(bus));
		} else {
			form.storeIntoPageBus("billBeginState", "");
		}
		updateMatBasic(form, bus);
	}
	
	/**
	 * 审核前检查是否可以审核
	 */
	@Override
	public void doBeforeCheck(AbstractForm form, DataMsgBus bus) {
		// Only an existing, unaudited bill can be checked. The line account is added with iRSFlag
		// "0" before the auditor is set.
		Map<String, Object> billInfo = bill.getBillInfo(bus);
		if (billInfo == null) {
			//单据不存在或不是草稿
			throw new CodeException("business_a3scm_csoutreturn.nobill", new String[0]);
		}
		if (CollectionUtil.getBoolean(billInfo, "iAuditStatus", false)) {
			//已审核的单据
			throw new CodeException("business_a3scm_csoutreturn.nouncheck", new String[0]);
		}
		DataMsgBus msgBus = new DataMsgBus();
		msgBus.send("cGUID", bus.getString("cGUID"));
		msgBus.send("iRSFlag", "0");
		CsLineAccount.getInstance().addLineAccount(this.getDbService(),
				"business_a3scm_csoututil.getLineAccount", msgBus);
		bus.send("cAuditorGUID", SecurityService.getId());
	}

	/**
	 * 审核成功后，填充审核人并刷新表单显示
	 */
	@Override
	public void doAfterCheck(AbstractForm form, DataMsgBus bus) {
		// The auditor is taken from the session id and written to both the bus and the form.
		String loginId = (String) bus.getInSession("id");
		bus.send("cAuditorGUID", loginId);
		form.updateWidgetValue("cAuditorGUID", loginId);
		updateMatBasic(form, bus);
	}
	
	/**
	 * 变更前检查是否可以变更
	 */
	@Override
	public void doBeforeChange(AbstractForm form, DataMsgBus bus) {
		// Only an audited bill can be changed, and the owner rule applies as it does for modify.
		Map<String, Object> billInfo = bill.getBillInfo(bus);
		if (billInfo == null) {
			//单据不存在或不是草稿
			throw new CodeException("business_a3scm_csoutreturn.nobill", new String[0]);
		}
		if (!CollectionUtil.getBoolean(billInfo, "iAuditStatus", false)) {
			//未审核的单据不许变更
			throw new CodeException("business_a3scm_csoutreturn.nocheck", new String[0]);
		}
		if (cannotModifyOther(bus)) {
			//不能修改他人制单的单据
			throw new CodeException("business_a3scm_csoutreturn.other.peoples.cannot.modify", new String[0]);
		}

		// The current timestamp is reloaded into the form before it switches to the change state.
		String timeStamp = (String) getDbService().queryForString(
				"business_a3scm_csout_mssql.loadcTimeStamp", bus);
		form.updateWidgetValue("cTimeStamp", timeStamp, bus);
		form.setStateToShow("dochange");
	}
	
	/**
	 * 变更成功后，取登录名id填充<strong>修改人</strong>
	 */
	@Override
	public void doAfterChange(AbstractForm form, DataMsgBus bus) {
		form.updateWidgetValue("cReviserGUID", bus.getInSession("id"));
	}

	@Override
	public void doAfterLoad(AbstractForm form, DataMsgBus bus) {
	}

	/**
	 * 反审核前检查是否可以反审核
	 */
	@Override
	public void doBeforeUncheck(AbstractForm form, DataMsgBus bus) {
		// Validation runs first, so the line account is deleted and the auditor cleared only for
		// an audited, unsettled bill.
		checkIsCanUncheck(bus);
        CsLineAccount.getInstance().delLineAccount(this.getDbService(), bus.getString("cGUID"));
		bus.send("cAuditorGUID", null);
        form.updateWidgetValue("cAuditorGUID", "");
	}

	/**
	 * 反审核成功后，刷新表单显示
	 */
	@Override
	public void doAfterUncheck(AbstractForm form, DataMsgBus bus) {
		updateMatBasic(form, bus);
	}
	
	/**
	 * 删除前检查是否可以删除
	 */
	@Override
	public void doBeforeDelete(AbstractForm form, DataMsgBus bus) {
		// Deleting follows the same rules as modifying: the bill must exist, be unaudited and pass
		// the owner rule.
		Map<String, Object> billInfo = bill.getBillInfo(bus);
		checkCanUpdateOrDelete(bus, billInfo);
	}
	
	@Override
	public void doAfterDelete(AbstractForm form, DataMsgBus bus) {
		
	}

	/**
	 * 修改单据前检查是否可以修改;
	 */
	@Override
	public void doBeforePreparemodify(AbstractForm form, DataMsgBus bus) {
		Map<String, Object> billInfo = bill.getBillInfo(bus);
		checkCanUpdateOrDelete(bus, billInfo);
	}
	
	/**
	 * 进入修改后，取登录名id填充<strong>制单人</strong>
	 */
	@Override
	public void doAfterPreparemodify(AbstractForm form, DataMsgBus bus) {
		form.updateWidgetValue("cCreatorGUID", bus.getInSession("id"));
	}

	/**
	 * 检查是否可以修改或删除
	 */
	private void checkCanUpdateOrDelete(DataMsgBus bus, Map<String, Object> billInfo) {
		// Shared by delete and modify; each rule throws its own error code in this order.
		if (billInfo == null) {
			//单据不存在或不是草稿
			throw new CodeException("business_a3scm_csoutreturn.nobill", new String[0]);
		}
		if (CollectionUtil.getBoolean(billInfo, "iAuditStatus", false)) {
			//已审核的单据不许修改
			throw new CodeException("business_a3scm_csoutreturn.nouncheck", new String[0]);
		}
		if (cannotModifyOther(bus)) {
			//不能修改他人制单的单据
			throw new CodeException("business_a3scm_csoutreturn.other.peoples.cannot.modify", new String[0]);
		}
	}

	@Override
	public void setValue(String arg0, String arg1) {
	}

	/**
	 * 反审核前检查是否可以反审核
	 */
	private void checkIsCanUncheck(DataMsgBus bus) {
		Map<String, Object> billInfo = bill.getBillInfo(bus);
		if (billInfo == null) {
			//单据不存在或不是草稿
			throw new CodeException("business_a3scm_csoutreturn.nobill", new String[0]);
		}
		if (!CollectionUtil.getBoolean(billInfo, "iAuditStatus", false)) {
			//未审核的单据不能反审核
			throw new CodeException("business_a3scm_csoutreturn.nocheck", new String[0]);
		}
        // A settlement found by this query blocks uncheck.
        boolean hasPushDown = this.getDbService().isExist(
                "business_a3scm_csoututil.check_hasSettle", bus);
        if (hasPushDown) {
            //已结算的单据不能反审核
            throw new CodeException("business_a3scm_csoutreturn.hasSettle", new String[0]);
        }
 	}
	
	/**
	 * 刷新表头订金金额字段，非保存操作时重新加载表体
	 */
	private void updateMatBasic(AbstractForm form, DataMsgBus bus) {
		String billGuid = bus.getString("cGUID");
		// The header row is used directly; its payment and limit amounts are formatted to the
		// amount precision.
		Map<String, Object> head = getDbService().queryFirstRow("business_a3scm_csout_mssql.mainLoadSql", new Object[]{billGuid});
		Object num = SessUtil.getAttribute("amtprecision");
		// When the session has no amount precision, the preference value is parsed as an int; with
		// precision 2, an amount of 5 is shown with two decimals.
		if (num == null) {
			num = Integer.parseInt(Prefer.get("U3_ST_AMTPrecision"));
		}
		int precise = MathUtil.getInt(num);
		form.updateWidgetValue("iPayMentMate", OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(head.get("iPayMentMate")), precise), bus);
		form.updateWidgetValue("iLimitMate", OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(head.get("iLimitMate")), precise), bus);
		// On save the body is not reloaded; on other actions the body rows are reloaded from the
		// database.
		if (!bus.isAction("save")) {
			form.updateWidgetValue("list", getDbService().queryForList("business_a3scm_csout_mssql.subLoadSql", new Object[]{billGuid}), bus);
		}
	}
	
	/**
	 * 重写表单填充异常后的处理方法
	 */
	@Override
	public CodeException onCodeException(AbstractForm form, DataMsgBus bus, CodeException ce) {
		CodeException returnEx = null;
		// A timestamp conflict is turned into a bill message naming the operation. When several
		// actions match, the last check wins; when none match, the operation stays null.
		if ("db.TimeStampCheckError".equalsIgnoreCase(ce.getErrorCode())) {
			String operat = null; 
			if(bus.isAction("update")){
				operat = "修改";
			}
			if(bus.isAction("check")){
				operat = "审核";
			}
			if(bus.isAction("uncheck")){
				operat = "反审核";
			}
			if(bus.isAction("delete")){
				operat = "删除";
			}
			returnEx = new CodeException(
					"ST.BILL.ALREADY.CHECKEDANDACCOUNTED",
					new String[] { operat });
		}else{
			returnEx = super.onCodeException(form, bus, ce);
		}
		return returnEx;
	}
	
	public void checkFree(Map<String,Object> map){
		DbSvr db = this.getDbService();
		// Lists the material's active free-item definitions; if it has none, the row passes.
		List<Map<String,Object>> list = db.getListResult("select CM_FreeTypeDefine.cName as colName,CM_FreeTypeDefine.cIDFieldName as freeName from CM_MatFreeDefine" +
				" inner join CM_FreeTypeDefine on CM_MatFreeDefine.cFreeTypeGUID=CM_FreeTypeDefine.cGUID" +
				" where CM_MatFreeDefine.cMatGUID=? and CM_MatFreeDefine.iStatus=1", new Object[]{map.get("cMatGUID")});
		if(list==null || list.isEmpty()){
			return;
		}
		String cMatName = null;
		// The material name, used only in the error message, is loaded from CM_Material when the
		// row does not carry it.
		if(map.get("cMatName") == null) {
			cMatName = db.getStringResult("select cMatName from CM_Material where cGUID=?", new Object[]{map.get("cMatGUID")});
		}else{
			cMatName = map.get("cMatName").toString();
		}
		
		for(Map<String,Object> temp:list){
			// Each defined free field must be present and non-blank in the row; the first missing
			// one throws with the material and column names.
			if(map.get(temp.get("freeName")) == null || map.get(temp.get("freeName")).toString().trim().equals("")){
				throw new CodeException("stinout.cFreeWrong",new String[]{cMatName,temp.get("colName").toString()});
			}
		}
	}
}
