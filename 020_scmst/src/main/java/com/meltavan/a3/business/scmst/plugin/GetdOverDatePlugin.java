/*
 * Runs on submit from a grid row. It copies the row's outbound store, material code and batch onto
 * the message bus under the names the "stcheck.getdOverDate" query reads, runs that query, and
 * writes the balance quantity and expiry date back into the same row of the "list" grid. The
 * balance fills both the book and real-count quantity cells.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class GetdOverDatePlugin extends SqlPlugin implements SubmitListener {

	public void setValue(String name, String value) {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus dmb) {
		// cOutStoreGUID is resent as cStoreGUID. A missing store or material value throws
		// NullPointerException from toString.
		String cStoreGUID = dmb.getValue("cOutStoreGUID").toString();
		String cMatCode = dmb.getValue("cMatCode").toString();
		dmb.send("cStoreGUID", cStoreGUID);
		dmb.send("cMatCode", cMatCode);
		dmb.send("cBatchGUID", dmb.getValue("cBatchGUID"));
		List<Map> gs = this.getDbService().queryForList("stcheck.getdOverDate",
				dmb);
		double iQTY = 0.0;// 结存数量
		String dOverDate = null;// 失效日期
		if (gs != null && !gs.isEmpty()) {
			// Each row overwrites the one before, so only the last row reaches the grid; a null
			// iAccQTY counts as 0 and a null dOverDate as "".
			for (Map map : gs) {
				// A non-numeric iAccQTY throws NumberFormatException here.
				iQTY = Double.parseDouble(map.get("iAccQTY") == null ? "0" : map.get("iAccQTY").toString());// 结存数量
				dOverDate = map.get("dOverDate") == null ? "" : map.get(
						"dOverDate").toString();// 失效日期
			}
		} else {
			iQTY = 0.0;
			dOverDate = "";
		}
		GridCommand gc = new GridCommand("list");
		// String.valueOf on the double writes, for example, "12.0" for a balance of 12.
		gc.setCellValue(dmb.getValue("rowId").toString(), "iAccQTY", String
				.valueOf(iQTY));
		gc.setCellValue(dmb.getValue("rowId").toString(), "iRealQTY", String
				.valueOf(iQTY));
		gc.setCellValue(dmb.getValue("rowId").toString(), "dOverDate", dOverDate);

		form.sendCommand(gc);
	}
}
