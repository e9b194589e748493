/*
 * Covers how bills are chosen to build a retail return (createType 025to026).
 * SelectBillFormCreatePlugin2 sets the picking page's title and list, and hides two cost columns
 * when the user lacks the cost right. NewBillGridCreatePlugin turns the picked source lines into
 * grid rows and fills the header from them. pick() supplies the merge flag, the selected source
 * lines, their timestamps and the chosen quantities. grid() supplies the rows already on the
 * return bill.
 */
package com.meltavan.a3.business.billrelation;

import static com.meltavan.a3.business.sa.SaData.code;
import static com.meltavan.a3.business.sa.SaData.log;
import static com.meltavan.a3.business.sa.SaData.row;
import static com.meltavan.a3.business.sa.SaData.rows;
import static com.meltavan.a3.business.sa.SaData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.BusinessException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BillRelationTest {

	@Test
	void selectPageHidesColumnsWithoutRight() throws Exception {
		// Both users get these three widget lines. The hidden-column scripts come after them for
		// u1 only.
		String head = "widget title = 选择零售单\nwidget fromListSqlId = business_a3scm_retailReturn_form.srcRetailLine\nwidget cFilterFormId = business_a3scm_retail_filter";
		// A3_SC_ShowPrice is y; only u2 has the right SC_ShowCost
		assertEquals(head + "\njs: $('list').setColumnHidden('iUnitCost',true);\njs: $('list').setColumnHidden('iCost',true);",
				log(run("u1", "createType", "025to026").call(SelectBillFormCreatePlugin2.class, "onFormCreate")));
		assertEquals(head, log(run("u2", "createType", "025to026").call(SelectBillFormCreatePlugin2.class, null)));
	}

	/**
	 * hbflag carries the merge flag. The selected map's values are source line GUIDs, and the
	 * empty k3 selects nothing. rt1a's timestamp ts1 and chosen quantity 2 come from the two maps.
	 */
	static HostRun pick(String merge, Object selected, List<Map<String, Object>> grid) throws Exception {
		return run("u1", "createType", "025to026", "fromListSqlId", "business_a3scm_retailReturn_form.srcRetailLine", "cBillType", "026", "cCustGUID", "c1",
				"cStoreGUID", "", "hbflag", merge, "guidSelectedMap", selected, "timeGuidMap", row("rt1a", "ts1"), "selectUnitQtyMap1", row("rt1a", "2"), "list", grid)
				.prop("gridid", "list");
	}

	static List<Map<String, Object>> grid() {
		// Row 7 is unsaved (empty cGUID) and already holds source line rt1b. Row 8 has no
		// material.
		return rows(row("GRID_ROWID", "7", "cGUID", "", "csrcLineGUID", "rt1b", "cMatGUID", "m2"), row("GRID_ROWID", "8", "cGUID", "", "cMatGUID", ""));
	}

	@Test
	void pickedLinesBecomeRowsAndFillTheHeader() throws Exception {
		Result r = pick("on", row("k1", "rt1a", "k2", "rt1b", "k3", ""), grid()).call(NewBillGridCreatePlugin.class, null);
		String log = log(r);
		// merged: rt1a takes the quantity chosen (2), rt1b replaces its old row 7; the blank row 8 goes; the header from the rows (store: none yet)
		assertTrue(log.startsWith("widget cCustGUID = c2\nwidget cStoreGUID = s2\nwidget cDeptGUID = d1\nwidget cEmpGUID = e1\npagebus crInflag = 1\n"
				+ "command: grid list: deleteRow('7'); addRow(0,{"), log);
		assertTrue(log.contains("'srcTimeStamp':'ts1'") && log.contains("'iUnitQTY':'2'") && log.contains("'csrcLineGUID':'rt1b'") && log.contains("deleteRow('8');"));
		assertTrue(log.endsWith("PT.wid('list').setCellAccuracy(PT.wid('list').getRowId(1),'keyongshuliang',0);"));
		// not merged: rt1b is in the grid already; rt1a brings what is left to return (5 - 2)
		log = log(pick("off", row("k1", "rt1a", "k2", "rt1b"), grid()).call(NewBillGridCreatePlugin.class, null));
		// Without merging, row 7 is kept and rt1b is not added again.
		assertTrue(log.contains("'iUnitQTY':'3.000000'") && !log.contains("deleteRow('7')") && !log.contains("addRow(1,"));
	}

	@Test
	void unknownSourceLineOrTooManyRows() throws Exception {
		// The source line so1a is unknown to this retail source, so the pick is refused with a
		// code.
		assertEquals("purinvoice.srcolddata2", code(pick("on", row("k1", "so1a"), grid()).call(NewBillGridCreatePlugin.class, null)));
		List<Map<String, Object>> full = new ArrayList<Map<String, Object>>();
		// With 100 rows the grid is full, and adding rt1a raises a BusinessException.
		for (int i = 0; i < 100; i++) {
			full.add(row("GRID_ROWID", "" + i, "cGUID", "x" + i, "cMatGUID", "m1"));
		}
		assertTrue(pick("on", row("k1", "rt1a"), full).call(NewBillGridCreatePlugin.class, null).error instanceof BusinessException);
	}
}
