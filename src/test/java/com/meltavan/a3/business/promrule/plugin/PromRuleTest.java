/*
 * Tests the promotion-rule plugins on seeded rules pr1 (all customers, enabled, made by u9), pr2
 * (disabled, made by u1) and pr3 (customer c1, enabled). Save is checked for numbering, repeated
 * materials, clashes with enabled rules over dates, use and customer, and rules no longer stored.
 * The tests also cover creator-only modify and delete, enable and disable, an existence check, the
 * price-precision command and two grid lookups. The rule helper puts a whole rule on the bus with
 * a chosen form state.
 */
package com.meltavan.a3.business.promrule.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.promrule.fetcher.PrOrigPriceReferFetcher;
import com.meltavan.a3.business.promrule.fetcher.SaPromRuleMatFetcher;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.system.security.service.SecurityService;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PromRuleTest {
	/**
	 * The settings turn automatic numbering on and editing other users' rules off; m1 and m2 carry
	 * three sale prices each, and c1 has customer price 12.5 for m1.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_PricePrecision','2'), ('U3_ST_AMTPrecision','2'), ('A3_SC_AutoNew_promRule','y'), ('A3_SC_AltSelf_promRule','n');"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, iSalPrice, iSalPrice2, iRetailPrice) values ('m1','M001','Pen',10,9,12), ('m2','M002','Ink',20,18,25);"
			+ "insert into SA_CustPrice (cGUID, cMatGUID, cCustGUID, iQuotedPrice) values ('p1','m1','c1',12.5);"
			+ "insert into SA_PromRule (cGUID, cCustGUID, dStartDate, dEndDate, iEnableStatus, iUseTo, cCreatorGUID) values"
			+ " ('pr1',null,'2026-03-01','2026-03-31',1,1,'u9'), ('pr2',null,'2026-03-10','2026-04-10',0,1,'u1'), ('pr3','c1','2026-03-01','2026-03-31',1,1,'u1');"
			+ "insert into SA_PromRuleLine (cGUID, cHeadGUID, cMatGUID) values ('pl1','pr1','m1'), ('pl2','pr2','m1'), ('pl3','pr3','m2');";

	static String code(Result r) {
		return ((CodeException) r.error).getErrorCode();
	}

	/** A rule on the bus: its dates and use, a customer or "", and its rows' materials ("" a blank row). */
	static HostRun rule(String cGUID, String start, String end, String use, String cust, String state, String... mats) throws Exception {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String m : mats) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("GRID_COLUMNNUM", String.valueOf(list.size() + 1));
			row.put("cMatGUID", m);
			row.put("cMatName", m.isEmpty() ? "" : "name " + m);
			list.add(row);
		}
		HostRun run = new HostRun(DATA).put("cGUID", cGUID).put("iEnableStatus", "1").put("dStartDate", start).put("dEndDate", end)
				.put("iUseTo", use).put("cCustGUID", cust).put("cName", "rule").put("list", list);
		run.bus.setBusFormState(state);
		return run;
	}

	@Test
	void saveNumbersANewRuleWithoutConflicts() throws Exception {
		// The rule for c2 passes although pr1 covers m1 for all customers in overlapping March
		// dates, so an all-customer rule does not block a customer-specific one. The number is
		// eight digits, and the second row's line number is stored as an Integer.
		Result r = rule("", "2026-03-15", "2026-04-15", "1", "c2", BillForm.STATE_EDIT_NEW_BILL, "m1", "", "m2").action(PromRulePlugin.class, "save");
		assertNull(r.error);
		assertEquals("00000001", r.bus.getString("iNumber"));
		assertEquals(2, ((Map<?, ?>) r.bus.getList("list").get(1)).get("iNumber"));
		assertEquals("[pagebus billBeginState = editnewbill]", r.form.getLog().toString());
	}

	@Test
	void saveRefusesDuplicatesConflictsAndGoneRules() throws Exception {
		String n = BillForm.STATE_EDIT_NEW_BILL, o = BillForm.STATE_EDIT_OLD_BILL;
		// m1 on two rows is refused before any stored rule is checked.
		assertEquals("sa_PromRule.sameMat", code(rule("", "2026-03-15", "2026-04-15", "1", "", n, "m1", "m1").action(PromRulePlugin.class, "save")));
		// an enabled rule for every customer (pr1) or for the same customer (pr3) overlapping in dates and use
		Result r = rule("", "2026-03-15", "2026-04-15", "1", "", n, "m1").action(PromRulePlugin.class, "save");
		// The clash error carries the row's material name as its argument.
		assertEquals("[name m1]", List.of(((CodeException) r.error).getArgs()).toString());
		// Customer c1 with m2 from 15 February to 2 March overlaps pr3 (c1, m2, March), so it is
		// refused.
		assertEquals("sa_PromRule.RecBill", code(rule("", "2026-02-15", "2026-03-02", "1", "c1", n, "m2").action(PromRulePlugin.class, "save")));
		// pr2 edited with use 1 over 10 March to 10 April clashes with pr1's m1 in March.
		assertEquals("sa_PromRule.RecBill", code(rule("pr2", "2026-03-10", "2026-04-10", "1", "", o, "m1").action(PromRulePlugin.class, "save")));
		// With use 2 it no longer matches pr1's use 1.
		assertNull(rule("pr2", "2026-03-10", "2026-04-10", "2", "", o, "m1").action(PromRulePlugin.class, "save").error);
		// Moved to April it no longer overlaps pr1's March dates.
		assertNull(rule("pr2", "2026-04-01", "2026-04-10", "1", "", o, "m1").action(PromRulePlugin.class, "save").error);
		// Editing an old bill whose key pr9 is not stored is refused.
		assertEquals("sa_PromRule.overdateRecord", code(rule("pr9", "2026-04-01", "2026-04-10", "1", "", o, "m1").action(PromRulePlugin.class, "save")));
	}

	@Test
	void modifyAndDeleteKeepToTheCreator() throws Exception {
		// A new rule is stamped with the run's user, u1.
		assertEquals("[widget cCreatorGUID = u1]", new HostRun(DATA).action(PromRulePlugin.class, "new").form.getLog().toString());
		// pr1 was made by u9 and others may not alter it, so modify is refused.
		assertEquals("sa_PromRule.notAllowToUpdateAssembly", code(new HostRun(DATA).put("cGUID", "pr1").action(PromRulePlugin.class, "preparemodify")));
		assertEquals("[widget cCreatorGUID = u1]", new HostRun(DATA).put("cGUID", "pr2").action(PromRulePlugin.class, "preparemodify").form.getLog().toString());
		assertEquals("sa_PromRule.notAllowToUpdateAssembly", code(new HostRun(DATA).put("cGUID", "pr1").action(PromRulePlugin.class, "delete")));
		assertEquals("sa_PromRule.overdateRecord", code(new HostRun(DATA).put("cGUID", "pr9").action(PromRulePlugin.class, "delete")));
		// The run is built before the login, and the delete then runs as u9, pr1's creator, and
		// succeeds.
		HostRun other = new HostRun(DATA).put("cGUID", "pr1");
		SecurityService.login("u9", "u9", new Date());
		assertNull(other.action(PromRulePlugin.class, "delete").error);
	}

	@Test
	void enableAndDisableARule() throws Exception {
		// pr2 is moved to April, clear of pr1, and the state is left null.
		HostRun run = rule("pr2", "2026-04-01", "2026-04-10", "1", "", null, "m1");
		// Enabling logs a success message and writes status 1 to the table.
		assertEquals("[message: 启用成功]", run.action(PromRuleIsiEnablePlugin.class, "iEnable").form.getLog().toString());
		assertEquals("[{iEnableStatus=1}]", HostRun.rows("select iEnableStatus from SA_PromRule where cGUID = 'pr2'").toString());
		// A second enable of the now-enabled pr2 is refused.
		assertEquals("sa_PromRule.iEnable", code(run.action(PromRuleIsiEnablePlugin.class, "iEnable")));
		// On a fresh seed pr2's March dates clash with pr1 when enabled from the list.
		assertEquals("sa_PromRule.RecBillForList", code(rule("pr2", "2026-03-10", "2026-04-10", "1", "", null, "m1").action(PromRuleIsiEnablePlugin.class, "iEnable")));
		// pr2 is seeded disabled, so disabling it is refused.
		assertEquals("sa_PromRule.uniEnable", code(rule("pr2", "", "", "", "", null).action(PromRuleIsiEnablePlugin.class, "uniEnable")));
		assertEquals("[message: 禁用成功]", new HostRun(DATA).put("cGUID", "pr1").action(PromRuleIsiEnablePlugin.class, "uniEnable").form.getLog().toString());
		// a disable whose update fails says so only
		HostRun failing = new HostRun(DATA).sql("update SA_PromRule set iEnableStatus = 1; alter table SA_PromRule add constraint pr_on check (iEnableStatus = 1)");
		assertEquals("[message: 出错了]", failing.put("cGUID", "pr1").action(PromRuleIsiEnablePlugin.class, "uniEnable").form.getLog().toString());
		assertEquals("sa_PromRule.overdateRecord", code(new HostRun(DATA).put("cGUID", "pr9").action(PromRuleIsiEnablePlugin.class, "iEnable")));
	}

	@Test
	void submitNeedsTheRuleAndPriceWidgetGetsDecimals() throws Exception {
		// The prop gives the query the plugin runs with the bus cGUID.
		String sql = "select cGUID from SA_PromRule where cGUID = ?";
		assertNull(new HostRun(DATA).prop("sql", sql).put("cGUID", "pr1").call(CheckcGUIDIsExistPlugin.class, null).error);
		assertEquals("sa_PromRule.overdateRecord", code(new HostRun(DATA).prop("sql", sql).put("cGUID", "pr9").call(CheckcGUIDIsExistPlugin.class, null)));
		// The price widget gets 2 decimals, the seeded price precision.
		assertEquals("[command: js: PT.wid('iPrice').setfraction(2);]", new HostRun(DATA).call(SetPriceiPrecisionPlugin.class, null).form.getLog().toString());
	}

	@Test
	void originalPriceLookUp() throws Exception {
		// cGuid is grid row 1. The results below change only with cCustGUID while material m1
		// stays the same.
		HostRun run = new HostRun(DATA).prop("sqlid", "business_a3scm_promrule_form.origPrice").prop("vagsqlid", "business_a3scm_promrule_form.origPriceList")
				.put("cmd", "list").put("cGuid", "1").put("cCodeGuid", "9.999").put("cMatGUID", "m1").put("cCustGUID", "c1");
		// c1 has a customer price for m1, so 12.5 is used.
		assertEquals("PT.wid('list').setCellValue('1','iOrigPrice','12.50');", run.call(PrOrigPriceReferFetcher.class, "getSingleReferContent").returned);
		// c2 has none, so m1's first sale price, 10, is used.
		assertEquals("PT.wid('list').setCellValue('1','iOrigPrice','10.00');", run.put("cCustGUID", "c2").call(PrOrigPriceReferFetcher.class, "getSingleReferContent").returned);
		assertTrue(((String) run.call(PrOrigPriceReferFetcher.class, "getAcSql").returned).startsWith("select m.cMatCode, m.cMatName, m.iSalPrice"));
	}

	@Test
	void materialLookUpTakesThePriceColumn() throws Exception {
		// iOrigPrice picks the price column: 3 gives m1's second sale price 9, and 6 gives m2's
		// retail price 25.
		HostRun run = new HostRun(DATA).prop("sqlid", "business_a3scm_promrule_form.matByCode").prop("vagsqlid", "business_a3scm_promrule_form.matList")
				.put("cmd", "list").put("cGuid", "1").put("cCodeGuid", "M001").put("iOrigPrice", "3");
		String script = (String) run.call(SaPromRuleMatFetcher.class, "getSingleReferContent").returned;
		// The script starts with the material key and sets the original price right after it.
		assertTrue(script.startsWith("PT.wid('list').setCellValue('1','cMatGUID','m1');PT.wid('list').setCellValue('1','iOrigPrice','9.00');"));
		// It also ends by setting the same price again.
		assertEquals("PT.wid('list').setCellValue('1','iOrigPrice','9.00');", script.substring(script.lastIndexOf("PT.")));
		script = (String) run.put("iOrigPrice", "6").put("cCodeGuid", "M002").call(SaPromRuleMatFetcher.class, "getSingleReferContent").returned;
		assertEquals("PT.wid('list').setCellValue('1','iOrigPrice','25.00');", script.substring(script.lastIndexOf("PT.")));
		// An unknown code yields an empty script, not null.
		assertEquals("", run.put("cCodeGuid", "M404").call(SaPromRuleMatFetcher.class, "getSingleReferContent").returned);
	}
}
