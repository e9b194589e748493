/*
 * Tests the sales-price plugins against a host seeded from the DATA script. The areas covered are
 * customer price search, row checks on save, batch repricing, the quantity-discount form, the
 * default sale price, a grid lookup and the Excel import of customer or class prices. Each test
 * builds a HostRun on DATA, puts bus values or props, and runs one plugin action or method. It
 * then asserts on the Result's bus, form log, returned value, error code or the stored rows. The
 * helpers rows, upload and code build the grid lists, jxl workbooks and error codes, and
 * SupplierPriceTest reuses them.
 */
package com.meltavan.a3.business.priceset.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.priceset.fetcher.SaPriceGridValueFetcher;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PriceSetTest {
	/**
	 * Seed rows set price precision 2 and give Pen and Ink sale prices 10/9 and 20/18. Customer c1
	 * has price grade 2 and c2 a null grade. Prices p1 and p2 belong to c1, p3 belongs to class
	 * cc2, and d1 is c1's discount band on Pen.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_PricePrecision','2'), ('U3_ST_AMTPrecision','2'), ('U3_ST_InvoicePrecision','2');"
			+ "insert into CM_Unit (cGUID, cName) values ('u1','pcs');"
			+ "insert into CM_Material (cGUID, cCode, cMatCode, cMatName, cSpec, cSaUGUID, iPrecision, iSalPrice, iSalPrice2) values"
			+ " ('m1','M001','M001','Pen','0.5mm','u1',2,10,9), ('m2','M002','M002','Ink','50ml','u1',0,20,18);"
			+ "insert into CM_CustomerClass (cGUID, cCode) values ('cc2','CC02');"
			+ "insert into CM_Customer (cGUID, cCode, cClassGUID, iPriceGrade) values ('c1','C001','cc1',2), ('c2','C002','cc2',null);"
			+ "insert into SA_CustPrice (cGUID, cMatGUID, cCustGUID, cCustClassGUID, cUnitGUID, iQuotedPrice) values"
			+ " ('p1','m1','c1',null,'u1',12.5), ('p2','m2','c1',null,'u1',22), ('p3','m1',null,'cc2','u1',11);"
			+ "insert into SA_MatDisRate (cGUID, cCustGUID, cMatGUID, iQtyFrom, iQtyTo, iDisRate) values ('d1','c1','m1',0,10,100);";

	/**
	 * JUnit supplies a fresh directory per test, and upload writes its workbooks there.
	 */
	@TempDir
	Path dir;

	/**
	 * Casts the error to CodeException, so a run that ended without error gives a
	 * NullPointerException here instead of a code.
	 */
	static String code(Result r) {
		return ((CodeException) r.error).getErrorCode();
	}

	/** Grid rows from "column=value,..." texts, numbered from 1. */
	static List<Map<String, Object>> rows(String... rows) {
		// Every value put in a row is a String, so the plugins see grid text, not numbers.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String r : rows) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			// The row number is taken before the row is added, so the first row gets "1", the
			// second "2".
			row.put("GRID_COLUMNNUM", String.valueOf(list.size() + 1));
			// Pairs split on ',' and then on the first '=', so "iQuotedPrice=" yields an empty
			// string, and a value cannot hold a comma.
			for (String kv : r.split(",")) {
				row.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			}
			list.add(row);
		}
		return list;
	}

	/** An upload of one .xls made with jxl: cells split on '|', "#n" a number, "" empty, else a label. */
	static Map<String, File> upload(Path dir, String name, String... rows) throws Exception {
		// The workbook is written under the given name, and that name is also the key of the
		// returned upload map, which the import reads.
		File f = dir.resolve(name).toFile();
		WritableWorkbook wb = Workbook.createWorkbook(f);
		WritableSheet s = wb.createSheet("Sheet1", 0);
		for (int r = 0; r < rows.length; r++) {
			// The -1 limit keeps trailing empty cells, so columns stay in place when the last
			// cells are blank.
			String[] cells = rows[r].split("\\|", -1);
			for (int c = 0; c < cells.length; c++) {
				// "#13.456" becomes a numeric cell. An unprefixed digit string such as
				// "99999999999999999" stays a text label.
				if (cells[c].startsWith("#")) s.addCell(new jxl.write.Number(c, r, Double.parseDouble(cells[c].substring(1))));
				else if (!cells[c].isEmpty()) s.addCell(new Label(c, r, cells[c]));
			}
		}
		// jxl only puts the cells on disk at write(), and close() releases the file before the
		// import opens it.
		wb.write();
		wb.close();
		return Map.of(name, f);
	}

	@Test
	void changePricesSubmitsTheMatchedRows() throws Exception {
		// A single-customer search for c1 finds its two stored prices, p1 and p2, and marks the
		// page changed. It also submits the price form with action change.
		Result r = new HostRun(DATA).put("type", "single").put("cCustGUID", "c1").action(SaCustChangePricePlugin.class, "search");
		assertEquals(2, r.bus.getList("list").size());
		assertTrue(r.form.getLog().contains("widget hasChange = true"));
		assertTrue(AbstractForm.getSubmitted().contains("submit business_a3scm_saprice_form action=change state=null cGUID=null"));
		// The class search returns p3, the only seeded price keyed by a customer class.
		assertEquals("p3", ((Map<?, ?>) new HostRun(DATA).put("type", "class").action(SaCustChangePricePlugin.class, "search").bus.getList("list").get(0)).get("cGUID"));
		// c2 has no price of its own, so the search fails instead of returning an empty list.
		assertEquals("sa.price.NotFoundDataForSave", code(new HostRun(DATA).put("type", "single").put("cCustGUID", "c2").action(SaCustChangePricePlugin.class, "search")));
	}

	@Test
	void saveChecksEachRowAndKeysNewOnes() throws Exception {
		// The first row has no cGUID and is new; the second edits p1. Both come back from save,
		// and the new row gains a key in place.
		List<Map<String, Object>> list = rows("cMatGUID=m2,cCustGUID=c2,iQuotedPrice=19.5", "cGUID=p1,cMatGUID=m1,cCustGUID=c1,iQuotedPrice=12");
		Result r = new HostRun(DATA).put("type", "single").put("list", list).action(SAPriceListGUIDGeneralChecklPlugin.class, "save");
		assertEquals(2, ((List<?>) r.returned).size());
		assertTrue(list.get(0).get("cGUID") != null);
		// Rows one and three repeat the pair m1/c2 within one list, which is refused before any
		// stored price is consulted.
		assertEquals("sa.price.ExistedForNewPriceSave", code(new HostRun(DATA).put("type", "single")
				.put("list", rows("cMatGUID=m1,cCustGUID=c2", "cMatGUID=m2,cCustGUID=c2", "cMatGUID=m1,cCustGUID=c2")).action(SAPricebeforesavePlugin.class, "save")));
		// Each case gives type, one row and the expected code. m1/c1 and m1/cc2 duplicate p1 and
		// p3. The others lack a material, a customer, a class (the class type ignores the
		// customer) or a price.
		String[][] refused = { { "single", "cMatGUID=m1,cCustGUID=c1,iQuotedPrice=3", "sa.price.ExistedForPriceSave" },
				{ "class", "cMatGUID=m1,cCustClassGUID=cc2,iQuotedPrice=3", "sa.price.ExistedForPriceSave" },
				{ "single", "cCustGUID=c2,iQuotedPrice=3", "sa.price.NotFoundcMatGUIDForSave" },
				{ "single", "cMatGUID=m2,iQuotedPrice=3", "sa.price.NotFoundcCustGUIDForSave" },
				{ "class", "cMatGUID=m2,cCustGUID=c2", "sa.price.NotFoundcCustClassGUIDForSave" },
				{ "single", "cMatGUID=m2,cCustGUID=c2,iQuotedPrice=", "sa.price.NotFoundiQuotedPriceForSave" } };
		// Each case runs on its own HostRun, so no case sees rows saved by another.
		for (String[] t : refused) {
			assertEquals(t[2], code(new HostRun(DATA).put("type", t[0]).put("list", rows(t[1])).action(SAPriceListGUIDGeneralChecklPlugin.class, "save")));
		}
	}

	@Test
	void changeRecomputesThePrice() throws Exception {
		// p1 as a grid row: quoted price 12.5, sale price 10.
		String row = "cGUID=p1,cMatGUID=m1,cCustGUID=c1,iQuotedPrice=12.5,iSalPrice=10";
		// In the multy state the base column comes from combox2 and mulnum is a percentage: 12.5 ×
		// 1.10 = 13.75.
		HostRun multy = new HostRun(DATA).put("type", "single").put("combox2", "iQuotedPrice").put("mulnum", "10").put("list", rows(row));
		multy.bus.setBusFormState("multy");
		Map<?, ?> changed = (Map<?, ?>) ((List<?>) multy.action(SAPriceListGUIDGeneralChecklPlugin.class, "change").returned).get(0);
		assertEquals("13.75", changed.get("iQuotedPrice").toString());
		// Without the multy state, addnum is added to the combox1 column: 10 + (-2.5) = 7.5.
		HostRun add = new HostRun(DATA).put("type", "single").put("combox1", "iSalPrice").put("addnum", "-2.5").put("list", rows(row));
		assertEquals("7.5", ((Map<?, ?>) ((List<?>) add.action(SAPriceListGUIDGeneralChecklPlugin.class, "change").returned).get(0)).get("iQuotedPrice").toString());
		// 10 + (-15) = -5, so the result below zero is refused with the 0-price code.
		assertEquals("sa.price.ExistedFor0PriceSave", code(new HostRun(DATA).put("type", "single").put("combox1", "iSalPrice").put("addnum", "-15")
				.put("list", rows(row)).action(SAPriceListGUIDGeneralChecklPlugin.class, "change")));
		// 10 + 1000000000000 is refused with the NaN-price code.
		assertEquals("sa.price.ExistedForNaNPriceSave", code(new HostRun(DATA).put("type", "single").put("combox1", "iSalPrice").put("addnum", "1000000000000")
				.put("list", rows(row)).action(SAPriceListGUIDGeneralChecklPlugin.class, "change")));
	}

	@Test
	void quantityDiscountFormLoadsAndFillsNewRows() throws Exception {
		// The props name the SQL used to load the material and project and to save; material,
		// customer and unit keys select the discount rows.
		HostRun run = new HostRun(DATA).prop("siMatLoad", "business_a3scm_sapriceqtydis_form.matLoad")
				.prop("siProjLoad", "business_a3scm_sapriceqtydis_form.projLoad").prop("siSave", "business_a3scm_sapriceqtydis_form.save")
				.put("cMatGUID", "m1").put("cCustGUID", "c1").put("cUnitGUID", "u1");
		// In edit state the material's name, unit, sale price and precision fill widgets, and the
		// seventh log entry is the stored band list holding d1.
		run.bus.setBusFormState("edit");
		List<String> log = run.action(SaPriceQtyDisPlugin.class, "search").form.getLog();
		assertTrue(log.containsAll(List.of("widget cMatName = Pen", "widget cUnitName = pcs", "widget iSalPrice = 10.000000", "widget iPrecision = 2")));
		assertTrue(log.get(6).startsWith("widget saPrcList = [{cGUID=d1"));
		// The same search in new state leaves the band list empty.
		run.bus.setBusFormState("new");
		assertEquals("widget saPrcList = []", run.action(SaPriceQtyDisPlugin.class, "search").form.getLog().get(6));
		List<Map<String, Object>> list = rows("iQtyFrom=0,iQtyTo=50,iDisRate=98");
		// doBeforeEach copies the customer and unit keys from the bus into each row about to be
		// saved.
		run.put("list", list).call(SaPriceQtyDisPlugin.class, "doBeforeEach");
		assertEquals("c1", list.get(0).get("cCustGUID"));
		assertEquals("u1", list.get(0).get("cUnitGUID"));
	}

	@Test
	void defaultSalePriceFollowsThePriceGrade() throws Exception {
		// c1 has price grade 2, so Pen gets its second sale price, 9. c2's null grade falls back
		// to Ink's first price, 20.
		assertEquals("9.000000", new HostRun(DATA).put("cCustGUID", "c1").put("cMatGUID", "m1").action(SaPriceUpdatePricePlugin.class, "getSalprice").form.getReturn());
		assertEquals("20.000000", new HostRun(DATA).put("cCustGUID", "c2").put("cMatGUID", "m2").action(SaPriceUpdatePricePlugin.class, "getSalprice").form.getReturn());
	}

	@Test
	void priceGridLookUpFillsTheRow() throws Exception {
		// cmd list with colId 2 addresses grid row 2, and modelValue is the code typed into it.
		HostRun run = new HostRun(DATA).prop("sqlid", "business_a3scm_saprice_form.getMatByCode").prop("showsqlid", "business_a3scm_saprice_form.matList")
				.put("cmd", "list").put("colId", "2").put("modelValue", "M002");
		String script = (String) run.call(SaPriceGridValueFetcher.class, "getSingleReferContent").returned;
		// The returned script sets row 2's cells from the matched material, key first.
		assertTrue(script.startsWith("PT.wid('list').setCellValue('2','cMatGUID','m2');") && script.contains("'cUnitName','pcs'"));
		// An unknown code yields no script at all (null).
		assertNull(run.put("modelValue", "X9").call(SaPriceGridValueFetcher.class, "getSingleReferContent").returned);
	}

	@Test
	void importCustomerPricesCountsFailedWrites() throws Exception {
		String head = "No|Customer|Name|Material|Name|Price|Remark";
		// Row one reprices p1 (13.456 is stored as 13.46 at precision 2) and row two adds c2/m2.
		// Rows three to five fail: material M009 is unknown, row four's price is 0, and row five's
		// price is a text cell.
		HostRun run = new HostRun(DATA).prop("flag", "1").put("f1", upload(dir, "客户物品价格表导入模板.xls", head, "#1|C001|Acme|M001|Pen|#13.456|repriced",
				"#2|C002|Bolt|M002|Ink|#19.5|new", "#3|C001|Acme|M009|None|#5|", "#4|C002|Bolt|M001|Pen|#0|", "#5|C002|Bolt|M002|Ink|99999999999999999|too big"));
		// The log holds one message with the total, successful and failed counts: 5, 2 and 3.
		assertEquals("[message: 共导入5条记录，成功2条，失败3条]", run.call(ImportCustomerExcel.class, null).form.getLog().toString());
		assertEquals("[{iQuotedPrice=13.460000, cRemark=repriced}, {iQuotedPrice=19.500000, cRemark=new}]", HostRun.rows("select iQuotedPrice, cRemark from SA_CustPrice"
				+ " where cGUID = 'p1' or cCustGUID = 'c2' order by iQuotedPrice").toString());
		// flag 2 imports class prices: CC02 resolves to cc2, and M001 updates p3.
		HostRun cls = new HostRun(DATA).prop("flag", "2").put("f1", upload(dir, "客户大类物品价格表导入模板.xls", head, "#1|CC02|Wholesale|M001|Pen|#10.5|"));
		cls.call(ImportCustomerExcel.class, null);
		assertEquals("[{iQuotedPrice=10.500000}]", HostRun.rows("select iQuotedPrice from SA_CustPrice where cGUID = 'p3'").toString());
		// A workbook named prices.xls with only the header row is refused with wrongExcel1.
		assertEquals("sa.price.wrongExcel1", code(new HostRun(DATA).prop("flag", "1").put("f1", upload(dir, "prices.xls", head)).call(ImportCustomerExcel.class, null)));
		// a file that is no workbook fails the import, with no count of rows
		Result bad = new HostRun(DATA).prop("flag", "1").put("f1", Map.of("客户物品价格表导入模板.xls", Files.writeString(dir.resolve("x.xls"), "no workbook").toFile()))
				.call(ImportCustomerExcel.class, null);
		// The error wraps jxl's BiffException as its cause, and the log stays empty.
		assertEquals("[] jxl.read.biff.BiffException", bad.form.getLog() + " " + bad.error.getCause().getClass().getName());
	}
}
