/*
 * Tests the input VAT invoice plug-ins: save checks, supplier and tax-number lookup, imports from
 * certification XML, Excel and an auth-system string, list export, deletion and download. DATA
 * turns covering off (A3_FTC_Tax_InCover 'n'), defines three leaf periods and two suppliers, and
 * adds invoices i1 and i2, which share number 0001 under codes 3300 and 3301. Some tests turn
 * covering on with sql, after which an import replaces the invoice with the same number and code
 * instead of rejecting it.
 */
package com.meltavan.a3.ftc.tax.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.ftc.tax.TaxFiles;
import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipFile;
import jxl.Workbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InputInvoiceTest {
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('A3_FTC_Tax_InCover','n'), ('U3_ST_AMTPrecision','2'), ('U3_ST_PricePrecision','4');"
			+ "insert into GL_Period (cGUID, iYear, iMonth, iLeaf, dBeginDate, dEndDate) values ('p1',2026,1,1,'2026-01-01','2026-01-31'), ('p2',2026,2,1,'2026-02-01','2026-02-28'), ('p3',2026,3,1,'2026-03-01','2026-03-31');"
			+ "insert into CM_Supplier (cGUID, cCode, cName, cRegCode) values ('sup1','S01','Acme','9133A'), ('sup2','S02','Bolt','9133B');"
			+ "insert into TX_InputVATInvoice (cGUID, dInvoiceDate, iYear, iMonth, cCode, cInvoiceCode, cSupGUID, cSupTaxNo, iNTaxAmount, iTaxAmount, iTaxRate, iDataSource, cBillCode)"
			+ " values ('i1','2026-01-10',2026,1,'3300','0001','sup1','9133A',1000,130,13,1,'B1'), ('i2','2026-01-11',2026,1,'3301','0001','sup2','9133B',500,65,13,1,null);";
	/**
	 * iDataSource separates the import paths: 1 for the preset rows and the auth-system string, 2
	 * for certification XML, 3 for Excel.
	 */
	static final String COLS = "select cCode, cInvoiceCode, cSupGUID, iYear, iMonth, iNTaxAmount, iTaxAmount, iTaxRate, iCheckTime, iRedInvo, iDataSource from TX_InputVATInvoice";

	// one call on the open database; keyValues alternate key and value
	private static Result call(Class<?> plugin, String action, Map<String, String> props, Object... keyValues) throws Exception {
		return HostRun.invoke(plugin, null, action, "t", props, keyValues);
	}

	/**
	 * Runs statements and commits, so data can change between calls without reloading DATA.
	 */
	private static void sql(String statements) {
		DbSvr.runScript(new StringReader(statements));
		DbSvr.commit();
	}

	private static String invoices(String where) {
		return HostRun.rows(COLS + " where " + where + " order by cInvoiceCode, cCode").toString();
	}

	@Test
	void saveTakesThePeriodAndRefusesATakenNumber() throws Exception {
		new HostRun(DATA);
		// The period follows iCheckTime when one is given. The invoice date lies in period 2 but
		// the check date in period 3, so the widgets get month 3.
		Result r = call(InputInvoiceBeforeAfterConductor.class, "save", Map.of(), "dInvoiceDate", "2026-02-03", "iCheckTime", "2026-03-05", "cInvoiceCode", "0002", "cCode", "3300");
		assertEquals("[widget iYear = 2026, widget iMonth = 3]", r.form.getLog().toString());
		// Number 0001 with code 3300 belongs to i1, so a new bill is refused. substring(1) drops
		// the message's first character before comparing.
		assertEquals(" 发票号码及发票代码不允许同时与库中发票重复。", call(InputInvoiceBeforeAfterConductor.class, "save", Map.of(), "dInvoiceDate", "2026-02-03", "cInvoiceCode", "0001", "cCode", "3300").error.getMessage().substring(1));
		DataMsgBus old = new DataMsgBus();
		old.putAll(Map.of("dInvoiceDate", "2026-02-03", "cInvoiceCode", "0001", "cCode", "3300", "cguid", "i1"));
		// In edit state for i1 itself, the same number and code pass.
		old.setBusFormState("editoldbill");
		old.setNewAction("save");
		assertNull(ExampleHost.invoke(InputInvoiceBeforeAfterConductor.class.getName(), null, Map.of(), new AbstractForm("t"), old).error);
		// With no check date, the invoice date decides the period; this one is before every
		// period, so saving is refused.
		assertEquals("认证日期不在任何会计期间内，不允许保存。", call(InputInvoiceBeforeAfterConductor.class, "save", Map.of(), "dInvoiceDate", "2025-12-03", "cInvoiceCode", "9", "cCode", "1").error.getMessage());
	}

	@Test
	void supplierAndTaxNumberFollowEachOther() throws Exception {
		// Choosing a supplier fills its tax number, and entering a tax number fills the supplier.
		assertEquals("[widget cSupTaxNo = 9133B]", new HostRun(DATA).put("item", "sup").put("cSupGUID", "sup2").call(UpdateSupTaxNoAndSupGUIDPlugin.class, null).form.getLog().toString());
		assertEquals("[widget cSupGUID = sup1]", new HostRun(DATA).put("item", "taxno").put("cSupTaxNo", "9133A").call(UpdateSupTaxNoAndSupGUIDPlugin.class, null).form.getLog().toString());
	}

	@Test
	void certificationXmlIsImportedOrCovers(@TempDir File dir) throws Exception {
		// Row values in order: code, number, seller tax number, invoice date, amount, tax, check
		// date.
		String row = "<row><dm>%s</dm><hm>%s</hm><xf>%s</xf><kr>%s</kr><je>%s</je><se>%s</se><rq>%s</rq></row>";
		File xml = new File(dir, "rz.xml");
		// Row 1 repeats 0001/3300 held by i1. Row 2 has negative tax. Row 3 has only code, number
		// and tax.
		Files.writeString(xml.toPath(), "<rz><data>" + String.format(row, "3300", "0001", "9133B", "20260115", "2000", "260", "2026-02-10")
				+ String.format(row, "3302", "0003", "9133A", "20260201", "100", "-6", "2026-03-01") + "<row><dm>3302</dm><hm>0004</hm><se>39</se></row></data></rz>");
		Result r = new HostRun(DATA).prop("table", "TX_InputVATInvoice").put("fileupload", Map.of("rz.xml", xml)).call(ImportFromRZXmlPlugin.class, null);
		// Rows 1 and 3 are filtered out. A script stores the reasons in the errorMessage bus value
		// and asks whether to open the error form.
		assertEquals("[command: js: PT.putBusValue('errorMessage','第1条数据被过滤掉，原因如下：\\n发票号码和代码重复\\n第3条数据被过滤掉，原因如下：\\n开票日期列不能为空\\n会计年不能为空且必须在预置会计年中\\n"
				+ "会计期间不能为空且必须在预置会计期间中\\n供应商纳税识别号列不能为空\\n无税金额列不能为空\\n税率列不能为空\\n红字发票列不能为空\\n');if(confirm('部分数据被过滤掉，是否查看详情？'));PT.showModalForm ('ftc_a3tax_inputinvoice_va_errors');PT.closeModal('1');]",
				r.form.getLog().toString());
		// The imported file is deleted afterwards.
		assertFalse(xml.exists());
		// Only row 2 is stored. The supplier is found by tax number, the period comes from the
		// check date, the rate is -6 / 100 = -6, the red flag is 1 and the source is 2.
		assertEquals("[{cCode=3302, cInvoiceCode=0003, cSupGUID=sup1, iYear=2026, iMonth=3, iNTaxAmount=100.000000, iTaxAmount=-6.000000, iTaxRate=-6.000000, iCheckTime=2026-03-01, iRedInvo=1, iDataSource=2}]",
				invoices("iDataSource = 2"));
		// covering: the invoice of that number and code only
		sql("update PT_Csgl set realvalue = 'y' where code = 'A3_FTC_Tax_InCover'");
		Files.writeString(xml.toPath(), "<rz><data>" + String.format(row, "3300", "0001", "9133B", "20260115", "2000", "260", "2026-02-10") + "</data></rz>");
		assertEquals("[command: js: alert('导入成功！');PT.closeModal('1');]", call(ImportFromRZXmlPlugin.class, null, Map.of("table", "TX_InputVATInvoice"), "fileupload", Map.of("rz.xml", xml)).form.getLog().toString());
		// i1 now holds row 1's values, period 2 from its check date and rate 260 / 2000 = 13. i2,
		// with the same number but code 3301, is unchanged.
		assertEquals("[{cCode=3300, cInvoiceCode=0001, cSupGUID=sup2, iYear=2026, iMonth=2, iNTaxAmount=2000.000000, iTaxAmount=260.000000, iTaxRate=13.000000, iCheckTime=2026-02-10, iRedInvo=0, iDataSource=2}, "
				+ "{cCode=3301, cInvoiceCode=0001, cSupGUID=sup2, iYear=2026, iMonth=1, iNTaxAmount=500.000000, iTaxAmount=65.000000, iTaxRate=13.000000, iCheckTime=null, iRedInvo=null, iDataSource=1}]", invoices("cInvoiceCode = '0001'"));
		// With no file on the bus, the import asks for the export file first.
		assertEquals("请先上传认证系统导出文件。", call(ImportFromRZXmlPlugin.class, null, Map.of("table", "TX_InputVATInvoice")).error.getMessage());
	}

	@Test
	void excelInvoicesAreImported(@TempDir File dir) throws Exception {
		// After three leading rows come four invoices. The first gives its rate as the fraction
		// 0.13, the second repeats 0001/3300, the third has no invoice date and the fourth has
		// rate 0.
		File f = TaxFiles.xls(new File(dir, "进项发票导入模板.xls"), "t", "t", "t", "d:2026-03-15|3304|0006|Bolt|9133A|n:1000|n:0.13|n:130|d:2026-03-20|n:1|n:1|n:0|n:1",
				"d:2026-02-05|3300|0001||9133A|n:900|n:13|n:117||n:1|n:1|n:0|n:1", "|3305|0007||9133A|n:10|n:13|n:1.3", "d:2026-03-01|3305|0008||9133B|n:10|n:0|n:0");
		Result r = new HostRun(DATA).put("import", Map.of(f.getName(), f)).call(ImportModelData.class, null);
		// Rows 2, 3 and 4 fail with their reasons, and only the first is stored, with 0.13 kept as
		// 13.
		assertEquals("[command: js: PT.putBusValue('errorMessage','第2条数据: 发票代码+发票号码重复。\\n第3条数据: 开票日期不能为空且格式要正确，必须录入。\\n第4条数据: 导入的税率必需大于0。\\n');if(confirm('部分数据导入失败，是否查看详情？'));PT.showModalForm ('ftc_a3tax_inputinvoice_va_errors');]",
				r.form.getLog().toString());
		// a rate given as a fraction is stored in percent; the taken number 0001/3300 is left as it was
		assertEquals("[{cCode=3300, cInvoiceCode=0001, cSupGUID=sup1, iYear=2026, iMonth=1, iNTaxAmount=1000.000000, iTaxAmount=130.000000, iTaxRate=13.000000, iCheckTime=null, iRedInvo=null, iDataSource=1}, "
				+ "{cCode=3304, cInvoiceCode=0006, cSupGUID=sup2, iYear=2026, iMonth=3, iNTaxAmount=1000.000000, iTaxAmount=130.000000, iTaxRate=13.000000, iCheckTime=2026-03-20, iRedInvo=0, iDataSource=3}]",
				invoices("cInvoiceCode in ('0001', '0006') and cCode <> '3301'"));
		sql("update PT_Csgl set realvalue = 'y' where code = 'A3_FTC_Tax_InCover'");
		// With covering on, row 2 replaces i1: period 2 from its invoice date, tax 117 and source
		// 3.
		call(ImportModelData.class, null, Map.of(), "import", Map.of(f.getName(), f));
		assertEquals("[{cCode=3300, cInvoiceCode=0001, cSupGUID=sup1, iYear=2026, iMonth=2, iNTaxAmount=900.000000, iTaxAmount=117.000000, iTaxRate=13.000000, iCheckTime=null, iRedInvo=0, iDataSource=3}]",
				invoices("cGUID = 'i1'"));
		File other = TaxFiles.xls(new File(dir, "x.xls"), "t");
		// A workbook with a different name and heading is refused with the wrongExcel code.
		assertEquals("a3tax_inputinvoice.wrongExcel", ((CodeException) call(ImportModelData.class, null, Map.of(), "import", Map.of(other.getName(), other)).error).getErrorCode());
	}

	@Test
	void authSystemInvoicesOfTheChosenMonthsAreImported() throws Exception {
		// Records are split by '#', fields by ';' and name from value by ','. Dates are in
		// Date.toString form.
		String rec = "fpid,%s;fpdm,3306;fphm,%s;fprq,%s;rzsj,%s;fpxf,9133B;fpje,%s;fpse,%s;fpsl,%s;fplx,%s";
		// Record 1 has no rate, so it is stored as 26 / 200 = 13. Record 2 has negative amounts
		// and is stored with red flag 1.
		String data = String.join("#", String.format(rec, "a1", "0009", "Sun Mar 01 12:00:00 UTC+0000 2026", "Mon Mar 02 12:00:00 UTC+0000 2026", "200", "26", "null", "Z"),
				String.format(rec, "a2", "0010", "Sun Mar 01 00:00:00 UTC+0000 2026", "Sun Mar 01 00:00:00 UTC+0000 2026", "-100", "-6", "6", "P"),
				String.format(rec, "a3", "0011", "Sun Apr 05 12:00:00 UTC+0000 2026", "Sun Apr 05 12:00:00 UTC+0000 2026", "10", "1", "10", "Z"),
				String.format(rec, "a4", "0012", "Thu Jan 01 12:00:00 UTC+0000 2026", "Thu Jan 01 12:00:00 UTC+0000 2026", "10", "1", "10", "Z"),
				String.format(rec, "a5", "0013", "Thu Jan 01 12:00:00 UTC+0000 2026", "Fri May 01 12:00:00 UTC+0000 2026", "10", "1", "10", "Z"));
		// monthtype rzsj selects records by check date, here from month 3 through month 4.
		Result r = new HostRun(DATA).put("dataStr", data).put("monthtype", "rzsj").put("startyear", "2026").put("startmonth", "3").put("endyear", "2026").put("endmonth", "4").call(importAuthSysData.class, null);
		// Record 3 checks in month 4, which no period in DATA covers, so it fails. Records 4 and 5
		// check outside the range and are skipped without error.
		assertEquals("[command: js: PT.putBusValue('errorMessage','第3条数据: 该项发票认证日期不在任何会计期间，或者开票日期也不在任何会计期间。\\n');if(confirm('部分数据导入失败，是否查看详情？'));"
				+ "PT.showModalForm ('ftc_a3tax_inputinvoice_va_errors');PT.wid('refresh').click();]", r.form.getLog().toString());
		assertEquals("[{cCode=3306, cInvoiceCode=0009, cSupGUID=sup2, iYear=2026, iMonth=3, iNTaxAmount=200.000000, iTaxAmount=26.000000, iTaxRate=13.000000, iCheckTime=2026-03-02, iRedInvo=0, iDataSource=1}, "
				+ "{cCode=3306, cInvoiceCode=0010, cSupGUID=sup2, iYear=2026, iMonth=3, iNTaxAmount=-100.000000, iTaxAmount=-6.000000, iTaxRate=6.000000, iCheckTime=2026-03-01, iRedInvo=1, iDataSource=1}]", invoices("cCode = '3306'"));
		// February ends on its last day
		assertEquals("[message: 没有需要导入的数据。]", new HostRun(DATA).put("dataStr", data).put("monthtype", "rzsj").put("startyear", "2026").put("startmonth", "2").put("endyear", "2026").put("endmonth", "2").call(importAuthSysData.class, null).form.getLog().toString());
	}

	@Test
	void coveringAnAuthSystemInvoiceWritesItsCategory() throws Exception {
		String d = "Mon Mar 02 12:00:00 UTC+0000 2026";
		new HostRun(DATA, "update PT_Csgl set realvalue = 'y' where code = 'A3_FTC_Tax_InCover'").put("dataStr", "fpid,x;fpdm,3300;fphm,0001;fprq," + d + ";rzsj," + d + ";fpxf,9133A;fpje,1000;fpse,130;fpsl,13;fplx,P")
				.put("monthtype", "rzsj").put("startyear", "2026").put("startmonth", "3").put("endyear", "2026").put("endmonth", "3").call(importAuthSysData.class, null);
		// With covering on, a type P record for i1's number and code sets i1's category to 2.
		assertEquals("[{iTaxInvoCat=2}]", HostRun.rows("select iTaxInvoCat from TX_InputVATInvoice where cGUID = 'i1'").toString());
	}

	@Test
	void listIsExportedThroughTheTemplate(@TempDir File web) throws Exception {
		new File(web, "export").mkdir();
		new File(web, "templates").mkdir();
		TaxFiles.xls(new File(web, "templates/in.xls"), "Input invoices", "cCode|cInvoiceCode|cSupTaxNo|iNTaxAmount|iTaxRate|iTaxAmount");
		ProductInfo.setWebRealPath(web.getPath() + "/");
		// info gives the keys as i2;i1, yet the sheet lists 3300 before 3301.
		HostRun run = new HostRun(DATA).prop("fileName", "in.xls").prop("keyRow", "1").prop("startRow", "2").prop("sqlid", "a3tax_inputinvoice_form.exportList").put("info", "i2;i1");
		assertNull(run.action(SimpleExportPlugin.class, "export").error);
		jxl.Sheet s = Workbook.getWorkbook(new File(web, "export/u1/in.xls")).getSheet(0);
		StringBuilder rows = new StringBuilder();
		for (int r = 2; r < s.getRows(); r++) {
			for (jxl.Cell c : s.getRow(r)) {
				rows.append(c.getContents()).append(' ');
			}
		}
		// The rate is shown as 13.00, and amounts have two decimals from the amount precision.
		assertEquals("3300 0001 9133A 1000.00 13.00 130.00 3301 0001 9133B 500.00 13.00 65.00 ", rows.toString());
		// Export alone leaves the zip export/u1.zip beside the user's folder.
		try (ZipFile z = new ZipFile(new File(web, "export/u1.zip"))) {
			assertEquals(new File(web, "export/u1/in.xls").length(), z.getEntry("in.xls").getSize());
		}
		// A missing template makes the copy fail with the copy-error message.
		assertEquals("复制文件时发生异常。", new HostRun(DATA).prop("fileName", "none.xls").prop("sqlid", "a3tax_inputinvoice_form.exportList").action(SimpleExportPlugin.class, "export").error.getMessage());
	}

	@Test
	void aCodeHoldingZeroEIsExportedAsItIs(@TempDir File web) throws Exception {
		new File(web, "export").mkdir();
		new File(web, "templates").mkdir();
		TaxFiles.xls(new File(web, "templates/in.xls"), "Input invoices", "cCode|cInvoiceCode");
		ProductInfo.setWebRealPath(web.getPath() + "/");
		new HostRun(DATA, "update TX_InputVATInvoice set cCode = '30E1' where cGUID = 'i1'").prop("fileName", "in.xls").prop("keyRow", "1").prop("startRow", "2")
				.prop("sqlid", "a3tax_inputinvoice_form.exportList").put("info", "i1").action(SimpleExportPlugin.class, "export");
		// 30E1 would parse as the number 300 in exponent form, but it is written as the same text.
		assertEquals("30E1", Workbook.getWorkbook(new File(web, "export/u1/in.xls")).getSheet(0).getCell(0, 2).getContents());
	}

	@Test
	void exportThenDownloadInOneRun(@TempDir File web) throws Exception {
		new File(web, "export").mkdirs();
		new File(web, "templates").mkdirs();
		TaxFiles.xls(new File(web, "templates/in.xls"), "Input invoices", "cCode|cInvoiceCode");
		File data = new File(web, "data.sql");
		Files.writeString(data.toPath(), DATA);
		// Sets up the database, SQL file, user, web root, action and properties, then names the
		// plug-in; --then starts a second call with action download on the same plug-in.
		String out = HostRun.main("--db", "mem:export", "--sql", data.getPath(), "--user", "u1", "--web", web.getPath() + "/", "--action", "export", "--prop", "fileName=in.xls",
				"--prop", "keyRow=1", "--prop", "sqlid=a3tax_inputinvoice_form.exportList", SimpleExportPlugin.class.getName(), "--then", "--action", "download");
		// the zip the same plug-in made in its export
		assertTrue(out.startsWith("sent download = " + web.getPath() + "/export/u1.zip\n") && new File(web, "export/u1.zip").isFile(), out);
	}

	@Test
	void invoicesAreDeletedByKey() throws Exception {
		// deleteRow logs the voucher number taken from cVouCode.
		assertEquals("[删除凭证0001]", new HostRun(DATA).put("cGUID", "i1").put("cVouCode", "0001").action(InputInvoiceDeletePlugin.class, "deleteRow").bus.getLogs().toString());
		// A second delete of i1 reports that the bill no longer exists.
		assertEquals("[message: 删除单据已不存在，请确认！]", call(InputInvoiceDeletePlugin.class, "deleteRow", Map.of(), "cGUID", "i1").form.getLog().toString());
		// deleteRows splits keys on ';' and removes both, including the quoted 'i2'.
		assertEquals("[]", new HostRun(DATA).put("info", "i1;'i2'").action(InputInvoiceDeletePlugin.class, "deleteRows").form.getLog().toString());
		assertEquals("[]", HostRun.rows("select * from TX_InputVATInvoice").toString());
	}

	@Test
	void filesComeFromTheWebFolder(@TempDir File web) throws Exception {
		ProductInfo.setWebRealPath(web.getPath() + "/");
		// filePath is resolved under the web root.
		assertEquals(new File(web, "templates/a.xls"), new HostRun().prop("fileName", "a.xls").put("filePath", "templates/a.xls").call(DownloadPlugin.class, null).bus.getSent().get("download"));
		// A path that climbs out with .. sends no download.
		assertNull(new HostRun().put("filePath", "../a.xls").call(DownloadPlugin.class, null).bus.getSent().get("download"));
		assertEquals(new File(web, "app/templates/进项发票导入模板.xls"), TaxFiles.downloadInWebApp(OtherFpModelDL.class, web, "/templates/进项发票导入模板.xls"));
		new File(web, "export/u1").mkdirs();
		// DeleteFilePlugin removes the current user's export folder.
		new HostRun().call(DeleteFilePlugin.class, null);
		assertFalse(new File(web, "export/u1").exists());
	}
}
