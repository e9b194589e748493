/*
 * Tests the plug-ins that send invoice and cash data to a bookkeeping web service, export the same
 * data as zipped XML, and fill period widgets. Before each test a BookkeepingService is started
 * and its URL is stored as the A3_FTC_Tax_A6URL setting, and after each test the service is
 * stopped. The service keeps each request in order, so tests read the received tables and account
 * by request index.
 */
package com.meltavan.a3.ftc.tax.convertxml.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.BookkeepingService;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import java.io.File;
import java.util.Map;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UploadTest {
	/**
	 * The account is kept in notelabel while realvalue is empty. Invoices fall in month 3, cash
	 * statements in months 2 and 3, and bank statements exist only for account ba1. GL has a start
	 * period in CO_SysInit.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue, notelabel) values ('A3_FTC_Tax_UserInfo', '', 'acct=demo01');"
			+ "insert into TX_OutputVATInvoice (cGUID, dInvoiceDate, iYear, iMonth, cCode, cInvoiceCode, cCustName, iNTaxAmount, iTaxAmount) values"
			+ " ('h1', '2026-03-05', 2026, 3, '3100', '00000001', '甲公司', 300, 39), ('h2', '2026-03-12', 2026, 3, '3100', '00000002', '乙公司', 100, 13);"
			+ "insert into TX_OutputVATInvoiceLine (cGUID, cHeadGUID, iNumber, cMatName, iAMT, iTax) values ('l1', 'h1', 1, '键盘', 200, 26), ('l2', 'h1', 2, '螺丝', 100, 13), ('l3', 'h2', 1, '键盘', 100, 13);"
			+ "insert into TX_InputVATInvoice (cGUID, iYear, iMonth, cCode, cInvoiceCode, iNTaxAmount) values ('i1', 2026, 3, '4400', '00000077', 1000);"
			+ "insert into CA_CashStatement (cGUID, dDate, iYear, iMonth, cSummary, iDebitAMT, iCreditAMT) values ('cs1', '2026-02-10', 2026, 2, 'a', 500, 0),"
			+ " ('cs2', '2026-03-03', 2026, 3, 'b', 200, 0), ('cs3', '2026-03-09', 2026, 3, 'c', 0, 50);"
			+ "insert into CA_InitBankBookPara (cGUID, cBankAccGUID) values ('b1', 'ba1'), ('b2', 'ba2');"
			+ "insert into CA_CorpStatement (cGUID, cBankAccGUID, dDate, iYear, iMonth, iDebitAMT, iCreditAMT) values ('bs1', 'ba1', '2026-03-04', 2026, 3, 1000, 0),"
			+ " ('bs2', 'ba1', '2026-03-06', 2026, 3, 0, 300);"
			+ "insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth) values ('s1', 'GL', 2025, 7);";
	// the upload form's properties
	static final Map<String, String> UPLOAD = Map.of("info", "TX_OutputVATInvoice:a3tax_upload_form.getOutputVATInvoice;TX_OutputVATInvoiceLine:a3tax_upload_form.getOutputVATInvoiceLine",
			"tableName", "TX_OutputVATInvoice;TX_OutputVATInvoiceLine", "webService", "txInvoiceService.ws");

	/**
	 * The service for the current test; start replaces it and stop shuts it down.
	 */
	private BookkeepingService service;

	@BeforeEach
	void start() throws Exception {
		service = BookkeepingService.start(0);
		// The URL is inserted after DATA loads, so the setting points at this test's own service.
		new HostRun(DATA).sql("insert into PT_Csgl (code, realvalue) values ('A3_FTC_Tax_A6URL', '" + service.getUrl() + "')");
	}

	@AfterEach
	void stop() {
		service.stop();
	}

	private static Result run(Class<?> plugin, String action, Map<String, String> props, Object... values) throws Exception {
		// Passes the action, the form name t, the properties and alternating key/value pairs on to
		// HostRun.
		return HostRun.invoke(plugin, null, action, "t", props, values);
	}

	@Test
	void uploadSendsTheChosenInvoicesAndShowsTheAnswer() throws Exception {
		// With all=yes, both month-3 invoices and their three lines are sent, and the message is
		// the service's reply.
		assertEquals("[message: received entries: TX_OutputVATInvoice 2, TX_OutputVATInvoiceLine 3]",
				run(ImportXmlPlugin.class, null, UPLOAD, "iYear", "2026", "iMonth", "3", "all", "yes").form.getLog().toString());
		// With info=h1, only that invoice and its two lines are sent.
		assertEquals("[message: received entries: TX_OutputVATInvoice 1, TX_OutputVATInvoiceLine 2]",
				run(ImportXmlPlugin.class, null, UPLOAD, "iYear", "2026", "iMonth", "3", "info", "h1").form.getLog().toString());
		// Request 1 is the second upload; its second line row shows the sent columns, with amounts
		// at six decimals.
		assertEquals("{cGUID=h1, iNumber=2, cMatName=螺丝, iAMT=100.000000, iTax=13.000000}",
				service.getReceived().get(1).tables.get("TX_OutputVATInvoiceLine").get(1).toString());
		// The account string is the user-info setting's notelabel.
		assertEquals("acct=demo01", service.getReceived().get(1).account);
	}

	@Test
	void uploadStopsOnNoRowsNoAccountOrNoService() throws Exception {
		// Month 4 has no invoices, so the upload stops with the empty-result message.
		assertEquals("当前查询结果为空", run(ImportXmlPlugin.class, null, UPLOAD, "iYear", "2026", "iMonth", "4", "all", "yes").error.getMessage());
		service.stop();
		assertEquals("上传失败原因可能如下\n1、代账网址设置错误。\n2、代账服务器未启用。\n3、网络未连接上。\n请检查",
				run(ImportXmlPlugin.class, null, UPLOAD, "iYear", "2026", "iMonth", "3", "all", "yes").error.getMessage());
		// The service is still stopped here, yet the error is the account code, so the account is
		// checked before any connection.
		new HostRun(DATA).sql("update PT_Csgl set notelabel = '' where code = 'A3_FTC_Tax_UserInfo'");
		assertEquals("a3tax_upload.accout", ((CodeException) run(ImportXmlPlugin.class, null, UPLOAD, "iYear", "2026", "iMonth", "3", "all", "yes").error).getErrorCode());
	}

	@Test
	void guideChecksTheMonthAndUploadsEachCategory() throws Exception {
		// check passes when a chosen category has data in the month.
		assertEquals(null, run(ImportGuideXmlPlugin.class, "check", Map.of(), "iYear", "2026", "iMonth", "3", "output", "1").error);
		assertEquals("当前选择的数据范围所在月份查询数据为空",
				run(ImportGuideXmlPlugin.class, "check", Map.of(), "iYear", "2026", "iMonth", "4", "input", "1", "corp", "1").error.getMessage());
		// Each chosen category is its own upload, in the order input, output, cash, corp, and each
		// reply lands in its own result widget. The cash and bank uploads also send the bank-book
		// rows and a balance row.
		assertEquals("[widget inputresult = received entries: TX_InputVATInvoice 1, widget outputresult = received entries: TX_OutputVATInvoice 2,"
				+ " widget cashresult = received entries: CA_InitBankBookPara 2, CA_CashBalance 1, CA_CashStatement 2,"
				+ " widget corpresult = received entries: CA_InitBankBookPara 2, CA_BankBalance 1, CA_CorpStatement 2]",
				run(ImportGuideXmlPlugin.class, "importGuideXML", Map.of(), "iYear", "2026", "iMonth", "3", "iZeroFlag", "0", "input", "1", "output", "1",
						"cash", "1", "corp", "1").form.getLog().toString());
		// Request 2 is the cash upload. Its balance is debits minus credits up to month 3: 500 +
		// 200 - 50 = 650.
		assertEquals("[{cPeriod=202603, iBalance=650.000000}]", service.getReceived().get(2).tables.get("CA_CashBalance").toString());
		// zero balances go up only with the flag; a month without statements sends none
		run(ImportGuideXmlPlugin.class, "importGuideXML", Map.of(), "iYear", "2026", "iMonth", "3", "iZeroFlag", "1", "corp", "1");
		// Request 4 is this bank upload. Account ba1 gives 1000 - 300 = 700. Account ba2 has no
		// statements and is sent as 0 only because iZeroFlag is 1.
		assertEquals("[{cBankAccGUID=ba1, cPeriod=202603, iBalance=700.000000}, {cBankAccGUID=ba2, cPeriod=202603, iBalance=0}]",
				service.getReceived().get(4).tables.get("CA_BankBalance").toString());
		// Month 4 has no input invoices, so the widget is set empty and the call does not fail.
		assertEquals("[widget inputresult = ]", run(ImportGuideXmlPlugin.class, "importGuideXML", Map.of(), "iYear", "2026", "iMonth", "4", "input", "1").form.getLog().toString());
	}

	@Test
	void exportZipsTheDataAsXml() throws Exception {
		// Uses the same queries and tables as the upload, plus names for the zip and for the XML
		// entry inside it.
		Map<String, String> props = Map.of("info", UPLOAD.get("info"), "tableName", UPLOAD.get("tableName"), "zipName", "vatTestZip", "fileName", "vatTestXml", "fileType", "xml");
		Result r = run(ExportZipPlugin.class, null, props, "condition", "iMonth=3", "iYear", "2026", "info", "h2");
		File zip = (File) r.bus.getSent().get("download");
		try (ZipFile z = new ZipFile(zip)) {
			String xml = new String(z.getInputStream(z.getEntry("vatTestXml.xml")).readAllBytes(), "UTF-8");
			// Each row is written as key:value pairs joined by ';', on a line indented by four
			// tabs.
			assertEquals(true, xml.contains("\t\t\t\tcGUID:h2;iNumber:1;cMatName:键盘;iAMT:100.000000;iTax:13.000000\n"));
			// Two entries, which matches h2's one invoice row plus its one line row.
			assertEquals(2, xml.split("<entry>").length - 1);
		}
		// Removes the zip and the XML left in the temp folder so that later runs start without
		// them.
		zip.delete();
		new File(System.getProperty("java.io.tmpdir"), "vatTestXml.xml").delete();
		assertEquals("当前查询结果为空", run(ExportZipPlugin.class, null, props, "condition", "iMonth=5", "iYear", "2026", "all", "yes").error.getMessage());
	}

	@Test
	void periodWidgetsFromTheLoginDateOrTheSystemStart() throws Exception {
		// With loginPeriod 1, the widgets take the login date's year and month.
		SecurityService.login("u1", "u1", java.sql.Date.valueOf("2026-03-15"));
		Result r = ExampleHost.invoke(InitPeriodPlugin.class.getName(), null, Map.of("loginPeriod", "1", "year", "iYear", "period", "iMonth"), new AbstractForm("t"), new DataMsgBus());
		assertEquals("[widget iYear = 2026, widget iMonth = 3]", r.form.getLog().toString());
		// With sys GL, year and period come from that system's CO_SysInit row, and every name in a
		// comma list gets the same value.
		r = ExampleHost.invoke(InitPeriodPlugin.class.getName(), null, Map.of("sys", "GL", "year", "y1,y2", "period", "p1"), new AbstractForm("t"), new DataMsgBus());
		assertEquals("[widget y1 = 2025, widget y2 = 2025, widget p1 = 7]", r.form.getLog().toString());
		// CA has no CO_SysInit row, so the widgets fall back to the login date.
		r = ExampleHost.invoke(InitPeriodPlugin.class.getName(), null, Map.of("sys", "CA", "year", "y1", "period", "p1"), new AbstractForm("t"), new DataMsgBus());
		assertEquals("[widget y1 = 2026, widget p1 = 3]", r.form.getLog().toString());
	}
}
