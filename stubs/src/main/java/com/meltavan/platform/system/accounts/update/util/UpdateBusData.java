// Stand-in for the host platform: a data update run when an account set is upgraded, only what the plug-ins call.
package com.meltavan.platform.system.accounts.update.util;

import com.meltavan.platform.db.DbSvr;

public interface UpdateBusData {

	/** Runs the update on the account set's database; returns a message, or null. */
	String doUpdate(DbSvr dbSvr);
}
