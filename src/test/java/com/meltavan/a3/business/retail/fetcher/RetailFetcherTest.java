/*
 * Tests for the retail fetchers and the material grid lookup, built on the SaData helpers and
 * their data rather than the purchase script. They cover options from a raw SQL prop, the discount
 * rate of a retail row, filling a row from a material code, the grid commands issued on modify and
 * on save, and the quoted price of a customer. Each test builds its runs with SaData.run for user
 * u1 and checks returned strings, the form return or the first log entry.
 */
package com.meltavan.a3.business.retail.fetcher;

import static com.meltavan.a3.business.sa.SaData.row;
import static com.meltavan.a3.business.sa.SaData.rows;
import static com.meltavan.a3.business.sa.SaData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost.Result;
import org.junit.jupiter.api.Test;

class RetailFetcherTest {

	@Test
	void optionsFromRawSql() throws Exception {
		// The named parameter :iCtrl takes the bus value of the same name, so 0 selects the
		// storehouse rows with iCtrlStoreQTY 0.
		HostRun r = run("u1", "iCtrl", "0").prop("sql", "select cGUID as code, cName as name from CM_Storehouse where iCtrlStoreQTY = :iCtrl");
		assertEquals("[{code=s1, name=Main}]", r.call(OptionGetter.class, "getOptions").returned.toString());
		r = run("u1", "iCtrl", "5").prop("sql", "select cGUID as code, cName as name from CM_Storehouse where iCtrlStoreQTY = :iCtrl");
		// When no row matches, the getter still returns one option, with empty code and name,
		// rather than an empty list.
		assertEquals("[{code=, name=}]", r.call(OptionGetter.class, "getOptions").returned.toString());
	}

	@Test
	void discountRateOfARetailRow() throws Exception {
		// The same pairs are reused for each call below, which changes only the customer or the
		// date.
		Object[] row = { "iChangeRate", "1", "iQTY", "3", "iPrecision", "0", "cMatGUID", "m1", "cBillType", "025", "dDate", "2026-03-15" };
		// the promotions' rates are numbers (c2: the one for all, 85; c1: its own, 90)
		assertEquals("85.000000", run("u1", row).put("cCustGUID", "c2").call(SaiDisRateGetFetcher.class, null).form.getReturn());
		// c1 has its own promotion rate, 90, which is used in place of the rate for all.
		assertEquals("90.000000", run("u1", row).put("cCustGUID", "c1").call(SaiDisRateGetFetcher.class, null).form.getReturn());
		// April: no promotion, c2 has no discount and m1 none below 10
		assertEquals("100.000000", run("u1", row).put("cCustGUID", "c2").put("dDate", "2026-04-01").call(SaiDisRateGetFetcher.class, null).form.getReturn());
	}

	@Test
	void materialPickFillsTheRetailRow() throws Exception {
		String js = (String) run("u1", "gc", "list", "row", "1", "value", "M001", "iNoteType", "1", "cCustGUID", "c2", "cBillType", "025", "dDate", "2026-03-15",
				"inflag", "0", "cStoreGUID", "s2").call(RetailMatGridRefer.class, "getSingleReferContent").returned;
		// the promotion for all: 12 at 85% is 10.20 with tax, 9.03 without; s2 holds 25
		for (String cell : new String[] { "setCellValue('1','iQTY','0')", "'iQuotedPrice','12.00'", "'iDisRate','85'", "'iTaxPrice','10.200000'",
				"'iUnitPrice','9.03'", "'kucunshuliang','25.00'", "'keyongshuliang','25.00'", "setCellEditable('1','cUnitGUID',true)",
				"setComboxCellValue('1','cUnitGUID',[{'code':'u1','name':'Each'},{'code':'u2','name':'Box'}])" }) {
			// Each expected piece is also the failure message, so a failing run names the missing
			// command.
			assertTrue(js.contains(cell), cell);
		}
		// An unknown material code fills nothing and returns null.
		assertNull(run("u1", "gc", "list", "row", "1", "value", "M009").call(RetailMatGridRefer.class, "getSingleReferContent").returned);
	}

	@Test
	void submitReappliesEditabilityOnlyOnModify() throws Exception {
		// Row 1 is not batch-managed and has units of class uc1. Row 2 is batch- and
		// guarantee-managed, with class uc9.
		Object[] bus = { "list", rows(row("iBatchFlag", "0", "uClass", "uc1", "cUnitGUID", "u2", "iSubUnit", "1"), row("iBatchFlag", "1", "iGuaranteeFlag",
				"1", "dProduction", "2026-01-01", "dOverDate", "2027-01-01", "uClass", "uc9", "cUnitGUID", "u1")) };
		// preparemodify writes all its commands as the first log entry for the grid named by the
		// grid prop.
		Result r = run("u1", bus).prop("grid", "list").action(RetailMatGridRefer.class, "preparemodify");
		String cmd = r.form.getLog().get(0);
		for (String op : new String[] { "setCellEditable('1','cBatchGUID',false)", "setCellValue('1','cUnitGUID','u2')", "setCellEditable('1','cUnitGUID',true)",
				"setCellEditable('2','dProduction',true)", "setCellValue('2','dOverDate','2027-01-01')", "setComboxCellValue('2','cUnitGUID',[{'code':'','name':''}])",
				"setCellEditable('2','cUnitGUID',false)" }) {
			// Row 1 gets its batch locked and its unit choice open. Row 2 gets its dates editable,
			// an empty unit list and its unit locked.
			assertTrue(cmd.contains(op), op);
		}
		// On save only the unit lists and unit values are set again, with no editability commands.
		assertEquals("command: grid list: setComboxCellValue('1','cUnitGUID',[{'code':'u1','name':'Each'},{'code':'u2','name':'Box'}]); setCellValue('1','cUnitGUID','u2');"
				+ " setComboxCellValue('2','cUnitGUID',[{'code':'','name':''}]); setCellValue('2','cUnitGUID','u1');",
				run("u1", bus).prop("grid", "list").action(RetailMatGridRefer.class, "save").form.getLog().get(0));
	}

	@Test
	void quotedPriceOfTheCustomerOrTheValueTyped() throws Exception {
		HostRun r = run("u1", "gc", "list", "rowId", "4", "iQuotedPrice", "3", "cMatGUID", "m1", "cCustGUID", "c1").prop("sqlid", "business_a3scm_retail_form.quotedPrice");
		// For c1 the expected price 9.50 is set twice, first with 6 decimals and then with 2, and
		// the unit cell is cleared.
		assertEquals("PT.wid('list').setCellValue('4','iQuotedPrice','9.500000');PT.wid('list').setCellValue('4','iQuotedPrice','9.50');"
				+ "PT.wid('list').setCellValue('4','cUnitGUID','');", r.call(QuotedPriceReferFetcher.class, "getSingleReferContent").returned);
		r = run("u1", "gc", "list", "rowId", "4", "iQuotedPrice", "3.456", "cMatGUID", "m1", "cCustGUID", "c2").prop("sqlid", "business_a3scm_retail_form.quotedPrice");
		// For c2 no such price exists, so the typed 3.456 is kept, rounded to 3.46.
		assertEquals("PT.wid('list').setCellValue('4','iQuotedPrice','3.46');", r.call(QuotedPriceReferFetcher.class, "getSingleReferContent").returned);
	}
}
