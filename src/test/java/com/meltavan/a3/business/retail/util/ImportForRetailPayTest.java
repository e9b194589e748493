package com.meltavan.a3.business.retail.util;

import static com.meltavan.a3.business.sa.SaData.db;
import static com.meltavan.a3.business.sa.SaData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import org.junit.jupiter.api.Test;

class ImportForRetailPayTest {

	@Test
	void importedLinesRebuildTheirBillsPayment() throws Exception {
		// rt2's two imported lines total 48.50; its two pay lines give way to one for the whole total
		assertNull(run("u1", "list", List.of("rt2a", "rt2b")).call(ImportForRetailPay.class, null).error);
		assertEquals("[[48.500000]]", db("select iPaymentTotal_F from ST_StkRecord where cGUID = 'rt2'"));
		assertEquals("[[rt2, 1, cash, 48.500000, , N2]]", db("select cHeadGUID, iNumber, cSettleTypeGUID, iAMT, cPayBankActNub, cPayNoteNub from ST_StkRecordPayLine"));
	}
}
