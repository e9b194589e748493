package com.meltavan.a3.business.scmia.tmpadj.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.scmia.process.IaAccount;
import com.meltavan.a3.business.scmia.process.IaAccountTest;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.u3Common.busutil.MsgException;
import org.junit.jupiter.api.Test;

class TmpAdjTest {
	static final String DATA = IaAccountTest.DATA;
	static final String BALANCE = "select cStoreGUID, cMatGUID, iQTY, iAMT from %s order by cStoreGUID, cMatGUID";
	// per-store costing: OUT1 takes S1's lot and 5 at the reference cost, M2 goes out at each store's own average, and
	// OUT3 finds no M3 in S1 and no reference cost: 0
	static final String PER_STORE = "[{cStoreGUID=S1, cMatGUID=M1, iQTY=-5.000000, iAMT=-25.000000}, {cStoreGUID=S1, cMatGUID=M2, iQTY=5.000000, iAMT=15.000000},"
			+ " {cStoreGUID=S1, cMatGUID=M3, iQTY=-1.000000, iAMT=0.000000}, {cStoreGUID=S2, cMatGUID=M1, iQTY=10.000000, iAMT=40.000000},"
			+ " {cStoreGUID=S2, cMatGUID=M2, iQTY=5.000000, iAMT=25.000000}, {cStoreGUID=S2, cMatGUID=M3, iQTY=4.000000, iAMT=20.000000}]";

	// the bills of IaAccountTest posted whole-warehouse: M1 and M2 out of S1 at the cost of both stores, M3 at S2's average 5
	private static HostRun posted() throws Exception {
		HostRun run = new HostRun(DATA);
		for (String b : new String[] { "IN1", "IN2", "IN5", "OUT1", "OUT2", "OUT3" }) {
			new IaAccount(DbSvr.getDbService(null)).doAccount(b);
		}
		DbSvr.commit();
		return run;
	}

	private static String rows(String sql, String table) {
		return HostRun.rows(String.format(sql, table)).toString();
	}

	@Test
	void conditionStopsTheToolOnlyUnderPerStoreCosting() throws Exception {
		assertNull(new HostRun(DATA).call(ConditionValidation.class, null).form.getReturn());
		Result apart = new HostRun(DATA, "update PT_Csgl set realvalue = 'apartstore' where code = 'A3_IA_CostAccType'").call(ConditionValidation.class, null);
		assertEquals("n", apart.form.getReturn());
		assertTrue(apart.form.getLog().get(0).contains("目前系统的成本核算方式为分仓核算"));
	}

	@Test
	void trialRunCostsEachStoreOnTheWorkTables() throws Exception {
		HostRun run = posted();
		String live = rows(BALANCE, "IA_GeneralLedger");
		for (int i = 0; i < 2; i++) {
			assertNull(run.call(TmpAdjExecPlugin.class, null).error);
			assertEquals(PER_STORE, rows(BALANCE, "IA_Tmp_GeneralLedger"));
		}
		assertEquals(live, rows(BALANCE, "IA_GeneralLedger"));
		// OUT3 has no cost in S1: posted at 0 on the work tables and listed
		assertEquals("[{cStkLineGUID=L61, cBillCode=QTCK03, iUnitQTY=1.000000, iCost=0.000000}]", HostRun.rows("select z.cStkLineGUID, z.cBillCode, z.iUnitQTY,"
				+ " l.iCost from IA_Tmp_ZeroStkRecord z join IA_ST_Tmp_StkRecordLine l on l.cGUID = z.cStkLineGUID").toString());
		assertEquals("[{iUnitCost=3.000000, iCost=45.000000}]", HostRun.rows("select iUnitCost, iCost from IA_ST_Tmp_StkRecordLine where cGUID = 'L31'").toString());
	}

	@Test
	void switchPostsOneAdjustmentBillPerStore() throws Exception {
		HostRun run = posted();
		run.call(TmpAdjExecPlugin.class, null);
		Result res = run.call(CostAdjustPlugin.class, null);
		assertEquals("[message: 成功生成2张成本调整单，请重新登录系统查看。]", res.form.getLog().toString());
		assertEquals(PER_STORE, rows(BALANCE, "IA_GeneralLedger"));
		assertEquals("[{cStoreGUID=S1, n=3, iAMT=5.000000}, {cStoreGUID=S2, n=1, iAMT=-5.000000}]", HostRun.rows("select a.cStoreGUID, count(*) n, sum(l.iAMT) iAMT"
				+ " from IA_Adjust a join IA_AdjustLine l on l.cHeadGUID = a.cGUID where a.cBillType = '092' and a.iAuto = 1 and a.iAccountflag = 1"
				+ " group by a.cStoreGUID order by a.cStoreGUID").toString());
		assertEquals("n", run.call(ConditionValidation.class, null).form.getReturn());
		// nothing to adjust: refused, and the switch of the costing way is rolled back with it
		Result none = new HostRun(DATA).call(CostAdjustPlugin.class, null);
		assertTrue(none.error instanceof MsgException);
		assertEquals("[{realvalue=Whole}]", HostRun.rows("select realvalue from PT_Csgl where code = 'A3_IA_CostAccType'").toString());
	}
}
