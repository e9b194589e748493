/*
 * Tests the supplier purchase-price plugins against seeded units, materials, stock receipts and
 * one price header h1 for s1/m1 with two quantity bands. The tests cover widget filling when a
 * material is chosen and the rule of one price header per supplier-material pair. They also cover
 * keys for band rows, checks run through a mounted plugin, and the Excel import of supplier price
 * bands with tax conversion. It borrows rows, upload and code from PriceSetTest.
 */
package com.meltavan.a3.business.priceset.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.example.ExampleHost.Result;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupplierPriceTest {
	/**
	 * r1 and r2 are audited receipts from s1 while r3 is not. The '17' setting is the tax rate
	 * shown when a material has none. m2 has no purchase unit, reference price or tax rate.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_PricePrecision','2'), ('U3_ST_AMTPrecision','2'), ('U3_ST_TaxPrecision','17');"
			+ "insert into CM_Unit (cGUID, cName) values ('u1','pcs'), ('u2','box');"
			+ "insert into CM_Material (cGUID, cCode, cUnitGUID, cPuUnitGUID, iPrecision, iTaxRate, iRefPrice, iMaxPrice) values"
			+ " ('m1','M001','u1','u2',2,13,6,7), ('m2','M002','u1',null,0,null,null,15);"
			+ "insert into CM_Supplier (cGUID, cCode) values ('s1','S001'), ('s2','S002');"
			+ "insert into ST_StkRecord (cGUID, cBillType, cSupGUID, dDate, iAuditStatus) values ('r1','010','s1','2026-01-10',1), ('r2','010','s1','2026-02-05',1), ('r3','010','s1','2026-03-01',0);"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, cMatGUID, iUnitPrice, iTaxPrice) values ('rl1','r1','m1',5.5,6.215), ('rl2','r2','m1',5.8,6.554),"
			+ " ('rl3','r3','m1',4,4.52), ('rl4','r2','m2',18,21.06);"
			+ "insert into PU_Price (cGUID, cSupGUID, cMatGUID) values ('h1','s1','m1');"
			+ "insert into PU_SupplierPrice (cGUID, cHeadGUID, iFromOrdQTY, iToOrdQTY, iPerTaxRate, iUnitPrice, iTaxPrice) values"
			+ " ('sp1','h1',0,100,13,5.6,6.328), ('sp2','h1',100,null,13,5.2,5.876);";

	@TempDir
	Path dir;

	@Test
	void materialFillsUnitAndLastPrices() throws Exception {
		// Choosing m1 for s1 shows tax 13, the purchase unit box and reference and top prices 6
		// and 7. The last prices come from r2 (5.8, and 6.554 shown as 6.55), the latest audited
		// receipt, skipping r3.
		List<String> log = new HostRun(DATA).put("cMatGUID", "m1").put("cSupGUID", "s1").call(UpdateListPlugin.class, null).form.getLog();
		assertEquals("[widget iTaxRate = 13.00, widget cUnitGUID = u2, widget cUnitName = box, widget iPrecision = 2, widget iPurPrice = 6.00,"
				+ " widget iMaxPrice = 7.00, widget iLastUnitPrice = 5.80, widget iLastTaxPrice = 6.55]", log.subList(0, 8).toString());
		// The ninth entry lists h1's bands, starting with sp1.
		assertTrue(log.get(8).startsWith("widget list = [{cGUID=sp1"));
		// m2 with s2 shows tax 17.00 from the setting, an empty purchase price and empty last
		// prices since s2 has no receipts. No header exists, so the band list is empty.
		log = new HostRun(DATA).put("cMatGUID", "m2").put("cSupGUID", "s2").call(UpdateListPlugin.class, null).form.getLog();
		assertEquals("[widget iTaxRate = 17.00, widget iPurPrice = , widget iLastUnitPrice = , widget list = []]",
				List.of(log.get(0), log.get(4), log.get(6), log.get(8)).toString());
	}

	@Test
	void saveRefusesAnotherPriceOfThePair() throws Exception {
		// Saving h1 under its own cGUID passes; the pair is only refused for another header.
		assertEquals(true, new HostRun(DATA).put("cMatGUID", "m1").put("cSupGUID", "s1").put("cGUID", "h1").call(CodeGeneralPlugin.class, "doBeforeAction").returned);
		// Without a cGUID the s1/m1 pair clashes with h1.
		assertEquals("provprice.double", PriceSetTest.code(new HostRun(DATA).put("cMatGUID", "m1").put("cSupGUID", "s1").call(CodeGeneralPlugin.class, "doBeforeAction")));
		// s1/m2 has no header, so the check passes and sends a new header key on the bus.
		assertTrue(new HostRun(DATA).put("cMatGUID", "m2").put("cSupGUID", "s1").call(CodeGeneralPlugin.class, "doBeforeAction").bus.getSent().containsKey("cGUID"));
		// The keys here are spelled "cGuid", and doBeforeEach keeps sp1's key. The new second row
		// gets head h1 from the bus and a fresh key.
		List<Map<String, Object>> list = PriceSetTest.rows("cGuid=sp1,cHeadGUID=h1", "iFromOrdQTY=100");
		new HostRun(DATA).put("cGUID", "h1").put("list", list).call(ListGeneralPlugin.class, "doBeforeEach");
		assertEquals("sp1", list.get(0).get("cGuid"));
		assertEquals("h1", list.get(1).get("cHeadGUID"));
		assertTrue(list.get(1).get("cGuid") != null);
	}

	@Test
	void presetValuesReachTheMountedChecks() throws Exception {
		// ValidInitPlugin runs with CodeGeneralPlugin mounted; the prop presets the supplier
		// before the mounted check sees the material.
		ExampleHost.MOUNTS.add(CodeGeneralPlugin.class.getName());
		Result r = new HostRun(DATA).prop("cSupGUID", "s1").put("cMatGUID", "m2").call(ValidInitPlugin.class, null);
		assertNull(r.error);
		// The sent keys are the preset supplier, then the new header key from the mounted check.
		assertEquals("[cSupGUID, cGUID]", r.bus.getSent().keySet().toString());
		ExampleHost.MOUNTS.add(CodeGeneralPlugin.class.getName());
		// With the same preset and m1, the mounted check refuses the duplicate pair.
		assertEquals("provprice.double", PriceSetTest.code(new HostRun(DATA).prop("cSupGUID", "s1").put("cMatGUID", "m1").call(ValidInitPlugin.class, null)));
	}

	@Test
	void importSupplierPricesAddsAndReplacesLines() throws Exception {
		// Rows with a tax price get the unit price by the material's rate, 7.91 / 1.13 = 7; rows
		// with a unit price get the tax price, 5 × 1.13 = 5.65. Rows 1 and 10 replace h1's two
		// bands. Rows 3 and 4 lie inside those bands. Row 7's range is 5 to 5, row 8's price is
		// negative and row 9's supplier is unknown.
		HostRun run = new HostRun(DATA).put("f1", PriceSetTest.upload(dir, "供应商价格表导入模板.xls", "No|Supplier|Name|Material|Name|From|To|Price|Tax price",
				"#1|S001||M001||#0|#100||#7.91", "#2|S002||M001||#0||#5|", "#3|S001||M001||#50|#80|#6|", "#4|S001||M001||#200||#6|",
				"#5|S002||M002||#0|#10||#11.7", "#6|S002||M002||#10||#9|", "#7|S002||M002||#5|#5|#1|", "#8|S001||M002||#0||#-1|",
				"#9|S009||M001||#0||#1|", "#10|S001||M001||#100||#5.1|", "#11|S001||M002||#0|||#23.4"));
		// Six rows are written and five fail, matching the counts in the message.
		assertEquals("[message: 共导入11条记录，成功6条，失败5条]", run.call(ImportSupplyExcel.class, null).form.getLog().toString());
		// The query lists every stored band with its header, ordered by supplier, material and
		// lower bound.
		List<?> lines = HostRun.rows("select p.cSupGUID, p.cMatGUID, p.iLastUnitPrice, sp.iFromOrdQTY, sp.iToOrdQTY, sp.iPerTaxRate, sp.iUnitPrice, sp.iTaxPrice"
				+ " from PU_Price p join PU_SupplierPrice sp on sp.cHeadGUID = p.cGUID order by p.cSupGUID, p.cMatGUID, sp.iFromOrdQTY");
		// The new s1/m2 header takes its last unit price, 18, from r2's receipt line. m2 has no
		// tax rate, so 17 applies: 23.4 / 1.17 = 20 and 9 × 1.17 = 10.53.
		assertEquals("[{cSupGUID=s1, cMatGUID=m1, iLastUnitPrice=null, iFromOrdQTY=0.000000, iToOrdQTY=100.000000, iPerTaxRate=13.000000, iUnitPrice=7.000000, iTaxPrice=7.910000},"
				+ " {cSupGUID=s1, cMatGUID=m1, iLastUnitPrice=null, iFromOrdQTY=100.000000, iToOrdQTY=null, iPerTaxRate=13.000000, iUnitPrice=5.100000, iTaxPrice=5.763000},"
				+ " {cSupGUID=s1, cMatGUID=m2, iLastUnitPrice=18.000000, iFromOrdQTY=0.000000, iToOrdQTY=null, iPerTaxRate=17.000000, iUnitPrice=20.000000, iTaxPrice=23.400000},"
				+ " {cSupGUID=s2, cMatGUID=m1, iLastUnitPrice=null, iFromOrdQTY=0.000000, iToOrdQTY=null, iPerTaxRate=13.000000, iUnitPrice=5.000000, iTaxPrice=5.650000},"
				+ " {cSupGUID=s2, cMatGUID=m2, iLastUnitPrice=null, iFromOrdQTY=0.000000, iToOrdQTY=10.000000, iPerTaxRate=17.000000, iUnitPrice=10.000000, iTaxPrice=11.700000},"
				+ " {cSupGUID=s2, cMatGUID=m2, iLastUnitPrice=null, iFromOrdQTY=10.000000, iToOrdQTY=null, iPerTaxRate=17.000000, iUnitPrice=9.000000, iTaxPrice=10.530000}]", lines.toString());
		// A workbook named prices.xls holding only a "No" cell is refused with wrongExcel.
		assertEquals("provprice.wrongExcel", PriceSetTest.code(new HostRun(DATA).put("f1", PriceSetTest.upload(dir, "prices.xls", "No")).call(ImportSupplyExcel.class, null)));
		// a file that is no workbook fails the import, with no count of rows
		Result bad = new HostRun(DATA).put("f1", Map.of("供应商价格表导入模板.xls", Files.writeString(dir.resolve("x.xls"), "no workbook").toFile())).call(ImportSupplyExcel.class, null);
		// The failure's cause is jxl's BiffException, and no message is logged.
		assertEquals("[] jxl.read.biff.BiffException", bad.form.getLog() + " " + bad.error.getCause().getClass().getName());
	}
}
