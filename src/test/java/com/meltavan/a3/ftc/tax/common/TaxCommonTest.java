/*
 * Tests two tax plug-ins on a small data set. The filing plug-in fills an area's cell template
 * with the saved cells of an audited report history, then returns the result and writes it under
 * export. The search plug-in fills a grid from a query.
 */
package com.meltavan.a3.ftc.tax.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.core.ProductInfo;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaxCommonTest {
	/**
	 * Report h1 is audited (bChecked 1) and owns three cells, one of them empty. Report h2 is
	 * unaudited and holds one cell, so the tests can tell the two apart.
	 */
	static final String DATA = "insert into TX_ReportHis (cGUID, cReportId, bChecked) values ('h1','r1',1), ('h2','r1',0);"
			+ "insert into TX_CellHistory (cGUID, cReportHisId, cCellId, cData) values ('1','h1','1_1_1','120'), ('2','h1','1_1_2','250.555'), ('3','h1','1_2_1',''), ('4','h2','1_1_1','7');";
	/**
	 * The filing plug-in runs this query to read a history's audit flag. Its {cGUID} placeholder
	 * matches the cGUID key that filing puts on the bus.
	 */
	static final String CHECK = "select cast(bChecked as varchar(1)) as bChecked from TX_ReportHis where cGUID = {cGUID}";

	/**
	 * Builds one filing run in which only the history key and the area vary, while the queries and
	 * the report name stay fixed.
	 */
	private static HostRun filing(String guid, String area) throws Exception {
		return new HostRun(DATA).prop("checkReportExist", CHECK).prop("getCellSql", "a3tax_txreport_form.getCellData").put("cGUID", guid).put("area", area).put("cReportName", ".04");
	}

	@Test
	void filingXmlTakesTheSavedCells(@TempDir File web) throws Exception {
		new File(web, "nssb").mkdir();
		// The template is named by the area ("_33") and wraps each cell id in underscores.
		Files.writeString(new File(web, "nssb/XJLLB_33.XML").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<x>\n\t<a>_1_1_1_</a><b>_1_1_2_</b><c>_1_2_1_</c><d>_9_9_9_</d>\n</x>");
		ProductInfo.setWebRealPath(web.getPath() + "/");
		// Trace: 120 becomes 120.00 and 250.555 is rounded to 250.56. The empty cell and the id
		// 9_9_9, which has no saved cell, both become 0.00. The returned text has no whitespace
		// between elements.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><x><a>120.00</a><b>250.56</b><c>0.00</c><d>0.00</d></x>";
		assertEquals(xml, filing("h1", "33").call(ZJNssbplugin.class, null).form.getReturn());
		// The file is written without the underscore and with a lower-case extension. Its tabs and
		// newlines are stripped before comparing.
		assertEquals(xml, Files.readString(new File(web, "export/XJLLB33.xml").toPath()).replaceAll("[\\t\\n]", ""));
	}

	@Test
	void filingNeedsAnAreaAndAnAuditedReport() throws Exception {
		// The checks run in this order: an empty area is refused, then the unknown history h9,
		// then the unaudited h2. Each comes back as the run's error, not as a thrown exception.
		assertEquals("请选择地区", filing("h1", "").call(ZJNssbplugin.class, null).error.getMessage());
		assertEquals("历史报表不存在!", filing("h9", "33").call(ZJNssbplugin.class, null).error.getMessage());
		assertEquals("历史报表未审核!", filing("h2", "33").call(ZJNssbplugin.class, null).error.getMessage());
	}

	@Test
	void searchFillsTheGrid() throws Exception {
		HostRun run = new HostRun(DATA).prop("sql", "select cCellId, cData from TX_CellHistory where cReportHisId = {cGUID} order by cCellId").put("cGUID", "h2");
		// The grid gets only h2's rows, with keys taken from the selected column names.
		assertEquals("[widget grid = [{cCellId=1_1_1, cData=7}]]", run.call(SearchByIDPlugin.class, null).form.getLog().toString());
	}
}
