/*
 * Runs on submit from a grid row. It passes the row's date, store, material, batch and iZeroFlag
 * through the message bus to the "stcheck.getiQTY" query. It then fills that row of the "list"
 * grid with the returned balance quantity, amount, unit price, expiry date, and original-currency
 * quantity and price. The book quantities also seed the real-count cells. Values stay as the
 * strings the query returns and are never parsed.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class GetiQTYPlugin extends SqlPlugin implements SubmitListener {

	public void setValue(String name, String value) {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus dmb) {
		// toString throws NullPointerException when dDate, cStoreGUID or cMatCode is missing.
		// cBatchGUID and iZeroFlag below are passed on even when null.
		String cDate = dmb.getValue("dDate").toString();
		String cStoreGUID = dmb.getValue("cStoreGUID").toString();
		String cMatCode = dmb.getValue("cMatCode").toString();

		dmb.send("cStoreGUID", cStoreGUID);
		dmb.send("cMatCode", cMatCode);
		dmb.send("dDate", cDate);
		dmb.send("cBatchGUID", dmb.getValue("cBatchGUID"));
		dmb.send("iZeroFlag", dmb.getValue("iZeroFlag"));
		List<Map> gs = this.getDbService().queryForList("stcheck.getiQTY", dmb);
		String iQTY = "0";// 结存数量
		String dOverDate = null;// 失效日期
		String amt = "0";// 结存金额
		String price = "0";// 结存单价
		String iAccQTY = "";
		String iAPrice = "0";

		if (gs != null && !gs.isEmpty()) {
			// Only the last row survives the loop. A null iAAccQTY here becomes "0", but with no
			// rows iAccQTY stays "", so these two cases show differently in the grid.
			for (Map map : gs) {
				iQTY = map.get("iAccQTY") == null ? "0" : map
						.get("iAccQTY").toString();// 结存数量
				dOverDate = map.get("dOverDate") == null ? "" : map.get(
						"dOverDate").toString();// 失效日期
				amt = map.get("iAccAMT") == null ? "0" : map.get(
						"iAccAMT").toString();// 结存金额
				price = map.get("iPrice") == null ? "0" : map.get(
						"iPrice").toString();// 结存单价
				iAccQTY = map.get("iAAccQTY") == null ? "0" : map.get(
						"iAAccQTY").toString();// 原币结存数量
				iAPrice = map.get("iAPrice") == null ? "0" : map.get(
						"iAPrice").toString();// 原币结存单价
			}
		} else {
			iQTY = "0";
			dOverDate = "";
			amt = "0";
			price = "0";
			iAccQTY = "";
			iAPrice = "0";
		}
		// All eight cells go into one GridCommand, sent once, each keyed by the rowId read from
		// the bus.
		GridCommand gc = new GridCommand("list");
		// 结存金额
		gc.setCellValue(dmb.getValue("rowId").toString(), "iAccAMT", amt);
		// 结存单价
		gc.setCellValue(dmb.getValue("rowId").toString(), "iPrice", price);
		// 结存数量
		gc.setCellValue(dmb.getValue("rowId").toString(), "iAccQTY", iQTY);
		// 实盘数量初始化为结存数量
		gc.setCellValue(dmb.getValue("rowId").toString(), "iRealQTY", iQTY);
		// 失效日期
		gc.setCellValue(dmb.getValue("rowId").toString(), "dOverDate", dOverDate);
		// 原币结存数量
		gc.setCellValue(dmb.getValue("rowId").toString(), "iAAccQTY", iAccQTY);
		// 原币实盘数量初始化为原币结存数量
		gc.setCellValue(dmb.getValue("rowId").toString(), "iARealQTY", iAccQTY);
		// 原币结存单价
		gc.setCellValue(dmb.getValue("rowId").toString(), "iAPrice", iAPrice);

		form.sendCommand(gc);
	}

}
