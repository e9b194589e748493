// Stand-in for the host platform: the submit services of the bill forms plug-ins submit to (AbstractForm.callFormSubmitService), only what they call.
package com.meltavan.platform.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.DataMsgBus;

/**
 * Host-side: what another form's submit service does with a bus. A bill form saves the bill
 * (action "save": its main row from the bus values that are columns of its main table, with the
 * bus cGUID or a new one put on the bus; a line row for each row of "list", keeping its cGUID or
 * taking a new one, cHeadGUID the bill's) or deletes it (action "delete": its lines and main row
 * by the bus cGUID). The form's own plug-ins are not run. Other forms and actions do nothing.
 */
public class BillForms {

	// form id -> main table, line table
	private static final Map<String, String[]> TABLES = new HashMap<String, String[]>();

	static {
		TABLES.put("business_a3scm_stkcomin_form", new String[] { "ST_StkRecord", "ST_StkRecordLine" });
		TABLES.put("business_a3scm_stkcomout_form", new String[] { "ST_StkRecord", "ST_StkRecordLine" });
		// the payment bills purchase bills make (AP_Payment, its lines AP_PaymentLine)
		TABLES.put("business_a3scm_payment_apDetail_form", new String[] { "AP_Payment", "AP_PaymentLine" });
	}

	/** The submit service of formId run with the bus. */
	public static void submit(String formId, DataMsgBus bus) {
		String[] t = TABLES.get(formId);
		if (t == null || bus == null || bus.getCurrentAction() == null) {
			return;
		}
		DbSvr db = DbSvr.getDbService(null);
		if (bus.isAction("save")) {
			String id = bus.getString("cGUID");
			if (id == null || id.trim().isEmpty()) {
				id = SimpleKey.getInstance().genKey();
				bus.put("cGUID", id);
			}
			insert(db, t[0], bus);
			List rows = bus.getList("list");
			if (rows != null) {
				for (Object o : rows) {
					Map<String, Object> row = new HashMap<String, Object>((Map<String, Object>) o);
					Object line = ((Map) o).get("cGUID");
					row.keySet().removeIf(k -> "cGUID".equalsIgnoreCase(k) || "cHeadGUID".equalsIgnoreCase(k));
					row.put("cGUID", line == null || "".equals(line) ? SimpleKey.getInstance().genKey() : line);
					row.put("cHeadGUID", id);
					insert(db, t[1], row);
				}
			}
		} else if (bus.isAction("delete")) {
			db.update("delete from " + t[1] + " where cHeadGUID = ?", new Object[] { bus.getValue("cGUID") });
			db.update("delete from " + t[0] + " where cGUID = ?", new Object[] { bus.getValue("cGUID") });
		}
	}

	// inserts the values whose keys are columns of the table (keys ignore case)
	private static void insert(DbSvr db, String table, Map<String, Object> values) {
		Map<String, Object> byName = new HashMap<String, Object>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			byName.put(e.getKey().toLowerCase(), e.getValue());
		}
		StringBuilder cols = new StringBuilder();
		List<Object> vals = new ArrayList<Object>();
		for (Object o : db.getListResult("select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where upper(TABLE_NAME) = upper(?)",
				new Object[] { table })) {
			String col = String.valueOf(((Map) o).get("COLUMN_NAME"));
			if (byName.containsKey(col.toLowerCase())) {
				cols.append(cols.length() == 0 ? "" : ",").append(col);
				vals.add(byName.get(col.toLowerCase()));
			}
		}
		db.insertRow(table, cols.toString(), vals.toArray());
	}
}
