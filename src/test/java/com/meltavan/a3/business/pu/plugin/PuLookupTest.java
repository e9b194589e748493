/*
 * Tests for the purchase in and out form plugins: material, batch and quoted price lookups,
 * repricing of grid rows, price ways, supplier defaults, paid amounts, unit rates, settings, batch
 * checks, and hiding of prices by user right. Each test builds a fresh HostRun from PuData.DATA,
 * sets bus values or props, and checks either the returned JavaScript string or the form log and
 * return value. refer gives the lookup tests a common bus that each call can override. as logs a
 * user in so the right checks see that user's permissions.
 */
package com.meltavan.a3.business.pu.plugin;

import static com.meltavan.a3.business.pu.plugin.PuData.DATA;
import static com.meltavan.a3.business.pu.plugin.PuData.log;
import static com.meltavan.a3.business.pu.plugin.PuData.row;
import static com.meltavan.a3.business.pu.plugin.PuData.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.system.security.service.SecurityService;
import org.junit.jupiter.api.Test;

/**
 * All expected numbers follow from the rows in PuData.DATA; changing that script changes these
 * strings.
 */
class PuLookupTest {

	/**
	 * Builds one setCellValue call in the exact form the plugins emit, so expected strings can be
	 * joined from pieces.
	 */
	static String cell(String row, String col, String value) {
		return "setCellValue('" + row + "','" + col + "','" + value + "');";
	}

	/**
	 * Every lookup starts as a list command for supplier s1, bill type 010, inflag 1 and store
	 * st1.
	 */
	static HostRun refer(String sqlid, Object... values) throws Exception {
		HostRun run = new HostRun(DATA).prop("sqlid", sqlid).put("command", "list").put("cSupGUID", "s1").put("cBillType", "010").put("inflag", "1").put("cStoreGUID", "st1");
		// The extra pairs go in last, so they override any of the defaults above.
		run.bus.putAll(row(values));
		return run;
	}

	@Test
	void materialReferPricesTheRow() throws Exception {
		// Acme's bolt: 110.00 a box (12 pcs) below 10 boxes, 9.17 a piece; 100 pcs in st1
		String s = (String) refer("business_a3scm_puin_form.matRefer", "rowIndex", "3", "c", "M001", "code", "M001", "iNoteType", "2")
				.call(PuInMaterialGridRefer.class, "getSingleReferContent").returned;
		// 110 a box divided by the 12 pieces of u2 gives 9.1667, shown as 9.17 at price precision
		// 2. The tax price is 9.17 times 1.13, which is 10.3621.
		assertTrue(s.contains(cell("3", "iQuotedPrice", "9.17") + "PT.wid('list')." + cell("3", "iUnitPrice", "9.17") + "PT.wid('list')." + cell("3", "iTaxPrice", "10.3621000000")));
		// 100.00 is the stock of m1 in st1 from ca2; the script must end with the two row setup
		// calls in this order.
		assertTrue(s.contains(cell("3", "kucunshuliang", "100.00")) && s.endsWith("setDiabledCols(3);setMatcStoreInfo(3);"));
		// note type 1: rate 0 in the cell and in the prices
		s = (String) refer("business_a3scm_puin_form.matRefer", "rowIndex", "3", "c", "M001", "code", "M001", "iNoteType", "1").call(PuInMaterialGridRefer.class, "getSingleReferContent").returned;
		// With a rate of 0 the tax price equals the untaxed 9.17, carried at 4 decimals.
		assertTrue(s.contains(cell("3", "iTaxRate", "0")) && s.contains(cell("3", "iTaxPrice", "9.1700")));
		// a consignment material among the codes: nothing is filled
		assertNull(refer("business_a3scm_puin_form.matRefer", "rowIndex", "3", "c", "M001", "code", "M001;C001").call(PuInMaterialGridRefer.class, "getSingleReferContent").returned);
	}

