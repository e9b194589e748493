/*
 * Drives the save, check, uncheck, change, modify and delete actions of an outbound bill form
 * through the platform's before and after hooks. Checking posts the bill to the IaAccount,
 * StockAccount and CsLineAccount ledgers and records the auditor. Unchecking undoes the same three
 * ledgers and clears the auditor. The batchcheck and batchUncheck submit actions repeat those
 * paths and then run the configured checksql statement. The preferences built by initPreference
 * are read back through this.bill.getPreference to steer doAfterSave and the permission checks,
 * and updateMatBasic reloads the formatted header amounts and lines after save, check and uncheck.
 */
package com.meltavan.a3.business.csout.plugin;

import com.meltavan.a3.business.csout.util.CsLineAccount;
import com.meltavan.a3.business.scmia.process.IaAccount;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.a3.business.scmst.plugin.StockAccount;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 出库单客户单据操作插件
 */
public class CsOutBillConductorPlugin extends BillActionBeforeAfterConductor
		implements SubmitListener {
	/**
	 * Built by setValue from the "checksql" setting; doSubmitAction executes it against env after
	 * each batch check or uncheck, so it must be set before either action runs.
	 */
	private SqlInfo checksql;

	@Override
	public void setValue(String name, String value) {
		// Other setting names are ignored.
		if ("checksql".equals(name)) {
			this.checksql = createSqlWithId(value);
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus env) {
		DbSvr db = getDbService();
		// 批量审核
		if (env.isAction("batchcheck")) {
			env.send("cAuditorGUID", SecurityService.getId());
			// 审核时生成时间戳并更新单据
			String timestamp = SimpleKey.getInstance().genKey();
			env.send("cTimeStamp", timestamp);
			// 委托加工材料账
			IaAccount iAccount = new IaAccount(getDbService()); // 初始化IA的委托加工材料记账
			iAccount.doAccount(env.getString("cGUID"));
			// 库存账
			StockAccount stockAccount = new StockAccount(getDbService()); // 初始化StockAccount
			stockAccount.doAccount(env.getString("cGUID"), false, true);
			// 物料明细账
			DataMsgBus bus = new DataMsgBus();
			bus.send("cGUID", env.getString("cGUID"));
			// The bus passed to the named line-account query carries only the bill id and iRSFlag,
			// not the whole env.
			bus.send("iRSFlag", "0");
			CsLineAccount.getInstance().addLineAccount(getDbService(),
					"business_a3scm_csoututil.getLineAccount", bus);
			env.send("cAuditorGUID", SecurityService.getId());
			db.execute(this.checksql.getEso(env));
		}
		// 批量弃审
		else if (env.isAction("batchUncheck")) {
			// 库存账
			StockAccount stockAccount = new StockAccount(getDbService()); // 初始化StockAccount
			stockAccount.doAccount(env.getString("cGUID"), true, true);
			// 委托加工材料账
			String sBillGUID = env.getString("cGUID");
			IaAccount iAccount = new IaAccount(getDbService()); // 初始化IA的委托加工材料记账
			iAccount.doUnAccount(sBillGUID);
			// 物料明细账
			CsLineAccount.getInstance().delLineAccount(getDbService(),
					env.getString("cGUID"));
			// The auditor is cleared in env before checksql is built, so that statement receives a
			// null cAuditorGUID.
			env.send("cAuditorGUID", null);
			db.execute(this.checksql.getEso(env));
		}
	}

	@Override
	public Map<String, String> initPreference(AbstractForm form,
			DataMsgBus methodData) {
		String code = "";
		String formId = form.getId();
		// indexOf must be greater than 0, so a match at the very start of the id does not count;
		// an id matching neither leaves code empty and the keys end in the bare prefix. An id
		// containing both "csout" and "csreturn" gets csOut, because that test comes first.
		if (formId.indexOf("csout") > 0) {
			code = "csOut";
		} else if (formId.indexOf("csreturn") > 0) {
			code = "cSReturn";
		}

		String altSelf = Prefer.get("A3_SC_AltSelf_" + code);// 允许修改本人单据
		String autoCheck = Prefer.get("A3_SC_AutoCheck_" + code);// 保存时自动审核
		String autoNew = Prefer.get("A3_SC_AutoNew_" + code);// 保存后新增

		// The keys here are the ones isAutoCheck, isAutoNew and cannotModifyOther look up later.
		Map<String, String> preference = new HashMap<String, String>();
		preference.put("isAutoCheck", autoCheck);
		preference.put("autoNew", autoNew);
		preference.put("canModifyOther", altSelf);
		return preference;
	}

	/**
	 * 保存时是否自动审核 y 自动审核 n 不自动审核 ,默认自动审核
	 */
	private boolean isAutoCheck(DataMsgBus env) {
		// Only an explicit "n" turns auto-check off; null or any other value counts as on.
		if ("n".equals(this.bill.getPreference(env, "isAutoCheck"))) {
			return false;
		}
		return true;
	}

	/**
	 * 保存后是否自动新增 y 自动 n 不自动,默认不自动
	 */
	private boolean isAutoNew(DataMsgBus env) {
		// Only an explicit "y" turns auto-new on.
		if ("y".equals(this.bill.getPreference(env, "autoNew"))) {
			return true;
		}
		return false;
	}

	/**
	 * 是否不可修改他人的单据：设置为n且当前用户不是制单人时返回true
	 */
	private boolean cannotModifyOther(DataMsgBus env) {
		String isSetting = this.bill.getPreference(env, "canModifyOther");
		String loadName = SecurityService.getId();
		String cCreatorGUID = env.getString("cCreatorGUID");

		// Blocks only when the setting is "n" and the creator differs from the session user,
		// ignoring case; a missing creator id is also treated as someone else's bill.
		if ("n".equals(isSetting) && !loadName.equalsIgnoreCase(cCreatorGUID)) {
			return true;
		}
		return false;
	}

	/**
	 * 当进入新增状态的时候,设置制单人
	 */
	public void doAfterNew(AbstractForm form, DataMsgBus env) {
		form.updateWidgetValue("cCreatorGUID", env.getInSession("id"));
	}

	/**
	 * 当点击单据的保存按钮打时候的前置插件.
	 */
	@Override
	public void doBeforeSave(AbstractForm form, DataMsgBus env) {
		// 生成单据序号
		String iNumber = BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8)
				.genKey(null);
		env.send("iNumber", iNumber);

		// 获取材料资料列表
		List<Map<String, Object>> list = env.getList("list");
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map = list.get(i);
				if (map.get("cMatCode") == null) {
					// Rows without cMatCode are dropped, and i-- makes the loop revisit the same
					// index, which now holds the next row; with five rows and index 2 removed, the
					// old row 3 is checked at index 2. Kept rows get iNumber equal to their new
					// position plus one.
					list.remove(i--);
				} else {
					String isBatch = (String) map.get("iBatchFlag");

					String currentState = env.getCurrentFormState();
					// The batch stock test is skipped in the dochange state and for rows whose
					// iBatchFlag is not "1".
					if (StringUtil.isNotBlank(currentState)
							&& !"dochange".equals(currentState) && isBatch != null
							&& "1".equals(isBatch)) {
						// 材料是否受控，到批次级
						String bacthId = (String) map.get("cBatchGUID");
						String storeId = (String) map.get("cStoreGUID");
						String matId = (String) map.get("cMatGUID");

						// Only an empty string skips the test; a null batch or store id still goes
						// on.
						if (!"".equals(bacthId) && !"".equals(storeId)) {
							// The preference is reloaded so the current setting is used rather
							// than a cached one.
							Prefer.reLoad("A3_SC_BatchCheck");
							String isCheckBatchStore = Prefer
									.get("A3_SC_BatchCheck");

							// inflag must be present in env whenever a batch row reaches this
							// point.
							String inflag = env.getValue("inflag").toString();
							if ("0".equals(inflag)
									&& "y".equals(isCheckBatchStore)) {
								String sql = "select iCtrlStoreQTY from CM_Storehouse where cGUID = ?";
								// 判断仓库是否受控，0：不受控
								Integer isCtrlStoreQty = getDbService()
										.getNumberResult(sql, new Object[] { storeId })
										.intValue();
								// For a store that is not quantity-controlled, a row of
								// ST_CurAccount with positive iCurQuan for the same store,
								// material and batch must exist; with none, the save fails and
								// GRID_COLUMNNUM is used in the message.
								if (isCtrlStoreQty == 0) {
									sql = "select 1 from ST_CurAccount where iCurQuan > 0 and cStoreGUID = ? and cMatID = ? and cBatchGUID = ?";
									if (getDbService().getNumberResult(sql,
											new Object[] { storeId, matId, bacthId }) == null) {
										// 存货资料，第1行受控材料数量不足。
										String cellValue = (String) map
												.get("GRID_COLUMNNUM");
										throw new CodeException(
												"business_a3scm_sainout.overZeroStore",
												new String[] { cellValue });
									}
								}
							}
						}
					}

					// 检查自由项
					checkFree(list.get(i));
					// 对iNumber属性赋值
					list.get(i).put("iNumber", i + 1);
				}
			}
		}
	}

	/**
	 * 当点击保存按钮打时候的后置插件.
	 */
	public void doAfterSave(AbstractForm form, DataMsgBus env) {
		// 设置是否保存时是否自动审核
		if (isAutoCheck(env)) {
			// The flag is only set when auto-check is on, never cleared here.
			form.storeIntoPageBus("autocheckflag", "1");
		}
		// 判断保存后是否需要立刻新增
		if (isAutoNew(env)) {
			String currentState = form.getCurrentState(env);
			// With auto-new on, the state before the save is stored as billBeginState; otherwise
			// it is emptied.
			form.storeIntoPageBus("billBeginState", currentState);
		} else {
			form.storeIntoPageBus("billBeginState", "");
		}

		updateMatBasic(form, env);
	}

	/**
	 * 当点击审核按钮的时候的前置插件.
	 */

	public void doBeforeCheck(AbstractForm form, DataMsgBus env) {

		// 委托加工材料账
		IaAccount iAccount = new IaAccount(getDbService()); // 初始化IA的委托加工材料记账
		iAccount.doAccount(env.getString("cGUID"));
		// 库存账
		StockAccount stockAccount = new StockAccount(DbSvr.getDbService(this.bill.getDbsvr())); // 初始化StockAccount
		stockAccount.doAccount(env.getString("cGUID"), false, true);

		// 物料明细账
		DataMsgBus bus = new DataMsgBus();
		bus.send("cGUID", env.getString("cGUID"));
		bus.send("iRSFlag", "0");
		CsLineAccount.getInstance().addLineAccount(getDbService(),
				"business_a3scm_csoututil.getLineAccount", bus);

		// The auditor is written to env so the check that follows stores it.
		env.send("cAuditorGUID", SecurityService.getId());
	}

	/**
	 * 当点击审核按钮的时候的后置插件.
	 */
	public void doAfterCheck(AbstractForm form, DataMsgBus env) {
		// 设置当前审核人
		String id = (String) env.getInSession("id");
		// The auditor is taken again from the session id and pushed to both env and the form
		// widget.
		env.send("cAuditorGUID", id);
		form.updateWidgetValue("cAuditorGUID", id);
		updateMatBasic(form, env);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.meltavan.platform.bill.BillActionBeforeAfterConductor#doBeforeChange
	 * (com.meltavan.platform.view.AbstractForm,
	 * com.meltavan.platform.view.DataMsgBus)
	 */

	public void doBeforeChange(AbstractForm form, DataMsgBus env) {
		// Changing is only allowed for an existing bill that is audited and that the user may
		// modify; each failure has its own error code.
		Map<String, Object> bmap = this.bill.getBillInfo(env);
		if (bmap == null) {
			throw new CodeException("business_a3scm_csoutreturn.nobill",
					new String[] {});
		} else if (!CollectionUtil.getBoolean(bmap, "iAuditStatus", false)) {
			throw new CodeException("business_a3scm_csoutreturn.nocheck",
					new String[] {});
		} else if (cannotModifyOther(env)) {
			throw new CodeException(
					"business_a3scm_csoutreturn.other.peoples.cannot.modify",
					new String[] {});
		}
		// 更新时间戳
		String timestamp = getDbService().queryForString(
				"business_a3scm_csout_mssql.loadcTimeStamp", env);
		// The stored timestamp is loaded into the form before it enters the dochange state.
		form.updateWidgetValue("cTimeStamp", timestamp, env);

		// In the dochange state doBeforeSave skips the batch stock test and
		// CsOutBillOtherActionPlugin saves only its limited column set.
		form.setStateToShow("dochange");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.meltavan.platform.bill.BillActionBeforeAfterConductor#doAfterChange
	 * (com.meltavan.platform.view.AbstractForm,
	 * com.meltavan.platform.view.DataMsgBus)
	 */
	public void doAfterChange(AbstractForm form, DataMsgBus env) {
		form.updateWidgetValue("cReviserGUID", env.getInSession("id"));
	}

	public void doAfterLoad(AbstractForm form, DataMsgBus env) {

	}

	/**
	 * Uncheck undoes the ledgers in this order: stock, then IaAccount, then the line account.
	 */
	public void doBeforeUncheck(AbstractForm form, DataMsgBus env) {
		// 库存账
		StockAccount stockAccount = new StockAccount(DbSvr.getDbService(this.bill.getDbsvr()));
		stockAccount.doAccount(env.getString("cGUID"), true, true);
		// 委托加工材料账
		String sBillGUID = env.getString("cGUID");
		IaAccount iAccount = new IaAccount(getDbService());
		iAccount.doUnAccount(sBillGUID);
		// 物料明细账
		CsLineAccount.getInstance().delLineAccount(getDbService(),
				env.getString("cGUID"));

		// 清空审核人
		env.send("cAuditorGUID", null);
		// Both env and the widget are cleared so neither keeps the old auditor.
		form.updateWidgetValue("cAuditorGUID", "");
	}

	public void doAfterUncheck(AbstractForm form, DataMsgBus env) {
		updateMatBasic(form, env);
	}

	public void doBeforeDelete(AbstractForm form, DataMsgBus env) {
		// Deleting needs an existing, unaudited bill and permission to modify it.
		checkCanUpdateOrDelete(env, this.bill.getBillInfo(env));
	}

	public void doAfterDelete(AbstractForm form, DataMsgBus env) {
	}

	@SuppressWarnings("unchecked")
	public void doBeforePreparemodify(AbstractForm form, DataMsgBus env) {
		checkCanUpdateOrDelete(env, this.bill.getBillInfo(env));
	}

	@SuppressWarnings("unchecked")
	public void doAfterPreparemodify(AbstractForm form, DataMsgBus env) {
		// When modification starts, the creator widget is set to the current session user.
		form.updateWidgetValue("cCreatorGUID", env.getInSession("id"));
	}

	/**
	 * 验证单据是否可以修改或删除
	 * 
	 * @param env
	 * @param billMessageMap
	 *            单据信息
	 */
	@SuppressWarnings("unchecked")
	private void checkCanUpdateOrDelete(DataMsgBus env,
			Map<String, Object> billMessageMap) {
		// Checks run in a fixed order: a missing bill, then an audited bill, then another user's
		// bill when that is not allowed; the first that applies throws.
		if (billMessageMap == null) {
			throw new CodeException("business_a3scm_csoutreturn.nobill",
					new String[] {});
		}

		if (CollectionUtil.getBoolean(billMessageMap, "iAuditStatus", false)) {
			throw new CodeException("business_a3scm_csoutreturn.nouncheck",
					new String[] {});
		}

		// 判断修改单据的权限
		if (cannotModifyOther(env)) {
			throw new CodeException(
					"business_a3scm_csoutreturn.other.peoples.cannot.modify",
					new String[] {});
		}
	}

	/**
	 * 检查单据是否可以弃审
	 * 
	 * @param env
	 */
	private void checkIsCanUncheck(DataMsgBus env) {
		// Unchecking needs an audited bill with no return, settlement, invoice or voucher
		// generated from it; each existence query reads env and the first hit throws.
		Map<String, Object> billMessageMap = this.bill.getBillInfo(env);
		if (billMessageMap == null) {
			throw new CodeException("business_a3scm_csoutreturn.nobill",
					new String[] {});
		}

		if (!CollectionUtil.getBoolean(billMessageMap, "iAuditStatus", false)) {
			throw new CodeException("business_a3scm_csoutreturn.nocheck",
					new String[] {});
		}
		// 已经生成过退货单
		if (getDbService().isExist(
				"business_a3scm_csoututil.check_hasBack", env)) {
			throw new CodeException("business_a3scm_csoutreturn.hasBack",
					new String[] {});
		}
		// 已经生成过结算单
		if (getDbService().isExist(
				"business_a3scm_csoututil.check_hasSettle", env)) {
			throw new CodeException("business_a3scm_csoutreturn.hasSettle",
					new String[] {});
		}
		// 已经生成过发票
		if (getDbService().isExist(
				"business_a3scm_csoututil.check_hasiCSE", env)) {
			throw new CodeException("business_a3scm_csoutreturn.hasiCSE",
					new String[] {});
		}
		// 已经生成过凭证
		if (getDbService().isExist(
				"business_a3scm_csoututil.check_hasCheckBill", env)) {
			throw new CodeException("business_a3scm_csoutreturn.hasCheckBill",
					new String[] {});
		}
	}

	@SuppressWarnings( { "unchecked" })
	private void updateMatBasic(AbstractForm form, DataMsgBus env) {
		// The header row is read again from the database so the amounts shown match what was
		// stored.
		String id = env.getString("cGUID");
		Map<String, Object> mainMap = getDbService().queryFirstRow(
				"business_a3scm_csout_mssql.mainLoadSql", new Object[] { id });

		Object amtprecisionObj = SessUtil.getAttribute("amtprecision");
		// Precision comes from the session when present, otherwise from the U3_ST_AMTPrecision
		// preference, which must then parse as an integer.
		if (amtprecisionObj == null) {

			amtprecisionObj = Integer.parseInt(Prefer.get("U3_ST_AMTPrecision"));
		}
		int amtprecision = MathUtil.getInt(amtprecisionObj);

		// 格式化金额
		form.updateWidgetValue("iPayMentMate", OutputFormatPlugin
				.getFmStringWithScale(MathUtil.toBigDecimal(mainMap
						.get("iPayMentMate")), amtprecision), env);
		form.updateWidgetValue("iLimitMate", OutputFormatPlugin
				.getFmStringWithScale(MathUtil.toBigDecimal(mainMap
						.get("iLimitMate")), amtprecision), env);

		// Lines are reloaded on every action except save.
		if (!env.isAction("save")) {
			List<Map<String, Object>> subList = getDbService().queryForList(
					"business_a3scm_csout_mssql.subLoadSql", new Object[] { id });
			form.updateWidgetValue("list", subList, env);
		}
	}

	@Override
	public CodeException onCodeException(AbstractForm form, DataMsgBus env,
			CodeException e) {
		CodeException ce = null;
		// Only the timestamp error is rewritten; the action checks run in sequence, so the last
		// matching action sets the label, and it stays null when none match.
		if ("db.TimeStampCheckError".equalsIgnoreCase(e.getErrorCode())) {
			String tip = null;
			if (env.isAction("update")) {
				tip = "修改";
			}
			if (env.isAction("check")) {
				tip = "审核";
			}
			if (env.isAction("uncheck")) {
				tip = "反审核";
			}
			if (env.isAction("delete")) {
				tip = "删除";
			}
			ce = new CodeException("ST.BILL.ALREADY.CHECKEDANDACCOUNTED",
					new String[] { tip });
		} else {
			ce = super.onCodeException(form, env, e);
		}
		return ce;
	}

	/**
	 * Each active free item defined for the row's material must have a non-blank value in the row
	 * under its cIDFieldName; the material name for the error comes from the row or, when missing
	 * there, from CM_Material.
	 */
	public void checkFree(Map map) {
		String sql = "select CM_FreeTypeDefine.cName as colName,CM_FreeTypeDefine.cIDFieldName as freeName from CM_MatFreeDefine "
				+ "inner join CM_FreeTypeDefine on CM_MatFreeDefine.cFreeTypeGUID=CM_FreeTypeDefine.cGUID"
				+ " where CM_MatFreeDefine.cMatGUID=? and CM_MatFreeDefine.iStatus=1";

		List<Map<String, Object>> listResult = getDbService().getListResult(
				sql, new Object[] { map.get("cMatGUID") });
		if (listResult == null || listResult.isEmpty()) {
			// A material with no active free items needs no check.
			return;
		}
		String matName = "";
		if (map.get("cMatName") == null) {
			matName = getDbService()
					.getStringResult(
							"select cMatName from CM_Material where cGUID=?",
							new Object[] { map.get("cMatGUID") });
		} else {
			matName = map.get("cMatName").toString();
		}
		for (Map<String, Object> i : listResult) {
			if (map.get(i.get("freeName")) == null
					|| map.get(i.get("freeName")).toString().trim()
							.equals("")) {
				// 存货资料，第1行受控自由项[自由项1]数据为空。
				throw new CodeException("stinout.cFreeWrong", new String[] {
						matName, i.get("colName").toString() });
			}
		}

	}
}
