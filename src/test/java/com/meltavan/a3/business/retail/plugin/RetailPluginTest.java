/*
 * Exercises the retail bill's plug-ins against the shared SaData rows, one scenario per test:
 * settings and cost lookup, price and cost visibility, the lowest-price check, guarantee dates,
 * stock quantities, batch lookup, barcode and customer filling, and batch audit. Each assertion
 * starts from a new run, which reloads the data and logs in the given user. The AfterEach removes
 * session attributes that a test set after its last run. Results are read from the form's return
 * value, its log of widget and script output, the error code, or the database.
 */
package com.meltavan.a3.business.retail.plugin;

import static com.meltavan.a3.business.sa.SaData.call;
import static com.meltavan.a3.business.sa.SaData.code;
import static com.meltavan.a3.business.sa.SaData.db;
import static com.meltavan.a3.business.sa.SaData.log;
import static com.meltavan.a3.business.sa.SaData.row;
import static com.meltavan.a3.business.sa.SaData.rows;
import static com.meltavan.a3.business.sa.SaData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.sa.SaData;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.util.SessUtil;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RetailPluginTest {
	/**
	 * Form id under which the lowest-price check reads the retail settings; a retail return form
	 * id is passed instead to reach a setting that is absent.
	 */
	static final String RETAIL = "business_a3scm_retail_form";

	@AfterEach
	void clear() {
		SaData.clear();
	}

	/**
	 * Array returns print as a list, e.g. [2026-01-01, 365, 2027-01-01]; anything else, null
	 * included, goes through String.valueOf.
	 */
	static String ret(Result r) {
		return r.form.getReturn() instanceof Object[] ? Arrays.asList((Object[]) r.form.getReturn()).toString() : String.valueOf(r.form.getReturn());
	}

	@Test
	void settingStoreControlDeletableAndRowCost() throws Exception {
		// A3_SC_BatchIn is 'n' in the data; with no pt_csgl key on the bus the plug-in returns
		// null.
		assertEquals("n", run("u1", "pt_csgl", "A3_SC_BatchIn").call(RetailPTcsglGetPlugin.class, null).form.getReturn());
		assertNull(run("u1").call(RetailPTcsglGetPlugin.class, null).form.getReturn());
		// s2 has iCtrlStoreQTY 1; the text "null" as store yields null.
		assertEquals(1, run("u1", "cStoreGUID", "s2").action(CtrlStoreGetPlugin.class, "getCtrlStore").form.getReturn());
		assertNull(run("u1", "cStoreGUID", "null").action(CtrlStoreGetPlugin.class, "getCtrlStore").form.getReturn());
		// rt2 is open (iAuditStatus 0), so it may be deleted; rt1 is audited.
		assertEquals(true, run("u1", "cGUID", "rt2").action(RetailCheckIsDelPlugin.class, "isDel").form.getReturn());
		assertEquals(false, run("u1", "cGUID", "rt1").action(RetailCheckIsDelPlugin.class, "isDel").form.getReturn());
		// rt1a holds unit cost 5.2 and cost 26, written to grid row 3 with six decimals; a line id
		// that matches nothing blanks both cells.
		assertEquals("js: PT.wid('listDetail').setCellValue('3','iUnitCost','5.200000');PT.wid('listDetail').setCellValue('3','iCost','26.000000');",
				log(run("u1", "cGUID", "rt1a", "rowid", "3").action(ColGetCostInfoForListDetailPlugin.class, "getCostInfoForListDetail")));
		assertEquals("js: PT.wid('listDetail').setCellValue('3','iUnitCost','');PT.wid('listDetail').setCellValue('3','iCost','');",
				log(run("u1", "cGUID", "gone", "rowid", "3").action(ColGetCostInfoForListDetailPlugin.class, "getCostInfoForListDetail")));
	}

	@Test
	void priceAndCostLimitsHideColumns() throws Exception {
		// u1 may see prices only, u2 (role r1) costs only
		assertEquals("widget priceLimit = 1\nwidget costLimit = 0\nwidget printLimit = 3", log(run("u1").action(DisPlayInfoGetForListPlugin.class, "list")));
		// u3 holds neither permission, so both limits are 0; the price column is hidden first and
		// the cost columns last.
		Result r = run("u3").action(DisPlayInfoGetForListPlugin.class, "listDetail");
		assertTrue(log(r).startsWith("widget priceLimit = 0\nwidget costLimit = 0\nwidget printLimit = 4\ncommand: grid list: setColumnHidden('iQuotedPrice',true);"));
		assertTrue(log(r).endsWith("command: grid list: setColumnHidden('iUnitCost',true); setColumnHidden('iCost',true);"));
		// u1 lacks the cost permission, so the relation grid hides its cost columns, here the ones
		// with a 1 suffix.
		assertEquals("command: grid list: setColumnHidden('iUnitCost1',true); setColumnHidden('iCost1',true);", log(run("u1").call(DisPlayInfoGetForRelationListPlugin.class, null)));
		assertTrue(log(run("u2").call(DisPlayInfoGetForRelationListPlugin.class, null)).startsWith("command: grid list: setColumnHidden('iQuotedPrice',true);"));
		assertEquals("command: grid list: setColumnHidden('iUnitCost',true); setColumnHidden('iCost',true);",
				log(run("u1", "priceLimit", "1", "costLimit", "0").action(RetailDisplayInfoPlugin.class, "isDisplayInfo")));
	}

	@Test
	void retailPriceBelowTheLowest() throws Exception {
		// The query converts m.iLowPrice from the sale unit to the line's unit: for ink, 90 × 1 /
		// 12 = 7.50, against rt1b's unit price 7.00; the pen line (10.62 against 8) passes.
		String sql = "select m.cMatCode, m.cMatName, l.iUnitPrice, m.iLowPrice * l.iChangeRate / su.iChangeRate as iLowPrice from ST_StkRecordLine l"
				+ " join CM_Material m on m.cGUID = l.cMatGUID join CM_Unit su on su.cGUID = coalesce(m.cSaUGUID, m.cUnitGUID) where l.cHeadGUID = ? order by l.iNumber";
		// ink's lowest is 90 a box, 7.50 a unit
		assertEquals("Ink[M002] 价格为7.00低于最低售价7.50", call(run("u1", "cGUID", "rt1").prop("sql", sql), RETAIL, MinPriceComParePlugin.class, null).form.getReturn());
		// Under the beforeBatchCheck action the same finding comes back as an error code instead
		// of a returned message.
		HostRun b = run("u1", "cGUID", "rt1").prop("sql", sql);
		b.bus.setNewAction("beforeBatchCheck");
		assertEquals("business_a3scm_sainout.beforeBatchCheck", code(call(b, RETAIL, MinPriceComParePlugin.class, null)));
		// A3_SC_LowPrice_retailReturn is not set
		assertEquals("", call(run("u1", "cGUID", "rt1").prop("sql", sql), "business_a3scm_retailReturn_form", MinPriceComParePlugin.class, null).form.getReturn());
	}

	@Test
	void datesFromGuaranteeDays() throws Exception {
		// 20 February 2026 plus 10 days is 2 March, so the fraction .9 is dropped; 365 days before
		// 1 March 2026 is 1 March 2025; empty days give null.
		assertEquals("2026-03-02", run("u1", "dProduction", "2026-02-20", "iGuaranteeDays", "10.9").action(DateComputePlugin.class, "addDateCompute").form.getReturn());
		assertEquals("2025-03-01", run("u1", "dOverDate", "2026-03-01", "iGuaranteeDays", "365").action(DateComputePlugin.class, "subDateCompute").form.getReturn());
		assertNull(run("u1", "dProduction", "2026-02-20", "iGuaranteeDays", "").action(DateComputePlugin.class, "addDateCompute").form.getReturn());
		// A production date after the expiry date is rejected; equal dates pass with no error.
		assertEquals("business_a3scm_ratail_dateCompare_err", code(run("u1", "dProduction", "2026-03-02", "dOverDate", "2026-03-01").action(DateComputePlugin.class, "dateCompare")));
		assertNull(run("u1", "dProduction", "2026-03-01", "dOverDate", "2026-03-01").action(DateComputePlugin.class, "dateCompare").error);
	}

	@Test
	void onHandAndAvailableQuantities() throws Exception {
		// m1: s1 100 (10 frozen), s2 25; a box is 12
		assertEquals("8.33$7.50", run("u1", "cMatGUID", "m1", "iChangeRate", "12", "iPrecision", "2", "cStoreGUID", "s1").action(GetKCSLPlugin.class, "getKCSL").form.getReturn());
		// No store sums s1 and s2: 125 / 12 = 10.42 and 115 / 12 = 9.58.
		assertEquals("10.42$9.58", run("u1", "cMatGUID", "m1", "iChangeRate", "12", "iPrecision", "2").action(GetKCSLPlugin.class, "getKCSL").form.getReturn());
		HostRun r = run("u1", "cMatGUID", "m1");
		// Set after run, because run clears this attribute; it limits the sum to s2, and with no
		// change rate the raw 25 comes back.
		SessUtil.setAttribute("dataright.ASJQX.cStorGUID", "s2");
		assertEquals("25$25", r.action(GetKCSLPlugin.class, "getKCSL").form.getReturn());
		assertEquals("$", run("u1", "cMatGUID", "").action(GetKCSLPlugin.class, "getKCSL").form.getReturn());
		// each row's own store; the second row has no precision (whole units)
		Result all = run("u1", "list", rows(row("GRID_ROWID", "1", "cMatGUID", "m1", "cStoreGUID", "s2", "iChangeRate", "12", "iPrecision", "2"),
				row("GRID_ROWID", "2", "cMatGUID", "m2", "cBatchGUID", "B2", "cStoreGUID", "s1", "iChangeRate", "1"))).action(GetKCSLPlugin.class, "getAllKCSLByColStore");
		// Row 1 is m1 in s2: 25 / 12 = 2.08 with nothing frozen. Row 2 is batch B2 in s1 with all
		// 6 frozen, hence 6 and 0 in whole units. Log entry 1 holds this script.
		assertEquals("js: PT.wid('list').setCellValue('1','kucunshuliang','2.08');PT.wid('list').setCellValue('1','keyongshuliang','2.08');"
				+ "PT.wid('list').setCellValue('2','kucunshuliang','6');PT.wid('list').setCellValue('2','keyongshuliang','0');"
				+ "PT.wid('list').getObj().calcHj();PT.wid('list').getObj().calcHj();", all.form.getLog().get(1));
	}

	@Test
	void batchDates() throws Exception {
		// B1 in s1 returns its production date, guarantee days and expiry from k3.
		assertEquals("[2026-01-01, 365, 2027-01-01]", ret(run("u1", "cMatGUID", "m2", "cStoreGUID", "s1", "inflag", "0", "cBatchGUID", "B1").action(RetailGetBatchInfoPlugin.class, "getBatchInfo")));
		// s1 holds no B9 and allows no negative stock; s2 allows it but holds no ink
		assertNull(run("u1", "cMatGUID", "m2", "cStoreGUID", "s1", "inflag", "0", "cBatchGUID", "B9").action(RetailGetBatchInfoPlugin.class, "getBatchInfo").form.getReturn());
		// Blanks come back when the store holds none of the material or when inflag is 1.
		assertEquals("[, , ]", ret(run("u1", "cMatGUID", "m2", "cStoreGUID", "s2", "inflag", "0", "cBatchGUID", "B1").action(RetailGetBatchInfoPlugin.class, "getBatchInfo")));
		assertEquals("[, , ]", ret(run("u1", "cMatGUID", "m2", "cStoreGUID", "s1", "inflag", "1").action(RetailGetBatchInfoPlugin.class, "getBatchInfo")));
		// With A3_SC_BatchIn 'y' the lookup picks a batch by material: while B1 and B2 both hold
		// stock it returns null; once B2's on-hand quantity is 0, only B1 remains and its code and
		// dates come back.
		HostRun one = run("u1", "cMatGUID", "m2", "cStoreGUID", "s1").sql("update PT_Csgl set realvalue = 'y' where code = 'A3_SC_BatchIn'");
		assertNull(one.action(RetailGetBatchInfoPlugin.class, "getBatchInfoByMatCode").form.getReturn());
		one.sql("update ST_CurAccount set iCurQuan = 0 where cGUID = 'k4'");
		assertEquals("[B1, 2026-01-01, 365, 2027-01-01]", ret(one.action(RetailGetBatchInfoPlugin.class, "getBatchInfoByMatCode")));
	}

	@Test
	void scannedBarcodeFillsItsRows() throws Exception {
		// Scanned BC1 fills rows 1 and 2, as row 1's bc1 matches regardless of case; row 3 (BC2)
		// stays untouched.
		Result r = run("u1", "barcodeid", "BC1", "iNoteType", "1", "cCustGUID", "c2", "cBillType", "025", "dDate", "2026-03-15", "inflag", "0", "cStoreGUID", "s1",
				"list", rows(row("barcodeid", "bc1", "GRID_ROWID", "1", "cMatGUID", "m1", "iQTY", "12"), row("barcodeid", "BC1", "GRID_ROWID", "2", "cMatGUID", "m2",
						"iQTY", "1"), row("barcodeid", "BC2", "GRID_ROWID", "3", "cMatGUID", "m1", "iQTY", "1"))).call(UpdateGridLineForBarcodePlugin.class, null);
		String js = log(r);
		// Row 1: pr1 gives m1 at quantity 12 a rate of 85, so 12 × 0.85 / 1.13 = 9.03. Row 2: c2's
		// class price 96 for ink, 96 / 1.17 = 82.05, and 36 on hand is B1 30 plus B2 6.
		for (String cell : new String[] { "'1','iDisRate','85'", "'1','iUnitPrice','9.03'", "'1','kucunshuliang','100.00'", "'1','cUnitGUID','u1,Each'",
				"disgridChange(2,1,'iQTY',12,0,'');", "'2','iTaxPrice','96.000000'", "'2','iUnitPrice','82.05'", "'2','kucunshuliang','36'",
				"setDiabledCols(2);setMatcStoreInfo(2);disgridChange(2,2,'iQTY',1,0,'');" }) {
			assertTrue(js.contains(cell), cell);
		}
		assertTrue(!js.contains("'3',"));
	}

	@Test
	void customerPickRepricesRetailRows() throws Exception {
		// c2 has no price of its own: row 1 takes m1's retail 12 per unit times rate 12 = 144.00;
		// row 2 takes the class price 96 a box over 12 = 8.00.
		HostRun r = run("u1", "cCustGUID", "c2", "cBillType", "025", "dDate", "2026-03-15", "list", rows(row("GRID_ROWID", "1", "cMatGUID", "m1", "iOrigPrice", "10",
				"iChangeRate", "12"), row("GRID_ROWID", "2", "cMatGUID", "m2", "iOrigPrice", "100", "iChangeRate", "1"))).prop("Custsqlid", "business_a3scm_retail_form.custInfo");
		// Set after run, which clears these attributes; c2 has no department, and its employee e1
		// and store s1 fill the header.
		SessUtil.setAttribute("ipriceprecision", "2");
		SessUtil.setAttribute("dataright.ASJQX.cStorGUID", "s1");
		assertEquals("command: js: PT.wid('list').setCellValue('1','iQuotedPrice','144.00');PT.wid('list').setCellValue('2','iQuotedPrice','8.00');"
				+ "disgridChange(2,1,'iQuotedPrice',144.00,10,'business_a3scm_retail_form');disgridChange(2,2,'iQuotedPrice',8.00,100,'business_a3scm_retail_form');"
				+ "\nwidget cDeptGUID = null\nwidget cEmpGUID = e1\nwidget cStoreGUID = s1", log(r.action(RetailCustEmpInfoFetcher.class, "getCustInfo")));
		// Employee e1 supplies department d1 and phone 555-1 as cMobile.
		r = run("u1", "cEmpGUID", "e1").prop("Empsqlid", "business_a3scm_retail_form.empInfo");
		assertEquals("command: js: \nwidget cDeptGUID = d1\nwidget cMobile = 555-1", log(r.action(RetailCustEmpInfoFetcher.class, "getEmpInfo")));
	}

	@Test
	void batchAuditPostsAndUnauditReverses() throws Exception {
		// rt3a moves 4 of m1 out of s2 at m1's reference cost 5, so cost 20 and k2 falls from 25
		// to 21; batchUncheck clears the audit fields and restores 25.
		HostRun r = run("u1", "cGUID", "rt3").prop("checksql", "business_a3scm_retail_form.checkBill");
		assertNull(r.action(RetailBatchCheckPlugin.class, "batchcheck").error);
		assertEquals("[[1, u1, 1, 1]]", db("select iAuditStatus, cAuditorGUID, iAccountflag, iCurAccountFlag from ST_StkRecord where cGUID = 'rt3'"));
		assertEquals("[[5.000000, 20.000000]]", db("select iUnitCost, iCost from ST_StkRecordLine where cHeadGUID = 'rt3'"));
		assertEquals("[[21.000000]]", db("select iCurQuan from ST_CurAccount where cGUID = 'k2'"));
		assertNull(r.action(RetailBatchCheckPlugin.class, "batchUncheck").error);
		assertEquals("[[0, null, 0, 0]]", db("select iAuditStatus, cAuditorGUID, iAccountflag, iCurAccountFlag from ST_StkRecord where cGUID = 'rt3'"));
		assertEquals("[[25.000000]]", db("select iCurQuan from ST_CurAccount where cGUID = 'k2'"));
	}
}
