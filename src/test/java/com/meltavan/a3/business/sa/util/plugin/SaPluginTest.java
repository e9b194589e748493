/*
 * Tests two grid plug-ins. SecurityColumnDisplayInfoPlugin hides the price or cost column groups
 * named in semicolon lists, according to the user's rights. BillDynamicGridPlugin builds the grid
 * header from format settings when the form is created. On search it adds the rows, on calc it
 * sends rows back with the display names stripped from their units, and for an action it does not
 * list it logs nothing.
 */
package com.meltavan.a3.business.sa.util.plugin;

import static com.meltavan.a3.business.sa.SaData.log;
import static com.meltavan.a3.business.sa.SaData.row;
import static com.meltavan.a3.business.sa.SaData.rows;
import static com.meltavan.a3.business.sa.SaData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost.Result;
import org.junit.jupiter.api.Test;

class SaPluginTest {

	static HostRun cols(String user) throws Exception {
		// Column lists are separated by semicolons; each hidden group becomes one setColumnHidden
		// log line per column.
		return run(user).prop("priceColumns", "iUnitPrice;iAMT").prop("costColumns", "iUnitCost;iCost").prop("gridName", "list");
	}

	@Test
	void priceAndCostColumnsHiddenByRight() throws Exception {
		String price = "command: grid list: setColumnHidden('iUnitPrice',true); setColumnHidden('iAMT',true);";
		String cost = "command: grid list: setColumnHidden('iUnitCost',true); setColumnHidden('iCost',true);";
		// u1 loses only the cost columns and u2 only the price columns. u3 loses both, and the
		// price line is logged first.
		assertEquals(cost, log(cols("u1").call(SecurityColumnDisplayInfoPlugin.class, null)));
		assertEquals(price, log(cols("u2").call(SecurityColumnDisplayInfoPlugin.class, null)));
		assertEquals(price + "\n" + cost, log(cols("u3").call(SecurityColumnDisplayInfoPlugin.class, null)));
	}

	static HostRun grid(String user, Object... bus) throws Exception {
		// The action lists are wrapped in semicolons. search loads rows, delete and calc are
		// configured not to search, and calc is also configured not to clear.
		return run(user, bus).prop("gridName", "list").prop("formatFormId", "saoutlist").prop("formatSqlid", "business_a3scm_saout_form.gridFormat")
				.prop("dataSqlid", "business_a3scm_saout_form.gridRows").prop("searchActions", ";search;").prop("nosearchActions", ";delete;")
				.prop("nosearchnoclearActions", ";calc;");
	}

	@Test
	void dynamicGridColumnsRowsAndKeptUnits() throws Exception {
		// the settings for everyone and u1's own (Total hidden); u2's Unit column is not u1's
		String columns = "widget list replaced: grid list header[cMatCode(Code hidden=false), iQTY(Qty hidden=false), iTotal(Total hidden=true)]";
		assertEquals(columns, log(grid("u1").call(BillDynamicGridPlugin.class, "onFormCreate")));
		HostRun s = grid("u1", "cGUID", "so1");
		// The browse state set here is echoed at the end of the log after the header and rows.
		s.bus.setBusFormState("browse");
		Result r = s.action(BillDynamicGridPlugin.class, "search");
		assertEquals(columns + "\nwidget list = [{cGUID=so1a, iNumber=1, cMatCode=M001, cMatName=Pen, cUnitGUID=u1, iQTY=10.000000, iTotal=90.000000},"
				+ " {cGUID=so1b, iNumber=2, cMatCode=M002, cMatName=Ink, cUnitGUID=u2, iQTY=1.000000, iTotal=111.150000}]\nstate: browse", log(r));
		// "u1,Each" goes back as "u1", and hiddencUnitGUID is kept as sent.
		r = grid("u1", "list", rows(row("cGUID", "so1a", "cUnitGUID", "u1,Each", "hiddencUnitGUID", "u1"))).action(BillDynamicGridPlugin.class, "calc");
		assertEquals("[{cGUID=so1a, cUnitGUID=u1, hiddencUnitGUID=u1}]", r.bus.getSent().get("list").toString());
		assertEquals("", log(grid("u1").action(BillDynamicGridPlugin.class, "other")));
	}
}
