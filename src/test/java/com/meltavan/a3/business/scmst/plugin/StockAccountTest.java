/*
 * Posts stock bills into the ST_CurAccount ledger through StockAccount.doAccount, reverses them,
 * and reads the ledger back through HostRun.rows. Each HostRun built from DATA sets up the
 * database that the later StockAccount calls use. The failure cases catch the CodeException and
 * compare its error code through code.
 */
package com.meltavan.a3.business.scmst.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import org.junit.jupiter.api.Test;

class StockAccountTest {
	/**
	 * r1 brings 15 of m1 worth 160, and 5 of batch B1 of m2 worth 60, into store s1; o1 takes 4 of
	 * m1 out at cost 48; e1 brings in m2, which has iBatchFlag 1, without a batch.
	 */
	static final String DATA = "insert into CM_Storehouse (cGUID, cCode, cName, iCtrlStoreQTY) values ('s1','01','Main',0);"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, cUnitGUID, iBatchFlag, iGuaranteeFlag) values ('m1','A1','Bolt','u1',0,0), ('m2','B1','Milk','u1',1,1);"
			+ "insert into ST_StkRecord (cGUID, cBillType, cStoreGUID, iRSFlag, iRedFlag) values ('r1','030','s1',1,0), ('o1','050','s1',0,0), ('e1','040','s1',1,0);"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, cMatGUID, iUnitQTY, iAMT, iCost, cBatchGUID, dOverDate) values ('a','r1','m1',10,100,null,null,null),"
			+ " ('b','r1','m2',5,60,null,'B1','2026-06-30'), ('c','r1','m1',5,60,null,null,null), ('d','o1','m1',4,99,48,null,null), ('e','e1','m2',1,9,null,null,null);";

	private static String stock() {
		return HostRun.rows("select cMatID, cBatchGUID, iCurQuan, iCost, iUnitCost from ST_CurAccount order by cMatID").toString();
	}

	private static String code(String bill, boolean reverse) {
		return assertThrows(CodeException.class, () -> new StockAccount(DbSvr.getDbService(null)).doAccount(bill, reverse, false)).getErrorCode();
	}

	@Test
	void postsAndReversesStockOnHand() throws Exception {
		new HostRun(DATA);
		StockAccount sa = new StockAccount(DbSvr.getDbService(null));
		sa.doAccount("r1", false, false);
		sa.doAccount("o1", false, false);
		// m1 ends at 15 − 4 = 11 with cost 160 − 48 = 112 (the out line's iCost, not its iAMT of
		// 99), so its unit cost is 112 / 11 = 10.181818.
		assertEquals("[{cMatID=m1, cBatchGUID=null, iCurQuan=11.000000, iCost=112.000000, iUnitCost=10.181818}, "
				+ "{cMatID=m2, cBatchGUID=B1, iCurQuan=5.000000, iCost=60.000000, iUnitCost=12.000000}]", stock());
		assertEquals("[入库库存更新完成!, 出库库存更新完成!]", sa.getMsg().toString());
		assertEquals("[{iCurAccountFlag=1}]", HostRun.rows("select iCurAccountFlag from ST_StkRecord where cGUID = 'o1'").toString());
		// Reversing o1 clears its iCurAccountFlag and returns the 4, so m1 goes back to 15; an
		// unknown bill id makes doAccount return false.
		sa.doAccount("o1", true, false);
		assertEquals("[{iCurAccountFlag=0}]", HostRun.rows("select iCurAccountFlag from ST_StkRecord where cGUID = 'o1'").toString());
		assertEquals(15, ((Number) HostRun.rows("select iCurQuan from ST_CurAccount where cMatID = 'm1'").get(0).get("iCurQuan")).intValue());
		assertFalse(sa.doAccount("none", false, false));
	}

	@Test
	void refusesNegativeStockAndMissingBatch() throws Exception {
		new HostRun(DATA);
		// Without r1 posted, taking 4 of m1 out would leave −4, and e1's line has no batch for m2.
		// After r1 and o1 are posted, reversing r1 would take m1 from 11 to −4.
		assertEquals("ST.NOT.ALLOW_NEGATIVE_STOCK_AMOUNT", code("o1", false));
		assertEquals("ST.BATCH.MGR.NEED.BATCHID", code("e1", false));
		new StockAccount(DbSvr.getDbService(null)).doAccount("r1", false, false);
		new StockAccount(DbSvr.getDbService(null)).doAccount("o1", false, false);
		assertEquals("ST.NO.STOCK.AMOUNT.TO.REVERSE", code("r1", true));
		// the stock on hand would pass its column's 15 digits: the database's overflow (SQL Server's 8115)
		new HostRun(DATA, "insert into ST_CurAccount (cGUID, cStoreGUID, cMatID, iCurQuan, iCost) values ('x','s1','m1',999999999999999,1)");
		assertEquals("ST.BILL.AMOUNT.EXCEED.MAX", code("r1", false));
	}
}