	@Test
	void batchReferFillsBatchAndStock() throws Exception {
		// The batch info is $-separated with the quantity 6 last; that value is what the expected
		// disgridChange call carries for iQTY.
		String s = (String) refer("business_a3scm_puin_form.matRefer", "rowid", "2", "batchInfo", "B01$2026-01-05$365$2027-01-05$6", "cMatCode", "M002", "GRID_COLUMNNUM", "2",
				"iNoteType", "0").call(BatchGridRefer.class, "getSingleReferContent").returned;
		// 40 is the current quantity of batch B01 of m2 in st1, from ca1.
		assertTrue(s.contains(cell("2", "cBatchGUID", "B01")) && s.contains(cell("2", "kucunshuliang", "40")) && s.contains("disgridChange(2,2,'iQTY',6,0,'');"));
		// note type 0 keeps rate 0 after the material's values are copied
		assertTrue(s.substring(s.lastIndexOf("'iTaxRate'")).startsWith("'iTaxRate','0')"));
		// When rowid is a JavaScript expression, its quotes are escaped inside setCellValue but
		// not in disgridChange. Without iNoteType the last but one argument is 'a' instead of 0,
		// and empty middle batch fields produce only the batch and quantity cells.
		assertEquals("PT.wid('list')." + cell("PT.wid(\\'list\\').getRowId(\\'1\\')", "cBatchGUID", "B01") + "PT.wid('list')." + cell("PT.wid(\\'list\\').getRowId(\\'1\\')", "iQTY", "6")
				+ "disgridChange(2,PT.wid('list').getRowId('1'),'iQTY',6,'a','');", refer("business_a3scm_puin_form.matRefer", "rowid", "PT.wid('list').getRowId('1')",
						"batchInfo", "B01$$$$6", "cMatCode", "M002", "GRID_COLUMNNUM", "2").call(BatchGridRefer.class, "getSingleReferContent").returned);
	}

	@Test
	void quotedPriceRefer() throws Exception {
		// For m1 the tier price 110.00 of s1 replaces the typed 7 and comes with a setCellAccuracy
		// call at precision 2.
		assertEquals("PT.wid('list')." + cell("1", "iQuotedPrice", "110.00") + "PT.wid('list').setCellAccuracy('1','iQuotedPrice','2');",
				refer("business_a3scm_puin_form.quotedPrice", "rowIndex", "1", "contentId", "7", "cMatGUID", "m1").call(QuotedPriceReferFetcher.class, "getSingleReferContent").returned);
		// m2 has no PU_Price row, so the typed 7.456 is kept, rounded to 7.46, and no accuracy
		// call follows.
		assertEquals("PT.wid('list')." + cell("1", "iQuotedPrice", "7.46"), refer("business_a3scm_puin_form.quotedPrice", "rowIndex", "1", "contentId", "7.456", "cMatGUID", "m2")
				.call(QuotedPriceReferFetcher.class, "getSingleReferContent").returned);
	}

	@Test
	void updatePriceRepricesRows() throws Exception {
		// one row of 12 boxes: the 100.00 tier, 90 % of it, plus 13 % tax
		assertEquals("[js: PT.wid('list')." + cell("r1", "iQuotedPrice", "100.00") + "PT.wid('list')." + cell("r1", "iUnitPrice", "90.0000") + "PT.wid('list')."
				+ cell("r1", "iTaxPrice", "101.700000") + "]", log(new HostRun(DATA).put("rowId", "r1").put("cMatGUID", "m1").put("iQTY", "12").put("iChangeRate", "12")
						.put("iTaxRate", "13").put("cSupGUID", "s1").put("iDisRate", "90").call(UpdatePricePlugin.class, null)));
		// all rows: a blank row is passed over, a row from a source bill is kept
		String s = log(new HostRun(DATA).put("cSupGUID", "s1").put("list", rows(row("GRID_ROWID", "r1", "cMatGUID", "m1", "iQTY", "2", "iChangeRate", "12", "iTaxRate", "13"),
				row("GRID_ROWID", "r2", "cMatGUID", ""), row("GRID_ROWID", "r3", "cMatGUID", "m1", "csrcLineGUID", "l3"))).call(UpdatePricePlugin.class, null));
		// r1 is 2 boxes, so it takes the 110 tier. 110 times 1.13 is 124.30, and with no discount
		// the recalculation call carries 110 as the quoted price.
		assertTrue(s.contains(cell("r1", "iTaxPrice", "124.300000") + "caculatebycolName(PT.wid('list'),2,r1,'iQuotedPrice',110.000000,0,'test');PT.wid('list').getObj().calcHj();"));
		// r3 comes from source line l3, so it gets no output; r2 has an empty material and is
		// skipped as well.
		assertTrue(!s.contains("'r3'"));
		// a row priced at its own discount rate
		assertTrue(log(new HostRun(DATA).put("cSupGUID", "s1").put("list", rows(row("GRID_ROWID", "r4", "cMatGUID", "m1", "iQTY", "2", "iChangeRate", "12", "iTaxRate", "13",
				"iDisRate", "80"))).call(UpdatePricePlugin.class, null)).contains(cell("r4", "iUnitPrice", "88.0000") + "PT.wid('list')." + cell("r4", "iTaxPrice", "99.440000")));
	}

