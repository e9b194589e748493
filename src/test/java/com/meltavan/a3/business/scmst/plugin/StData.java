/*
 * Holds the seed SQL and small helpers shared by the stock tests in this package. BASE sets
 * precision and automation options and starts the SC subsystem at 2026 month 1 with a single
 * January period. It also adds units, materials, stores and partners. LEDGER adds stock records of
 * store s1 and is meant to be appended to BASE. rows builds grid rows from key=value text, code
 * reads the error code of a failed Result, and q renders a query's rows as text so tests can
 * compare strings.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Test data of the 020 stock jobs: settings, SC start 2026-01, units, materials (m2 batch and shelf life), stores, partners. */
final class StData {
	/**
	 * m1 has a second unit, box, at 12 pcs. m2 is batch- and shelf-life-managed with 180 days. m3
	 * uses unit class uc9, which has no CM_Unit rows. s2 controls stock quantity and s1 does not.
	 */
	static final String BASE = "insert into PT_Csgl (code, realvalue) values ('U3_ST_PricePrecision','2'), ('U3_ST_AMTPrecision','2'), ('U3_ST_TaxPrecision','13'),"
			+ " ('U3_ST_AutoNew_ComIn','y'), ('U3_ST_AutoCheck_ComIn','n'), ('U3_ST_AltSelf_ComIn','n'), ('U3_ST_AutoNew_ComOut','n'), ('U3_ST_AutoCheck_ComOut','y'),"
			+ " ('U3_ST_AltSelf_ComOut','y'), ('U3_ST_AutoNew_StkCheck','y'), ('U3_ST_AutoCheck_StkCheck','y'), ('U3_ST_AltSelf_StkCheck','n'),"
			+ " ('U3_ST_AutoNew_StkTrans','n'), ('U3_ST_AutoCheck_StkTrans','n'), ('U3_ST_AltSelf_StkTrans','n'), ('A3_SC_BatchCheck','y'), ('A3_SC_BatchIn','y'),"
			+ " ('A3_SC_PriceWay_stktrans','1'), ('A3_IA_CostAccType','ApartStore');"
			+ "insert into CO_SysInit (cGUID, cSubSysCode, iInitState, iYear, iMonth) values ('sc','SC','1',2026,1);"
			+ "insert into GL_Period (cGUID, iYear, iMonth, iLeaf, dBeginDate, dEndDate) values ('p1',2026,1,1,'2026-01-01','2026-01-31');"
			+ "insert into GL_Currency (cGUID, cCode, cName, iNative) values ('c1','RMB','Yuan',1);"
			+ "insert into CM_Unit (cGUID, cName, cClassGUID, iStatus) values ('u1','pcs','uc1',1), ('u2','box','uc1',1);"
			+ "insert into CM_MatUnitRate (cGUID, cMatGUID, cUnitGUID, cUnitName, iChangeRate) values ('r1','m1','u1','pcs',1), ('r2','m1','u2','box',12);"
			+ "insert into CM_Material (cGUID, cCode, cMatCode, cName, cMatName, cSpec, cUnitGUID, cUnitClassGUID, iPrecision, iBatchFlag, iGuaranteeFlag,"
			+ " iGuaranteePeriod, iSubUnit, iRateFlag, iRefPrice, iCalWay) values ('m1','A1','A1','Bolt','Bolt','M8','u1','uc1',2,0,0,null,1,1,2.5,2),"
			+ " ('m2','B1','B1','Milk','Milk','1L','u1','uc1',0,1,1,180,0,0,4,2), ('m3','C1','C1','Nut','Nut','M8','u1','uc9',0,0,0,null,0,0,null,2);"
			+ "insert into CM_Storehouse (cGUID, cCode, cName, iCtrlStoreQTY) values ('s1','01','Main',0), ('s2','02','Shop',1);"
			+ "insert into CM_Supplier (cGUID, cCode, cName) values ('sp1','S01','Acme');"
			+ "insert into CM_Customer (cGUID, cCode, cName) values ('cu1','K01','Bob');"
			+ "insert into CM_Employee (cGUID, cCode, cName, cDeptGUID) values ('e1','E01','Ann','d1');"
			+ "insert into CM_Department (cGUID, cCode, cName) values ('d1','D01','Sales');";

	/** Audited stock records of store s1: opening 12-31 (m1 10/25, m2 B1 5/20), in 01-10 (m1 4/12), out 01-20 (m1 6 at cost 15.86), in 02-03 (m1 2/7); an unaudited in 01-25. */
	static final String LEDGER = "insert into ST_StkRecord (cGUID, cBillCode, cBillType, cBusType, dDate, cStoreGUID, iRSFlag, iInitFlag, iAuditStatus, cSupGUID) values"
			+ " ('q1','QC1','030','03001','2025-12-31','s1',1,1,1,null), ('i1','RK1','040','04001','2026-01-10','s1',1,0,1,'sp1'),"
			+ " ('o1','CK1','050','05001','2026-01-20','s1',0,0,1,null), ('i2','RK2','040','04001','2026-01-25','s1',1,0,0,null), ('i3','RK3','040','04001','2026-02-03','s1',1,0,1,null);"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, cUnitGUID, iQTY, iUnitQTY, iUnitPrice, iAMT, iCost, cBatchGUID, dOverDate) values"
			+ " ('q1a','q1',0,'m1','u1',10,10,2.5,25,null,null,null), ('q1b','q1',1,'m2','u1',5,5,4,20,null,'B1','2026-05-30'), ('i1a','i1',0,'m1','u1',4,4,3,12,null,null,null),"
			+ " ('o1a','o1',0,'m1','u1',6,6,null,null,15.86,null,null), ('i2a','i2',0,'m1','u1',1,1,3,3,null,null,null), ('i3a','i3',0,'m1','u1',2,2,3.5,7,null,null,null);";

	/**
	 * Static members only; no instances.
	 */
	private StData() {
	}

	/** Rows of a grid from "key=value,key=value" texts. */
	static List<Map<String, Object>> rows(String... rows) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String r : rows) {
			// A LinkedHashMap keeps keys in the given order, which shows in toString comparisons.
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (String kv : r.split(",")) {
				// Pairs split on commas and then at the first '=', so a value may contain '=' but
				// not a comma. Values stay strings, and a pair without '=' throws
				// StringIndexOutOfBoundsException.
				row.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			}
			list.add(row);
		}
		return list;
	}

	static String code(Result r) {
		// Use this only on a Result expected to fail: a null error throws NullPointerException and
		// any other error type throws ClassCastException.
		return ((CodeException) r.error).getErrorCode();
	}

	static String q(String sql) {
		// The text depends on column order and on the database's number formatting, such as six
		// decimals.
		return HostRun.rows(sql).toString();
	}
}
