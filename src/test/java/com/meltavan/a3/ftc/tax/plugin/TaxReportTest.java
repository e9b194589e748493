/*
 * Drives the tax report plug-ins through ExampleHost over a database that HostRun loads with DATA,
 * then reads the written tables back with HostRun.rows. save builds one report of four cells and
 * runs TxReportSavePlugin with TxReportAfterSaved mounted, which writes the report, its cells,
 * formulas and a history row for the periods. A second save under the returned cGUID updates those
 * rows in place. Other tests cover the audited and long-name stops, template imports, the added
 * template and the category actions.
 */
package com.meltavan.a3.ftc.tax.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class TaxReportTest {
	/**
	 * Periods 1 and 3 give the report's start and end dates for a save over periods 1 to 3;
	 * templates 11.01 and 11.00 are the ones the import test copies.
	 */
	static final String DATA = "insert into GL_Period (cGUID, iYear, iMonth, iLeaf, dBeginDate, dEndDate) values ('p1',2026,1,1,'2026-01-01','2026-01-31'), ('p3',2026,3,1,'2026-03-01','2026-03-31');"
			+ "insert into TX_TaxCategory (cGUID, cCode, cName) values ('c1','01','增值税'), ('c2','02','所得税');"
			+ "insert into TX_PubTemplate (cGUID, cReportName, cLabels, iType, cTaxCategoryGUID) values ('11.01','利润表','1:S',1,'c2'), ('11.00','资产负债表','1:S',1,'c2');";

	// the save plug-in's properties, as its form gives them
	static final String[] PROPS = { "templateTable", "TX_Report", "templateInsFields", "cGUID,cReportName,cLabels,iType,cTaxCategoryGUID,cCreator,dMendDate",
			"templateUpdFields", "cReportName,cLabels,cMender,dMendDate", "templateKeyFields", "cGUID", "cellTable", "TX_RptCell",
			"cellFields", "cGUID,cReportId,cCellId,cFormula,cBFormula,cBdcells,cDcells,cData", "formulaTable", "TX_RptFormula",
			"formulaFields", "cGUID,cFormulaId,cReportId,cText,iType,cType", "deleteCellSqlId", "a3tax_txreport_form.deleteCell",
			"deleteFormulaSqlId", "a3tax_txreport_form.deleteFormula",
			"matchSql", "select cGUID, bChecked from TX_ReportHis where cReportId = :cGUID and iRptYear = :iRptYear and iStartPeriod = :iStartPeriod and iEndPeriod = :iEndPeriod",
			"reportTable", "TX_ReportHis", "reportInsFields", "cGUID,cReportId,cReportName,iRptYear,iStartPeriod,iEndPeriod,dStartDate,dEndDate,cInquireMode,cLabels,cTaxCategoryGUID,cCreator",
			"reportUpdFields", "cReportName,cLabels,cMender", "reportKeyFields", "cGUID" };

	// a save of the report on the open database, with TxReportAfterSaved mounted
	private static Result save(String name, String guid, String c11) throws Exception {
		Map<String, String> props = new LinkedHashMap<String, String>();
		// Keys and values alternate, so the array must have even length; an odd one would index
		// past its end.
		for (int i = 0; i < PROPS.length; i += 2) {
			props.put(PROPS[i], PROPS[i + 1]);
		}
		// 1_1_3 carries a value and a formula over 1_1_1 and 1_1_2, and 1_2_1 only a formula
		// string, so the saved rows show both dependency links and a cell with no data.
		Map<String, Object> cells = new LinkedHashMap<String, Object>();
		cells.put("1_1_1", c11);
		cells.put("1_1_2", "250.5");
		cells.put("1_1_3", Map.of("data", "x", "formula", "=1_1_1+1_1_2"));
		cells.put("1_2_1", "=QM(\"2221\")");
		DataMsgBus bus = new DataMsgBus();
		bus.put("params", new LinkedHashMap<String, Object>(Map.of("cInquireMode", "M", "iRptYear", "2026", "iStartPeriod", "1", "iEndPeriod", "3")));
		bus.putAll(Map.of("cells", cells, "labels", Map.of("1", "S"), "cReportName", name, "cGUID", guid, "iReportType", "1", "cTaxCategoryGUID", "c1"));
		// Mounted before the invoke so that TxReportAfterSaved runs as part of the same save.
		ExampleHost.MOUNTS.add(TxReportAfterSaved.class.getName());
		return ExampleHost.invoke(TxReportSavePlugin.class.getName(), null, props, new AbstractForm("t"), bus);
	}

	@Test
	void saveWritesTheReportItsCellsAndThePeriodsValues() throws Exception {
		new HostRun(DATA);
		// An empty cGUID makes a new report; the key it got is read back from the bus.
		Result r = save("VAT Q1", "", "100");
		String id = r.bus.getString("cGUID");
		assertEquals("{cGUID=" + id + ", cReportName=VAT Q1}", r.form.getReturn().toString());
		assertEquals("[{cReportName=VAT Q1, cLabels=1:S, iType=1, cCreator=u1}]", HostRun.rows("select cReportName, cLabels, iType, cCreator from TX_Report").toString());
		// Each addend lists 1_1_3 in cBdcells, and 1_1_3 lists its addends, joined by ';', in
		// cDcells; 1_2_1 has empty data because its value was only a formula.
		assertEquals("[{cCellId=1_1_1, cBdcells=1_1_3, cDcells=, cData=100}, {cCellId=1_1_2, cBdcells=1_1_3, cDcells=, cData=250.5}, {cCellId=1_1_3, cBdcells=, cDcells=1_1_1;1_1_2, cData=x}, {cCellId=1_2_1, cBdcells=, cDcells=, cData=}]",
				HostRun.rows("select cCellId, cBdcells, cDcells, cData from TX_RptCell where cReportId = ? order by cCellId", id).toString());
		// The leading '=' is dropped; the sum is typed CALC with iType 1, the QM call QM with
		// iType 0.
		assertEquals("[{cFormulaId=1_1_3, cText=1_1_1+1_1_2, iType=1, cType=CALC}, {cFormulaId=1_2_1, cText=QM(\"2221\"), iType=0, cType=QM}]",
				HostRun.rows("select cFormulaId, cText, iType, cType from TX_RptFormula order by cFormulaId").toString());
		// dStartDate is period 1's begin date and dEndDate period 3's end date; a new history row
		// starts unchecked.
		assertEquals("[{cReportName=VAT Q1, dStartDate=2026-01-01, dEndDate=2026-03-31, bChecked=0}]", HostRun.rows("select cReportName, dStartDate, dEndDate, bChecked from TX_ReportHis where cReportId = ?", id).toString());
		// saved again: the same rows, new values
		save("VAT Q1b", id, "120");
		// Saving under the existing key updates the single TX_Report row and sets cMender rather
		// than adding a row.
		assertEquals("[{cReportName=VAT Q1b, cMender=u1}]", HostRun.rows("select cReportName, cMender from TX_Report").toString());
		assertEquals("[{cReportName=VAT Q1b, cCellId=1_1_1, cData=120}, {cReportName=VAT Q1b, cCellId=1_1_2, cData=250.5}, {cReportName=VAT Q1b, cCellId=1_1_3, cData=x}, {cReportName=VAT Q1b, cCellId=1_2_1, cData=}]",
				HostRun.rows("select h.cReportName, c.cCellId, c.cData from TX_ReportHis h join TX_CellHistory c on c.cReportHisId = h.cGUID order by c.cCellId").toString());
		// Four cells after two saves: the earlier cell rows were replaced, not kept beside the new
		// ones.
		assertEquals(4L, ((Number) HostRun.rows("select count(*) as n from TX_RptCell").get(0).get("n")).longValue());
	}

	@Test
	void saveStopsOnAnAuditedReportOrALongName() throws Exception {
		// A checked history row for r1 over the same year and periods is what matchSql finds for
		// these params, so the save must stop with a message and write nothing.
		new HostRun(DATA).sql("insert into TX_ReportHis (cGUID, cReportId, iRptYear, iStartPeriod, iEndPeriod, bChecked) values ('h1','r1',2026,1,3,1)");
		Result r = save("VAT", "r1", "1");
		assertEquals("[message: 报表已审核，不能保存！]", r.form.getLog().toString());
		assertEquals("[]", HostRun.rows("select * from TX_Report").toString());
		// An 81-character name fails with a CodeException coded re.reportname instead of a
		// message.
		assertEquals("re.reportname", ((CodeException) save("x".repeat(81), "", "1").error).getErrorCode());
	}

	@Test
	void reportIsImportedFromItsTemplateOnce() throws Exception {
		new HostRun(DATA).sql("insert into TX_Report (cGUID, cReportName) values ('11.00','Mine')");
		Map<String, String> props = Map.of("selectTemplate", "a3tax_txreport_form.selectTemplate", "insertRpt", "a3tax_txreport_form.insertRpt", "selectRptByName", "a3tax_txreport_form.selectRptByName");
		// The cases depend on their order: the second 11.01 import meets the name the first gave,
		// 11.00 imports although Mine holds that key, and 11.99 has no template.
		for (String[] c : new String[][] { { "11.01", "导入成功!" }, { "11.01", "报表名字重复!" }, { "11.00", "导入成功!" }, { "11.99", "引用的报表不存在!" } }) {
			DataMsgBus bus = new DataMsgBus();
			bus.put("cGUID", c[0]);
			assertEquals("[message: " + c[1] + "]", ExampleHost.invoke(TxReportImpPlugin.class.getName(), null, props, new AbstractForm("t"), bus).form.getLog().toString());
		}
		// the report holding the template's key got another one
		assertEquals("[{cReportName=Mine, same=false}, {cReportName=利润表, same=true}, {cReportName=资产负债表, same=true}]",
				HostRun.rows("select r.cReportName, t.cGUID is not null as same from TX_Report r left join TX_PubTemplate t on t.cGUID = r.cGUID order by r.cReportName").toString());
	}

	@Test
	void cashFlowTemplateIsAddedWhenMissing() throws Exception {
		// Runs InsertReportPlugin once through HostRun and again through ExampleHost; the single
		// 11.04 row shows the second run adds no copy.
		new HostRun(DATA).call(InsertReportPlugin.class, null);
		ExampleHost.invoke(InsertReportPlugin.class.getName(), null, Map.of(), new AbstractForm("t"), new DataMsgBus());
		assertEquals("[{cGUID=11.04, cReportName=现金流量表}]", HostRun.rows("select cGUID, cReportName from TX_PubTemplate where cGUID = '11.04'").toString());
	}

	@Test
	void categoryIdsAndTheirTitle() throws Exception {
		// The ids come back joined by "','", ready to sit inside a quoted SQL in list; getName
		// takes that same form and returns the names in id order, joined by commas, with a fixed
		// suffix.
		assertEquals("c1','c2", new HostRun(DATA).prop("sqlId", "a3tax_txreport_form.getCategoryId").action(GetTxCategoryPlugin.class, "getId").form.getReturn());
		assertEquals("增值税,所得税历史报表", new HostRun(DATA).put("cTaxCategoryGUID", "c1','c2").action(GetTxCategoryPlugin.class, "getName").form.getReturn());
	}
}
