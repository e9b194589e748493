/*
 * Tests inventory cost posting through IaAccount. Each test loads the shared DATA fixture into a
 * new HostRun and posts bills by id with doAccount. It then reads the general ledger (store and
 * material totals), the lot ledger and the stock lines back as strings and compares them with
 * exact expected text. Reversal with doUnAccount is checked to restore balances, lots, costs and
 * flags. Refusals go through error(). Costing switches from whole-warehouse to per-store by
 * rewriting one PT_Csgl setting before any bill is posted.
 */
package com.meltavan.a3.business.scmia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

public class IaAccountTest {
	// M1 first in first out, M2 and M3 moving average (M3 without a reference cost); in-bills 040 (price on the line), out-bills 050
	public static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_AMTPrecision','2'), ('U3_ST_PricePrecision','4'),"
			+ " ('A3_SC_StkInCost','LastInCost'), ('A3_SC_StkOutNoCost','ReferCost'), ('A3_IA_CostAccType','Whole');"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, iCalWay, iRefPrice) values ('M1','P01','Bolt',3,5), ('M2','P02','Nut',2,5), ('M3','P03','Washer',2,null);"
			+ "insert into CO_BillType (cCode, cName) values ('050','Other out');"
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, dDate, cStoreGUID, iRSFlag) values ('IN1','QTRK01','040','2024-01-01','S1',1),"
			+ " ('IN2','QTRK02','040','2024-01-02','S2',1), ('OUT1','QTCK01','050','2024-01-03','S1',0), ('OUT2','QTCK02','050','2024-01-04','S2',0),"
			+ " ('IN3','QTRK03','040','2024-01-05','S1',1), ('OUT3','QTCK03','050','2024-01-05','S1',0), ('IN4','QTRK04','040','2024-01-05','S1',1),"
			+ " ('IN5','QTRK05','040','2024-01-02','S2',1);"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, iQTY, iChangeRate, iUnitPrice, iAMT) values ('L11','IN1',1,'M1',10,1,2,20),"
			+ " ('L12','IN1',2,'M2',10,1,3,30), ('L21','IN2',1,'M1',10,1,4,40), ('L22','IN2',2,'M2',10,1,5,50), ('L31','OUT1',1,'M1',15,1,null,null),"
			+ " ('L32','OUT1',2,'M2',5,1,null,null), ('L41','OUT2',1,'M2',5,1,null,null), ('L51','IN3',1,'M2',2,1,null,null),"
			+ " ('L61','OUT3',1,'M3',1,1,null,null), ('L71','IN4',1,'M2',1,1,10000000000000,null), ('L81','IN5',1,'M3',4,1,5,20);"
			+ "insert into IA_Adjust (cGUID, cBillCode, cBillType, iRSFlag, dDate, cStoreGUID) values ('ADJ1','ADJ01','092',1,'2024-01-06','S2'),"
			+ " ('ADJ2','ADJ02','092',1,'2024-01-06','S2'), ('ADJ3','ADJ03','092',1,'2024-01-06','S2');"
			+ "insert into IA_AdjustLine (cGUID, cHeadGUID, cMatGUID, iAMT, cJustInId) values ('A1','ADJ1','M1',10,'L21'), ('A2','ADJ2','M1',-45,'L21'), ('A3','ADJ3','M1',-60,'L21');";

	private static IaAccount ia() {
		return new IaAccount(DbSvr.getDbService(null));
	}

	/**
	 * Bills post in the given order, and the order matters: an out-bill draws on the FIFO lots and
	 * moving averages left by the in-bills posted before it.
	 */
	private static void post(String... bills) {
		for (String b : bills) {
			ia().doAccount(b);
		}
	}

	/**
	 * Comparing the list's toString checks whole result sets at once, including column order and
	 * the six-decimal scale the expected strings use.
	 */
	private static String rows(String sql) {
		return HostRun.rows(sql).toString();
	}

	private static String balance() {
		return rows("select cStoreGUID, cMatGUID, iQTY, iAMT from IA_GeneralLedger order by cStoreGUID, cMatGUID");
	}

	/**
	 * Sorting by split number then id puts the unmatched remainder of a split lot after its
	 * matched part, as the third row of the first test shows.
	 */
	private static String lots() {
		return rows("select cStoreGUID, cInGUID, iInQTY, iInAMT, cOutGUID, iOutQTY, iOutAMT from IA_AssistantLedger order by iSplitNum, cGUID");
	}

	// as the host does: what came before is committed, the failed call rolled back
	private static CodeException error(Runnable call) {
		// Without this commit the rollback below would also undo the bills posted earlier in the
		// test, and the assertions after the error would fail.
		DbSvr.commit();
		CodeException e = assertThrows(CodeException.class, call::run);
		DbSvr.rollback();
		return e;
	}

	@Test
	void wholeWarehousePostsAndReversesFifoAndMovingAverage() throws Exception {
		// The fixture as loaded costs the whole warehouse, since A3_IA_CostAccType is Whole.
		new HostRun(DATA);
		post("IN1", "IN2", "OUT1", "OUT2");
		// OUT1 takes M1 lot S1 10 @ 2 and 5 of lot S2 @ 4 = 40 (price 2.6667), all booked to S1; M2 at the average of both
		// stores 80 / 20 = 4, then OUT2 at 60 / 15 = 4
		assertEquals("[{cStoreGUID=S1, cMatGUID=M1, iQTY=-5.000000, iAMT=-20.000000}, {cStoreGUID=S1, cMatGUID=M2, iQTY=5.000000, iAMT=10.000000},"
				+ " {cStoreGUID=S2, cMatGUID=M1, iQTY=10.000000, iAMT=40.000000}, {cStoreGUID=S2, cMatGUID=M2, iQTY=5.000000, iAMT=30.000000}]", balance());
		// The third row is what is left of S2's lot L21 (10 at 4): it splits into 5 taken by L31
		// and 5 kept, each worth 20.
		assertEquals("[{cStoreGUID=S1, cInGUID=L11, iInQTY=10.000000, iInAMT=20.000000, cOutGUID=L31, iOutQTY=10.000000, iOutAMT=20.000000},"
				+ " {cStoreGUID=S2, cInGUID=L21, iInQTY=5.000000, iInAMT=20.000000, cOutGUID=L31, iOutQTY=5.000000, iOutAMT=20.000000},"
				+ " {cStoreGUID=S2, cInGUID=L21, iInQTY=5.000000, iInAMT=20.000000, cOutGUID=null, iOutQTY=null, iOutAMT=null}]", lots());
		// The price is kept to 4 places (U3_ST_PricePrecision): 40 / 15 = 2.66666… becomes 2.6667.
		// The same cost lands on the stock line, and the head is flagged 1.
		assertEquals("[{iOutUnitPrice=2.666700, iOutAMT=40.000000, iUnitCost=2.666700, iCost=40.000000, iAccountflag=1}]",
				rows("select s.iOutUnitPrice, s.iOutAMT, l.iUnitCost, l.iCost, h.iAccountflag from IA_SubsidiaryLedger s join ST_StkRecordLine l"
						+ " on l.cGUID = s.cStkLineGUID join ST_StkRecord h on h.cGUID = l.cHeadGUID where l.cGUID = 'L31'"));
		ia().doUnAccount("OUT1");
		// S1 returns to its IN1 totals (M1 10/20, M2 10/30). S2's M2 stays at 5/30 because OUT2 is
		// still posted: 10/50 less 5 at 4.
		assertEquals("[{cStoreGUID=S1, cMatGUID=M1, iQTY=10.000000, iAMT=20.000000}, {cStoreGUID=S1, cMatGUID=M2, iQTY=10.000000, iAMT=30.000000},"
				+ " {cStoreGUID=S2, cMatGUID=M1, iQTY=10.000000, iAMT=40.000000}, {cStoreGUID=S2, cMatGUID=M2, iQTY=5.000000, iAMT=30.000000}]", balance());
		// Reversal merges the split lot back into one row of 10 worth 40.
		assertEquals("[{cStoreGUID=S1, cInGUID=L11, iInQTY=10.000000, iInAMT=20.000000, cOutGUID=null, iOutQTY=null, iOutAMT=null},"
				+ " {cStoreGUID=S2, cInGUID=L21, iInQTY=10.000000, iInAMT=40.000000, cOutGUID=null, iOutQTY=null, iOutAMT=null}]", lots());
		assertEquals("[{iUnitCost=null, iCost=null, iAccountflag=0}, {iUnitCost=null, iCost=null, iAccountflag=0}]",
				rows("select iUnitCost, iCost, iAccountflag from ST_StkRecordLine where cHeadGUID = 'OUT1'"));
		ia().doUnAccount("IN1");
		assertEquals("[{cStoreGUID=S2, cInGUID=L21, iInQTY=10.000000, iInAMT=40.000000, cOutGUID=null, iOutQTY=null, iOutAMT=null}]", lots());
		// Only IN2's lines L21 and L22 and OUT2's L41 still have subsidiary rows, so the count is
		// 3.
		assertEquals("[{n=3}]", rows("select count(*) n from IA_SubsidiaryLedger"));
		// Only IN1 and OUT1 touched S1, and both are now reversed, so its totals sum to zero.
		assertEquals("[{iQTY=0.000000, iAMT=0.000000}]", rows("select sum(iQTY) iQTY, sum(iAMT) iAMT from IA_GeneralLedger where cStoreGUID = 'S1'"));
	}

	@Test
	void perStoreCostsFromTheStoreOwnBooks() throws Exception {
		new HostRun(DATA).sql("update PT_Csgl set realvalue = 'ApartStore' where code = 'A3_IA_CostAccType'");
		post("IN1", "IN2", "OUT1", "OUT2", "IN3");
		// OUT1: S1 lot 10 @ 2, then no stock: 5 at the reference cost 5 as a negative lot (45 in all); M2 at S1's 30 / 10;
		// OUT2 at S2's 50 / 10; IN3 (no price) at S1's last in cost 3
		assertEquals("[{cStoreGUID=S1, cMatGUID=M1, iQTY=-5.000000, iAMT=-25.000000}, {cStoreGUID=S1, cMatGUID=M2, iQTY=7.000000, iAMT=21.000000},"
				+ " {cStoreGUID=S2, cMatGUID=M1, iQTY=10.000000, iAMT=40.000000}, {cStoreGUID=S2, cMatGUID=M2, iQTY=5.000000, iAMT=25.000000}]", balance());
		// S2's lot stays whole because per-store costing draws only from S1. The last row is a
		// negative lot with no in-line: 5 at the reference cost 5 = 25.
		assertEquals("[{cStoreGUID=S1, cInGUID=L11, iInQTY=10.000000, iInAMT=20.000000, cOutGUID=L31, iOutQTY=10.000000, iOutAMT=20.000000},"
				+ " {cStoreGUID=S2, cInGUID=L21, iInQTY=10.000000, iInAMT=40.000000, cOutGUID=null, iOutQTY=null, iOutAMT=null},"
				+ " {cStoreGUID=S1, cInGUID=null, iInQTY=null, iInAMT=null, cOutGUID=L31, iOutQTY=5.000000, iOutAMT=25.000000}]", lots());
		// L31's unit cost is 45 / 15 = 3. L51, an in-line, gets no cost here; its price is filled
		// in instead, as the next assertion shows.
		assertEquals("[{cGUID=L31, iUnitCost=3.000000, iCost=45.000000}, {cGUID=L51, iUnitCost=null, iCost=null}]",
				rows("select cGUID, iUnitCost, iCost from ST_StkRecordLine where cGUID in ('L31','L51') order by cGUID"));
		// IN3 had no price, so it takes S1's last in cost (A3_SC_StkInCost is LastInCost): 2 × 3 =
		// 6, and the total is 6 + 1.02 tax.
		assertEquals("[{iUnitPrice=3.000000, iAMT=6.000000, iTax=1.020000, iTotal=7.020000}]",
				rows("select iUnitPrice, iAMT, iTax, iTotal from ST_StkRecordLine where cGUID = 'L51'"));
		ia().doUnAccount("IN3");
		// The fields that posting filled in are cleared again on reversal, since the line arrived
		// without them.
		assertEquals("[{iUnitPrice=null, iAMT=null, iTax=null, iTotal=null}]", rows("select iUnitPrice, iAMT, iTax, iTotal from ST_StkRecordLine where cGUID = 'L51'"));
	}

	@Test
	void adjustmentsRepriceAFifoLot() throws Exception {
		new HostRun(DATA);
		post("IN2", "ADJ1");
		// ADJ1 adds 10 to the lot of IN2's M1 line: 40 + 10 = 50, unit price 50 / 10 = 5.
		assertEquals("[{iInQTY=10.000000, iInUnitPrice=5.000000, iInAMT=50.000000}]", rows("select iInQTY, iInUnitPrice, iInAMT from IA_AssistantLedger"));
		// An empty string means the lot can still take this adjustment back.
		assertEquals("", ia().doAdjAssisCheck("ADJ1"));
		post("ADJ2");
		// ADJ2 takes 45 off: 50 − 45 = 5, unit price 5 / 10 = 0.5.
		assertEquals("[{iInUnitPrice=0.500000, iInAMT=5.000000, iAMT=5.000000}]",
				rows("select a.iInUnitPrice, a.iInAMT, g.iAMT from IA_AssistantLedger a, IA_GeneralLedger g where g.cMatGUID = 'M1'"));
		// the lot holds 5 now, too little to take back ADJ1's 10
		assertEquals("Bolt", ia().doAdjAssisCheck("ADJ1"));
		CodeException posted = error(() -> ia().doUnAccount("IN2"));
		assertEquals("business_a3scm_ia_keeAcc.cannotuncheck", posted.getErrorCode());
		// The arguments are the in-bill code followed by the codes of the adjustments on its lot,
		// joined by commas.
		assertEquals("[QTRK02, ADJ01,ADJ02]", Arrays.toString(posted.getArgs()));
		ia().doUnAccount("ADJ2");
		// Reversing ADJ2 restores the lot to 50 and clears the flag on the adjustment head.
		assertEquals("[{iInUnitPrice=5.000000, iInAMT=50.000000, iAMT=50.000000, iAccountflag=0}]", rows("select a.iInUnitPrice, a.iInAMT, g.iAMT,"
				+ " j.iAccountflag from IA_AssistantLedger a, IA_GeneralLedger g, IA_Adjust j where g.cMatGUID = 'M1' and j.cGUID = 'ADJ2'"));
		CodeException lack = error(() -> ia().doAccount("ADJ3"));
		// ADJ3 would take 60 off a lot worth 50, so it is refused, naming the material.
		assertEquals("business_a3scm_ia_keeAcc.adjLackRemain [Bolt]", lack.getErrorCode() + " " + Arrays.toString(lack.getArgs()));
	}

	@Test
	void linesThatCannotBeCostedAreRefused() throws Exception {
		new HostRun(DATA);
		CodeException noWay = error(() -> ia().doAccount("OUT3"));
		// No M3 has been posted in this test, and M3 has no reference price, so OUT3 has no cost
		// source. The arguments are the bill code, the bill type name from CO_BillType, and the
		// material name and code.
		assertEquals("business_a3scm_ia_keeAcc.cannotcheck [QTCK03, Other out, Washer, P03]", noWay.getErrorCode() + " " + Arrays.toString(noWay.getArgs()));
		CodeException tooBig = error(() -> ia().doAccount("IN4"));
		// L71's unit price does not fit the stored range; the single argument is a field label.
		assertEquals("business_a3scm_ia_util.tooBigNumber [单价]", tooBig.getErrorCode() + " " + Arrays.toString(tooBig.getArgs()));
	}
}
