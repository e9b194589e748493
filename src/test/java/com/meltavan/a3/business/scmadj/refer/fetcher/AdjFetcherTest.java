/*
 * Runs the adjustment form's grid lookup fetchers on a HostRun seeded with DATA and compares the
 * script text or SQL they return. refer builds every lookup the same way (grid list, row 1, the
 * same three related columns), so each test varies only the fetcher, the sql-id property key, the
 * sql id, the typed code and any extra bus pairs.
 */
package com.meltavan.a3.business.scmadj.refer.fetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import org.junit.jupiter.api.Test;

class AdjFetcherTest {
	/**
	 * m1 is batch-managed (iBatchFlag 1) and m2 is not, with a null spec. The one current-account
	 * row ties batch B01 to store s1 and material m1.
	 */
	static final String DATA = "insert into CM_Material (cGUID, cMatCode, cMatName, cSpec, iBatchFlag) values ('m1','M01','Bolt','M8',1), ('m2','M02','Nut',null,0);"
			+ "insert into ST_CurAccount (cGUID, cStoreGUID, cMatID, cBatchGUID) values ('c1','s1','m1','B01');";
	static final String NS = "business_a3scm_scmadj_form.";

	/**
	 * busKV is read as key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException at
	 * busKV[i + 1]. sqlProp is a parameter because the material and text lookups read "sqlid"
	 * while the batch lookup reads "sqlId".
	 */
	private static Object refer(Class<?> fetcher, String sqlProp, String sqlId, String code, String... busKV) throws Exception {
		// The relaCols names are the cells a miss blanks, in this order: "M99" sets cMatName,
		// cSpec and cMatGUID to ''.
		HostRun run = new HostRun(DATA).prop(sqlProp, NS + sqlId).prop("relaCols", "cMatName;cSpec,,cMatGUID").put("grid", "list").put("divId", "1").put("param", code);
		for (int i = 0; i < busKV.length; i += 2) {
			run.put(busKV[i], busKV[i + 1]);
		}
		return run.call(fetcher, "getSingleReferContent").returned;
	}

	@Test
	void materialFillsTheRowAndSetsTheBatchCell() throws Exception {
		String m1 = (String) refer(AdjMaterialFetcher.class, "sqlid", "getMatByCode", "M01");
		assertTrue(m1.startsWith("PT.wid('list').setCellValue('1','cMatGUID','m1');"));
		assertTrue(m1.endsWith("setCellValue('1','iBatchFlag','1');PT.wid('list').setCellEditable('1','cBatchGUID',true);"));
		// not batch-managed: batch cell locked and cleared
		assertTrue(((String) refer(AdjMaterialFetcher.class, "sqlid", "getMatByCode", "M02"))
				.endsWith("setCellEditable('1','cBatchGUID',false);PT.wid('list').setCellValue('1','cBatchGUID','');"));
	}

	@Test
	void unknownOrOverlongCodeClearsOrSkips() throws Exception {
		assertEquals("PT.wid('list').setCellValue('1','cMatName','');PT.wid('list').setCellValue('1','cSpec','');PT.wid('list').setCellValue('1','cMatGUID','');",
				refer(AdjMaterialFetcher.class, "sqlid", "getMatByCode", "M99"));
		// A 51-character code returns null rather than a clearing script.
		assertNull(refer(AdjMaterialFetcher.class, "sqlid", "getMatByCode", "M".repeat(51)));
		assertEquals("PT.wid('list').setCellValue('1','cMatName','');PT.wid('list').setCellValue('1','cSpec','');PT.wid('list').setCellValue('1','cMatGUID','');",
				refer(GridRefer.class, "sqlid", "getMatTextByCode", "M99"));
	}

	@Test
	void batchOfTheStoreAndMaterial() throws Exception {
		// B01 resolves with store s1 but is cleared with s2, because the only account row for it
		// is in s1.
		assertEquals("PT.wid('list').setCellValue('1','cBatchGUID','B01');", refer(BatchFetcher.class, "sqlId", "getBatchByCode", "B01", "cMatGUID", "m1", "cStoreGUID", "s1"));
		assertEquals("PT.wid('list').setCellValue('1','cBatchGUID','');", refer(BatchFetcher.class, "sqlId", "getBatchByCode", "B01", "cMatGUID", "m1", "cStoreGUID", "s2"));
	}

	@Test
	void codeLookupWritesTextCells() throws Exception {
		assertEquals("PT.wid('list').setCellValue('1','cMatGUID','m2');PT.wid('list').setCellValue('1','cMatCode','M02');"
				+ "PT.wid('list').setCellValue('1','cMatName','Nut');PT.wid('list').setCellValue('1','cSpec','');",
				refer(GridRefer.class, "sqlid", "getMatTextByCode", "M02"));
		// the popup query: by id, else the literal sql property
		assertTrue(new HostRun(DATA).prop("vagsqlid", NS + "getMatList").call(GridRefer.class, "getAcSql").returned.toString().startsWith("select m.cGUID"));
		// With only "sql" set, the literal text comes back unchanged.
		assertEquals("select 1", new HostRun(DATA).prop("sql", "select 1").call(AdjMaterialFetcher.class, "getAcSql").returned);
	}
}
