/*
 * Checks the output VAT statistics form. TmpQryPlugin copies a user's invoices for a date range
 * into TMP_A3_OutputVATInvoice, and TaxOutputInvStatisticsDynamicGridPlugin groups rows into the
 * list grid by a layout number. DynShowPlugin turns CM_FormatConfig rows and the layout into
 * column-hiding commands, and GetCguidAndDataSource looks up an invoice by code and number.
 * statisticsPerLayout calls fill for the form before it reads the grid.
 */
package com.meltavan.a3.ftc.tax.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import java.util.Arrays;
import java.util.Map;
import org.junit.jupiter.api.Test;

class OutputStatisticsTest {
	/**
	 * Two invoices in March 2026: h1 for c1 (area E) has M001 ×2 at 200 and M002 ×10 at 100, and
	 * h2 for c2 (area N) has M001 ×1 at 100. Format rows f1 and f2 have cPKID u1; f3 has u2.
	 */
	static final String DATA = "insert into CM_Unit (cGUID, cName) values ('u1', '个'), ('u2', '箱');"
			+ "insert into CM_MatClass (cGUID, cCode, cName) values ('mc1', '01', '电子'), ('mc2', '02', '五金');"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, cSpec, cUnitGUID, cMatCGUID) values ('m1', 'M001', '键盘', 'K1', 'u1', 'mc1'), ('m2', 'M002', '螺丝', 'S5', 'u2', 'mc2');"
			+ "insert into CM_CustomerClass (cGUID, cCode, cName) values ('cc1', 'C1', '批发');"
			+ "insert into CM_Area (cGUID, cCode, cName) values ('a1', 'E', '华东'), ('a2', 'N', '华北');"
			+ "insert into CM_Customer (cGUID, cName, cClassGUID, cAreaID) values ('c1', '甲公司', 'cc1', 'a1'), ('c2', '乙公司', 'cc1', 'a2');"
			+ "insert into TX_OutputVATInvoice (cGUID, dInvoiceDate, cCode, cInvoiceCode, cCustGUID, cCustName, cCustTaxNo, iNTaxAmount, iDataSource) values"
			+ " ('h1', '2026-03-05', '3100', '00000001', 'c1', '甲公司', 'A', 300, 1), ('h2', '2026-03-12', '3100', '00000002', 'c2', '乙公司', 'B', 100, 3);"
			+ "insert into TX_OutputVATInvoiceLine (cGUID, cHeadGUID, iNumber, cMatGUID, cMatName, cSpec, cUnitName, iQTY, iAMT_discount, iTax_discount, iTotal_discount) values"
			+ " ('l1', 'h1', 1, 'm1', '键盘', 'K1', '个', 2, 200, 26, 226), ('l2', 'h1', 2, 'm2', '螺丝', 'S5', '箱', 10, 100, 13, 113),"
			+ " ('l3', 'h2', 1, 'm1', '键盘', 'K1', '个', 1, 100, 13, 113);"
			+ "insert into CM_FormatConfig (cGUID, cFormID, cPKID, cItemGUID, iVisible, iNumber) values"
			+ " ('f1', 'ftc_a3tax_report_outputVATInvStatisticsMatFormat_form', 'u1', 'iTax', 0, 1), ('f2', 'ftc_a3tax_report_outputVATInvStatisticsMatFormat_form', 'u1', 'cCusName', 1, 2),"
			+ " ('f3', 'ftc_a3tax_report_outputVATInvStatisticsMatFormat_form', 'u2', 'iAMT', 0, 1);";
	static final String FORM = "ftc_a3tax_report_outputVATInvStatistics_form";

	/**
	 * The action is always null here, and the form id varies, since temp rows are kept apart per
	 * form.
	 */
	private static Result run(Class<?> plugin, String form, Map<String, String> props, Object... values) throws Exception {
		return HostRun.invoke(plugin, null, null, form, props, values);
	}

	// the user's invoices of the period into the temp table, for the form
	private static void fill(String form, String from, String to) throws Exception {
		// The query id is the form id plus .tmpData, so each form supplies its own query.
		run(TmpQryPlugin.class, form, Map.of("tmp_sql", form + ".tmpData"), "dBeginDate", from, "dEndDate", to);
	}

	@Test
	void tempTableHoldsTheUsersLatestInvoicesPerForm() throws Exception {
		new HostRun(DATA);
		fill(FORM, "2026-03-01", "2026-03-31");
		// The detail form's rows are kept apart with src 0; only h2 is dated after 03-10.
		fill("ftc_a3tax_report_outputVATInvoice_detail_form", "2026-03-10", "2026-03-31");
		// A second fill of the same form by the same user replaces that user's src 1 rows. Only h1
		// falls in 03-01..03-06, so h2 drops out of u1's rows.
		fill(FORM, "2026-03-01", "2026-03-06");
		// A different user's fill of the same form leaves u1's rows in place.
		SecurityService.login("u2", "u2", null);
		fill(FORM, "2026-03-01", "2026-03-31");
		assertEquals("[{user_cguid=u1, src=0, cGUID=h2, cCustName=乙公司}, {user_cguid=u1, src=1, cGUID=h1, cCustName=甲公司},"
				+ " {user_cguid=u2, src=1, cGUID=h1, cCustName=甲公司}, {user_cguid=u2, src=1, cGUID=h2, cCustName=乙公司}]",
				HostRun.rows("select user_cguid, src, cGUID, cCustName from TMP_A3_OutputVATInvoice order by user_cguid, src, cGUID").toString());
	}

	@Test
	void statisticsPerLayout() throws Exception {
		new HostRun(DATA);
		fill(FORM, "2026-03-01", "2026-03-31");
		String[] expected = { "[{cGUID=乙公司B键盘K1, iMatQTY=1.00}, {cGUID=甲公司A螺丝S5, iMatQTY=10.00}, {cGUID=甲公司A键盘K1, iMatQTY=2.00}]",
				"[{cGUID=螺丝S5, iMatQTY=10.00}, {cGUID=键盘K1, iMatQTY=3.00}]", "[{cGUID=01, iMatQTY=3.00}, {cGUID=02, iMatQTY=10.00}]",
				"[{cGUID=乙公司B, iMatQTY=1.00}, {cGUID=甲公司A, iMatQTY=12.00}]", "[{cGUID=E, iMatQTY=12.00}, {cGUID=N, iMatQTY=1.00}]" };
		// Layouts 0 to 4 group by customer, tax number and material; by material; by material
		// class code; by customer; and by area code. cGUID holds the joined group key, for example
		// 甲公司A螺丝S5.
		for (int n = 0; n < 5; n++) {
			// SetCurrUserPlugin is mounted again before each run.
			ExampleHost.MOUNTS.add(SetCurrUserPlugin.class.getName());
			// accuracy gives two decimals to the listed columns only; iTax and iTotal keep six.
			Result r = run(TaxOutputInvStatisticsDynamicGridPlugin.class, FORM, Map.of("gridName", "list", "accuracy", "iMatQTY:2;iAvgPrice:2;iAMT:2"), "number", n);
			StringBuilder sb = new StringBuilder();
			for (Object o : (java.util.List<?>) r.form.getWidgetValues().get("list")) {
				Map<?, ?> m = (Map<?, ?>) o;
				sb.append(sb.length() == 0 ? "[" : ", ").append("{cGUID=" + m.get("cGUID") + ", iMatQTY=" + m.get("iMatQTY") + "}");
			}
			assertEquals(expected[n], sb.append("]").toString());
			if (n == 4) {
				// Area E is c1's invoice h1: 2 + 10 = 12 units, amount 200 + 100 = 300, average
				// price 300 / 12 = 25, tax 26 + 13 = 39 and total 339.
				assertEquals("{cGUID=E, cAreaCode=E, cAreaName=华东, iMatQTY=12.00, iAvgPrice=25.00, iAMT=300.00, iTax=39.000000, iTotal=339.000000}",
						((java.util.List<?>) r.form.getWidgetValues().get("list")).get(0).toString());
			}
		}
	}

	@Test
	void layoutColumnsAndTheInvoiceOfARow() throws Exception {
		new HostRun(DATA);
		// Layout 1 first applies u1's format rows, hiding iTax and showing cCusName, then hides
		// cCusName, cCustTaxNo and cMatClassCode. f3 belongs to u2 and gives no command.
		assertEquals("[command: grid list: setColumnHidden('iTax',true); setColumnHidden('cCusName',false); setColumnHidden('cCusName',true);"
				+ " setColumnHidden('cCustTaxNo',true); setColumnHidden('cMatClassCode',true);]", run(DynShowPlugin.class, FORM, Map.of(), "number", "1").form.getLog().toString());
		// Layout 0 issues the grid command with no column changes.
		assertEquals("[command: grid list:]", run(DynShowPlugin.class, FORM, Map.of(), "number", "0").form.getLog().toString());
		DataMsgBus bus = new DataMsgBus();
		bus.setNewAction("getCguid");
		bus.put("cCode", "3100");
		bus.put("cInvoiceCode", "00000002");
		// The return is cGUID and iDataSource, as strings, for the code and number pair.
		assertEquals("[h2, 3]", Arrays.toString((String[]) ExampleHost.invoke(GetCguidAndDataSource.class.getName(), null, Map.of(), new AbstractForm(FORM), bus).form.getReturn()));
		bus.put("cInvoiceCode", "00000404");
		// An unknown number returns null.
		assertEquals(null, ExampleHost.invoke(GetCguidAndDataSource.class.getName(), null, Map.of(), new AbstractForm(FORM), bus).form.getReturn());
	}
}