	@Test
	void priceWays() throws Exception {
		// Only a quantity of 1 at rate 1 is sent, so the settings changed below decide the price
		// alone.
		HostRun run = new HostRun(DATA).put("rowId", "r1").put("cMatGUID", "m1").put("iQTY", "1").put("iChangeRate", "1").put("iTaxRate", "13").put("cBillType", "010");
		// 0: the material's price (a piece)
		run.sql("update PT_Csgl set realvalue = '0' where code = 'A3_SC_PriceWay_puIn'");
		// 1.50 is the iRefPrice of m1 in CM_Material.
		assertTrue(log(run.call(UpdatePricePlugin.class, null)).contains(cell("r1", "iQuotedPrice", "1.50")));
		// 1: the last audited purchase of the supplier (100.00 a box, pi2), of anyone when none is given
		run.sql("update PT_Csgl set realvalue = '1' where code = 'A3_SC_PriceWay_puIn'");
		// 100 a box over 12 pieces gives 8.33 a piece.
		assertTrue(log(run.put("cSupGUID", "s1").call(UpdatePricePlugin.class, null)).contains(cell("r1", "iQuotedPrice", "8.33")));
		// The run is reused, so the supplier must be removed from the bus to test the case where
		// none is given.
		run.bus.remove("cSupGUID");
		assertTrue(log(run.call(UpdatePricePlugin.class, null)).contains(cell("r1", "iQuotedPrice", "8.33")));
		// s2 has no audited purchase of m1, so nothing is set and the log holds an empty js entry.
		assertEquals("[js: ]", log(run.put("cSupGUID", "s2").call(UpdatePricePlugin.class, null)));
	}

	@Test
	void supplierGivesDepartmentAndEmployee() throws Exception {
		// e2 is in the bus, but the supplier's own department and employee are expected in
		// getDeptAndEmp.
		HostRun run = new HostRun(DATA).prop("EmpSqLid", "business_a3scm_puin_form.getDeptByEmp").put("cSupGUID", "s1").put("cEmpGUID", "e2");
		// d1 and e1 come from the CM_Supplier row of s1, with their names from the department and
		// employee tables.
		assertArrayEquals(new String[] { "d1", "Purchasing", "e1", "Ann" }, (Object[]) run.action(GetArrayBySqlPlugin.class, "getDeptAndEmp").form.getReturn());
		// getDept resolves the department of the employee e2 in the bus, which is d2.
		assertArrayEquals(new String[] { "d2", "Stores" }, (Object[]) run.action(GetArrayBySqlPlugin.class, "getDept").form.getReturn());
		// A blank supplier leaves the form return unset.
		assertNull(new HostRun(DATA).put("cSupGUID", "").action(GetArrayBySqlPlugin.class, "getDeptAndEmp").form.getReturn());
	}

	@Test
	void paidAmountOfSupplier() throws Exception {
		// 339 in, 56.50 returned, 100 paid
		assertEquals("[widget iPayAMT = 182.50]", log(new HostRun(DATA).put("cSupGUID", "s1").action(PuUpdatePayAMTPlugin.class, "updatePayAMT")));
		// Without a supplier the plugin writes nothing to the log.
		assertEquals("[]", log(new HostRun(DATA).action(PuUpdatePayAMTPlugin.class, "updatePayAMT")));
	}

	@Test
	void unitChangeRate() throws Exception {
		// u2 converts at 12 pieces, so the rate comes back with 6 decimals.
		HostRun run = new HostRun(DATA).prop("sqlid", "business_a3scm_puin_form.unitChangeRate").put("cMatGUID", "m1").put("cUnitGUID", "u2");
		assertEquals("12.000000", run.action(UnitChangeRateFecher.class, "unitChange").form.getReturn());
		// An empty material gives no return value, even with the unit still set.
		assertNull(run.put("cMatGUID", "").action(UnitChangeRateFecher.class, "unitChange").form.getReturn());
	}

