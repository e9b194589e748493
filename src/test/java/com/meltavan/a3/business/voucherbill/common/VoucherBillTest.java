/*
 * Drives the AP and AR voucher plug-ins over one data set and checks their widget logs, bus
 * messages, error codes and the AP_APVoucher rows they leave. Most single-voucher actions go
 * through bill, which builds a new HostRun from DATA for each call, so what one call changes does
 * not carry into the next. SecurityService.login sets the current user, and the audit date where
 * one is given, when a test needs them. The Excel tests use jxl to write .xls files into a
 * temporary directory and upload them through UploadPlugin.
 */
package com.meltavan.a3.business.voucherbill.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.voucherbill.common.plugin.ARAPAntiAuditPlugin;
import com.meltavan.a3.business.voucherbill.common.plugin.ARAPAuditPlugin;
import com.meltavan.a3.business.voucherbill.common.plugin.ARAPDeletePlugin;
import com.meltavan.a3.business.voucherbill.common.plugin.DownloadPlugin;
import com.meltavan.a3.business.voucherbill.common.plugin.SetDefaultBeforeOpen;
import com.meltavan.a3.business.voucherbill.common.plugin.UpdateAPAcctPlugin;
import com.meltavan.a3.business.voucherbill.common.plugin.UploadPlugin;
import com.meltavan.a3.business.voucherbill.common.plugin.VoucherBillBeforeAfterActionPlugin;
import com.meltavan.a3.business.voucherbill.common.valid.plugin.AtTermDateValidPlugin;
import com.meltavan.a3.business.voucherbill.common.valid.plugin.ModifyOthersVoucherValidPlugin;
import com.meltavan.a3.business.voucherbill.common.valid.plugin.VouCodeRepeatValidPlugin;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.system.security.service.SecurityService;
import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import jxl.Workbook;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoucherBillTest {
	/**
	 * The start period is March 2024. v1 is an unaudited AP voucher of u1, v2 an audited AP
	 * voucher, v3 an unaudited AR voucher of u2, v4 an audited AP voucher with payment line pl1,
	 * and v5 an audited AR voucher that CO_RelationMain links to gv1. Account rows l1 to l4 serve
	 * the account-fill test.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_AMTPrecision','2'), ('A3_SC_AutoCheck_apOther','y'), ('A3_SC_AutoNew_apOther','n'),"
			+ " ('A3_SC_AltSelf_apOther','n'), ('A3_SC_AltSelf_arOther','y'), ('U3_AP_AccountSet','2'), ('U3_AR_AccountSet','3');"
			+ "insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth) values ('i1','SC',2024,3);"
			+ "insert into GL_Period (cGUID, iYear, iMonth, dBeginDate, dEndDate) values ('p1',2024,3,'2024-03-01','2024-03-31');"
			+ "insert into GL_Currency (cGUID, cCode, cName, iNative) values ('rmb','RMB','Yuan',1), ('usd','USD','Dollar',0);"
			+ "insert into CM_Supplier (cGUID, cCode, cName, cClassGUID) values ('s1','S01','Acme','sc1'), ('s2','S02','Bolt Co','sc1');"
			+ "insert into CM_Customer (cGUID, cCode, cName, cAreaID) values ('k1','K01','Shop','ar2');"
			+ "insert into CM_AreaClass (cGUID, cCode, cName, cParentID) values ('ar1','N','North',null), ('ar2','N1','Harbin','ar1');"
			+ "insert into CM_Department (cGUID, cCode, cName) values ('d1','D1','Sales');"
			+ "insert into GL_Account (cGUID, cCode, cName, cCurGUID) values ('g1','2202','Payable',null), ('g2','220201','Payable sup',null),"
			+ " ('g3','220202','Payable USD','usd'), ('g5','112201','Receivable north',null);"
			+ "insert into AP_AcctSetLine (cGUID, cSetName, cCurrentGUID, cAPAcctGUID, cAPAcctGUID_F1) values ('l1','基本设置',null,'g1','g3'), ('l2','供应商','s1','g2',null),"
			+ " ('l3','供应商类别','sc1','g1',null);"
			+ "insert into AP_AcctSetLine (cGUID, cSetName, cCurrentGUID, cARAcctGUID) values ('l4','地区','ar1','g5');"
			+ "insert into AP_APVoucher (cGUID, cVouCode, dVouDate, cFlag, cSupGUID, iPayableAMT, cCreatorGUID, iAuditStatus, cTimeStamp) values"
			+ " ('v1','YF001','2024-03-05','AP','s1',1000,'u1',0,'t1'), ('v2','YF002','2024-03-06','AP','s2',300,'u1',1,'t2'), ('v3','YS001','2024-03-07','AR','k1',800,'u2',0,'t3'),"
			+ " ('v4','YF004','2024-03-08','AP','s1',50,'u1',1,'t4'), ('v5','YS005','2024-03-08','AR','k1',70,'u1',1,'t5');"
			+ "insert into AP_PaymentLine (cGUID, cHeadGUID, cVouGUID, iAMT) values ('pl1','pay1','v4',20);"
			+ "insert into CO_RelationMain (cGUID, cSMainID, cDMainID, cCreateType) values ('r1','v5','gv1','1130');";

	/**
	 * Turns a failed Result into its error code, or into the text of any other error; a run
	 * without error gives the string "null".
	 */
	private static String code(Result r) {
		return r.error instanceof CodeException ? ((CodeException) r.error).getErrorCode() : String.valueOf(r.error);
	}

	/**
	 * kv holds field names and values in turn, so an odd count fails with an index error; each
	 * call loads DATA afresh and runs the named action of VoucherBillBeforeAfterActionPlugin.
	 */
	private static Result bill(String action, String... kv) throws Exception {
		HostRun run = new HostRun(DATA);
		for (int i = 0; i < kv.length; i += 2) {
			run.put(kv[i], kv[i + 1]);
		}
		return run.action(VoucherBillBeforeAfterActionPlugin.class, action);
	}

	@Test
	void newVoucherDefaults() throws Exception {
		// With red and opening flags and the new action set, initPreference enables and hides the
		// choose widget and sets the amount field and iPrecision to 2 digits.
		HostRun run = new HostRun(DATA).put("iRedFlag", "1").put("iInitFlag", "1");
		run.bus.setNewAction("new");
		assertEquals("[widget choose enabled, js: PT.wid('choose').hiding();, command: js: PT.wid('iPayableAMT').setfraction(2);PT.setValue('iPrecision',2);setiPrecision();]",
				run.call(VoucherBillBeforeAfterActionPlugin.class, "initPreference").form.getLog().toString());
		// an opening voucher is dated the day before the start period
		assertEquals("[widget dVouDate = 2024-02-29, widget cCreatorGUID = u1]", bill("new", "iInitFlag", "1").form.getLog().toString());
	}

	@Test
	void saveChecksSignAndPeriod() throws Exception {
		// A blue voucher of 500 dated 2024-03-10, inside the start period, saves and puts
		// autocheckflag 1 on the page bus.
		Result r = bill("save", "iRedFlag", "0", "iPayableAMT", "500", "dVouDate", "2024-03-10", "iInitFlag", "0", "cSubSysCode", "AP");
		assertEquals("[pagebus autocheckflag = 1, pagebus billBeginState = ]", r.form.getLog().toString());
		// A red opening voucher with amount −5, dated 2024-02-20 before the period, saves without
		// error.
		assertNull(bill("save", "iRedFlag", "1", "iPayableAMT", "-5", "dVouDate", "2024-02-20", "iInitFlag", "1", "cSubSysCode", "AR").error);
		// A blue voucher needs an amount above zero, so 0 is refused; a red one with the positive
		// amount 5 is refused too.
		assertEquals("business_a3scm_voucherbill.blueMustPlusValid", code(bill("save", "iRedFlag", "0", "iPayableAMT", "0")));
		assertEquals("business_a3scm_voucherbill.redMustNagativeValid", code(bill("save", "iRedFlag", "1", "iPayableAMT", "5")));
		// An opening voucher may not fall in the start period, so 2024-03-01 fails; an ordinary
		// voucher may not fall before it, so 2024-02-29 fails.
		assertEquals("business_a3scm_voucherbill.InitdateNullInCurPeriod", code(bill("save", "iRedFlag", "0", "iPayableAMT", "5", "dVouDate", "2024-03-01", "iInitFlag", "1")));
		assertEquals("business_a3scm_voucherbill.dateNullInCurPeriod", code(bill("save", "iRedFlag", "0", "iPayableAMT", "5", "dVouDate", "2024-02-29", "iInitFlag", "0")));
	}

	@Test
	void editAndDeleteChecks() throws Exception {
		// Prepared for change by its creator u1, v1 gets u1 in the creator widget.
		assertEquals("[widget cCreatorGUID = u1]", bill("preparemodify", "cGUID", "v1", "cSubSysCode", "AP", "user", "u1").form.getLog().toString());
		// another's AR voucher may be changed (setting y), another's AP voucher not (n)
		assertNull(bill("delete", "cGUID", "v3", "cSubSysCode", "AR").error);
		HostRun other = new HostRun(DATA).put("cGUID", "v1").put("cSubSysCode", "AP");
		// The action runs as u2, so v1, made by u1, is another user's AP voucher and is refused.
		SecurityService.login("u2", "u2", null);
		assertEquals("business_a3scm_voucherbill.modifyOthersVoucherValid", code(other.action(VoucherBillBeforeAfterActionPlugin.class, "preparemodify")));
		// The audited v2 cannot be prepared for change, and v9, an id with no voucher, fails with
		// dnotdelete.
		assertEquals("business_a3scm_voucherbill.haveAuditedValid", code(bill("preparemodify", "cGUID", "v2", "cSubSysCode", "AP")));
		assertEquals("business_a3scm_voucherbill.dnotdelete", code(bill("preparemodify", "cGUID", "v9", "cSubSysCode", "AP")));
	}

	@Test
	void auditAndUnauditOfTheBill() throws Exception {
		// Checking v1 as u1 logged in on 2024-03-15 sets iAuditStatus 1 and stores that login date
		// as dAuditDate.
		HostRun run = new HostRun(DATA).put("cGUID", "v1");
		SecurityService.login("u1", "u1", java.sql.Date.valueOf("2024-03-15"));
		assertTrue(run.action(VoucherBillBeforeAfterActionPlugin.class, "check").form.getLog().contains("widget iAuditStatus = 1"));
		assertEquals("[[2024-03-15]]", HostRun.rows("select dAuditDate from AP_APVoucher where cGUID = 'v1'").stream().map(m -> m.values().toString()).toList().toString());
		// v2 is already audited and cannot be checked again.
		assertEquals("business_a3scm_voucherbill.haveAuditedValid", code(bill("check", "cGUID", "v2")));
		// Unchecking v2 after giving it an audit date sends an empty auditor and date on the bus
		// and sets dAuditDate to null in the table.
		Result r = new HostRun(DATA, "update AP_APVoucher set dAuditDate = '2024-03-06' where cGUID = 'v2';").put("cGUID", "v2").put("cSubSysCode", "AP")
				.action(VoucherBillBeforeAfterActionPlugin.class, "uncheck");
		assertEquals("{cAuditGUID=null, dAuditDate=}", r.bus.getSent().toString());
		assertEquals("[[null]]", HostRun.rows("select dAuditDate from AP_APVoucher where cGUID = 'v2'").stream().map(m -> m.values().toString()).toList().toString());
		// Payment line pl1 blocks v4 and the CO_RelationMain row blocks v5. v1 fails as not
		// audited because bill loads DATA afresh, so the check at the top of this test does not
		// carry over.
		assertEquals("business_a3scm_voucherbill.dpaymentuncheck", code(bill("uncheck", "cGUID", "v4", "cSubSysCode", "AP")));
		assertEquals("business_a3scm_voucherbill.unAuditeIsVoucher", code(bill("uncheck", "cGUID", "v5", "cSubSysCode", "AR")));
		assertEquals("business_a3scm_voucherbill.haveNotAuditedValid", code(bill("uncheck", "cGUID", "v1", "cSubSysCode", "AP")));
	}

	@Test
	void formChecksOfDueDateCodeAndCreator() throws Exception {
		// A due date after the voucher date passes; 2024-03-01, before 2024-03-10, returns false
		// and sends the atTermDateValid message.
		assertEquals(true, new HostRun(DATA).put("dAtTermDate", "2024-04-30").put("dVouDate", "2024-03-10").call(AtTermDateValidPlugin.class, null).returned);
		Result r = new HostRun(DATA).put("dAtTermDate", "2024-03-01").put("dVouDate", "2024-03-10").call(AtTermDateValidPlugin.class, null);
		assertEquals("false {msg=business_a3scm_voucherbill.atTermDateValid}", r.returned + " " + r.bus.getSent());
		// a code is free, or taken only by the voucher itself (same timestamp)
		assertEquals(true, new HostRun(DATA).put("cGUID", "v1").put("cVouCode", "YF001").put("cTimeStamp", "t1").call(VouCodeRepeatValidPlugin.class, "doBeforeAction").returned);
		assertEquals(false, new HostRun(DATA).put("cGUID", "n1").put("cVouCode", "YF001").put("cTimeStamp", "x").call(VouCodeRepeatValidPlugin.class, "doBeforeAction").returned);
		// v3 belongs to u2: under AR the change passes, under AP it returns false and the
		// exp_paras text is added to the message in brackets.
		assertEquals(true, new HostRun(DATA).put("cGUID", "v3").put("cSubSysCode", "AR").call(ModifyOthersVoucherValidPlugin.class, null).returned);
		r = new HostRun(DATA).prop("exp_paras", "修改").put("cGUID", "v3").put("cSubSysCode", "AP").call(ModifyOthersVoucherValidPlugin.class, null);
		assertEquals("false {msg=business_a3scm_voucherbill.modifyOthersVoucherValid [修改]}", r.returned + " " + r.bus.getSent());
	}

	@Test
	void auditUnauditAndDeleteFromTheList() throws Exception {
		// One run audits v3 from the list and then unaudits it; the log entry carries its code
		// YS001, and the table gets auditor u1, status 1 and the opinion ok.
		HostRun run = new HostRun(DATA).put("cGUID", "v3").put("cAuditNotion", "ok").put("cFlag", "AR").put("cSubSysCode", "AR");
		assertEquals("[审核应收单[YS001]]", run.call(ARAPAuditPlugin.class, null).bus.getLogs().toString());
		assertEquals("[[u1, 1, ok]]", HostRun.rows("select cAuditGUID, iAuditStatus, cAuditNotion from AP_APVoucher where cGUID = 'v3'").stream().map(m -> m.values().toString()).toList().toString());
		// cAuditNotion is removed before the anti-audit, which sets auditor and audit date to null
		// and status to 0.
		run.bus.remove("cAuditNotion");
		assertTrue(run.call(ARAPAntiAuditPlugin.class, null).form.getLog().contains("message: 完成反审核！"));
		assertEquals("[[null, null, 0]]", HostRun.rows("select cAuditGUID, dAuditDate, iAuditStatus from AP_APVoucher where cGUID = 'v3'").stream().map(m -> m.values().toString()).toList().toString());
		// The list's anti-audit refuses the same vouchers as the bill's uncheck: v4 with its
		// payment line and v5 with its relation row.
		assertEquals("business_a3scm_voucherbill.dpaymentuncheck", code(new HostRun(DATA).put("cGUID", "v4").call(ARAPAntiAuditPlugin.class, null)));
		assertEquals("business_a3scm_voucherbill.unAuditeIsVoucher", code(new HostRun(DATA).put("cGUID", "v5").call(ARAPAntiAuditPlugin.class, null)));
		// Deleting v1 from the list logs its code and removes the row.
		assertEquals("[删除应付单[YF001]]", new HostRun(DATA).put("cGUID", "v1").put("cVouCode", "YF001").put("cFlag", "AP").call(ARAPDeletePlugin.class, null).bus.getLogs().toString());
		assertEquals(0, HostRun.rows("select 1 from AP_APVoucher where cGUID = 'v1'").size());
	}

	@Test
	void accountFillFollowsTheSettings() throws Exception {
		// suppliers: own setting, then class (setting 2); foreign currency: the basic foreign account; customers: the area tree (3)
		String[][] cases = { { "s1", "rmb", "[widget cAcctAPGUID = g2]" }, { "s2", "rmb", "[widget cAcctAPGUID = g1]" }, { "s1", "usd", "[widget cAcctAPGUID = g3]" },
				{ "s1", null, "[]" } };
		// s1 in RMB takes g2 from its own row l2; s2 has no row and takes g1 from row l3 of its
		// class sc1; s1 in USD takes g3, cAPAcctGUID_F1 of row l1; with no currency nothing is
		// set.
		for (String[] c : cases) {
			assertEquals(c[2], new HostRun(DATA).prop("cSubSysCode", "AP").put("cSupGUID", c[0]).put("cCurGUID", c[1]).call(UpdateAPAcctPlugin.class, null).form.getLog().toString());
		}
		// acctWidget and supWidget point the plug-in at the AR widgets; customer k1 is in area
		// ar2, which has no row, so its parent ar1 gives g5 from row l4.
		assertEquals("[widget cAcctARGUID = g5]", new HostRun(DATA).prop("acctWidget", "cAcctARGUID").prop("supWidget", "cCustGUID").put("cFlag", "AR")
				.put("cCustGUID", "k1").put("cCurGUID", "rmb").call(UpdateAPAcctPlugin.class, null).form.getLog().toString());
	}

	@Test
	void importOpeningVouchersFromExcel(@TempDir Path dir) throws Exception {
		// The AP upload accepts a file of this name; the AR upload further down refuses the same
		// file.
		File xls = dir.resolve("期初应付单导入模板.xls").toFile();
		WritableWorkbook wb = Workbook.createWorkbook(xls);
		WritableSheet s = wb.createSheet("import", 0);
		// Row 0 is a heading. Row 1 gives supplier S01 by code with account 2202, department D1,
		// 1200 and a due date; row 2 gives Bolt Co by name with −300; row 3 gives the unknown S99,
		// and row 4 the amount abc.
		String[][] rows = { { "No" }, { "1", "S01", "2202", "", "D1", "", "1200", "2024-04-30", "ORG1", "2", "A" }, { "2", "Bolt Co", "", "", "", "", "-300", "", "", "", "B" },
				{ "3", "S99", "", "", "", "", "500", "", "", "", "C" }, { "4", "S01", "", "", "", "", "abc", "", "", "", "D" } };
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				s.addCell(new Label(c, r, rows[r][c]));
			}
		}
		wb.write();
		wb.close();
		// The upload gets the file in a map keyed by its name.
		Result r = new HostRun(DATA).put("cSubSysCode", "AP").put("import", Collections.singletonMap(xls.getName(), xls)).call(UploadPlugin.class, null);
		// Only data 3 and 4 are reported and the user is offered the error form, while the two
		// good rows are still saved.
		assertEquals("[command: js: PT.putBusValue('errorMessage','第3条数据: 输入的供应商不存在！\\n第4条数据: 录入的金额不是数值类型!\\n');"
				+ "if(confirm('部分数据导入失败，是否查看详情？'));PT.showModalForm ('business_a3scm_ftc_va_errors');]", r.form.getLog().toString());
		// Both saved vouchers are opening vouchers dated 2024-02-29, audited by u1. Bolt Co
		// resolves to s2 and −300 gives iRedFlag 1; 2202 and D1 become g1 and d1.
		assertEquals("[[2024-02-29, AP, s1, g1, d1, 1200.000000, 2024-04-30, 0, 1, 1, u1], [2024-02-29, AP, s2, null, null, -300.000000, null, 1, 1, 1, u1]]",
				HostRun.rows("select dVouDate, cFlag, cSupGUID, cAcctAPGUID, cDeptGUID, iPayableAMT, dAtTermDate, iRedFlag, iInitFlag, iAuditStatus, cAuditGUID"
						+ " from AP_APVoucher where cVouCode like 'YF2%' order by cVouCode").stream().map(m -> m.values().toString()).toList().toString());
		// Under AR the same file fails with wrongExcel.
		assertEquals("business_a3scm_voucherbill.wrongExcel", code(new HostRun(DATA).put("cSubSysCode", "AR").put("import", Collections.singletonMap(xls.getName(), xls))
				.call(UploadPlugin.class, null)));
	}

	@Test
	void importTakesADueDateCellAsItsDate(@TempDir Path dir) throws Exception {
		File xls = dir.resolve("期初应付单导入模板.xls").toFile();
		WritableWorkbook wb = Workbook.createWorkbook(xls);
		WritableSheet s = wb.createSheet("import", 0);
		// Columns 0 to 6 are text, and column 7 gets a real date cell in M/d/yyyy format, not
		// text.
		String[] row = { "1", "S01", "", "", "", "", "1200" };
		for (int c = 0; c < row.length; c++) {
			s.addCell(new Label(c, 1, row[c]));
		}
		s.addCell(new DateTime(7, 1, java.sql.Date.valueOf("2024-04-30"), new WritableCellFormat(new DateFormat("M/d/yyyy"))));
		wb.write();
		wb.close();
		Result r = new HostRun(DATA).put("cSubSysCode", "AP").put("import", Collections.singletonMap(xls.getName(), xls)).call(UploadPlugin.class, null);
		// The date cell is read as 2024-04-30, and with no bad rows the upload reports success and
		// closes the modal.
		assertEquals("[command: js: alert('导入成功！'); PT.closeModal('1');]", r.form.getLog().toString());
		assertEquals("[[2024-04-30]]", HostRun.rows("select dAtTermDate from AP_APVoucher where cVouCode like 'YF2%'").stream().map(m -> m.values().toString()).toList().toString());
	}

	@Test
	void templateDownloadIsNamedForTheSubsystem() throws Exception {
		// The file sent is the one at the filePath property, under the AR template's name.
		Result r = new HostRun(DATA).prop("filePath", "template/ar.xls").put("cSubSysCode", "AR").call(DownloadPlugin.class, null);
		assertEquals("期初应收单导入模板.xls", r.bus.getSent().get("fileName"));
		assertTrue(((File) r.bus.getSent().get("download")).getPath().endsWith("template/ar.xls"));
	}

	@Test
	void listDateDefaultsToTheDayBeforeTheStart() throws Exception {
		// Both sides are formatted by java.util.Date, so the expected text uses the same default
		// time zone as the widget's value of 2024-02-29.
		assertEquals("[widget dVouDateLower = " + new Date(java.sql.Date.valueOf("2024-02-29").getTime()) + "]",
				new HostRun(DATA).call(SetDefaultBeforeOpen.class, null).form.getLog().toString());
	}
}
