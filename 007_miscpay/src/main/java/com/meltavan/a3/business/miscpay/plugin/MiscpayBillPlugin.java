/*
 * Server-side hooks for the AP-flagged miscellaneous bill in AP_MiscPay, using the expendOther
 * preferences. Before each action it reloads preferences, blocks modify or delete of others' bills
 * when configured, and sets or clears the auditor. On save it validates rows, assigns bill and row
 * numbers and checks the voucher date against the SC start period. After the action it updates
 * auditor, creator and partner type and raises auto flags, relying on fields that only the before
 * hook sets on this same instance.
 */
package com.meltavan.a3.business.miscpay.plugin;

import com.meltavan.platform.bill.Bill;
import com.meltavan.platform.bill.BillConductor;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 杂费单插件类
 */
public class MiscpayBillPlugin extends SqlPlugin implements BillConductor {
	private Bill theBill;

	// 是否禁止编辑他人单据
	private boolean canEditOther = false;

	// 是否自动审核
	private boolean isAutoCheck = false;

	// 是否自动新单
	private boolean isAutoSave = false;

	public CodeException onCodeException(AbstractForm abstractForm,
			DataMsgBus defaultBus, CodeException ce) {
		return ce;
	}

	/**
	 * Reloaded on every before-submit call. AltSelf "n" in any case sets canEditOther, which turns
	 * on the ownership block; the auto flags are true only for "y".
	 */
	private void initPreference(DataMsgBus defaultBus) {
		String altSelf = Prefer.get("A3_SC_AltSelf_expendOther").toString(); // 是否允许修改他人单据
		String autoCheck = Prefer.get("A3_SC_AutoCheck_expendOther")
				.toString(); // 是否自动审核
		String autoNew = Prefer.get("A3_SC_AutoNew_expendOther").toString(); // 是否自动新单

		canEditOther = "n".equalsIgnoreCase(altSelf);
		isAutoCheck = "y".equalsIgnoreCase(autoCheck);
		isAutoSave = "y".equalsIgnoreCase(autoNew);
	}

	/**
	 * 为了得到当前单据对象，其他实现类不必覆盖该方法
	 */
	public void setBillObject(Bill bill) {
		this.theBill = bill;
	}

	// 提交事务前处理，不排除直接提交
	public void doSubmitAction(AbstractForm abstractForm, DataMsgBus dataMsgBus) {
		// 某些单据无此需求，则无需覆盖该方法
	}

	/**
	 * 保存、提交、审核、反审核事务处理完之后，提交事务之前回调，不可直接覆盖doPageListenerAction
	 */
	public void doAfterBillSubmit(AbstractForm abstractForm, DataMsgBus defaultBus) {
		String bgid = defaultBus.getValue("cGUID") == null ? "" : defaultBus
				.getValue("cGUID").toString();
		// 审核人与检查人都取当前登录员工号
		String authorid = SecurityService.getId();
		// 审核前设置检查人为当前用户
		if (defaultBus.isAction("check")) {
			// After check, the auditor comes from the session id and is shown on the widget; the
			// before hook sent SecurityService.getId() instead.
			String operatorId = (String) defaultBus.getInSession("id");
			defaultBus.send("cAuditorGUID", operatorId);
			abstractForm.updateWidgetValue("cAuditorGUID", operatorId);
		}
		// Only saves from a new, edited existing or unchanged browsed bill raise the flags, and
		// "1" is the only value written.
		if (defaultBus.isAction("save")
				&& (BillForm.STATE_EDIT_OLD_BILL
						.equalsIgnoreCase(defaultBus.getCurrentFormState()) || BillForm.STATE_EDIT_NEW_BILL
						.equalsIgnoreCase(defaultBus.getCurrentFormState()) || BillForm.STATE_BROWSE_UNCH
						.equalsIgnoreCase(defaultBus.getCurrentFormState()))) {
			if (isAutoCheck) {
				abstractForm.storeIntoPageBus("autocheckflag", "1");
			}
			if (isAutoSave) {
				abstractForm.storeIntoPageBus("autosaveflag", "1");
			}
		}
		if (defaultBus.isAction("new")) {
			// Reuses the partner type of the current user's highest-numbered AP bill; the result
			// is null when none exists, and the widget is then left untouched.
			Number phone = getDbService()
					.getNumberResult(
							"select top 1 s.iPartnerType from AP_MiscPay s where s.cCreatorGUID = ? and s.cFlag = 'AP' order by s.iNumber desc",
							new Object[] { defaultBus.getInSession("id") }); //沿用当前员工上一张单据的往来单位类型
			if (phone != null) {
				abstractForm.updateWidgetValue("iPartnerType", phone.intValue());
			}
		}
		if (defaultBus.isAction("preparemodify")) {
			// Reached only if the before hook's ownership check let the modify through.
			abstractForm.updateWidgetValue("cCreatorGUID", defaultBus.getInSession("id"));
		}
	}

