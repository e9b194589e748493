// Stand-in for the host platform: a plug-in printing the rows of a table (a list or a ledger), only what the plug-ins call.
package com.meltavan.platform.print;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.print.util.PrintFormat;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * A print: the subclass fetches the rows (orgData); they are formatted by the "accuracy" and
 * "format" properties and returned to the page as the print's data.
 */
public abstract class AbstractTablePrintPlugin extends SqlPlugin implements SubmitListener {

	protected Map<String, String> accuracy;
	protected Map<String, String> format;

	/** The rows to print. */
	public abstract List<Map> orgData(AbstractForm form, DataMsgBus bus);

	@Override
	public void setValue(String name, String value) {
		if (value == null || value.trim().isEmpty()) {
			return;
		}
		if ("accuracy".equalsIgnoreCase(name)) {
			accuracy = CsUtil.buildAttributeMap(value.trim());
		} else if ("format".equalsIgnoreCase(name)) {
			format = CsUtil.buildAttributeMap(value.trim());
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		List<Map> rows = orgData(form, bus);
		if (rows != null && accuracy != null) {
			Map<String, String> fixed = PrintFormat.getStaticFormat(format, accuracy);
			for (Map row : rows) {
				PrintFormat.handlerRow(row, format, accuracy, fixed);
			}
		}
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("printview", "true");
		ret.put("data", rows);
		ret.put("printtotalrows", rows == null ? 0 : rows.size());
		form.setReturn(ret);
	}
}
