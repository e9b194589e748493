// Stand-in for the host platform: copies a looked-up record into a grid row, only what the plug-ins call.
package com.meltavan.platform.metadata.service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;

public class MetaGridReferUtil {

	private final GridCommand command;
	// Whether empty fields are written too (clearing the cell) or left out.
	private final boolean writeEmpty;

	public MetaGridReferUtil(GridCommand command, DataMsgBus bus, String gridName, boolean writeEmpty) {
		// The rows are the command's; the bus and the grid's name need no further look-up here.
		this.command = command;
		this.writeEmpty = writeEmpty;
	}

	/** Sets each field of the record as the cell of the same column in the row. */
	public void setReferedMeta(String rowId, Map<?, ?> record) {
		if (record == null) {
			return;
		}
		for (Map.Entry<?, ?> e : record.entrySet()) {
			if (e.getKey() == null || (e.getValue() == null && !writeEmpty)) {
				continue;
			}
			command.setCellValue(rowId, e.getKey().toString(), text(e.getValue()));
		}
	}

	private static String text(Object v) {
		if (v == null) {
			return "";
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
		}
		return v.toString();
	}
}