	/**
	 * Order matters: preferences load before the ownership check reads canEditOther, and
	 * validation precedes numbering, so a rejected save gets no new number.
	 */
	@SuppressWarnings("unchecked")
	/*
	 * 保存、提交、审核、反审核事务处理之前回调，不可直接覆盖doPageListenerAction
	 */
	public void doBeforeBillSubmit(AbstractForm abstractForm, DataMsgBus defaultBus) {
		initPreference(defaultBus);
		if (defaultBus.isAction("afterNew")) {
			abstractForm.updateWidgetValue("cCreatorGUID", defaultBus.getInSession("id"));
		}
		// Throws only when canEditOther is true and the stored creator differs; a bill not yet
		// stored passes.
		if ((defaultBus.isAction("preparemodify") || defaultBus.isAction("beforeDelete"))
				&& canEditOther
				&& isCreatedByOther(defaultBus)) {
			throw new CodeException("miscpay_bill.doself", new String[] {});
		}
		// 审核前设置检查人为当前用户
		if (defaultBus.isAction("check")) {
			defaultBus.send("cAuditorGUID", SecurityService.getId());
		}

		// 反审核前设置检查人为空
		if (defaultBus.isAction("uncheck")) {
			defaultBus.send("cAuditorGUID", null);
			abstractForm.updateWidgetValue("cAuditorGUID", "");
		}
		if (defaultBus.isAction("save")) {
			// 保存前把数据内容校验一下
			beforeSave(abstractForm, defaultBus);
			// 获取保存数据，并且将它暂时存放到defaultBus
			List<Map<String, Object>> detailList = (List<Map<String, Object>>) defaultBus
					.getList("list");
			defaultBus.send("list", detailList);
			// 进行单据号码设置
			if (!BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(defaultBus
					.getCurrentFormState())) {
				// Only a bill being edited keeps its number; every other form state draws a fresh
				// key.
				defaultBus.send("iNumber",
						BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8).genKey(null));
			}
			// 设置子表的iNumber字段
			List list = (List) defaultBus.getList("list");
			if (list != null && !list.isEmpty()) {
				for (int i = 0; i < list.size(); i++) {
					((Map) list.get(i)).put("iNumber", i + 1);
				}
			}
			checkIsRegularBusDate(defaultBus);
		}
	}

	// 以库中记录的制单人判断单据是否为他人所建
	private boolean isCreatedByOther(DataMsgBus defaultBus) {
		// Counts stored rows with this cGUID and another creator, so a new bill or one's own
		// yields 0 and false.
		Number count = getDbService()
				.getNumberResult(
						"select count(*) from AP_MiscPay m where m.cGUID = ? and m.cCreatorGUID <> ?",
						new Object[] { defaultBus.getValue("cGUID"), SecurityService.getId() });
		return count != null && count.intValue() > 0;
	}

	/**
	 * Rejects a voucher dated before the SC start period begins; a failure to read that start date
	 * is reported under the same code.
	 */
	private void checkIsRegularBusDate(DataMsgBus defaultBus) {
		Date dVouDate = defaultBus.getDate("dVouDate"); //获取此单据的单据日期
		Date begin = null;
		try {
			Map initPeriodDate = ApUtil.getInitPeriodDate("SC");
			begin = (Date) initPeriodDate.get("begin"); //取得SC启用期间的开始日期
		} catch (CodeException e) {
			throw new CodeException("miscpay_bill_getSCDate", new String[] {});//获取启用期间的起始时间出错
		}
		if (DateUtil.is1After2(begin, dVouDate)) {
			throw new CodeException("miscpay_bill_getSCDate", new String[] {});
		}
	}

	public void setValue(String fieldName, String value) {
		// 没有参数设置的插件类，不必覆盖该方法
	}

	/*
	 * 保存前判断数据的完整性
	 */

	@SuppressWarnings("unchecked")
	private void beforeSave(AbstractForm abstractForm, DataMsgBus defaultBus) {
		// An edited bill must still exist in the table, checked through the named query with the
		// bus supplying the parameters.
		if (BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(defaultBus
				.getCurrentFormState())) {
			if (!getDbService().isExist(
					"business_a3scm_miscpay_util.check_isExit", defaultBus)) {
				throw new CodeException("miscpay_bill.exit", new String[] {});
			}
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Null and empty lists both fail with listfull, so at least one row is required.
		Object values = defaultBus.getValue("list");
		if (values == null) {
			throw new CodeException("miscpay_bill.listfull", new String[] {});
		}
		list = (List<Map<String, Object>>) values;
		if (list.isEmpty()) {
			throw new CodeException("miscpay_bill.listfull", new String[] {});
		}
		// 对列表中每条明细校验
		for (Map<String, Object> map : list) {
			String num = CollectionUtil.getStringFromMap(map, "GRID_COLUMNNUM");
			// 明细的费用项不能为空
			if (map.get("cCarriageGUID") == null
					|| "".equals(map.get("cCarriageGUID"))) {
				throw new CodeException("miscpay_bill.listfull2",
						new String[] { num });
			} else {
				// A null or empty quantity becomes "0" and fails the zero check; non-numeric text
				// makes the BigDecimal constructor throw NumberFormatException.
				String strqty = map.get("iQTY") == null || "".equals(map.get("iQTY")) ? "0" : map.get("iQTY").toString();
				// 数量不能为零
				if (new BigDecimal(strqty).compareTo(BigDecimal.ZERO) == 0) {

					throw new CodeException("miscpay_bill.listfull3",
							new String[] { num });
				}
				// compareTo ignores scale, so 0 and 0.00 both count as zero, while negative
				// amounts pass.
				String uprice = map.get("iUnitPrice").toString();
				// 单价不能为零
				if (new BigDecimal(uprice).compareTo(BigDecimal.ZERO) == 0) {
					throw new CodeException("miscpay_bill.listfull4",
							new String[] { num });
				}
				String iamt = map.get("iAMT").toString();
				// 应付金额不能为零
				if (new BigDecimal(iamt).compareTo(BigDecimal.ZERO) == 0) {
					throw new CodeException("miscpay_bill.listfull5",
							new String[] { num });
				}
				// 新单未填行号时以表格行号补上
				if (BillForm.STATE_EDIT_NEW_BILL
						.equalsIgnoreCase(defaultBus.getCurrentFormState())) {
					// The filled value is the same GRID_COLUMNNUM string used in the error
					// messages; rows that already hold a non-blank iNumber keep it.
					if (!map.containsKey("iNumber")
							|| StringUtils.isBlank((String) map.get("iNumber"))) {
						map.put("iNumber", num);
					}
				}
			}
		}

	}
}
