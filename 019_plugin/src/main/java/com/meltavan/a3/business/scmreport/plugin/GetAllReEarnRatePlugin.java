/*
 * Recomputes the rate cell in the last row of a query result, which is treated as the totals row,
 * as profit divided by amount times 100, replacing whatever value that row carried. The form id
 * chooses which profit and rate column names are used, and the amount column is iAMT for each
 * listed form. The list is changed in place and returned.
 */
package com.meltavan.a3.business.scmreport.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

public class GetAllReEarnRatePlugin extends SqlPlugin implements IDoResult {

	public void setValue(String arg0, String arg1) {

	}

	public List<Map> doResult(DataMsgBus paramDataMsgBus, SqlInfo paramSqlInfo, List<Map> paramList) {
		String ColumnProfit = "";
		String ColumnTotal = "";
		String ColumnProfitRate = "";
		// A result with a single row is returned untouched. With two or more rows, the last row is
		// taken as the total row.
		if (paramList.size() > 1) {

			String formKey = paramDataMsgBus.getForm().getId();

			Map lastRow = paramList.get((paramList.size() - 1));
			if ("business_a3scm_scmreport_salinelist_form".equals(formKey)) {
				ColumnProfit = "reEarn";
				ColumnTotal = "iAMT";
				ColumnProfitRate = "reEarnRate";
			} else if ("business_a3scm_scmreport_saleStructure_form".equals(formKey)) {
				ColumnProfit = "reEarn";
				ColumnTotal = "iAMT";
				ColumnProfitRate = "reEarnRate";

			} else if ("business_a3scm_scmreport_saStat_form".equals(formKey)) {
				ColumnProfit = "maoli";
				ColumnTotal = "iAMT";
				ColumnProfitRate = "maoliRate";
			}
			BigDecimal reearn = MathUtil.getBigDecimal(lastRow.get(ColumnProfit));
			BigDecimal total = MathUtil.getBigDecimal(lastRow.get(ColumnTotal));
			// A null amount leaves the row as it is. A zero amount writes the string "0" instead
			// of dividing.
			if (total != null) {
				if (total.compareTo(new BigDecimal(0)) == 0) {
					lastRow.put(ColumnProfitRate, "0");
				} else {
					// Dividing to nine decimals and then multiplying by 100 leaves seven decimals
					// in the percentage. For example, profit 25 on amount 200 gives 0.125000000,
					// which becomes 12.500000000.
					BigDecimal re = reearn.divide(total, 9, RoundingMode.HALF_UP);

					BigDecimal ReEarnRate = re.multiply(new BigDecimal(100));

					lastRow.put(ColumnProfitRate, ReEarnRate);
				}
			}
		}
		return paramList;
	}

}
