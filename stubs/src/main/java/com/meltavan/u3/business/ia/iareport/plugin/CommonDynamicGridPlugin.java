// Stand-in for the host platform: CommonDynamicGridPlugin, a grid built from the user's column settings and a query, only what the plug-ins call.
package com.meltavan.u3.business.ia.iareport.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * A grid whose columns are the user's column settings and whose rows come from a query.
 * Properties: gridName; formatFormId and formatSqlid (the named SQL reading the settings, with ?
 * parameters form id and user id); dataSqlid (the named SQL of the rows, parameters from the
 * bus; without it the grid gets no rows).
 */
public class CommonDynamicGridPlugin implements ValueInf, SubmitListener {

	private String gridName = "grid";
	private String formatFormId;
	private String formatSqlid;
	private String dataSqlid;

	public void setValue(String name, String value) {
		if ("gridName".equalsIgnoreCase(name)) {
			gridName = value;
		} else if ("formatFormId".equalsIgnoreCase(name)) {
			formatFormId = value;
		} else if ("formatSqlid".equalsIgnoreCase(name)) {
			formatSqlid = value;
		} else if ("dataSqlid".equalsIgnoreCase(name)) {
			dataSqlid = value;
		}
	}

	/** Builds the grid (and, with dataSqlid, its rows) and puts it on the form. */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr db = DbSvr.getDbService(null);
		List formatList;
		if (bus.getValue("formatList") instanceof List) {
			formatList = (List) bus.getValue("formatList");
		} else if (formatSqlid != null && !formatSqlid.trim().isEmpty()) {
			String formId = formatFormId != null && !formatFormId.trim().isEmpty() ? formatFormId : form.getId();
			formatList = db.queryForList(formatSqlid, new Object[] { formId, SecurityService.getId() });
		} else {
			formatList = new ArrayList<Map>();
		}
		List rows = null;
		if (dataSqlid != null && !dataSqlid.trim().isEmpty()) {
			rows = db.queryForList(dataSqlid, bus);
		}
		DynamicGrid grid = new DynamicGrid();
		grid.setName(gridName);
		grid.dynamicCreateGrid(form, bus, null, formatList, rows);
	}
}
