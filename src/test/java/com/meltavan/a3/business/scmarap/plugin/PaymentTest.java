/*
 * Drives the payment (AP) and receipt (AR) plug-ins through HostRun and ExampleHost against the
 * rows in DATA, and checks form logs, returned values, bus values and error codes. The cases cover
 * save, delete and modify validation, form opening on the current period, bill lists and balances,
 * employee and department defaults, pre-checks and the per-user template setting. The helpers
 * save, edit and onForm build the runs, lines builds grid rows, and code turns a CodeException
 * into a comparable string.
 */
package com.meltavan.a3.business.scmarap.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PaymentTest {
	/**
	 * Period 2024/3 runs 2024-03-01 to 03-31. s1 has an audited voucher v1 (1000), an unaudited v2
	 * (300), bills b1 (400) and b2 (200, iPayStop 1), and payments pay1 (600 on v1) and pay2 (100
	 * on b1). s2's voucher v3 (500) is fully paid by pay3. pay3 and pay4 have relation rows of
	 * types 1130 and 2010, and pay5 is dated February.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_AMTPrecision','2'), ('U3_ST_PricePrecision','4'), ('A3_SC_AltSelf_apPayment','n'),"
			+ " ('A3_SC_SettleManner_apPayment','0'), ('A3_SC_AutoNew_apPayment','y'), ('A3_SC_SettleManner_arPayment','1');"
			+ "insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth) values ('i1','SC',2024,3);"
			+ "insert into GL_Period (cGUID, iYear, iMonth, dBeginDate, dEndDate) values ('p1',2024,3,'2024-03-01','2024-03-31');"
			+ "insert into CM_Employee (cGUID, cCode, cName, cDeptGUID) values ('e1','E01','Li','d1');"
			+ "insert into CM_Supplier (cGUID, cCode, cName, cEmpGUID, cDeptGUID) values ('s1','S01','Acme','e1','d1'), ('s2','S02','Bolt Co',null,null);"
			+ "insert into AP_APVoucher (cGUID, cVouCode, dVouDate, cFlag, cSupGUID, iPayableAMT, iAuditStatus) values ('v1','YF001','2024-03-02','AP','s1',1000,1),"
			+ " ('v2','YF002','2024-03-03','AP','s1',300,0), ('v3','YF003','2024-03-04','AP','s2',500,1), ('v6','YS006','2024-03-04','AR','k1',90,1);"
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, dDate, cSupGUID, iAuditStatus, iPayStop) values ('b1','CG001','01','2024-03-05','s1',1,0),"
			+ " ('b2','CG002','01','2024-03-06','s1',1,1);"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iTotal) values ('bl1','b1',400), ('bl2','b2',200);"
			+ "insert into AP_Payment (cGUID, cVouCode, dVouDate, cFlag, cSupGUID, iPayAMT, cCreatorGUID, cInvGUID, cTimeStamp) values"
			+ " ('pay1','FK001','2024-03-10','AP','s1',600,'u1',null,'pt1'), ('pay2','FK002','2024-03-11','AP','s1',100,'u1','b1','pt2'),"
			+ " ('pay3','FK003','2024-03-12','AP','s2',500,'u1',null,'pt3'), ('pay4','FK004','2024-03-13','AP','s2',50,'u1',null,'pt4'),"
			+ " ('pay5','FK005','2024-02-20','AP','s2',0,'u1',null,'pt5'), ('rc1','SK001','2024-03-14','AR','k1',30,'u1',null,'pt6');"
			+ "insert into AP_PaymentLine (cGUID, cHeadGUID, cVouGUID, cVouCode, cVouKind, iAMT, iVouAMT) values ('pl1','pay1','v1','YF001','081',600,1000),"
			+ " ('pl2','pay2','b1','CG001','01',100,400), ('pl3','pay3','v3','YF003','081',500,500);"
			+ "insert into CO_RelationMain (cGUID, cSMainID, cDMainID, cCreateType) values ('r1','pay3','gv1','1130'), ('r2','pay4','cj1','2010');";

	// payment lines from "cVouKind,cVouGUID,iAMT,iVouAMT[,cGUID]"
	private static List<Map<String, Object>> lines(String... rows) {
		// Each row string must have at least four comma-separated fields, or v[3] throws. Values
		// stay strings, and cGUID is added only when a fifth field is given.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String r : rows) {
			String[] v = r.split(",");
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("cVouKind", v[0]);
			row.put("cVouGUID", v[1]);
			row.put("iAMT", v[2]);
			row.put("iVouAMT", v[3]);
			if (v.length > 4) {
				row.put("cGUID", v[4]);
			}
			list.add(row);
		}
		return list;
	}

	private static String code(Result r) {
		// Only for results whose error is a CodeException: a null error throws
		// NullPointerException. The output is the code followed by the Arrays.toString of its
		// args, such as "payment.InvValid[删除]".
		return ((CodeException) r.error).getErrorCode() + Arrays.toString(((CodeException) r.error).getArgs());
	}

	private static Result save(Object... kv) throws Exception {
		// Defaults to a normal AP payment dated 2024-03-12, inside the open period. The kv pairs
		// are put afterwards, so a test can override any of them, such as iInitFlag or dVouDate.
		HostRun run = new HostRun(DATA).put("cFlag", "AP").put("iInitFlag", "0").put("dVouDate", "2024-03-12");
		for (int i = 0; i < kv.length; i += 2) {
			run.put((String) kv[i], kv[i + 1]);
		}
		// The form state is set to edit before the save action runs.
		run.bus.setBusFormState("edit");
		return run.action(ValidatePlugin.class, "save");
	}

	private static Result edit(String action, String cGUID) throws Exception {
		// Note the lower-case "cflag" key here, where save uses "cFlag".
		return new HostRun(DATA).put("cflag", "AP").put("cGUID", cGUID).put("iPayAMT", "500").action(ValidatePlugin.class, action);
	}

	@Test
	void loadShowsTheBalanceAndNewDatesAnOpeningPayment() throws Exception {
		// s1 owes 1000 (voucher) + 400 + 200 (bills) - 700 paid
		assertTrue(new HostRun(DATA).put("cflag", "AP").put("cSupGUID", "s1").action(ValidatePlugin.class, "load").form.getLog().contains("widget cPayBalance = 900.000000"));
		// An opening payment is dated the day before the period begins: 2024-03-01 minus one day
		// is 2024-02-29.
		assertEquals("[widget dVouDate = 2024-02-29]", new HostRun(DATA).put("iInitFlag", "1").action(ValidatePlugin.class, "new").form.getLog().toString());
	}

	@Test
	void saveChecksLinesAndDates() throws Exception {
		// pay1's own line may take its voucher's whole amount again; new lines only what is left (v1: 400, b1: 300)
		Result r = save("cGUID", "pay1", "cTimeStamp", "pt1", "list", lines("081,v1,700,1000,pl1"));
		// Script lines starting "js:" are dropped before comparing, so only widget and page-bus
		// entries are checked.
		assertEquals("[widget cCreatorGUID = u1, pagebus billBeginState = edit]", r.form.getLog().stream().filter(l -> !l.startsWith("js:")).toList().toString());
		// 300 and 400 are exactly the amounts left on b1 (400 - 100) and v1 (1000 - 600), so the
		// save passes.
		assertNull(save("list", lines("01,b1,300,400", "081,v1,400,1000")).error);
		// One more than b1's 300 left is refused.
		assertEquals("payment.AmtValid[]", code(save("list", lines("01,b1,301,400"))));
		assertEquals("payment.PayValid[]", code(save("list", lines("01,b2,50,200"))));
		assertNull(save("xjbz", "1", "list", lines("01,b2,50,200")).error);
		// v2 has iAuditStatus 0.
		assertEquals("payment.AuditValid[]", code(save("list", lines("081,v2,50,300"))));
		// The stored stamp of pay1 is pt1, so "old" is refused.
		assertEquals("payment.tmpValid[]", code(save("cGUID", "pay1", "cTimeStamp", "old")));
		assertEquals("payment.InitDateValid[]", code(save("iInitFlag", "1", "dVouDate", "2024-03-01")));
		assertEquals("payment.DateValid[]", code(save("dVouDate", "2024-02-29")));
	}

	@Test
	void editAndDeleteChecks() throws Exception {
		assertTrue(edit("delete", "pay1").form.getLog().stream().noneMatch(l -> l.startsWith("widget")));
		// pay1 has no relation row, so voucherBz is n. pay3 (relation type 1130) gets y.
		assertTrue(edit("preparemodify", "pay1").form.getLog().contains("widget voucherBz = n"));
		// posted with settle manner 0: editable, flagged when the lines settle the whole payment
		assertTrue(edit("preparemodify", "pay3").form.getLog().contains("widget voucherBz = y"));
		assertEquals("payment.VoucherValid[]", code(edit("delete", "pay3")));
		assertEquals("payment.CashValid[]", code(edit("delete", "pay4")));
		assertEquals("payment.InvValid[删除]", code(edit("delete", "pay2")));
		assertEquals("payment.ExistValid[修改]", code(edit("preparemodify", "pay9")));
		HostRun other = new HostRun(DATA).put("cflag", "AP").put("cGUID", "pay1");
		// The login comes after the run is built. pay1 was created by u1, so u2 is refused.
		SecurityService.login("u2", "u2", null);
		assertEquals("payment.UserValid[修改]", code(other.action(ValidatePlugin.class, "preparemodify")));
	}

	@Test
	void paymentFormOpensOnTheCurrentPeriod() throws Exception {
		// paytype follows A3_SC_SettleManner_apPayment = 0, and sysDate is the begin date of the
		// SC init period 2024/3.
		assertEquals("[widget paytype = 0, widget sysDate = 2024-03-01]", new HostRun(DATA).put("cflag", "AP").call(InitPaymentPlugin.class, "onFormCreate").form.getLog().toString());
		assertEquals("ap.noCurMonth[]", code(new HostRun(DATA, "delete from CO_SysInit;").put("cflag", "AR").call(InitPaymentPlugin.class, "onFormCreate")));
		assertEquals("ap.monthError[]", code(new HostRun(DATA, "insert into GL_Period (cGUID, iYear, iMonth, dBeginDate) values ('p2',2024,3,'2024-03-02');")
				.put("cflag", "AP").call(InitPaymentPlugin.class, "onFormCreate")));
	}

	@Test
	void billsToSettleAndRequery() throws Exception {
		Result r = new HostRun(DATA).prop("sqlid", "business_a3scm_payment_apDetail_form.getBillList").put("cSupGUID", "s1").call(GetBillListPlugin.class, null);
		// Balances: v1 1000 - 600 = 400, b1 400 - 100 = 300, b2 untouched at 200. v2 is absent
		// because it is unaudited.
		assertEquals("[[v1, 081, 1000.000000, 400.000000], [b1, 01, 400.000000, 300.000000], [b2, 01, 200.000000, 200.000000]]", ((List<Map<?, ?>>) r.form.getWidgetValues()
				.get("list")).stream().map(m -> Arrays.asList(m.get("cVouGUID"), m.get("cVouKind"), m.get("iVouAMT"), m.get("iBalanceAMT")).toString()).toList().toString());
		assertEquals("2024-03-01", String.valueOf(r.form.getWidgetValues().get("sysDate")));
		// s2's voucher is paid in full; the detail form clears sysDate first
		HostRun run = new HostRun(DATA).prop("sqlid", "business_a3scm_payment_apDetail_form.getBillList").put("cSupGUID", "s2").put("sysDate", "2024-03-01");
		r = onForm(run, ReQuerryPlugin.class, "business_a3scm_payment_apDetail_form");
		assertEquals("[widget list = []]", r.form.getLog().toString());
		// The plug-in sends sysDate back as null on the bus.
		assertEquals("{sysDate=null}", r.bus.getSent().toString());
	}

	@Test
	void filterAndListDefaultToTheLoginMonth() throws Exception {
		HostRun run = new HostRun(DATA).put("iInitFlag", "0");
		SecurityService.login("u1", "u1", java.sql.Date.valueOf("2024-03-17"));
		// A login date of 2024-03-17 gives a lower date bound of the first of that month.
		assertTrue(run.call(InitPaymentFilterPlugin.class, "onFormCreate").form.getLog().get(0).startsWith("widget dVouDateLower = Fri Mar 01 00:00:00"));
		run = new HostRun(DATA).prop("dataSqlid", "business_a3scm_payment_apListDetail_form.getList").put("cSubSysCode", "AP");
		SecurityService.login("u1", "u1", java.sql.Date.valueOf("2024-03-17"));
		Result r = onForm(run, InitPaymentListPlugin.class, "business_a3scm_payment_apListDetail_form");
		assertEquals("2024-03-01", r.bus.getSent().get("dVouDateLower"));
		assertTrue(r.form.getLog().contains("widget paytype = 0"));
		// The four grid rows are the March AP payments pay1 to pay4. pay5 is February's and rc1 is
		// AR.
		assertEquals(4, ((List<?>) r.form.getWidgetValues().get("grid")).size());
		// opened for one payment: no lower date, February's payment listed too
		r = onForm(run.put("vouguid", "pay5"), InitPaymentListPlugin.class, "business_a3scm_payment_apListDetail_form");
		assertEquals(5, ((List<?>) r.form.getWidgetValues().get("grid")).size());
	}

	@Test
	void balanceOfACustomer() throws Exception {
		// k1 owes 90 (voucher) - 30 received
		assertEquals("[widget cPayBalance = 60.000000]", new HostRun(DATA).prop("sqlid", "business_a3scm_payment_ar.get_payBalacne").put("cSupGUID", "k1")
				.call(GetBalanceAmtPlugin.class, null).form.getLog().toString());
	}

	@Test
	void billsAndDefaultsOfACustomerOnTheReceiptForm() throws Exception {
		// The extra rows add customer k1, a sales-out bill so1 (250), a consignment-out bill co1
		// (80) and a settlement cs1 (70).
		HostRun run = new HostRun(DATA, "insert into CM_Customer (cGUID, cCode, cName, cEmpGUID, cDeptGUID) values ('k1','K01','Kent','e1','d1');"
				+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, dDate, cCustGUID, iAuditStatus) values ('so1','XS001','020','2024-03-06','k1',1),"
				+ " ('co1','WT001','023','2024-03-07','k1',1); insert into ST_StkRecordLine (cGUID, cHeadGUID, iTotal) values ('sol','so1',250), ('col','co1',80);"
				+ "insert into SA_CSSettleBill (cGUID, cBillCode, dDate, cCustGUID, iARTotal, iAuditStatus) values ('cs1','JS001','2024-03-08','k1',70,1)")
				.prop("sqlid", "business_a3scm_payment_arDetail_form.getBillList").put("cSupGUID", "k1");
		// the consignment-out bill is received through its settlement
		assertEquals("[[v6, 086, 90.000000], [so1, 020, 250.000000], [cs1, 350, 70.000000]]", ((List<Map<?, ?>>) run.call(GetBillListPlugin.class, null).form
				.getWidgetValues().get("list")).stream().map(m -> Arrays.asList(m.get("cVouGUID"), m.get("cVouKind"), m.get("iBalanceAMT")).toString()).toList().toString());
		assertEquals("[widget cEmpGUID = e1, widget cDeptGUID = d1]", run.prop("sqlid", "business_a3scm_payment_arDetail_form.getEmpDept")
				.call(GetEmpDeptPlugin.class, null).form.getLog().toString());
	}

	@Test
	void employeeAndDepartmentDefaults() throws Exception {
		HostRun run = new HostRun(DATA).prop("sqlid", "business_a3scm_payment_apDetail_form.getEmpDept").put("cSupGUID", "s1");
		assertEquals("[widget cEmpGUID = e1, widget cDeptGUID = d1]", run.call(GetEmpDeptPlugin.class, null).form.getLog().toString());
		// s2 has no employee or department, so both widgets are set to null.
		assertEquals("[widget cEmpGUID = null, widget cDeptGUID = null]", run.put("cSupGUID", "s2").call(GetEmpDeptPlugin.class, null).form.getLog().toString());
		// Once guid is present, no defaults are written.
		assertEquals("[]", run.put("guid", "pay1").call(GetEmpDeptPlugin.class, null).form.getLog().toString());
		assertEquals("[widget cDeptGUID = d1]", new HostRun(DATA).prop("sqlid", "business_a3scm_payment_apDetail_form.getDepartment").put("cEmpGUID", "e1")
				.call(GetDepartmentPlugin.class, null).form.getLog().toString());
	}

	@Test
	void checksBeforeNewQueryAndEdit() throws Exception {
		Result r = new HostRun(DATA).put("cSubSysCode", "AP").call(ValidBeforeNewPlugin.class, null);
		// For AP, guid is cleared and 0 returned. For AR with paid = 1, nothing is logged and 1 is
		// returned.
		assertEquals("[widget guid = null] 0", r.form.getLog() + " " + r.form.getReturn());
		r = new HostRun(DATA).put("cSubSysCode", "AR").put("paid", "1").call(ValidBeforeNewPlugin.class, null);
		assertEquals("[] 1", r.form.getLog() + " " + r.form.getReturn());
		assertEquals("false", new HostRun(DATA).put("cSubSysCode", "AR").put("iSumFlag", "0").call(ValidBeforeQuerryPlugin.class, null).form.getReturn());
		assertEquals("true", new HostRun(DATA).put("cSubSysCode", "AP").put("iSumFlag", "0").call(ValidBeforeQuerryPlugin.class, null).form.getReturn());
		assertNull(new HostRun(DATA).put("cSubSysCode", "AR").call(ValidBeforeQuerryPlugin.class, null).form.getReturn());
		// true for pay3, which has a relation row, and false for pay1, which has none; the return
		// values are booleans.
		assertEquals(true, new HostRun(DATA).put("cGUID", "pay3").call(ValidVoucherPlugin.class, null).form.getReturn());
		assertEquals(false, new HostRun(DATA).put("cGUID", "pay1").call(ValidVoucherPlugin.class, null).form.getReturn());
	}

	@Test
	void listTemplateChoiceIsKeptPerUser() throws Exception {
		HostRun run = new HostRun(DATA).prop("sqlid", "business_a3scm_payment_apDetail_form.updateTPLConfig").put("cSubSysCode", "AP")
				.put("A3_SC_SettleManner_apPayment", "0");
		// Three calls leave one row per user and subsystem. The second AP call (manner 1) replaces
		// the first, giving scmapdetail2, and AR with manner 0 gives scmardetail1.
		run.call(UpdateTPLConfigPlugin.class, null);
		run.put("A3_SC_SettleManner_apPayment", "1").call(UpdateTPLConfigPlugin.class, null);
		run.put("cSubSysCode", "AR").put("A3_SC_SettleManner_arPayment", "0").call(UpdateTPLConfigPlugin.class, null);
		assertEquals("[[u1, AP, scmapdetail2], [u1, AR, scmardetail1]]", HostRun.rows("select cUserGUID, cSubSysCode, cTPLGUID from AP_TPLConfig order by cSubSysCode")
				.stream().map(m -> m.values().toString()).toList().toString());
	}

	// a call on the form of that id (plug-ins that act by their form)
	private static Result onForm(HostRun run, Class<?> plugin, String formId) throws Exception {
		// Invokes the plug-in through ExampleHost on a new AbstractForm with the given id and the
		// run's props and bus, for plug-ins whose behaviour depends on the form id.
		return ExampleHost.invoke(plugin.getName(), null, run.props, new AbstractForm(formId), run.bus);
	}
}