	@Test
	void settingAndBatches() throws Exception {
		// Returns the realvalue of the PT_Csgl row whose code is given in pt_csgl.
		assertEquals("2", new HostRun(DATA).put("pt_csgl", "A3_SC_PriceWay_puIn").call(PTcsglGetPlugin.class, null).form.getReturn());
		// out (inflag 0): batches in stock of the store; in: batch-managed material
		HostRun run = new HostRun(DATA).put("inflag", "0").put("cMatGUID", "m2").put("cStoreGUID", "st1");
		// With inflag 0 the check looks at stock: m2 has batch B01 in st1 but nothing in st2.
		assertEquals("true", run.call(PuHasBatchPlugin.class, null).form.getReturn());
		assertEquals("false", run.put("cStoreGUID", "st2").call(PuHasBatchPlugin.class, null).form.getReturn());
		// With inflag 1 the material's iBatchFlag decides instead: 1 for m2, 0 for m1, whatever
		// the store.
		assertEquals("true", run.put("inflag", "1").call(PuHasBatchPlugin.class, null).form.getReturn());
		assertEquals("false", run.put("cMatGUID", "m1").call(PuHasBatchPlugin.class, null).form.getReturn());
	}

	/**
	 * Loads the data first and then logs the user in, passing the id as both of the first two
	 * arguments; the bus stays empty.
	 */
	static HostRun as(String user) throws Exception {
		HostRun run = new HostRun(DATA);
		SecurityService.login(user, user, null);
		return run;
	}

	@Test
	void priceRightOfUserOrRole() throws Exception {
		// Only the login matters here; the run returned by as is not used.
		as("u1");
		DbSvr db = DbSvr.getDbService(null);
		// u1 holds A3_DisplayPUPrice directly in pl_user_perm.
		assertEquals("1", new DisPalyRightGetPlugin(db).getDisplayInfo());
		SecurityService.login("u4", "u4", null);
		// u4 gets the right through role r2.
		assertEquals("1", new DisPalyRightGetPlugin(db).getDisplayInfo());
		SecurityService.login("u3", "u3", null);
		// u3's role r1 has no permission row, so the display flag is 0.
		assertEquals("0", new DisPalyRightGetPlugin(db).getDisplayInfo());
	}

	@Test
	void billHidesPrices() throws Exception {
		// Without the right, the bill plugin returns noPriceLimit, sets displayInfo to 0, hides
		// the paid fields and then hides the price columns.
		Result r = as("u3").call(PuInOutDisPlayRightPlugin.class, null);
		assertEquals("noPriceLimit", r.form.getReturn());
		assertTrue(log(r).startsWith("[widget displayInfo = 0, widget iPayAMT hidden, widget iPayTotal hidden, command: grid list: setColumnHidden('iQuotedPrice',true);"));
		// A displayInfo of 1 already in the bus makes the plugin change nothing.
		assertEquals("[]", log(as("u3").put("displayInfo", "1").call(PuInOutDisPlayRightPlugin.class, null)));
	}

	@Test
	void listsHideAmounts() throws Exception {
		// For a user without the right, seven amount columns are hidden in this order in one grid
		// command.
		assertEquals("[command: grid list: setColumnHidden('iAMT_Ap',true); setColumnHidden('iAMT_AccAp',true); setColumnHidden('iAMT_NoAp',true);"
				+ " setColumnHidden('iAMT_settle',true); setColumnHidden('iAMT',true); setColumnHidden('iTotal',true); setColumnHidden('iDisAMT',true);]",
				log(as("u3").call(PuListDisPlayRightPlugin.class, null)));
		// u1 has the right, so the log stays empty.
		assertEquals("[]", log(as("u1").call(PuListDisPlayRightPlugin.class, null)));
	}

	@Test
	void detailListHidesPrices() throws Exception {
		String s = log(as("u3").call(PumxListDisPlayRightPlugin.class, null));
		// Counts the hidden columns as the pieces around each "true)" minus one, which must be 14.
		assertEquals(14, s.split("true\\)").length - 1);
		assertTrue(s.contains("setColumnHidden('iAMT_settle',true); setColumnHidden('iQuotedPrice',true);"));
	}
}
