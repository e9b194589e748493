/*
 * Hooks the bill framework runs before and after each action on a consignment settlement bill:
 * save, delete, prepare-modify, check, uncheck, change, close, unclose, pay and browse-pay.
 * initPreference reads the preferences once into a map, and the private flag helpers read them
 * back by key through bill.getPreference. The guards load the bill head with bill.getBillInfo and
 * test, in turn, that it exists, its audit status, its pay-stop flag, whether its settlement basis
 * still matches the preference, and who created it. Save, check and uncheck write link or posting
 * data and then refresh the summary quantities through updateMatBasic.
 */
package com.meltavan.a3.business.pu.csesettle.plugin;

import com.meltavan.a3.business.pu.csesettle.settleassistutil.SaveSettleAssist;
import com.meltavan.a3.business.scmadj.costadjustbill.plugin.PU_CSESettleBillGenAdjustBill;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *  说明: 委托代销结算 单
 */
public class CSESettleBillConductor extends
		BillActionBeforeAfterConductor {

	/**
	 *  说明:单据所需偏好设置初始化
	 */
	public Map<String, String> initPreference(AbstractForm form, DataMsgBus bus) {
		String altSelf = Prefer.get("A3_SC_AltSelf_CSESettle");// 只能修改本人制单的单据
		String autoCheck = Prefer.get("A3_SC_AutoCheck_CSESettle") ;// 录入制单后自动审核,默认“是”
		String autoNew = Prefer.get("A3_SC_AutoNew_CSESettle");// 录入制单后，自动新建
		String apPayment =Prefer.get("A3_SC_SettleManner_apPayment");
		// The map keys are the names the private helpers read back: isAutoCheck, autoNew,
		// canModifyOther and apPayment.
		Map<String, String> pf = new HashMap<String, String>();
		pf.put("isAutoCheck", autoCheck);
		pf.put("autoNew", autoNew);
		pf.put("canModifyOther", altSelf);
		pf.put("apPayment", apPayment);
		return pf;
	}
	/**
	 * 是否自动审核
	 * @param bus
	 * @return
	 */
	private boolean isAutoCheck(DataMsgBus bus) {
		String flag = (String) bill.getPreference(bus, "isAutoCheck");
		// Any value other than "n", null included, turns auto-check on, while isAutoNew below
		// needs exactly "y" to turn auto-new on.
		if ("n".equals(flag)) {
			return false;
		}
		return true;
	}
	/**
	 * 是否自动新建
	 * @param bus
	 * @return
	 */
	private boolean isAutoNew(DataMsgBus bus) {
		String flag = (String) bill.getPreference(bus, "autoNew");
		if ("y".equals(flag)) {
			return true;
		}
		return false;

	}
	
	/**
	 * 
	 *  说明:结算方式是否参与付款结算
	 *  @param bus
	 *  @return
	 */
	private boolean isCanPay(DataMsgBus bus) {
		String flag = (String) bill.getPreference(bus, "apPayment");
		// Only the exact string "1" counts as the settlement manner taking part in payment, and
		// close, pay and browse-pay all refuse the action in that case.
		if ("1".equals(flag)) {
			return true;
		}
		return false;

	}
	/**
	 * 
	 *  说明:是否可以修改他人单据偏好
	 *  @return
	 */
	private boolean cannotModifyOther(DataMsgBus bus){
		String altSelf=(String) bill.getPreference(bus, "canModifyOther");
		String userid=SecurityService.getId();
		// The restriction applies only when the preference is "n". The current user id is then
		// compared case-insensitively with the head's creator, and a missing head or creator makes
		// the comparison fail, so the user is blocked.
		if("n".equals(altSelf)){
			Map<String, Object> head = this.bill.getBillInfo(bus);
			Object stored = head == null ? null : head.get("cCreatorGUID");
			String creator = stored == null ? null : stored.toString();
			if(!userid.equalsIgnoreCase(creator)){
				return true;
			}
		}
		return false;
	}

	public void setValue(String name, String value) {
	}

	/**
	 * 保存前的处理
	 */
	public void doBeforeSave(AbstractForm form, DataMsgBus bus) {
		// The date check runs first, so a bill dated before the purchase module's start period is
		// rejected before a serial number is generated.
		checkIsRegularBusDate(bus.getDate("dDate"), bus);
		// 生成单据流水号
		if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
			// Only a brand-new bill gets a serial number from the named key generator, and edits
			// keep the existing iNumber.
			bus.send("iNumber", BusinessKey.initAsNamedKey(
					"ST_CKD_INUMBER", 8).genKey(null));
		}
        List<Map<String, Object>> list = (List<Map<String, Object>>) bus.getList("list");
        // A missing line list aborts the save, while an empty list passes through unchanged.
        if(list == null){
            throw new CodeException("business_a3scm_CSESettle_bill.empty_list_err",new String[]{});
        }
        else{
            if (list != null && !list.isEmpty()) {
                // Rows without cMatCode are removed in place, and i is stepped back so the row
                // that slides into slot i is not skipped. The remaining rows get 1-based numbers:
                // rows A, blank, B become A=1 and B=2.
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> m = list.get(i);
                    if (m.get("cMatCode") == null) {
                        list.remove(m);
                        i--;
                    } else {
                        m.put("iNumber", i + 1);
                    }
                }
            }
        }
		return;
	}

	/**
	 * 保存后的处理
	 */
	public void doAfterSave(AbstractForm form, DataMsgBus bus) {
		// In the dochange state the link rows are not rewritten. Otherwise settleBasis chooses the
		// saver, and any value but "fromIn" is treated as outbound.
		if(!form.getCurrentState(bus).equalsIgnoreCase("dochange")){
			String settleBasis = bus.getString("settleBasis");
			SaveSettleAssist settleAssist = new SaveSettleAssist(getDbService());
			if ("fromIn".equals(settleBasis)) {
				// 如果是按入库结算要保存关联关系表信息
				settleAssist.saveSettleAssistFromIn(form, bus);
			} else {
				// 如果是按出库结算要保存关联关系表信息
				settleAssist.saveSettleAssistFromOut(form, bus);
			}
		}
		if (this.isAutoCheck(bus)) {// 保存后，自动审核
			form.storeIntoPageBus("autocheckflag", "1");
		}
		if (this.isAutoNew(bus)) {
			// billBeginState carries the current form state when auto-new is on and an empty
			// string when it is off.
			form.storeIntoPageBus("billBeginState", form.getCurrentState(bus));
		} else {
			form.storeIntoPageBus("billBeginState", "");
		}
		// 更新单据主页面中的付款数量、结算数量汇总
		this.updateMatBasic(form, bus);

	}

	/**
	 * 删除前的处理
	 */
	public void doBeforeDelete(AbstractForm form, DataMsgBus bus) {
		Map<String, Object> head = this.bill.getBillInfo(bus);
		this.checkCanUpdateOrDelete(bus, head);

	}

	/**
	 * 删除后的操作
	 */
	public void doAfterDelete(AbstractForm form, DataMsgBus bus) {
		
	}

	/**
	 * 准备修改前的操作
	 */
	public void doBeforePreparemodify(AbstractForm form, DataMsgBus bus) {
		Map<String, Object> head = this.bill.getBillInfo(bus);
		this.checkCanUpdateOrDelete(bus, head);
	}
	/**
	 * 准备修改后的操作
	 */
	public void doAfterPreparemodify(AbstractForm form, DataMsgBus bus){
        // After prepare-modify, the creator widget shows the session user's id.
        form.updateWidgetValue("cCreatorGUID", bus.getInSession("id"));
	}
	/**
	 * 检查：修改前和删除前需要进行的校验
	 * 
	 * @param bus
	 * @param head
	 */
	private void checkCanUpdateOrDelete(DataMsgBus bus, Map<String, Object> head) {
		// The checks run in order (bill exists, basis unchanged, not audited, user may edit it),
		// and the first one that fails throws.
		if (head == null) {
			throw new CodeException("business_a3scm_CSESettle_bill.nobill",
					new String[] {});
		}
		if (this.checkHasChangeBasis(head)) {
			throw new CodeException(
					"business_a3scm_CSESettle_util.settleBasisHasChanged",
					new String[] {});
		}
		// iAuditStatus true means audited, so an audited bill cannot be modified or deleted, while
		// change, close and pay require the opposite.
		boolean failed = CollectionUtil.getBoolean(head, "iAuditStatus", false);
		if (failed) {
			throw new CodeException("business_a3scm_CSESettle_bill.nouncheck",
					new String[] {});
		}
		if(this.cannotModifyOther(bus)){
			throw new CodeException("business_a3scm_CSESettle_bill.other_peoples_cannot_modify",
					new String[] {});
		}
		return;
	}

	/**
	 * 检查：单据的结算基准与偏好中的结算基准是否不一致
	 * @param head
	 * @return
	 */
	private boolean checkHasChangeBasis(Map<String, Object> head) {
		// The preference is reloaded before it is read, so a basis changed elsewhere is seen. "0"
		// maps to fromIn and anything else to fromOut.
		Prefer.reLoad("A3_SC_CSESettle_Basis");
		String pbasisflag = Prefer.get("A3_SC_CSESettle_Basis");
		// 获取偏好中的结算方式
		String settleBasisPrefer = "0".equalsIgnoreCase(pbasisflag) ? "fromIn" : "fromOut";
		// iSettleAssist holds the bill's own basis, "0" for inbound and "1" for outbound, and the
		// method returns true when it disagrees with the preference. For example, a bill at "0"
		// with a fromOut preference returns true. Other head values return false, and a missing
		// iSettleAssist throws a NullPointerException from toString.
		String iSettleAssist = head.get("iSettleAssist").toString(); 
		// 单据中的结算方式
		if ("0".equals(iSettleAssist)) {
			if ("fromOut".equals(settleBasisPrefer)) {
				return true;
			}
		} else if ("1".equals(iSettleAssist)) {
			if ("fromIn".equals(settleBasisPrefer)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 描述：重新抛出的异常进行二次封装
	 */
	@Override
	public CodeException onCodeException(AbstractForm form, DataMsgBus bus,
			CodeException e) {
		String actionData = null;

		// Only timestamp conflicts are rewrapped. The action name used as the message argument
		// comes from the last matching isAction test and stays null for any other action, and all
		// other errors go to the superclass handler.
		if ("db.TimeStampCheckError".equalsIgnoreCase(e.getErrorCode())) {// 时间戳不符的时候
			if (bus.isAction("update")) {
				actionData = "修改";
			}
			if (bus.isAction("check")) {
				actionData = "审核";
			}
			if (bus.isAction("uncheck")) {
				actionData = "反审核";
			}
			if (bus.isAction("delete")) {
				actionData = "删除";
			}
			return new CodeException(
					"business_a3scm_CSESettle_bill.already_checkedAndAccounted",
					new String[] { actionData });
		} else {
			return super.onCodeException(form, bus, e);
		}
	}

	/**
	 * 审核前的操作
	 */
	public void doBeforeCheck(AbstractForm form, DataMsgBus bus) {
		String id = SecurityService.getId();
		// The auditor is set to the current user before the check is written.
		bus.send("cAuditorGUID", id);
	}

	/**
	 * 审核后的操作
	 */
	public void doAfterCheck(AbstractForm form, DataMsgBus bus) {
		// 生成调整单
		String headid = bus.getString("cGUID");
		// The adjust bill is generated from the head id first. The head is then marked posted,
		// with today as both account and audit date, and every line of the head gets iAccountflag
		// 1.
		PU_CSESettleBillGenAdjustBill obj = new PU_CSESettleBillGenAdjustBill();
		obj.genAdjustBill(headid, getDbService());
		// 修改单据状态
		String id = (String) bus.getInSession("id");

		bus.send("cAuditorGUID", id);

		// 关联UI show

		form.updateWidgetValue("cAuditorGUID", id);

		// 更新PU单据
		getDbService()
				.update(
						"update PU_CSESettleBill set cPosterGUID = ?, iAccountflag = ?, dAccountDate = ?, dAuditDate = ? where cGUID = ?",
						new Object[] { id, "1",
								DateUtil.date2Str(DateUtil.today()),
								DateUtil.date2Str(DateUtil.today()), headid });
		// 更新PU单据明细
		getDbService()
				.update(
						"update PU_CSESettleBillLine set iAccountflag = 1 where cHeadGUID = ?",
						new Object[] { headid });
		// 更新单据主页面中的付款数量、结算数量汇总
		this.updateMatBasic(form, bus);
	}

	/**
	 * 反审核前的操作
	 */
	public void doBeforeUncheck(AbstractForm form, DataMsgBus bus) {
		Map<String, Object> head = this.bill.getBillInfo(bus);

		// Unchecking is refused when the basis preference no longer matches the bill.
		if (this.checkHasChangeBasis(head)) {
			throw new CodeException(
					"business_a3scm_CSESettle_util.settleBasisHasChanged",
					new String[] {});
		}
		bus.send("cAuditorGUID", null);
		form.updateWidgetValue("cAuditorGUID", "");
	}

	/**
	 * 反审核后的操作
	 */
	public void doAfterUncheck(AbstractForm form, DataMsgBus bus) {
		// 校验调整单
		String headid = bus.getString("cGUID");
		PU_CSESettleBillGenAdjustBill obj = new PU_CSESettleBillGenAdjustBill();
		// The adjust bill is validated before the posting fields are cleared to null and the line
		// flags are reset to 0.
		obj.costAdjustBillAuditValidation(headid, getDbService());
		// 更新PU单据
		getDbService()
				.update(
						"update PU_CSESettleBill set cPosterGUID = ?, iAccountflag = ?, dAccountDate = ?, dAuditDate = ? where cGUID = ?",
						new Object[] { null, "0", null, null, headid });
		// 更新PU单据明细
		getDbService()
				.update(
						"update PU_CSESettleBillLine set iAccountflag = 0 where cHeadGUID = ?",
						new Object[] { headid });

		// 更新单据主页面中的付款数量、结算数量汇总
		this.updateMatBasic(form, bus);

	}

	/**
	 * 描述：变更前的操作过程
	 */
	public void doBeforeChange(AbstractForm form, DataMsgBus bus) {
		// 加载数据
		Map<String, Object> head = this.bill.getBillInfo(bus);
		if (head == null) {
			throw new CodeException("business_a3scm_CSESettle_bill.nobill",
					new String[] {});
		}
		boolean failed = CollectionUtil.getBoolean(head, "iAuditStatus", false);
		// Change, unlike modify, needs the bill to be audited already.
		if (!failed) {
			// 没审核不让变更
			throw new CodeException("business_a3scm_CSESettle_bill.nocheck",
					new String[] {});
		}
		if (this.cannotModifyOther(bus)) {
			throw new CodeException(
					"business_a3scm_CSESettle_bill.other_peoples_cannot_modify",
					new String[] {});
		}
		String sql = "business_a3scm_CSESettleUtil.loadcTimeStamp";
		// The current timestamp is reloaded so the later dochange save compares against fresh
		// data, and the dochange state makes doAfterSave skip rewriting the link rows.
		String timeStamp = (String) getDbService().queryForString(sql, bus);
		form.updateWidgetValue("cTimeStamp", timeStamp, bus);
		form.setStateToShow("dochange");
	}

	/**
	 * 描述：变更后的操作过过程
	 */
	public void doAfterChange(AbstractForm form, DataMsgBus bus) {
		form.updateWidgetValue("cReviserGUID", bus.getInSession("id"));
	}

	/**
	 * 前置作用：采购过程结算单--委托代销单关闭
	 * @param form
	 * @param bus
	 */
	public void doBeforeClose(AbstractForm form, DataMsgBus bus) {
		// 加载数据
		Map<String, Object> head = this.bill.getBillInfo(bus);
		if (head == null) {
			throw new CodeException("business_a3scm_CSESettle_bill.nobill",
					new String[] {});
		}
		// 是否审核的校验,没审核校验通不过
		boolean failed = CollectionUtil.getBoolean(head, "iAuditStatus", false);
		if (!failed) {
			// 没审核不允许关闭
			throw new CodeException("business_a3scm_CSESettle_bill.nocheck",
					new String[] {});
		}
		// 是否已经关闭
		boolean flag = CollectionUtil.getBoolean(head, "iPayStop", false);
		// A bill that is already stopped cannot be stopped again, and a bill whose settlement
		// manner takes part in payment cannot be closed at all.
		if (flag) {
			// 已经关闭不允许关闭
			throw new CodeException(
					"business_a3scm_CSESettle_bill.nounclose",
					new String[] {});
		}
		Prefer.reLoad("A3_SC_SettleManner_apPayment");
		if(this.isCanPay(bus)){
			throw new CodeException(
					"business_a3scm_CSESettle_bill.noSettleManner",
					new String[] {});
		}
	}

	/**
	 * 前置作用：委托代销单打开
	 * @param form
	 * @param bus
	 */
	public void doBeforeUnclose(AbstractForm form, DataMsgBus bus) {
		// 加载数据
		Map<String, Object> head = this.bill.getBillInfo(bus);
		if (head == null) {
			throw new CodeException("business_a3scm_CSESettle_bill.nobill",
					new String[] {});
		}
		
		// 是否已经关闭
		boolean flag = CollectionUtil.getBoolean(head, "iPayStop", false);
		// Unclose only needs the bill to exist and be closed, and it does not check audit status.
		if (!flag) {
			throw new CodeException(
					"business_a3scm_CSESettle_bill.noclose",
					new String[] {});
		}
	}

	/** * 描述：判断非法的业务日期 */
	private void checkIsRegularBusDate(Date date, DataMsgBus bus) {
		// 业务日期
		Date busDate = bus.getDate("dDate");
		Date sc_begin = null;
		Map map ;
		try{map = ApUtil.getInitPeriodDate("SC");// 获得采购模块启用期间
		}catch(CodeException e){
			throw new CodeException("business_a3scm_CSESettle_bill.getSCDateError",new String[] {});
		}
		sc_begin = (Date) map.get("begin");
		// The bus's dDate is compared with the begin date of the SC module's initial period, and a
		// dDate earlier than that begin date throws.
		if (DateUtil.is1After2(sc_begin, busDate)) {
			throw new CodeException(
					"business_a3scm_CSESettle_bill.checkSCDate", new String[] {});
		}
	}
	
	/**
	 * 统计付款时 结算数量
	 */
	private void updateMatBasic(AbstractForm form, DataMsgBus bus) {
		String headid = bus.getString("cGUID");
		// The summary row is reloaded by head id. Precision comes from the session attribute, or
		// else from the U3_ST_AMTPrecision preference parsed as an int, and both totals are
		// formatted to that scale.
		Map materails = getDbService().queryFirstRow("business_a3scm_CSESettle.mainLoadSql",
				new Object[] { headid });
		Object it = SessUtil.getAttribute("amtprecision");
		if(it == null){
			it = Integer.parseInt(Prefer.get("U3_ST_AMTPrecision"));
		}
		int precision = MathUtil.getInt(it);
		// 付款数量汇总
		form.updateWidgetValue("iPayMentMate", OutputFormatPlugin
				.getFmStringWithScale(MathUtil.toBigDecimal(materails
						.get("iPayMentMate")), precision), bus);
		// 结算数量汇总
		form.updateWidgetValue("iGiveMate", OutputFormatPlugin
				.getFmStringWithScale(MathUtil.toBigDecimal(materails
						.get("iGiveMate")), precision), bus);
	}
	
	
	/**
	 * 
	 *  说明:付款前校验
	 *  @param form
	 *  @param bus
	 */

	public void doBeforeDopay(AbstractForm form, DataMsgBus bus){
		// 加载数据
		Map<String, Object> head = this.bill.getBillInfo(bus);
		if (head == null) {
			throw new CodeException("business_a3scm_CSESettle_bill.nobill",
					new String[] {});
		}
		// 是否审核的校验,没审核校验通不过
		boolean failed = CollectionUtil.getBoolean(head, "iAuditStatus", false);
		// Payment requires, in order: audited, not stopped, a settlement manner outside payment,
		// and money still unpaid.
		if (!failed) {
			throw new CodeException("business_a3scm_CSESettle_bill.nocheck",
					new String[] {});
		}
		// 是否已经关闭
		boolean flag = CollectionUtil.getBoolean(head, "iPayStop", false);
		if(flag){
			throw new CodeException("business_a3scm_CSESettle_bill.hasStop",
					new String[] {});
		}
		//结算方式是否参与付款结算
		if(this.isCanPay(bus)){
			throw new CodeException(
					"business_a3scm_CSESettle_bill.canPay",
					new String[] {});
		}
		//费用是否已经完全付款
		boolean isAll = getDbService().isExist("business_a3scm_CSESettleUtil.billallpay", bus);
		if(isAll){
			throw new CodeException(
					"business_a3scm_CSESettle_bill.allPay",
					new String[] {});
		}
		// The unpaid amount from the nopaymoney query is handed back to the form as the action
		// result.
		form.setReturn(getDbService().queryForString("business_a3scm_CSESettleUtil.nopaymoney", bus));
	};
	
	

	/**
	 * 
	 *  说明:付款明细前校验
	 *  @param form
	 *  @param bus
	 */

	public void doBeforeBrowsepay(AbstractForm form, DataMsgBus bus){
		// 加载数据
		Map<String, Object> head = this.bill.getBillInfo(bus);
		if (head == null) {
			throw new CodeException("business_a3scm_CSESettle_bill.nobill",
					new String[] {});
		}
		//结算方式是否参与付款结算
		if(this.isCanPay(bus)){
			throw new CodeException(
					"business_a3scm_CSESettle_bill.canbrowsePay",
					new String[] {});
		}
	}

	
}
