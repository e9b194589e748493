// Stand-in for the host platform: the bill an action works on, only what the plug-ins call.
package com.meltavan.platform.bill;

import java.util.List;
import java.util.Map;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.TimestampWatcher;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

public class Bill {

	// The name of the database service bills use.
	private static final String DBSVR = "dbsvr";

	// Digits of the sequence in codes made by getBillCodeGen.
	private static final int CODE_DIGITS = 8;

	// The bill's main table (host-side, the example host's --bill).
	private static String table;

	// The conductor whose preferences this bill reads (set when the bill is handed to one).
	BillActionBeforeAfterConductor conductor;

	// The form the current action came from; initPreference reads it.
	private AbstractForm form;

	private Map<String, String> preference;
	private boolean preferenceRead;

	/** Host-side: names the main table of the bills, read by getBillInfo. */
	public static void setTable(String tableName) {
		table = tableName;
	}

	/** The code generator of a code rule, e.g. "a3_006": a sequence of that name. */
	public static BusinessKey getBillCodeGen(String codeRule) {
		return BusinessKey.initAsNamedKey(codeRule, CODE_DIGITS);
	}

	/** The name of the database service the bill is saved through. */
	public String getDbsvr() {
		return DBSVR;
	}

	/**
	 * The saved main row of the bill whose cGUID is on the bus, read from the bill's table; null
	 * when the bus has no cGUID or no such row is saved.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getBillInfo(DataMsgBus bus) {
		if (table == null) {
			throw new IllegalStateException("the bill's main table is not named (Bill.setTable)");
		}
		Object cGUID = bus.getValue("cGUID");
		if (cGUID == null) {
			return null;
		}
		List<?> rows = DbSvr.getDbService(DBSVR).getListResult("select * from " + table + " where cGUID = ?",
				new Object[] { cGUID });
		if (rows == null || rows.isEmpty()) {
			return null;
		}
		return (Map<String, Object>) rows.get(0);
	}

	/**
	 * Host-side: the host's save between the save hooks. A saved bill (form state editoldbill) whose bus
	 * holds a cTimeStamp is checked against the stored one (db.TimeStampCheckError when it is stale) and
	 * its row gets the fresh one; the bill's other values and rows are the data's.
	 */
	public void save(DataMsgBus bus) {
		if (table != null && BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState()) && bus.getValue("cTimeStamp") != null) {
			TimestampWatcher.checkAndUpdateTimeStmap(getBillInfo(bus), bus);
			DbSvr.getDbService(DBSVR).update("update " + table + " set cTimeStamp = ? where cGUID = ?", bus.getValue("cTimeStamp"), bus.getValue("cGUID"));
		}
	}

	/**
	 * A preference of the bill: the value its conductor's initPreference gives for key (read once
	 * per bill); null when there is none.
	 */
	public String getPreference(DataMsgBus bus, String key) {
		if (!preferenceRead) {
			preferenceRead = true;
			if (conductor != null) {
				// Without a form (a hook called directly) a blank one stands in.
				preference = conductor.initPreference(form != null ? form : new AbstractForm(""), bus);
			}
		}
		return preference == null ? null : preference.get(key);
	}

	// Remembers the form of the current action for initPreference.
	void open(AbstractForm actionForm) {
		if (form == null) {
			form = actionForm;
		}
	}
}
