/*
 * Builds Excel import workbooks with jxl and runs ImportFromTemplatePlugin on them. It then checks
 * the invoices and lines written, the error script logged, and how existing invoices are treated
 * under the A3_FTC_Tax_OutCover setting. book writes a head sheet and a line sheet, and importBook
 * uploads the file under fileupload with the table and file-name properties; results are read back
 * with HostRun.rows. A further test locates a template in the web folder and checks what
 * DownloadPlugin sends.
 */
package com.meltavan.a3.ftc.tax.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.ftc.tax.TaxFiles;
import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OutputTemplateTest {
	/**
	 * Seeds precision settings, cover off (n), and user u1 named 管理员. M001 has precision 2 and
	 * M002 precision 0, there are two customers, and h1 (source 1) and h2 (source 3) sit under
	 * code 3100, with line l3 on h2.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('A3_FTC_Tax_PricePrecision', '4'), ('U3_ST_AMTPrecision', '2'), ('U3_ST_PricePrecision', '4'),"
			+ " ('A3_FTC_Tax_OutCover', 'n');"
			+ "insert into pl_user (cPKID, cDESCP) values ('u1', '管理员');"
			+ "insert into CM_Unit (cGUID, cName) values ('u1', '个'), ('u2', '箱');"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, cSpec, cUnitGUID, iPrecision) values ('m1', 'M001', '键盘', 'K1', 'u1', 2), ('m2', 'M002', '螺丝', 'S5', 'u2', 0);"
			+ "insert into CM_Customer (cGUID, cName, cRegCode) values ('c1', '甲公司', '91310000A'), ('c2', '乙公司', '91110000B');"
			+ "insert into TX_OutputVATInvoice (cGUID, cCode, cInvoiceCode, iDataSource) values ('h1', '3100', '00000001', 1), ('h2', '3100', '00000002', 3);"
			+ "insert into TX_OutputVATInvoiceLine (cGUID, cHeadGUID, iNumber) values ('l3', 'h2', 1);";
	/**
	 * Field-name rows for the head and line sheets; their order decides which pipe-separated
	 * column maps to which field.
	 */
	static final String HEADS = "dInvoiceDate|cCode|cInvoiceCode|iTaxInvoCat|iRedInvo|iStatus|cCustName|cCustTaxNo|cCreator";
	static final String LINES = "cCode|cInvoiceCode|cMatCode|cMatName|cSpec|iQTY|iPrice|iAMT|iTaxRate|iTax";
	static final Map<String, String> PROPS = Map.of("mainTableName", "TX_OutputVATInvoice", "subTableName", "TX_OutputVATInvoiceLine", "fileName", "outinv.xls");

	// the import template: sheet 0 heads, sheet 1 lines; row 0 captions, row 1 field names, data from row 2
	private static File book(File file, String[] heads, String[] lines) throws Exception {
		WritableWorkbook wb = Workbook.createWorkbook(file);
		String[][] sheets = { heads, lines };
		for (int s = 0; s < 2; s++) {
			WritableSheet sh = wb.createSheet("s" + s, s);
			for (int r = 0; r < sheets[s].length; r++) {
				// The -1 limit keeps trailing empty fields, so a row ending in | still yields a
				// cell for its last column.
				String[] cs = sheets[s][r].split("\\|", -1);
				for (int c = 0; c < cs.length; c++) {
					// Array row r goes to sheet row r + 1. The field names land in row 1 and the
					// first data row in row 2, which the error messages count as row 3.
					sh.addCell(new Label(c, r + 1, cs[c]));
				}
			}
		}
		wb.write();
		wb.close();
		return file;
	}

	private static String importBook(File file) throws Exception {
		DataMsgBus bus = new DataMsgBus();
		// The upload is keyed by the file's own name.
		bus.put("fileupload", Map.of(file.getName(), file));
		return ExampleHost.invoke(ImportFromTemplatePlugin.class.getName(), null, PROPS, new AbstractForm("t"), bus).form.getLog().toString();
	}

	@Test
	void templateImportComputesTheInvoicesAndListsTheRowsLeftOut(@TempDir Path dir) throws Exception {
		new HostRun(DATA);
		File f = book(dir.resolve("up.xls").toFile(), new String[] { HEADS, "2026-03-25|3300|00000011|0|0|1|甲公司|91310000A|管理员", "2026-03-26|3300|00000012|0|1|1|丙公司|91110000B|",
				"2026-02-30|3300|00000013|0|0|1|甲公司|91310000A|", "2026-03-27|3100|00000001|0|0|1|甲公司|91310000A|" },
				new String[] { LINES, "3300|00000011|M001|||2||200|13|", "3300|00000011||螺丝|S5||5|50|13|", "3300|00000012|M002|||-4||-100|13|", "3300|00000013|M001|||1||100|13|" });
		// 00000013 sits at sheet row 4, reported as row 5 for the invalid date 2026-02-30.
		// 00000001 at row 6 clashes with h1. So 4 are read and 2 saved.
		assertEquals("[command: js: PT.putBusValue('errorMessage','1、模板汇总数据第5行数据过滤掉的原因是:日期输入错误\\n2、模板汇总数据第6行数据过滤掉的原因是:发票代码+发票号码重复\\n');"
				+ "if(confirm('共导入4条发票，成功2条，失败2条，是否查看失败原因？'));PT.showModalForm ('ftc_a3tax_errors_form');PT.closeModal('1');]", importBook(f));
		// The uploaded workbook is deleted after the import.
		assertEquals(false, f.exists());
		// Header totals add up the lines: 00000011 has amounts 200 and 50, so 250, and tax 26 +
		// 6.5 = 32.5. Its customer matches c1 by name, and creator 管理员 maps to pl_user u1.
		// 00000012 names an unknown customer, but its tax number 91110000B matches c2.
		assertEquals("[{cInvoiceCode=00000011, cCustGUID=c1, iNTaxAmount=250.000000, iTaxAmount=32.500000, iYear=2026, iMonth=3, iDataSource=3, cCreator=u1},"
				+ " {cInvoiceCode=00000012, cCustGUID=c2, iNTaxAmount=-100.000000, iTaxAmount=-13.000000, iYear=2026, iMonth=3, iDataSource=3, cCreator=null}]",
				HostRun.rows("select cInvoiceCode, cCustGUID, iNTaxAmount, iTaxAmount, iYear, iMonth, iDataSource, cCreator from TX_OutputVATInvoice where cCode = '3300' order by cInvoiceCode").toString());
		// Missing figures are derived from those given. M001's 200 for 2 units gives price 100 and
		// 13% tax 26. The row without a code finds M002 by name and spec, and 50 at price 5 gives
		// 10 units. iQTYPrcs follows each material's iPrecision.
		assertEquals("[{cInvoiceCode=00000011, iNumber=1, cMatGUID=m1, iQTY=2.000000, iPrice=100.000000, iTaxPrice=113.000000, iTax=26.000000, iTotal=226.000000, iQTYPrcs=2},"
				+ " {cInvoiceCode=00000011, iNumber=2, cMatGUID=m2, iQTY=10.000000, iPrice=5.000000, iTaxPrice=5.650000, iTax=6.500000, iTotal=56.500000, iQTYPrcs=0},"
				+ " {cInvoiceCode=00000012, iNumber=1, cMatGUID=m2, iQTY=-4.000000, iPrice=25.000000, iTaxPrice=28.250000, iTax=-13.000000, iTotal=-113.000000, iQTYPrcs=0}]",
				HostRun.rows("select h.cInvoiceCode, l.iNumber, l.cMatGUID, l.iQTY, l.iPrice, l.iTaxPrice, l.iTax, l.iTotal, l.iQTYPrcs from TX_OutputVATInvoiceLine l"
						+ " join TX_OutputVATInvoice h on h.cGUID = l.cHeadGUID where h.cCode = '3300' order by 1, 2").toString());
	}

	@Test
	void coverReplacesOnlyInvoicesNotFromTheInvoicingSystem(@TempDir Path dir) throws Exception {
		// With cover on, an import replaces the existing h2 (source 3) but is refused for h1
		// (source 1).
		new HostRun(DATA).sql("update PT_Csgl set realvalue = 'y' where code = 'A3_FTC_Tax_OutCover'");
		File f = book(dir.resolve("up.xls").toFile(), new String[] { HEADS, "2026-03-28|3100|00000002|2|0|1|乙公司|T2|", "2026-03-28|3100|00000001|0|0|1|甲公司|T1|",
				"2026-03-28|3100|00000005|5|0|1|甲公司|T1|", "2026-03-28|3100|00000006|0|1|1|甲公司|T1|" },
				new String[] { LINES, "3100|00000002|M002||||4||13|5.2", "3100|00000001|M001|||1||100|13|", "3100|00000005|M001|||1||100|13|", "3100|00000006|M001|||1||100|13|" });
		// The three refusals: 00000001 belongs to a source-1 invoice, invoice type 5 is neither 0
		// nor 2, and red invoice 00000006 has a positive quantity on line-sheet row 6.
		assertEquals(true, importBook(f).contains("1、模板汇总数据第4行数据过滤掉的原因是:发票代码+发票号码(310000000001)已经存在在数据库中，并且是开票系统导入的，不允许覆盖\\n"
				+ "2、模板汇总数据第5行数据过滤掉的原因是:发票类型必须填写0或者2\\n3、模板汇总数据第6行数据过滤掉的原因是:红字发票代码+发票号码组合(310000000006)在商品明细栏目第6行数量大于0\\n"));
		// h1 is untouched with source 1; h2 is replaced by a row with a new cGUID, source 3 and
		// amount 40.
		assertEquals("[{cGUID=h1, iDataSource=1, iNTaxAmount=null}, {cGUID=new, iDataSource=3, iNTaxAmount=40.000000}]",
				HostRun.rows("select case when cGUID like 'h%' then cGUID else 'new' end as cGUID, iDataSource, iNTaxAmount from TX_OutputVATInvoice order by cInvoiceCode").toString());
		// Only tax 5.2, rate 13 and price 4 were given: amount 5.2 / 0.13 = 40, quantity 40 / 4 =
		// 10, and total 40 + 5.2 = 45.2.
		assertEquals("[{iQTY=10.000000, iPrice=4.000000, iTotal=45.200000}]", HostRun.rows("select iQTY, iPrice, iTotal from TX_OutputVATInvoiceLine where cGUID <> 'l3'").toString());
	}

	@Test
	void templatesAreDownloadedFromTheWebFolder(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("templates"));
		Files.writeString(dir.resolve("templates/outinv.xls"), "x");
		// The template written under templates/ is reported at app/templates/ inside the given
		// folder.
		assertEquals(new File(dir.toFile(), "app/templates/outinv.xls"), TaxFiles.downloadInWebApp(DownLoadTemplatePlugin.class, dir.toFile(), "/templates/outinv.xls"));
		ProductInfo.setWebRealPath(dir + "/");
		DataMsgBus bus = new DataMsgBus();
		// With the web root set, the filePath property resolves under it, and the bus receives
		// both the download path and the given file name.
		ExampleHost.invoke(DownloadPlugin.class.getName(), null, Map.of("filePath", "templates/outinv.xls", "fileName", "模板.xls"), new AbstractForm("t"), bus);
		assertEquals("{fileName=模板.xls, download=" + dir + "/templates/outinv.xls}", bus.getSent().toString());
		bus = new DataMsgBus();
		bus.put("filePath", "../secret.txt");
		// A bus filePath that points above the web root, with no filePath property, leads to
		// nothing being sent.
		ExampleHost.invoke(DownloadPlugin.class.getName(), null, Map.of("fileName", "x"), new AbstractForm("t"), bus);
		assertEquals("{}", bus.getSent().toString());
	}
}
