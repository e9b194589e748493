/*
 * Post-processes query rows grouped by consecutive flag values: within each group, iUnitQTY is
 * added up until it reaches the group's iCurQuan. The row that reaches or passes the limit is cut
 * to the remaining quantity and its amount is recomputed, and later rows of that group are
 * dropped.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReturnStAgeResult extends SqlPlugin implements IDoResult {

	@Override
	public void setValue(String property, String value) {

	}

	// 第一步：获取 数据
	// 第二步：按 flag 分组，依次累加 iUnitQTY 直到达到 iCurQuan，超出的那条记录截取数量并重算金额
	public List<Map> doResult(DataMsgBus dataMsgBus, SqlInfo sqlInfo, List<Map> list) {
		List<Map> ret = new ArrayList<Map>();
		if (list == null || list.isEmpty()) {
			// Null or empty input returns null, not an empty list.
			return null;
		}

		Map startRecord = null;
		BigDecimal bcUnitQTY = BigDecimal.ZERO;
		BigDecimal bcAllNum = null;

		Map preRecord = null;
		// Limits are parsed through double; a group whose limit is zero yields no rows.
		bcAllNum = BigDecimal.valueOf(Double.parseDouble(list.get(0).get("iCurQuan").toString()));
		String itemID = list.get(0).get("flag").toString().trim();
		for (int k = 0; k < list.size(); k++) {
			int j = k;
			if (!itemID.equals(list.get(k).get("flag").toString().trim())) {
				bcUnitQTY = BigDecimal.ZERO;// 这个记录期末的合计张龄数目 分配后等于这个
				bcAllNum = BigDecimal.valueOf(Double.parseDouble(list.get(k).get("iCurQuan").toString()));
				itemID = list.get(k).get("flag").toString().trim();
			}
			if (bcUnitQTY.compareTo(bcAllNum) < 0) {
				if (bcUnitQTY.compareTo(bcAllNum) < 0) {
					BigDecimal unitBc = bcUnitQTY;
					bcUnitQTY = bcUnitQTY.add(BigDecimal.valueOf(Double.parseDouble(list.get(k).get("iUnitQTY").toString())));
					if (bcUnitQTY.compareTo(bcAllNum) >= 0) {
						// The row is changed in place. With limit 10 and quantities 4, 5 and 3,
						// the third row becomes 1, and its iAMT becomes 1 × iUnitPrice, or null
						// when the price is blank.
						list.get(k).put("iUnitQTY", bcAllNum.subtract(unitBc));
						if (list.get(k).get("iUnitPrice") != null && !list.get(k).get("iUnitPrice").toString().equals("")) {
							BigDecimal currPrice = BigDecimal.valueOf(Double.parseDouble(list.get(k).get("iUnitPrice")==null?null
									:list.get(k).get("iUnitPrice").toString()));
							list.get(k).put("iAMT",
									bcAllNum.subtract(unitBc).multiply(currPrice));
						} else {
							list.get(k).put("iAMT", null);
						}
					}
					ret.add(list.get(k));
				}

			}

		}

		return ret;
	}

}
