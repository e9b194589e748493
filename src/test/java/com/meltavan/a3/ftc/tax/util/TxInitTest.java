/*
 * Runs TxInitPlugin.doUpdate twice over seeded invoice heads and lines and checks the rows left,
 * the list export sums and a unique index on heads.
 */
package com.meltavan.a3.ftc.tax.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.db.DbSvr;
import java.util.Map;
import org.junit.jupiter.api.Test;

class TxInitTest {
	/**
	 * h3 repeats h1's year, month, cCode, invoice code and customer; l5 points to a head that does
	 * not exist.
	 */
	static final String DATA = "insert into TX_OutputVATInvoice (cGUID, iYear, iMonth, cCode, cInvoiceCode, cCustGUID, iNTaxAmount, iTaxAmount) values"
			+ " ('h1', 2026, 3, '0001', '3100', 'c1', 300, 39), ('h2', 2026, 3, '0002', '3100', 'c2', 100, 13), ('h3', 2026, 3, '0001', '3100', 'c1', 50, 6.5);"
			+ "insert into TX_OutputVATInvoiceLine (cGUID, cHeadGUID, iAMT) values ('l1', 'h1', 200), ('l2', 'h1', 100), ('l3', 'h2', 100), ('l4', 'h3', 50), ('l5', 'gone', 9);";

	/**
	 * Decimal columns print with six places in these strings.
	 */
	private static String rows(String sql) {
		return DbSvr.getDbService(null).getListResult(sql).toString();
	}

	@Test
	void updateDropsDuplicatesAndOrphansAndAddsTheUniqueIndexOnce() throws Exception {
		HostRun host = new HostRun(DATA);
		host.call(TxInitPlugin.class, "doUpdate");
		String heads = "select cGUID, iNTaxAmount from TX_OutputVATInvoice order by cGUID";
		String lines = "select cGUID, cHeadGUID, iAMT from TX_OutputVATInvoiceLine order by cGUID";
		// h1 stays and h3 goes, taking its line l4; the orphan l5 goes too.
		assertEquals("[{cGUID=h1, iNTaxAmount=300.000000}, {cGUID=h2, iNTaxAmount=100.000000}]", rows(heads));
		assertEquals("[{cGUID=l1, cHeadGUID=h1, iAMT=200.000000}, {cGUID=l2, cHeadGUID=h1, iAMT=100.000000}, {cGUID=l3, cHeadGUID=h2, iAMT=100.000000}]", rows(lines));
		// the list's sums still add the plain columns
		assertEquals("{iNTaxAmount=400.000000, iTaxAmount=52.000000, iMTotal=452.000000}", DbSvr.getDbService(null)
				.queryFirstRow("ftc_a3tax_outputVATInvoice_list.exportListSum", Map.of("iYear", 2026, "iMonth", 3)).toString().replace("dInvoiceDate=合计, ", ""));
		// A head repeating h2's cCode, invoice code and customer is refused by the index the
		// update added.
		assertThrows(Exception.class, () -> host.sql("insert into TX_OutputVATInvoice (cGUID, cCode, cInvoiceCode, cCustGUID) values ('h9', '0002', '3100', 'c2')"));
		// the index is found: a second update keeps every row
		host.call(TxInitPlugin.class, "doUpdate");
		assertEquals("[{cGUID=h1, iNTaxAmount=300.000000}, {cGUID=h2, iNTaxAmount=100.000000}]", rows(heads));
		assertEquals(3, DbSvr.getDbService(null).getListResult(lines).size());
	}
}
