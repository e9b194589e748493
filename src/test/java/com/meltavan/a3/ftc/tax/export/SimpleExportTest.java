/*
 * Tests the simple export plug-in. It fills an xls template from the web root's templates folder
 * with query rows and a totals row, and saves the result in the user's folder under export.
 * Download then either zips that file per user or sends it unzipped. rows() reads back the rows
 * from startRow on. The line test also checks that DeleteFilePlugin clears only the current user's
 * export folder.
 */
package com.meltavan.a3.ftc.tax.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.ftc.tax.TaxFiles;
import com.meltavan.a3.ftc.tax.plugin.DeleteFilePlugin;
import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.system.security.service.SecurityService;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleExportTest {
	/**
	 * Sets amount precision 2 and price precision 4. Head h1 has two lines and h2 has one; l3
	 * carries its own quantity and price precisions.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_AMTPrecision', '2'), ('U3_ST_PricePrecision', '4');"
			+ "insert into TX_OutputVATInvoice (cGUID, dInvoiceDate, iYear, iMonth, cCode, cInvoiceCode, cCustName, iNTaxAmount, iTaxRate, iTaxAmount, iDataSource) values"
			+ " ('h1', '2026-03-05', 2026, 3, '3100', '00000001', '甲公司', 300, 13, 39, 1), ('h2', '2026-03-12', 2026, 3, '3100', '00000002', '乙公司', 100, 13, 13, 3);"
			+ "insert into TX_OutputVATInvoiceLine (cGUID, cHeadGUID, iNumber, iLineType, cMatName, iQTY, iPrice, iTaxPrice, iAMT, iTaxRate, iTax, iTotal, iDataSource,"
			+ " iQTYPrcs, iPricePrcs, iTaxPricePrcs) values ('l1', 'h1', 1, 0, '键盘', 2, 100, 113, 200, 13, 26, 226, 1, 0, 2, 2),"
			+ " ('l2', 'h1', 2, 0, '螺丝', 10, 10, 11.3, 100, 13, 13, 113, 1, 0, 2, 2), ('l3', 'h2', 1, 0, '键盘', 1.5, 100, 113, 150, 13, 19.5, 169.5, 3, 2, 4, 4);";
	/**
	 * sqlid names the row query and sumsqlid the totals query. keyRow 1 is the template row
	 * holding column keys, and startRow 2 is the first row written.
	 */
	static final Map<String, String> LIST = Map.of("sqlid", "ftc_a3tax_outputVATInvoice_list.exportList", "sumsqlid", "ftc_a3tax_outputVATInvoice_list.exportListSum",
			"fileName", "outinvList.xls", "keyRow", "1", "startRow", "2");
	static final Map<String, String> LINES = Map.of("sqlid", "ftc_a3tax_outputVATInvoice_list.exportLine", "sumsqlid", "ftc_a3tax_outputVATInvoice_list.exportLineSum",
			"fileName", "outinvLine.xls", "keyRow", "1", "startRow", "2");

	private static Result run(Class<?> plugin, String action, Map<String, String> props, String... values) throws Exception {
		// The cast makes the strings the pair array itself rather than one element of it.
		return HostRun.invoke(plugin, null, action, "t", props, (Object[]) values);
	}

	/**
	 * Collects each row from index 2, the first written row, as its cell contents, each followed
	 * by '|'.
	 */
	private static List<String> rows(File xls) throws Exception {
		List<String> rows = new ArrayList<String>();
		Sheet s = Workbook.getWorkbook(xls).getSheet(0);
		for (int r = 2; r < s.getRows(); r++) {
			StringBuilder sb = new StringBuilder();
			for (Cell c : s.getRow(r)) {
				sb.append(c.getContents()).append('|');
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	// the web folder with its folders templates (the export templates) and export
	private static File web(Path dir) throws Exception {
		Files.createDirectories(dir.resolve("templates"));
		Files.createDirectories(dir.resolve("export"));
		TaxFiles.xls(dir.resolve("templates/outinvList.xls").toFile(), "日期", "dInvoiceDate|cInvoiceCode|cCustName|iNTaxAmount|iTaxRate|iTaxAmount|iMTotal");
		TaxFiles.xls(dir.resolve("templates/outinvLine.xls").toFile(), "日期", "cInvoiceCode|cMatName|iQTY|iPrice|iTaxPrice|iAMT|iTaxRate|iTotal");
		// The web root is given with a trailing slash, as everywhere in these tests.
		ProductInfo.setWebRealPath(dir + "/");
		return dir.toFile();
	}

	@Test
	void listExportWritesTheRowsAndTotalIntoTheUsersZip(@TempDir Path dir) throws Exception {
		File web = web(dir);
		new HostRun(DATA);
		run(SimpleExportPlugin.class, "export", LIST, "iYear", "2026", "iMonth", "3");
		// Rate 13 is shown as 0.130000, and iMTotal adds amount and tax (300 + 39 = 339). The
		// totals row sums to 400, 52 and 452 and leaves the rate blank.
		assertEquals("[2026-03-05|00000001|甲公司|300.00|0.130000|39.00|339.00|, 2026-03-12|00000002|乙公司|100.00|0.130000|13.00|113.00|, 合计|||400.00||52.00|452.00|]",
				rows(new File(web, "export/u1/outinvList.xls")).toString());
		// download zips the user's file as export/outinvList_u1.zip.
		File zip = (File) run(SimpleExportPlugin.class, "download", LIST).bus.getSent().get("download");
		assertEquals(new File(web, "export/outinvList_u1.zip"), zip);
		// the zip holds the filled workbook
		try (ZipFile z = new ZipFile(zip)) {
			// The zip entry has the same size as the saved workbook.
			assertEquals(new File(web, "export/u1/outinvList.xls").length(), z.getEntry("outinvList.xls").getSize());
		}
		// another user's export goes to that user's zip
		SecurityService.login("u2", "u2", null);
		run(SimpleExportPlugin.class, "export", LIST, "iYear", "2026", "iMonth", "3");
		assertEquals(new File(web, "export/outinvList_u2.zip"), run(SimpleExportPlugin.class, "download", LIST).bus.getSent().get("download"));
		// Month 4 has no invoices, so export fails with the empty-result message.
		assertEquals("查询结果为空。", run(SimpleExportPlugin.class, "export", LIST, "iYear", "2026", "iMonth", "4").error.getMessage());
	}

	@Test
	void lineExportOfTheChosenInvoicesKeepsTheirPrecision(@TempDir Path dir) throws Exception {
		File web = web(dir);
		new HostRun(DATA);
		// info lists the chosen heads, separated by ';'.
		run(SimpleExportPlugin.class, "exportLine", LINES, "iYear", "2026", "iMonth", "3", "info", "h1;h2");
		// The totals row sums amount (200 + 100 + 150 = 450) and total (226 + 113 + 169.5 =
		// 508.5). The line rate is shown as a percentage.
		assertEquals("[00000001|键盘|2|100.00|113.00|200.00|13.000000%|226.00|, 00000001|螺丝|10|10.00|11.30|100.00|13.000000%|113.00|,"
				+ " 00000002|键盘|2|100.000000|113.000000|150.00|13.000000%|169.50|, |||||450.00||508.50|]", rows(new File(web, "export/u1/outinvLine.xls")).toString());
		// downloadLine sends the workbook itself under download1, with no zip.
		assertEquals(new File(web, "export/u1/outinvLine.xls"), run(SimpleExportPlugin.class, "downloadLine", LINES).bus.getSent().get("download1"));
		// the user's folder is cleared; others' stay
		Files.createDirectories(dir.resolve("export/u2"));
		run(DeleteFilePlugin.class, null, Map.of());
		// Only u2's folder remains under export.
		assertEquals("[u2]", List.of(new File(web, "export").list((d, n) -> new File(d, n).isDirectory())).toString());
	}
}
