/*
 * Runs the sales-report plugins over a small in-memory data set and checks the grids, SQL and log
 * commands they produce. Each test starts a fresh HostRun over DATA. It then goes through call,
 * which logs a user in and invokes one plugin method with a form id, grid props and bus key/value
 * pairs. The returned Result exposes the form's widget values, its log and the bus. Because u1, u2
 * and u3 differ in their price and cost permissions, the same call run as each user shows which
 * columns are shown or hidden.
 */
package com.meltavan.a3.business.scmreport.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SaReportTest {
	// audited retail bills (025): January chairs 200 (cost 160) and bolts 100 (80) to k1, February chairs 100 (90) to k2, and in
	// February a sales-out bill (020) of chairs 300 (270) less a sales return (022) of 100 (90) and a retail return (026) of bolts
	// 300 (240); an unaudited one stays out. u1 sees prices and costs, u2 (by role) prices only, u3 neither.
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_AMTPrecision','2'), ('A3_SC_SettleManner_arPayment','1');"
			+ "insert into pl_user_perm (cuser, cperm) values ('u1','A3_DisplaySAPrice'), ('u1','A3_DisplaySACost');"
			+ "insert into pl_user_role (cuser, crole) values ('u2','r1'); insert into pl_role_perm (crole, cperm) values ('r1','A3_DisplaySAPrice');"
			+ "insert into CM_MatClass (cGUID, cCode, cName) values ('mc1','01','Furniture'), ('mc2','02','Parts');"
			+ "insert into CM_Material (cGUID, cCode, cMatCode, cName, cMatName, cMatCGUID, iPrecision) values ('M1','M01','M01','Chair','Chair','mc1',0),"
			+ " ('M2','M02','M02','Bolt','Bolt','mc2',2);"
			+ "insert into CM_AreaClass (cGUID, cCode, cName) values ('ar1','N','North');"
			+ "insert into CM_Customer (cGUID, cCode, cName, cAreaID) values ('k1','K01','Acme','ar1'), ('k2','K02','Best',null);"
			+ "insert into CA_SettleMode (cGUID, cName) values ('cash','Cash'), ('card','Card');"
			+ "insert into ST_StkRecord (cGUID, cBillType, dDate, cStoreGUID, iAuditStatus, cCustGUID, iRSFlag) values ('r1','025','2026-01-10','s1',1,'k1',0),"
			+ " ('r2','025','2026-02-15','s1',1,'k2',0), ('r3','025','2026-02-20','s2',0,'k1',0), ('r4','026','2026-02-21','s2',1,'k1',1),"
			+ " ('r5','020','2026-02-16','s1',1,'k2',0), ('r6','022','2026-02-18','s1',1,'k2',1);"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, cMatGUID, iUnitQTY, iTotal, iAMT, iCost) values ('r1a','r1','M1',2,226,200,160),"
			+ " ('r1b','r1','M2',1,113,100,80), ('r2a','r2','M1',1,113,100,90), ('r3a','r3','M2',5,565,500,400), ('r4a','r4','M2',3,339,300,240),"
			+ " ('r5a','r5','M1',3,339,300,270), ('r6a','r6','M1',1,113,100,90);";

	/**
	 * Logs user in (the name passed twice) with the fixed date 2026-05-15 before every invocation,
	 * so permission checks and date defaults see that user and day; busKv goes in as key, value,
	 * key, value.
	 */
	static Result call(Class<?> plugin, String method, String formId, String user, Map<String, String> props, Object... busKv) throws Exception {
		SecurityService.login(user, user, java.sql.Date.valueOf("2026-05-15"));
		return HostRun.invoke(plugin, method, null, formId, props, busKv);
	}

	/**
	 * Names the grid widget list, which the plugins fill or replace; a LinkedHashMap so tests can
	 * add more props after it.
	 */
	static Map<String, String> grid() {
		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("gridName", "list");
		return props;
	}

	@Test
	void salesHistoryHasColumnsPerMonthAndASumRow() throws Exception {
		new HostRun(DATA);
		// With ma_persat_period 3 over January and February, each month gets its own column group,
		// suffixed with the month's first day: 20260101 and 20260201.
		Result r = call(SaReportDynamicGridPlugin.class, null, "f", "u1", grid(), "dDateLower", "2026-01-01", "dDateUpper", "2026-02-28", "ma_persat_period", "3");
		List<Map> rows = (List<Map>) r.form.getWidgetValues().get("list");
		// January chair is r1 alone: 200 less cost 160 gives reEarn 40 and rate 40/200 = 20.
		// February adds the retail 100 and sales-out 300 and subtracts the return 100, giving
		// quantity 1+3-1 = 3, amount 300, cost 270, reEarn 30 and rate 10; unaudited r3 adds
		// nothing.
		assertEquals("{cGUID=M1, cMatCode=M01, cMatName=Chair, cSpec=null, cMUnitName=null, iPrecision=0, iUnitQTY20260101=2, reEarn20260101=40.00,"
				+ " iTotal20260101=226.00, iAMT20260101=200.00, rate20260101=20.00, iUnitQTY20260201=3, reEarn20260201=30.00, iTotal20260201=339.00,"
				+ " iAMT20260201=300.00, rate20260201=10.00}", rows.get(0).toString());
		// Row 2 is the sum row, labelled in GRID_COLUMNNUM. January quantity is 2+1 = 3, total
		// 226+113 = 339 and rate (40+20)/300 = 20. February amount is chair 300 minus the 300 bolt
		// retail return, so 0.00.
		assertEquals("合计 3.00 339.00 20.00 0.00", rows.get(2).get("GRID_COLUMNNUM") + " " + rows.get(2).get("iUnitQTY20260101") + " "
				+ rows.get(2).get("iTotal20260101") + " " + rows.get(2).get("rate20260101") + " " + rows.get(2).get("iAMT20260201"));
		assertEquals(3, rows.size());
		// the per-row rate of the inner query: cost 80 on 100 is 20 %
		String part = new SaReportDynamicGridPlugin().getSqlAccuracyFormatFormula(r.bus).get("sql").get("sql");
		// Splices the generated fragment between a select list and a one-row table shaped like a
		// bill line, so the formula runs on its own; the January dDate files the value under
		// suffix 20260101.
		assertEquals("20.00", HostRun.rows("select 1 as x" + part + " from (select cast('2026-01-10' as date) as dDate, 1 as iUnitQTY, 113 as iTotal,"
				+ " 100.00 as iAMT, 80.00 as iCost) v").get(0).get("rate20260101").toString());
		// u2 may not see costs: no rate columns; a single day makes one group of columns ending in 0
		String header = call(SaReportDynamicGridPlugin.class, null, "f", "u2", grid(), "dDateLower", "2026-01-10", "dDateUpper", "2026-01-10")
				.form.getLog().get(2);
		// The third log entry is the rebuilt header; u2 holds A3_DisplaySAPrice only through role
		// r1.
		assertTrue(header.contains("reEarn0(") && !header.contains("rate0"), header);
	}

	@Test
	void fixedColumnsKeepTheirFormats() throws Exception {
		new HostRun(DATA);
		Map<String, String> props = grid();
		// Name:value settings for the fixed column iSumQTY, which is in the grid before either
		// plugin adds its columns.
		props.put("accuracy", "iSumQTY:iPrecision");
		props.put("format", "iSumQTY:#,##0.000");
		// The same Grid goes into a fresh form for each plugin, so both start from a header
		// holding only iSumQTY.
		Grid g = new Grid();
		g.setName("list");
		g.getHeader().addColumn(new Column("iSumQTY", "Total"));
		SecurityService.login("u1", "u1", null);
		for (Class<?> c : Arrays.asList(SaReportDynamicGridPlugin.class, RetailGatherStatGirdCreatePlugin.class)) {
			AbstractForm form = new AbstractForm("f");
			form.putWidget("list", g);
			DataMsgBus bus = new DataMsgBus();
			bus.put("dDateLower", "2026-02-01");
			bus.put("dDateUpper", "2026-02-28");
			bus.put("ma_persat_period", "3");
			// Same February range and props for both plugins, invoked by class name.
			Result r = ExampleHost.invoke(c.getName(), "doSubmitAction", props, form, bus);
			// Picks the log entry where the list widget was replaced; get() fails the test if
			// neither plugin rebuilt the grid.
			String header = r.form.getLog().stream().filter(l -> l.startsWith("widget list replaced")).findFirst().get();
			assertTrue(header.contains("iSumQTY(Total format=#,##0.000"), header);
		}
	}

	@Test
	void retailSummaryHasAColumnPerSettlementMode() throws Exception {
		HostRun run = new HostRun(DATA);
		// Adds one column per CA_SettleMode row, named r plus the mode's cGUID. The first carries
		// the group caption and the next spans under it through #cspan.
		Result r = call(RetailGatherStatGirdCreatePlugin.class, "onFormCreate", "f", "u1", grid());
		assertEquals("[widget list replaced: grid list header[rcash(结算方式,Cash accuracy=U3_ST_AMTPrecision align=right format=00.00 sort=int type=nro),"
				+ " rcard(#cspan,Card accuracy=U3_ST_AMTPrecision align=right format=00.00 sort=int type=nro)]]", r.form.getLog().toString());
		// Lists the columns the totals row sums; sorting keeps the check independent of their
		// order.
		String[] hj = new RetailGatherStatGirdCreatePlugin().getHjCols(new DataMsgBus());
		Arrays.sort(hj);
		assertEquals("[iDisAMT, iQuotedAMT, iTotal, rcard, rcash]", Arrays.toString(hj));
		// its rows: the audited retail bills of February with their pay lines per mode, and the totals
		run.sql("insert into ST_StkRecordPayLine (cGUID, cHeadGUID, cSettleTypeGUID, iAMT) values ('p1','r2','card',113), ('p2','r4','cash',300), ('p3','r4','card',39)");
		// Only audited February retail bills count: r2 and the 026 return r4. r3 is unaudited and
		// r1 is dated January. An empty store list still shows bills from both s1 and s2.
		List<Map> rows = (List<Map>) call(RetailGatherStatGirdCreatePlugin.class, "doSubmitAction", "f", "u1", grid(), "dDateLower", "2026-02-01",
				"iAuditStatus", "1", "right_cStorGUID", List.of()).form.getWidgetValues().get("list");
		// r4 splits 339 into cash 300 and card 39. r2 has only card 113, so its rcash is null.
		// Totals: card 39+113 = 152 and iTotal 339+113 = 452; r4, the later bill, comes first.
		assertEquals("[[r4, 300.00, 39.00, 339.00], [r2, null, 113.00, 113.00], [合计, 300.00, 152.00, 452.00]]", rows.stream()
				.map(m -> Arrays.asList(m.containsKey("cGUID") ? m.get("cGUID") : m.get("GRID_COLUMNNUM"), m.get("rcash"), m.get("rcard"), m.get("iTotal"))).toList().toString());
	}

	// the form's statistics query, with the parts StatViewPlugin fills in
	static final String STAT = "select tt.* from (select showpart, k.* from (select @ sum(t.iAMT) as iAMT, sum(t.iAMT) - sum(t.iCost) as maoli"
			+ " from (select r.cCustGUID, r.cStoreGUID, l.cMatGUID, l.iAMT, l.iCost from ST_StkRecord r join ST_StkRecordLine l on l.cHeadGUID = r.cGUID"
			+ " where r.cBillType = '025' and r.iAuditStatus = 1) t left join CM_Material m on m.cGUID = t.cMatGUID"
			+ " left join CM_Customer cus on cus.cGUID = t.cCustGUID group by #) k fenzupart) tt order by orderpart";

	static String stat(String number, String columns) throws Exception {
		// doBeforeQuery returns STAT with its parts filled for grouping kind number; the rows are
		// then run and each one is reduced to the listed columns, in order.
		String sql = call(StatViewPlugin.class, "doBeforeQuery", "f", "u1", grid(), "number", number, "sqlInfo", STAT).returned.toString();
		List<String> out = new ArrayList<String>();
		for (Map<String, Object> row : HostRun.rows(sql)) {
			List<Object> v = new ArrayList<Object>();
			for (String c : columns.split(",")) {
				v.add(row.get(c));
			}
			out.add(v.toString());
		}
		return out.toString();
	}

	@Test
	void statisticsGroupByTheChosenKind() throws Exception {
		new HostRun(DATA);
		// STAT keeps only audited 025 bills, r1 and r2. Kind 1 groups by customer and material.
		assertEquals("[[K01, M01, 200.000000], [K01, M02, 100.000000], [K02, M01, 100.000000]]", stat("1", "cCusCode,cMatCode,iAMT"));
		// Kind 3 groups by material class: Furniture earns (200-160)+(100-90) = 50 and Parts
		// 100-80 = 20.
		assertEquals("[[Furniture, 50.000000], [Parts, 20.000000]]", stat("3", "cMatClassName,maoli"));
		// a customer without an area falls in 'kong'
		assertEquals("[[kong, null, 100.000000], [ar1, North, 300.000000]]", stat("7", "cGUID,cAreaName,iAMT"));
		// Kind 9 groups by store and material; only s1 shows, since the s2 retail bill is
		// unaudited.
		assertEquals("[[s1, M01, 300.000000], [s1, M02, 100.000000]]", stat("9", "cStoreGUID,cMatCode,iAMT"));
	}

	@Test
	void sumRowRateAndHiddenMoneyColumns() throws Exception {
		new HostRun(DATA);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Each pair is maoli and iAMT as strings; the last row stands for the sum row.
		for (String[] v : new String[][] { { "50", "300" }, { "20", "100" }, { "70", "400" } }) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("maoli", v[0]);
			row.put("iAMT", v[1]);
			rows.add(row);
		}
		// maoliRate goes only into the last row: 70/400 x 100 = 17.5 at nine decimals. Earlier
		// rows get none.
		Result r = call(GetAllReEarnRatePlugin.class, "doResult", "business_a3scm_scmreport_saStat_form", "u1", grid(), "paramList", rows);
		assertEquals("17.500000000", rows.get(2).get("maoliRate").toString());
		assertEquals(null, rows.get(1).get("maoliRate"));
		// A zero sum amount yields the string 0 instead of a division.
		rows.get(2).put("iAMT", "0");
		call(GetAllReEarnRatePlugin.class, "doResult", "business_a3scm_scmreport_saStat_form", "u1", grid(), "paramList", rows);
		assertEquals("0", rows.get(2).get("maoliRate"));
		String form = "business_a3scm_scmreport_salinelist_form";
		assertEquals("[]", call(DisPlayForSaReportPlugin.class, null, form, "u1", grid()).form.getLog().toString());
		// u2 sees prices but not costs, so the cost and earnings columns are hidden in one
		// command.
		assertEquals("[command: grid list: setColumnHidden('iUnitCost',true); setColumnHidden('iCost',true); setColumnHidden('reEarn',true);"
				+ " setColumnHidden('reEarnRate',true);]", call(DisPlayForSaReportPlugin.class, null, form, "u2", grid()).form.getLog().toString());
		// u3, with neither permission, gets two log entries.
		assertEquals(2, call(DisPlayForSaReportPlugin.class, null, form, "u3", grid()).form.getLog().size());
	}

	@Test
	void formDefaults() throws Exception {
		new HostRun(DATA);
		// With dDateUpper 2026-06-30 and login date 2026-05-15, dDateLower comes out as
		// 2026-03-01.
		Result r = call(InitDatePlugin.class, null, "f", "u1", grid(), "dDateUpper", "2026-06-30");
		assertEquals(java.sql.Date.valueOf("2026-03-01").getTime(), ((java.util.Date) r.form.getWidgetValues().get("dDateLower")).getTime());
		assertEquals(1, r.form.getLog().size());
		assertEquals("[widget paytype = 1]", call(InitPaymentPlugin.class, "onFormCreate", "f", "u1", grid()).form.getLog().toString());
	}
}
