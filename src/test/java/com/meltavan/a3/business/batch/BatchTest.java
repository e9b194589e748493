/*
 * Covers two plugins of the retail and batch grids, using the shared SaData fixture helpers.
 * RetailGridRefer reads a '$'-separated batch pick and returns the script that refills a grid row.
 * OverPagePlugin keeps edited rows across grid pages: on submit it merges the current page's rows
 * with the kept ones, and on form creation it writes the page-saving functions and rewrites the
 * grid's edit handler. page() builds the bus for doSubmitAction by hand and invokes it through
 * ExampleHost with a form named "sel".
 */
package com.meltavan.a3.business.batch;

import static com.meltavan.a3.business.sa.SaData.row;
import static com.meltavan.a3.business.sa.SaData.rows;
import static com.meltavan.a3.business.sa.SaData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.view.AbstractForm;
import org.junit.jupiter.api.Test;

class BatchTest {

	/**
	 * content carries batch code, production date, guarantee days, expiry date and quantity, split
	 * on '$'. index names the target row, either a number or a script expression.
	 */
	static HostRun batch(String index, String content) throws Exception {
		return run("u1", "rc", "list", "index", index, "content", content, "cBillType", "025", "cMatCode", "M002", "GRID_COLUMNNUM", "3", "iNoteType", "1",
				"cCustGUID", "c2", "dDate", "2026-03-15", "cStoreGUID", "s1", "cRemark", "memo");
	}

	@Test
	void pickedBatchRefillsTheRow() throws Exception {
		// The 96 quoted price gives a net price of 96 / 1.17 = 82.05.
		String js = (String) batch("3", "B1$2026-01-01$365$2027-01-01$5").call(RetailGridRefer.class, "getSingleReferContent").returned;
		// c2's class price 96 with tax 17%; B1 holds 30 in s1
		for (String cell : new String[] { "'3','iQuotedPrice','96.00'", "'3','iUnitPrice','82.05'", "'3','cBatchGUID','B1'", "'3','iGuaranteeDays','365'",
				"'3','iQTY','5'", "setCellEditable('3','dProduction',true)", "'3','kucunshuliang','30'", "'3','cRemark','memo'" }) {
			assertTrue(js.contains(cell), cell);
		}
		assertTrue(js.endsWith("disgridChange(2,3,'iQTY',5,0,'');"));
		// the row the grid is on: only batch and quantity; a bare batch code: the batch alone
		String same = "PT.wid('list').getRowId('2')";
		// When index is the expression for the grid's current row, only the batch and quantity
		// cells are set. The empty guarantee-days field is tolerated.
		js = (String) batch(same, "B2$2026-02-01$$2027-02-01$4").call(RetailGridRefer.class, "getSingleReferContent").returned;
		assertTrue(js.contains("'cBatchGUID','B2'") && js.contains("'iQTY','4'") && !js.contains("iQuotedPrice"));
		// A code without any '$' sets the tax rate and the batch cell, nothing more.
		assertEquals("PT.wid('list').setCellValue('3','iTaxRate','17.000000');PT.wid('list').setCellValue('3','cBatchGUID','B7');",
				batch("3", "B7").call(RetailGridRefer.class, "getSingleReferContent").returned);
	}

	static Result page(String sub, Object current) throws Exception {
		// The current page holds a and b(2), and the kept page data holds b(9) and c.
		HostRun r = run("u1", "list", rows(row("cGUID", "a", "iQTY", "1"), row("cGUID", "b", "iQTY", "2")), "list_over_page_data",
				rows(row("cGUID", "b", "iQTY", "9"), row("cGUID", "c", "iQTY", "3"))).prop("gridName", "list").prop("keyCols", "iQTY").prop("hasSum", "true");
		if (sub != null) {
			r.prop("subAction", sub);
		}
		// The control info gives the action and current page. A null page stands for a submit, and
		// "2" for paging.
		r.bus.setControlInfo("pt_control_action", "save");
		r.bus.setControlInfo("pt_control_currentpage", current);
		return ExampleHost.invoke(OverPagePlugin.class.getName(), "doSubmitAction", r.props, new AbstractForm("sel"), r.bus);
	}

	@Test
	void editsKeptAcrossPages() throws Exception {
		Result r = page("save,check", null);
		// the current page's b wins over the kept one
		assertEquals("[{cGUID=a, iQTY=1}, {cGUID=b, iQTY=2}, {cGUID=c, iQTY=3}]", r.bus.getSent().get("list").toString());
		// After a merged submit the script resets the selection map, restores the page data and
		// recalculates totals.
		assertEquals("[js: window.list_selectedMap= {};, js: w('sel').list_recoverPageData();, js: w('list').getObj().calcHj();]", r.form.getLog().toString());
		// paging, or an action not listed: only the kept rows are handed on
		assertEquals("js: setParam('list_over_page_data',w('sel').list_getSelectedList());", page("save", "2").form.getLog().get(0));
		assertNull(page("check", null).bus.getSent().get("list"));
	}

	@Test
	void pageFunctionsAndEditHandler() throws Exception {
		// The command-line entry runs onFormCreate on an in-memory database, with form "sel" and
		// the grid's handler source passed in.
		String out = HostRun.main("--db", "mem:overpage", "--form", "sel", "--prop", "gridName=list", "--prop", "keyCols=iQTY", "--grid",
				"list=function(colIndex,rowId,state){try{if(colIndex<0) return false; return true;}catch(e){return false;}}", OverPagePlugin.class.getName(), "onFormCreate");
		assertTrue(out.contains("\nfunction sel.list_savePageData(colIndex,rowId,state): if(!window.list_selectedMap)"));
		// the grid's edit handler rewritten: the accepting exit saves the page's row first
		assertTrue(out.endsWith("\ngrid list onEditCellHandler = if(colIndex<0) return false;w('sel').list_savePageData(colIndex,rowId,state);return true;\n"), out);
	}
}
