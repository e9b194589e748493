/*
 * Tests the inventory ledger reports. The general ledger is filtered by period with subtotal and
 * total rows, the lot (assistant) ledger is shown for one material, column headers come from the
 * user's saved format or a default, and both ledgers have print data. DATA writes ledger rows the
 * way posting does, with year and month 0 and the bill date in dDate. This means the reports must
 * choose the period by date. Most checks read grid cells through num() and compare them as
 * BigDecimal.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost.Result;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class IaLedgerReportTest {
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_AMTPrecision','2'), ('U3_ST_PricePrecision','4');"
			+ "insert into CM_Unit (cGUID, cName) values ('u1','pcs');"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, cSpec, cUnitGUID, iPrecision) values ('m1','M01','Bolt','M8','u1',2), ('m2','M02','Nut',null,'u1',0), ('m3','M03','Washer',null,'u1',3);"
			+ "insert into CM_Storehouse (cGUID, cCode, cName) values ('s1','S1','Main'), ('s2','S2','East');"
			// ledger rows as the posting writes them (period 0/0, the bill's date); s1/m1 has 2/20 from January and 5/50 in March
			+ "insert into IA_SubsidiaryLedger (cGUID, iYear, iMonth, dDate, cStoreGUID, cMatGUID, iRSFlag, iInQTY, iInAMT, iOutQTY, iOutAMT) values"
			+ " ('l1',0,0,'2026-01-20','s1','m1',1,2,20,null,null), ('l2',0,0,'2026-02-03','s1','m1',1,10,100,null,null), ('l3',0,0,'2026-02-10','s1','m1',0,null,null,4,40),"
			+ " ('l4',0,0,'2026-02-05','s2','m1',1,2.5,30,null,null), ('l5',0,0,'2026-02-06','s1','m2',1,8,16,null,null), ('l6',0,0,'2026-02-07','s1','m2',0,null,null,8,16),"
			+ " ('l7',0,0,'2026-03-02','s1','m1',1,5,50,null,null);"
			+ "insert into IA_AssistantLedger (cGUID, iSplitNum, cStoreGUID, cMatGUID, cInVouCode, dInDate, iInQTY, iInAMT, cOutVouCode, iOutQTY, iOutAMT) values"
			+ " ('as1',1,'s1','m1','PI-1','2026-02-03',4,40,'SO-1',4,40), ('as2',2,'s1','m1','PI-1','2026-02-03',1.5,15,null,null,null), ('as3',3,'s2','m3','PI-9','2026-02-04',2,10,null,null,null);"
			+ "insert into CM_FormatConfig (cGUID, cFormID, cPKID, iNumber, cItemGUID, cItemName, cItemVName, iVisible) values"
			+ " ('f1','test_format','u1',1,'cMatCode','Code','Item code',1), ('f2','test_format','u1',2,'iAMT','Amount','Amount',0);";

	/**
	 * The cell is read through toString, so numbers of any type or string cells work. Callers use
	 * compareTo, so "110" and "110.00" count as equal.
	 */
	static BigDecimal num(List<?> rows, int i, String col) {
		return new BigDecimal(((Map<?, ?>) rows.get(i)).get(col).toString());
	}

	@Test
	void generalLedgerWithSubtotalAndTotal() throws Exception {
		Result r = new HostRun(DATA).put("iYear", "2026").put("iMonth", "2").action(IaReportGeneralAccPlugin.class, "filter");
		List<?> grid = (List<?>) r.form.getWidgetValues().get("grid");
		// Three store/material rows, then the subtotal and total rows.
		assertEquals(5, grid.size());
		assertEquals("小计", ((Map<?, ?>) grid.get(3)).get("GRID_COLUMNNUM"));
		assertEquals("合计", ((Map<?, ?>) grid.get(4)).get("GRID_COLUMNNUM"));
		for (int i = 3; i <= 4; i++) {
			// In quantity 20.5 = 10 + 8 + 2.5 from the three period in-rows. Amount 110 = 80 for
			// s1/m1 + 0 for s1/m2 + 30 for s2/m1.
			assertEquals(0, new BigDecimal("20.5").compareTo(num(grid, i, "iInQTY")));
			assertEquals(0, new BigDecimal("110").compareTo(num(grid, i, "iAMT")));
			// The summary rows carry precision 2 as a short.
			assertEquals((short) 2, ((Map<?, ?>) grid.get(i)).get("iPrecision"));
		}
		// Row 1 is s2/m1: 30 / 2.5 = 12.
		assertEquals(0, new BigDecimal("12").compareTo(num(grid, 1, "iInUnitPrice")));
		assertEquals(0, new BigDecimal("4").compareTo(num(grid, 0, "iOutQTY")));
		// Row 0 is s1/m1: the earlier 2 + 10 in - 4 out = 8. The later 5-unit row l7 is left out.
		assertEquals(0, new BigDecimal("8").compareTo(num(grid, 0, "iQTY")));
	}

	@Test
	void gridColumnsFromTheUsersFormatOrTheDefault() throws Exception {
		// A grid value is put so the format action has a grid to build the header for.
		HostRun own = new HostRun(DATA).put("grid", List.of(Map.of("cMatCode", "M01")));
		String header = own.action(IaReportGeneralAccPlugin.class, "format").form.getLog().get(0);
		// The header uses the saved cItemVName "Item code" for cMatCode, shown and read-only. iAMT
		// has iVisible 0 and ends up hidden, with type nro.
		assertTrue(header.contains("header[cMatCode(Item code hidden=false type=ro), iAMT(Amount"), header);
		assertTrue(header.endsWith("hidden=true type=nro)]"));
		// With no saved format, the assistant ledger's default columns are used, and cInName is
		// hidden there.
		assertTrue(new HostRun(DATA, "delete from CM_FormatConfig").action(IaReportAssistantAccPlugin.class, "format").form.getLog().get(0).contains("cInName(入库仓库 hidden=true"));
	}

	@Test
	void assistantLedgerOfTheChosenOrFirstMaterial() throws Exception {
		Result first = new HostRun(DATA).action(IaReportAssistantAccPlugin.class, "load");
		// With no material chosen, m1 is picked, and its spec and unit name fill the header
		// widgets.
		assertTrue(first.form.getLog().containsAll(List.of("widget cMatGUID = m1", "widget cSpec = M8", "widget cUnit = pcs")));
		List<?> grid = (List<?>) first.form.getWidgetValues().get("grid");
		// m1 has two lots in store s1: as1, which is used up, and as2, which is still open.
		assertEquals(2, grid.size());
		// Quantities come back as strings at the material's precision, 2 for m1, so 1.5 shows as
		// "1.50".
		assertEquals("1.50", ((Map<?, ?>) grid.get(1)).get("iInQTY"));
		assertEquals("Main", ((Map<?, ?>) grid.get(0)).get("cOutName"));
		Result m3 = new HostRun(DATA).put("cMatGUID", "m3").action(IaReportAssistantAccPlugin.class, "cMatGUIDChangeEvent");
		// m3's precision is 3, so its lot quantity 2 shows as "2.000".
		assertEquals("2.000", ((Map<?, ?>) ((List<?>) m3.form.getWidgetValues().get("grid")).get(0)).get("iInQTY"));
		// a material without lots: header cleared, empty grid
		assertTrue(new HostRun(DATA).put("cMatGUID", "m2").action(IaReportAssistantAccPlugin.class, "filter").form.getLog().containsAll(List.of("widget cSpec = null", "widget grid = null")));
	}

	@Test
	void printsOfTheLedgers() throws Exception {
		Map<?, ?> gen = (Map<?, ?>) new HostRun(DATA).put("iYear", "2026").put("iMonth", "2").put("cStoreGUID", "s1").call(GeneralAccPrint.class, null).form.getReturn();
		List<?> rows = (List<?>) gen.get("data");
		// With store s1 only, the print has four rows.
		assertEquals(4, rows.size());
		// 116 = 100 + 16, the in amounts of m1 and m2 in s1 during the period.
		assertEquals(0, new BigDecimal("116").compareTo(num(rows, 3, "iInAMT")));
		Map<?, ?> asst = (Map<?, ?>) new HostRun(DATA).put("cMatGUID", "m1").call(AssistanAccPrint.class, null).form.getReturn();
		assertEquals("4.00", ((Map<?, ?>) ((List<?>) asst.get("data")).get(0)).get("iOutQTY"));
		// m2 has no lots, so the print map has no data.
		assertNull(((Map<?, ?>) new HostRun(DATA).put("cMatGUID", "m2").call(AssistanAccPrint.class, null).form.getReturn()).get("data"));
	}
}
