/*
 * Seeds a host with DATA through HostRun, then drives the output VAT invoice plugins one action at
 * a time and checks what they send on the bus, write to the form or leave in the tables. The run
 * helper passes a plugin class, an action, form id "t", properties and alternating field/value
 * pairs to HostRun.invoke, and row builds grid rows the same way. The invoicing-system tests build
 * text records with rec, head and line and feed them to SaveKPDetailPlugin in one or two chunks.
 * Each test starts with new HostRun(DATA) before its calls.
 */
package com.meltavan.a3.ftc.tax.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.ftc.tax.fetcher.OutPutInvMaterialFetcher;
import com.meltavan.platform.example.BookkeepingService;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OutputInvoiceTest {
	/**
	 * The assertions below depend on these seed rows: price precision 4 and amount precision 2,
	 * and a user info notelabel of acct=demo01. M001 has tax rate 13 and precision 2, while M002
	 * has a null tax rate and precision 0. Headers h1 (source 1) and h2 (source 3) sit under code
	 * 3100, and h5 and h6 sit under 3200; h6 already has line l9 and h5 has no lines.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue, notelabel) values ('A3_FTC_Tax_PricePrecision', '4', null), ('U3_ST_AMTPrecision', '2', null),"
			+ " ('A3_FTC_Tax_UserInfo', '', 'acct=demo01');"
			+ "insert into CM_Unit (cGUID, cName) values ('u1', '个');"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, cSpec, cUnitGUID, iTaxRate, iPrecision) values ('m1', 'M001', '键盘', 'K1', 'u1', 13, 2),"
			+ " ('m2', 'M002', '螺丝', 'S5', 'u1', null, 0);"
			+ "insert into CM_Customer (cGUID, cName, cRegCode) values ('c1', '甲公司', '91310000A');"
			+ "insert into Co_ExUser (cGUID, cName) values ('x1', '张三');"
			+ "insert into TX_OutputVATInvoice (cGUID, cCode, cInvoiceCode, iDataSource) values ('h1', '3100', '00000001', 1), ('h2', '3100', '00000002', 3),"
			+ " ('h5', '3200', '00000123', 1), ('h6', '3200', '00000124', 1);"
			+ "insert into TX_OutputVATInvoiceLine (cGUID, cHeadGUID, iNumber, iDataSource) values ('l1', 'h1', 1, 1), ('l3', 'h2', 1, 3), ('l9', 'h6', 1, 1);";

	/**
	 * The second argument to HostRun.invoke is null on every call made through here, and values
	 * are alternating field names and values.
	 */
	private static Result run(Class<?> plugin, String action, Map<String, String> props, Object... values) throws Exception {
		return HostRun.invoke(plugin, null, action, "t", props, values);
	}

	/**
	 * An odd argument count fails on kv[i + 1], and a repeated key keeps its last value.
	 */
	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	void billSaveNumbersItsRowsAndSendsThePeriod() throws Exception {
		new HostRun(DATA);
		// The middle row has a null material code and the save drops it, so the list shrinks from
		// three rows to two and the M002 row moves to index 1.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(Arrays.asList(row("cMatCode", "M001", "iAMT", 50, "iTax", 6.5, "iTotal", 56.5, "iPrecision", 2),
				row("cMatCode", null), row("cMatCode", "M002", "iAMT", 20, "iTax", 2.6, "iTotal", 22.6, "iPrecision", 0)));
		Result r = run(OutPutBillConductor.class, "save", Map.of(), "dInvoiceDate", "2026-03-20", "cCode", "3100", "cInvoiceCode", "00000003", "list", list);
		// Year, month and tax month all come from dInvoiceDate 2026-03-20.
		assertEquals("{iYear=2026, iMonth=3, iTaxMonth=3}", r.bus.getSent().toString());
		assertEquals(2, list.size());
		// The M002 row is renumbered 2 and its discount columns copy iAMT, iTax and iTotal (20,
		// 2.6, 22.6). Its quantity precision follows its own iPrecision of 0, and both price
		// precisions take the seeded value 4.
		assertEquals("[2, 20, 2.6, 22.6, 0, 4, 4]", Arrays.asList(list.get(1).get("iNumber"), list.get(1).get("iAMT_discount"), list.get(1).get("iTax_discount"),
				list.get(1).get("iTotal_discount"), list.get(1).get("iQTYPrcs"), list.get(1).get("iPricePrcs"), list.get(1).get("iTaxPricePrcs")).toString());
	}

	@Test
	void billStopsOnATakenNumberNoRowsOrAMissingBill() throws Exception {
		new HostRun(DATA);
		// The pair 3100 + 00000001 is already used by h1, so a new bill with that pair is refused
		// with the duplicate message.
		assertEquals("发票代码+发票号码不允许重复。", run(OutPutBillConductor.class, "save", Map.of(), "dInvoiceDate", "2026-03-20", "cCode", "3100",
				"cInvoiceCode", "00000001", "list", new ArrayList<Object>()).error.getMessage());
		// Passing cGUID h1 makes this an edit of h1 itself, so the same pair is accepted.
		assertEquals(null, run(OutPutBillConductor.class, "save", Map.of(), "dInvoiceDate", "2026-03-20", "cCode", "3100", "cInvoiceCode", "00000001",
				"cGUID", "h1", "list", new ArrayList<Object>()).error);
		// With no list the save fails with the empty-list error code.
		assertEquals("ftc_a3tax_output_BILL_EMPTY_LIST_ERR", ((CodeException) run(OutPutBillConductor.class, "save", Map.of(), "dInvoiceDate", "2026-03-20",
				"cInvoiceCode", "00000009").error).getErrorCode());
		assertEquals(null, run(OutPutBillConductor.class, "preparemodify", Map.of(), "cGUID", "h1").error);
		// h9 is not seeded, so delete reports the no-bill code.
		assertEquals("ftc_a3tax_output.nobill", ((CodeException) run(OutPutBillConductor.class, "delete", Map.of(), "cGUID", "h9").error).getErrorCode());
	}

	@Test
	void formAndLookupsFillTheInvoice() throws Exception {
		new HostRun(DATA);
		// The page bus gets iPrecision 2; of the seeded precisions only U3_ST_AMTPrecision holds
		// 2.
		assertEquals("{iPrecision=2}", run(OutPutFormCreatePlugin.class, null, Map.of()).form.getPageBus().toString());
		Map<String, String> props = Map.of("sqlid", "ftc_a3tax_outputVATInvoice_form.getMaterial", "promptid", "ftc_a3tax_outputVATInvoice_form.matPrompt");
		DataMsgBus bus = new DataMsgBus();
		bus.put("cMatCode", "M002");
		bus.put("rowName", "r1");
		// The fetcher answers with a client script string rather than values. For M002 it sets the
		// row's iQTY accuracy to the material's precision 0 and writes m2 into cMatGUID.
		String script = (String) ExampleHost.invoke(OutPutInvMaterialFetcher.class.getName(), "getSingleReferContent", props, new AbstractForm("t"), bus).returned;
		assertEquals(true, script.contains("setCellAccuracy('r1','iQTY','0');PT.wid('command').setCellValue('r1','cMatGUID','m2')"));
		// M002's tax rate is null in the seed and comes out as 0.
		assertEquals(true, script.contains("setCellValue('r1','iTaxRate','0')"));
		bus.put("cMatCode", "M404");
		// An unknown material code returns null instead of a script.
		assertEquals(null, ExampleHost.invoke(OutPutInvMaterialFetcher.class.getName(), "getSingleReferContent", props, new AbstractForm("t"), bus).returned);
		// Both customer plugins fill the name and tax number from CM_Customer c1's cName and
		// cRegCode through the Custsqlid query.
		for (Class<?> c : new Class<?>[] { UpdateCustNoPlugin.class, OutPutUpdateCustNoPlugin.class }) {
			assertEquals("{cCustName=甲公司, cCustTaxNo=91310000A}", run(c, null, Map.of("Custsqlid", "ftc_a3tax_outputVATInvoice_form.getCustomer"), "cCustGUID", "c1")
					.form.getWidgetValues().toString());
		}
	}

	// a page record: key:value pairs joined as the invoicing system's page sends them
	private static String rec(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// The first pair gets no leading separator, so head and line records start directly
			// with their first key.
			sb.append(i == 0 ? "" : "!aisinoa3!").append(kv[i]).append(":aisinoa3:").append(kv[i + 1]);
		}
		return sb.toString();
	}

	/**
	 * Header record under code 3200. Several fields carry the text null: cPayee comes back as a
	 * null column and cRemark as an empty string, as the header assertion below shows.
	 */
	private static String head(String no, String creator) {
		return rec("cCode", "3200", "cInvoiceCode", no, "iList", "true", "iRepair", "false", "iPrint", "false", "cRemark", "null", "cSaBillCode", "null",
				"cCreator", creator, "cChecker", "张三", "cPayee", "null");
	}

	/**
	 * Detail record at a 0.13 rate under code 3200. taxFlag marks the price as tax-inclusive, kind
	 * is 3 for goods and 4 for discount rows in these tests, and qty or price may be the text
	 * null, as on discount rows.
	 */
	private static String line(String no, String seq, String kind, String taxFlag, String amt, String tax, String code, String name, String qty, String price) {
		return rec("含税价标志", taxFlag, "发票行性质", kind, "税率", "0.13", "类别代码", "3200", "发票号码", no, "发票种类", "c", "发票明细序号", seq, "金额", amt, "税额", tax,
				"商品编号", code, "商品名称", name, "规格型号", "null", "计量单位", "null", "数量", qty, "单价", price);
	}

	@Test
	void aTaxInclusivePriceWithoutDecimalsKeepsItsNetPrice() throws Exception {
		new HostRun(DATA);
		// The header block and the line block are joined by a separator different from the one
		// between records.
		String all = head("123", "admin") + "#aisinoa3#" + line("123", "1", "3", "true", "8.85", "1.15", "M001", "键盘", "1", "10");
		// kpMainInfo lists cCode followed by the invoice number, so 320000000123 is 3200 +
		// 00000123, which points at seeded header h5.
		run(SaveKPDetailPlugin.class, null, Map.of(), "allDatas", all, "endFlag", "1", "kpMainInfo", "320000000123;&");
		// A tax-inclusive price of 10 at 13% gives a stored net price of 10 / 1.13 = 8.8495575…,
		// rounded to six places as 8.849558.
		assertEquals("[{iPrice=8.849558, iPricePrcs=9}]", HostRun.rows("select iPrice, iPricePrcs from TX_OutputVATInvoiceLine where cHeadGUID = 'h5'").toString());
	}

	@Test
	void invoicingDetailsAreSavedOnTheLastChunkWithTheirDiscounts() throws Exception {
		new HostRun(DATA);
		String all = head("123", "admin") + "&aisinoa3&" + head("124", "李四") + "&aisinoa3&" + head("125", "admin") + "#aisinoa3#"
				+ String.join("&aisinoa3&", line("123", "1", "3", "false", "200", "26", "M001", "键盘", "2", "100"),
						line("123", "2", "4", "false", "-20", "-2.6", "null", "折扣(10%)", "null", "null"),
						line("124", "1", "3", "true", "300", "39", "M002", "螺丝", "3", "113"), line("124", "2", "3", "false", "100", "13", "M001", "键盘", "1", "100"),
						line("124", "3", "4", "false", "-40", "-5.2", "null", "折扣行数2(10%)", "null", "null"), line("125", "1", "0", "false", "50", "6.5", "M001", "键盘", "1", "50"));
		// 123 is new, 124 was issued again (its old line goes); 125 is neither, so it is left
		String keys = "320000000123;&320000000124;";
		// The first 300 characters cut the text at an arbitrary point. With endFlag 0 nothing is
		// written yet, as the empty line query for h5 shows.
		run(SaveKPDetailPlugin.class, null, Map.of(), "allDatas", all.substring(0, 300), "endFlag", "0", "kpMainInfo", keys);
		assertEquals("[]", HostRun.rows("select cGUID from TX_OutputVATInvoiceLine where cHeadGUID = 'h5'").toString());
		// endFlag 1 delivers the rest, and the text from both calls is saved together; h6's seeded
		// line l9 is replaced by the three new lines.
		run(SaveKPDetailPlugin.class, null, Map.of(), "allDatas", all.substring(300), "endFlag", "1", "kpMainInfo", keys);
		// iList true becomes 1, and checker 张三 is stored as Co_ExUser x1. Creator admin is kept as
		// text, while 李四 on h6 is stored as null.
		assertEquals("[{cGUID=h5, iList=1, cCreator=admin, cChecker=x1, cPayee=null, cRemark=}, {cGUID=h6, iList=1, cCreator=null, cChecker=x1, cPayee=null, cRemark=}]",
				HostRun.rows("select cGUID, iList, cCreator, cChecker, cPayee, cRemark from TX_OutputVATInvoice where cCode = '3200' order by cGUID").toString());
		// Prices are derived per line; for example, 124's first row is tax-inclusive at 113 with
		// amount 300 for 3 units, giving net 100. A discount row keeps only its negative total and
		// lowers the discounted columns of the rows it covers. On h5 that gives 200 - 20 = 180 and
		// 26 - 2.6 = 23.4. On h6 the -40 is spread at 10% per row: 300 → 270 and 100 → 90, with
		// tax 39 → 35.1 and 13 → 11.7.
		assertEquals("[{cHeadGUID=h5, iNumber=1, cMatGUID=m1, iPrice=100.000000, iTaxPrice=113.000000, iTotal=226.000000, iAMT_discount=180.000000, iTax_discount=23.400000, iTotal_discount=203.400000},"
				+ " {cHeadGUID=h5, iNumber=2, cMatGUID=null, iPrice=null, iTaxPrice=null, iTotal=-22.600000, iAMT_discount=null, iTax_discount=null, iTotal_discount=null},"
				+ " {cHeadGUID=h6, iNumber=1, cMatGUID=m2, iPrice=100.000000, iTaxPrice=113.000000, iTotal=339.000000, iAMT_discount=270.000000, iTax_discount=35.100000, iTotal_discount=305.100000},"
				+ " {cHeadGUID=h6, iNumber=2, cMatGUID=m1, iPrice=100.000000, iTaxPrice=113.000000, iTotal=113.000000, iAMT_discount=90.000000, iTax_discount=11.700000, iTotal_discount=101.700000},"
				+ " {cHeadGUID=h6, iNumber=3, cMatGUID=null, iPrice=null, iTaxPrice=null, iTotal=-45.200000, iAMT_discount=null, iTax_discount=null, iTotal_discount=null}]",
				HostRun.rows("select cHeadGUID, iNumber, cMatGUID, iPrice, iTaxPrice, iTotal, iAMT_discount, iTax_discount, iTotal_discount from TX_OutputVATInvoiceLine"
						+ " where cHeadGUID in ('h5', 'h6') order by cHeadGUID, iNumber").toString());
	}

	@Test
	void deleteAllRemovesTheInvoicesOfOneSource() throws Exception {
		new HostRun(DATA);
		// The import flag removes the one invoice with iDataSource 3 (h2) and returns the count 1.
		assertEquals("1", run(DeleteAllInvsPlugin.class, null, Map.of(), "flag", "import").form.getReturn());
		// Flag 2 matches nothing and returns 0. Line l3 of h2 has gone, while l1 and l9 stay.
		assertEquals("0", run(DeleteAllInvsPlugin.class, null, Map.of(), "flag", "2").form.getReturn());
		assertEquals("[{cGUID=l1}, {cGUID=l9}]", HostRun.rows("select cGUID from TX_OutputVATInvoiceLine order by cGUID").toString());
		// KP removes the three source-1 invoices h1, h5 and h6, leaving the header table empty.
		assertEquals("3", run(DeleteAllInvsPlugin.class, null, Map.of(), "flag", "KP").form.getReturn());
		assertEquals("[]", HostRun.rows("select cGUID from TX_OutputVATInvoice").toString());
	}

	@Test
	void keyFileAuthorisesTheUpload(@TempDir Path dir) throws Exception {
		new HostRun(DATA);
		// Before any import, realvalue is empty but notelabel holds acct=demo01, and the widget
		// shows the authorised caption.
		assertEquals("[widget keyName = 已授权]", run(LoadKeyNamePlugin.class, null, Map.of()).form.getLog().toString());
		File key = Files.writeString(dir.resolve("tax.key"), "user=demo01&key=7f3a\nmore\n").toFile();
		// The import keeps only the first line of the key file as notelabel and stores the file
		// name as realvalue; the second line is dropped.
		assertEquals("[widget keyName = tax.key]", run(ImportKeyPlugin.class, null, Map.of(), "f1", Map.of("tax.key", key)).form.getLog().toString());
		assertEquals("[{notelabel=user=demo01&key=7f3a, realvalue=tax.key}]", HostRun.rows("select notelabel, realvalue from PT_Csgl where code = 'A3_FTC_Tax_UserInfo'").toString());
		// Once a file name is stored, the widget shows it instead of the caption.
		assertEquals("[widget keyName = tax.key]", run(LoadKeyNamePlugin.class, null, Map.of()).form.getLog().toString());
		new HostRun(DATA).sql("update PT_Csgl set notelabel = '' where code = 'A3_FTC_Tax_UserInfo'");
		// With notelabel emptied and realvalue empty, the widget shows the unauthorised caption.
		assertEquals("[widget keyName = 未授权]", run(LoadKeyNamePlugin.class, null, Map.of()).form.getLog().toString());
	}

	@Test
	void loginOpensTheBookkeepingSiteWhenItsServiceAnswers() throws Exception {
		// Local service whose URL is stored under A3_FTC_Tax_A6URL on the next line.
		BookkeepingService service = BookkeepingService.start(0);
		new HostRun(DATA).sql("insert into PT_Csgl (code, realvalue) values ('A3_FTC_Tax_A6URL', '" + service.getUrl() + "')");
		// loginInDZ appends the login form id and the acct value from the seeded notelabel to the
		// stored URL.
		assertEquals("[command: open window: " + service.getUrl() + "/pt/canvas?formid=common_fromA3Tax_login_form&acct=demo01]",
				run(LoginInDZKJLocal.class, "loginInDZ", Map.of()).form.getLog().toString());
		// testLoginIn uses the A6Url value it is given rather than the stored URL, and closes the
		// modal before opening the init form.
		assertEquals("[js: PT.closeModal();, command: open window: http://a6/pt/canvas?formid=common_initA6Url_form]",
				run(LoginInDZKJLocal.class, "testLoginIn", Map.of(), "A6Url", "http://a6").form.getLog().toString());
		service.stop();
		// With the service stopped, the call fails with the connection-timeout message.
		assertEquals(true, run(LoginInDZKJLocal.class, "loginInDZ", Map.of()).error.getMessage().startsWith("连接超时"));
		new HostRun(DATA).sql("update PT_Csgl set notelabel = null where code = 'A3_FTC_Tax_UserInfo'");
		// A null notelabel is refused with the permission message.
		assertEquals("对不起，您没有权限访问此功能！请确认是否正确导入授权文件。", run(LoginInDZKJLocal.class, "loginInDZ", Map.of()).error.getMessage());
	}
}
