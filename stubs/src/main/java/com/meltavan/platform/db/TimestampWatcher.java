// Stand-in for the host platform: TimestampWatcher, the optimistic check of a bill's cTimeStamp, only what the plug-ins call.
package com.meltavan.platform.db;

import java.util.Map;

import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.DataMsgBus;

/**
 * Checks that the cTimeStamp the page holds (on the bus) is the one stored (the row read from the
 * table), then puts a fresh cTimeStamp on the bus for the update that follows.
 */
public class TimestampWatcher {

	public static final String ERROR_CODE = "db.TimeStampCheckError";

	public static void checkAndUpdateTimeStmap(Map stored, DataMsgBus bus) {
		if (stored == null) {
			// the row is gone
			throw new CodeException(ERROR_CODE, new String[0]);
		}
		String now = text(SqlInfo.lookup(stored, "cTimeStamp"));
		String held = text(bus.getValue("cTimeStamp"));
		if (!now.equals(held)) {
			throw new CodeException(ERROR_CODE, new String[] { held, now });
		}
		bus.send("cTimeStamp", SimpleKey.getInstance().genKey());
	}

	private static String text(Object v) {
		return v == null ? "" : v.toString().trim();
	}
}
