/*
 * Runs the miscellaneous receipt and payment plugins through HostRun's call and action methods
 * against DATA. The tests cover employee lookup, bill numbering, the existence check before
 * submit, save validation, ownership and audit stamping. Every test builds a fresh run, so no test
 * sees another's writes.
 */
package com.meltavan.a3.business.miscpay.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.miscpay.fetcher.MiscpayInfoFetcher;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class MiscpayTest {
	/**
	 * a1 is an AR bill numbered 41 created by u9, and a2 is an AP bill numbered 7 created by u1.
	 * The SC system starts in January 2026.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('A3_SC_AltSelf_incomeOther','n'), ('A3_SC_AutoCheck_incomeOther','y'), ('A3_SC_AutoNew_incomeOther','n'),"
			+ " ('A3_SC_AltSelf_expendOther','y'), ('A3_SC_AutoCheck_expendOther','n'), ('A3_SC_AutoNew_expendOther','y');"
			+ "insert into CO_SysInit (cGUID, cSubSysCode, iInitState, iYear, iMonth) values ('3','SC','1',2026,1);"
			+ "insert into GL_Period (cGUID, iYear, iMonth, iLeaf, dBeginDate, dEndDate) values ('p1',2026,1,1,'2026-01-01','2026-01-31');"
			+ "insert into CM_Department (cGUID, cName) values ('d1','Sales');"
			+ "insert into CM_Employee (cGUID, cName, cDeptGUID, cPhone) values ('e1','Ann','d1','555-1');"
			+ "insert into AP_MiscPay (cGUID, cFlag, iNumber, iPartnerType, cCreatorGUID) values ('a1','AR',41,2,'u9'), ('a2','AP',7,3,'u1');";

	/**
	 * Each string is "carriage,qty,price,amount", and GRID_COLUMNNUM counts from 1 in list order.
	 * split drops trailing empty fields, so a string ending in a comma throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static List<Map<String, Object>> rows(String... qtyPriceAmt) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String r : qtyPriceAmt) {
			String[] v = r.split(",");
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("GRID_COLUMNNUM", String.valueOf(list.size() + 1));
			row.put("cCarriageGUID", v[0]);
			row.put("iQTY", v[1]);
			row.put("iUnitPrice", v[2]);
			row.put("iAMT", v[3]);
			list.add(row);
		}
		return list;
	}

	/**
	 * Use only where a CodeException is expected: a null error throws NullPointerException.
	 */
	private static String code(Result r) {
		return ((CodeException) r.error).getErrorCode();
	}

	@Test
	void employeeDetailsFillTheHeader() throws Exception {
		Result r = new HostRun(DATA).prop("Empsqlid", "business_a3scm_miscpay_form.getEmpInfo").prop("js", "alert(1)")
				.put("cEmpGUID", "e1").action(MiscpayInfoFetcher.class, "getEmpInfo");
		// The fetcher fills department, department name and phone from the employee row, then runs
		// the js property as a command.
		assertEquals("[widget cDeptGUID = d1, widget cDeptName = Sales, widget cPhone = 555-1, command: js: alert(1);]", r.form.getLog().toString());
	}

	@Test
	void billNumberIsStoredOrNext() throws Exception {
		// A stored bill shows its own 41, and a new AR bill takes 41 + 1 = 42. A flag with no
		// bills starts at 1.
		assertEquals("[widget iNumber = 41]", new HostRun(DATA).put("cFlag", "AR").put("cGUID", "a1").call(GetNumberPlugin.class, null).form.getLog().toString());
		assertEquals("[widget iNumber = 42]", new HostRun(DATA).put("cFlag", "AR").call(GetNumberPlugin.class, null).form.getLog().toString());
		assertEquals("[widget iNumber = 1]", new HostRun(DATA).put("cFlag", "XX").call(GetNumberPlugin.class, null).form.getLog().toString());
	}

	@Test
	void submitNeedsTheBillToExist() throws Exception {
		assertNull(new HostRun(DATA).put("cGUID", "a1").call(IsExitValidatePlugin.class, null).error);
		assertEquals("miscpay_bill.nobill", code(new HostRun(DATA).put("cGUID", "gone").call(IsExitValidatePlugin.class, null)));
	}

	@Test
	void saveChecksRowsAndNumbersTheBill() throws Exception {
		// Two valid rows: 2 × 5 = 10 and 1 × 3 = 3.
		HostRun run = new HostRun(DATA).put("dVouDate", "2026-03-01").put("list", rows("f1,2,5,10", "f2,1,3,3"));
		run.bus.setBusFormState(BillForm.STATE_EDIT_NEW_BILL);
		Result r = run.action(ArMiscpayBillPlugin.class, "save");
		assertNull(r.error);
		assertEquals("00000001", r.bus.getString("iNumber"));
		// Line numbers come back as integers, while the bill number is a zero-padded string.
		assertEquals(2, ((Map<?, ?>) r.bus.getList("list").get(1)).get("iNumber"));
		assertTrue(r.form.getLog().contains("pagebus autocheckflag = 1"));
		// Each save below breaks one rule: zero quantity, an empty carriage, no rows, and then a
		// date before the January 2026 start.
		assertEquals("miscpay_bill.listfull3", code(new HostRun(DATA).put("dVouDate", "2026-03-01").put("list", rows("f1,0,5,10")).action(MiscpayBillPlugin.class, "save")));
		assertEquals("miscpay_bill.listfull2", code(new HostRun(DATA).put("dVouDate", "2026-03-01").put("list", rows(",1,5,10")).action(MiscpayBillPlugin.class, "save")));
		assertEquals("miscpay_bill.listfull", code(new HostRun(DATA).put("dVouDate", "2026-03-01").put("list", rows()).action(MiscpayBillPlugin.class, "save")));
		assertEquals("miscpay_bill_getSCDate", code(new HostRun(DATA).put("dVouDate", "2025-12-31").put("list", rows("f1,1,5,5")).action(MiscpayBillPlugin.class, "save")));
		HostRun old = new HostRun(DATA).put("cGUID", "gone").put("list", rows("f1,1,5,5"));
		old.bus.setBusFormState(BillForm.STATE_EDIT_OLD_BILL);
		// Saving an old bill whose cGUID no longer exists fails with exit.
		assertEquals("miscpay_bill.exit", code(old.action(MiscpayBillPlugin.class, "save")));
	}

	@Test
	void anEditedBillKeepsItsNumber() throws Exception {
		HostRun run = new HostRun(DATA).put("cGUID", "a1").put("iNumber", 41).put("dVouDate", "2026-03-01").put("list", rows("f1,1,5,5"));
		run.bus.setBusFormState(BillForm.STATE_EDIT_OLD_BILL);
		// An edited bill keeps 41 instead of drawing a new number.
		assertEquals("41", run.action(ArMiscpayBillPlugin.class, "save").bus.getString("iNumber"));
	}

	@Test
	void ownershipAuditorAndDefaults() throws Exception {
		// AR bills of other users are locked (A3_SC_AltSelf_incomeOther = n); AP bills are not
		assertEquals("miscpay_bill.doself", code(new HostRun(DATA).put("cGUID", "a1").action(ArMiscpayBillPlugin.class, "preparemodify")));
		assertNull(new HostRun(DATA).put("cGUID", "a1").action(MiscpayBillPlugin.class, "preparemodify").error);
		// a2 was created by u1; check stamps u1 as auditor, and uncheck clears the auditor.
		Result check = new HostRun(DATA).put("cGUID", "a2").action(MiscpayBillPlugin.class, "check");
		assertEquals("u1", check.bus.getString("cAuditorGUID"));
		Result uncheck = new HostRun(DATA).put("cGUID", "a2").action(MiscpayBillPlugin.class, "uncheck");
		assertNull(uncheck.bus.getValue("cAuditorGUID"));
		assertTrue(new HostRun(DATA).action(MiscpayBillPlugin.class, "new").form.getLog().contains("widget iPartnerType = 3"));
	}
}
