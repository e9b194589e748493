/*
 * Runs OutPutInvDynamicGridPlugin with SetCurrUserPlugin mounted and compares the rows it leaves
 * in the list widget. grid merges default and extra properties and reads that widget; cols
 * flattens chosen columns to one string per row. The tests cover sorting by formatList, group
 * subtotals with a total, paged groups kept in a FormatTemp work table, and when the total row
 * appears.
 */
package com.meltavan.a3.ftc.tax.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.ftc.tax.plugin.SetCurrUserPlugin;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class OutPutInvGridTest {
	/**
	 * h1 also exists for u2 and h2 also with src 1; lines l1 and l2 belong to h1, l3 to h2.
	 */
	static final String DATA = "insert into CM_Unit (cGUID, cName) values ('u1', '个'), ('u2', '箱');"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, cSpec, cUnitGUID, iPrecision) values ('m1', 'M001', '键盘', 'K1', 'u1', 2), ('m2', 'M002', '螺丝', 'S5', 'u2', 0);"
			+ "insert into TMP_A3_OutputVATInvoice (cGUID, user_cguid, src, dInvoiceDate, cCode, cInvoiceCode, cCustName, iDataSource) values"
			+ " ('h1', 'u1', 0, '2026-03-05', '3100', '00000001', '甲公司', 1), ('h2', 'u1', 0, '2026-03-12', '3100', '00000002', '乙公司', 3),"
			+ " ('h1', 'u2', 0, '2026-03-05', '3100', '00000001', '甲公司', 1), ('h2', 'u1', 1, '2026-03-12', '3100', '00000002', '乙公司', 3);"
			+ "insert into TX_OutputVATInvoiceLine (cGUID, cHeadGUID, iNumber, cMatGUID, cMatCode, cMatName, iQTY, iAMT, iTax, iTotal) values"
			+ " ('l1', 'h1', 1, 'm1', 'M001', '键盘', 2, 200, 26, 226), ('l2', 'h1', 2, 'm2', 'M002', '螺丝', 10, 100, 13, 113), ('l3', 'h2', 1, 'm1', 'M001', '键盘', 1, 100, 13, 113);";

	// the detail report grid as its form gives it, SetCurrUserPlugin mounted; extra properties and bus values in pairs
	private static List<Map<String, Object>> grid(AbstractForm form, DataMsgBus bus, String... props) throws Exception {
		// Defaults for every call; a props pair with the same key replaces one.
		Map<String, String> p = new HashMap<String, String>(Map.of("dataSqlId", "ftc_a3tax_report_outputVATInvoice_detail_form.search", "gridName", "list", "hjCol", "iAMT,iTax,iTotal"));
		for (int i = 0; i < props.length; i += 2) {
			p.put(props[i], props[i + 1]);
		}
		ExampleHost.MOUNTS.add(SetCurrUserPlugin.class.getName());
		return (List<Map<String, Object>>) ExampleHost.invoke(OutPutInvDynamicGridPlugin.class.getName(), null, p, form, bus).form.getWidgetValues().get("list");
	}

	// the rows' columns, a row a string; a total row's label stands for its cGUID
	private static String cols(List<Map<String, Object>> rows, String... cols) {
		List<String> out = new ArrayList<String>();
		for (Map<String, Object> r : rows) {
			StringBuilder sb = new StringBuilder();
			for (String c : cols) {
				// Total rows have no cGUID; their label in GRID_COLUMNNUM is printed instead.
				Object v = "cGUID".equals(c) && r.get(c) == null && r.get("GRID_COLUMNNUM") != null ? r.get("GRID_COLUMNNUM") : r.get(c);
				// Decimals lose trailing zeros, so 200.000000 prints as 200; formatted values
				// arrive as strings and stay as they are.
				sb.append(sb.length() == 0 ? "" : " ").append(v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString() : v);
			}
			out.add(sb.toString());
		}
		return out.toString();
	}

	@Test
	void detailRowsOfTheUsersInvoicesInTheOrderAsked() throws Exception {
		new HostRun(DATA);
		// Three rows, not five: the u2 copy of h1 and the src 1 copy of h2 add no duplicate lines.
		assertEquals("[l1 200, l2 100, l3 100]", cols(grid(new AbstractForm("t"), new DataMsgBus()), "cGUID", "iAMT"));
		DataMsgBus bus = new DataMsgBus();
		bus.put("formatList", List.of(Map.of("cItemGUID", "iAMT", "cSort", "desc"), Map.of("cItemGUID", "cMatCode", "cSort", "desc")));
		// Descending iAMT puts l1 first; the tie at 100 goes by descending cMatCode, M002 (l2)
		// before M001 (l3).
		assertEquals("[l1 200, l2 100, l3 100]", cols(grid(new AbstractForm("t"), bus), "cGUID", "iAMT"));
		bus.put("formatList", List.of(Map.of("cItemGUID", "cMatCode", "cSort", "asc"), Map.of("cItemGUID", "iAMT", "cSort", "asc")));
		// Ascending cMatCode puts M001's l3 100 and l1 200 before M002, iAMT ordering within it.
		assertEquals("[l3 100, l1 200, l2 100]", cols(grid(new AbstractForm("t"), bus), "cGUID", "iAMT"));
	}

	@Test
	void groupsGetSubtotalsAndATotal() throws Exception {
		new HostRun(DATA);
		DataMsgBus bus = new DataMsgBus();
		bus.put("iCollectCols", "cMatCode");
		// M001's lines merge into one row of 200 + 100 = 300; each subtotal keeps only label,
		// amount and precision.
		assertEquals("[M001 m1 300 个 2, 小计 null 300 null 2, M002 m2 100 箱 0, 小计 null 100 null 0, 合计 null 400 null 2]",
				cols(grid(new AbstractForm("t"), bus), "cMatCode", "cMatGUID", "iAMT", "cMUnitName", "iPrecision"));
		bus = new DataMsgBus();
		bus.put("iCollectCols", "cCustName");
		// With hjType subtotal the detail lines stay, and a subtotal labelled in the group column
		// follows each customer: 100, then 200 + 100 = 300, then 400 in all.
		assertEquals("[l3 乙公司 100, null 小计 100, l1 甲公司 200, l2 甲公司 100, null 小计 300, null 合计 400]",
				cols(grid(new AbstractForm("t"), bus, "hjType", "subtotal"), "cGUID", "cCustName", "iAMT"));
	}

	@Test
	void pagedGroupsAreKeptInAWorkTableAndOldOnesDropped() throws Exception {
		// An old work table exists beforehand, so the paged run must drop it.
		new HostRun(DATA, "create table dbo.FormatTemp10000000000000000 (cGUID varchar(18))");
		AbstractForm paged = new AbstractForm("t");
		Grid g = new Grid();
		g.setHasPage(true);
		paged.putWidget("list", g);
		DataMsgBus bus = new DataMsgBus();
		bus.put("iCollectCols", "cMatCode");
		bus.setControlInfo("pt_control_pagesize", 3);
		// Page size 3 counts subtotal and total rows, so the five grouped rows split three and
		// two.
		assertEquals("[M001 300, 小计 300, M002 100]", cols(grid(paged, bus), "cMatCode", "iAMT"));
		bus.put("pt_control_currentpage", 2);
		bus.setControlInfo("pt_control_currentpage", 2);
		assertEquals("[小计 100, 合计 400]", cols(grid(paged, bus), "cMatCode", "iAMT"));
		// Both calls share one bus and so one cSearchFlag; only that work table is left.
		assertEquals("[{TABLE_NAME=FormatTemp" + bus.getString("cSearchFlag") + "}]",
				HostRun.rows("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_NAME like 'FormatTemp%'").toString());
	}

	@Test
	void printAndTheLastPageGetTheTotalRow() throws Exception {
		new HostRun(DATA);
		DataMsgBus bus = new DataMsgBus();
		bus.setControlInfo("pt_control_printcolname", "cMatName,iAMT");
		List<Map<String, Object>> rows = grid(new AbstractForm("t"), bus, "sum", "iAMT,iTotal", "accuracy", "iAMT:2", "format", "iAMT:#,##0.00");
		// A print column list returns every row with the total at once; iAMT follows its format,
		// while iTotal sums 226 + 113 + 113 = 452.
		assertEquals("[l1 200.00 226, l2 100.00 113, l3 100.00 113, 合计 400.00 452]", cols(rows, "cGUID", "iAMT", "iTotal"));
		AbstractForm paged = new AbstractForm("t");
		Grid g = new Grid();
		g.setHasPage(true);
		paged.putWidget("list", g);
		for (int page = 1; page <= 2; page++) {
			bus = new DataMsgBus();
			bus.setControlInfo("pt_control_pagesize", 2);
			bus.setControlInfo("pt_control_currentpage", page);
			// The total row appears only on the last page, yet sums all lines: 200 + 100 + 100 =
			// 400.
			assertEquals(page == 1 ? "[l1 200, l2 100]" : "[l3 100, 合计 400]", cols(grid(paged, bus, "sum", "iAMT,iTotal"), "cGUID", "iAMT"));
		}
	}
}
