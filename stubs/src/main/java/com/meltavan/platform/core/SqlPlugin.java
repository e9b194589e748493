// Stand-in for the host platform: a plug-in that uses the database, only what the plug-ins call.
package com.meltavan.platform.core;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;

public class SqlPlugin extends Plugin {

	/** The database service of the current call. */
	public DbSvr getDbService() {
		return DbSvr.getDbService(null);
	}

	/** Named SQL, e.g. "business_a3scm_sautil.getMaterialInfo". */
	public SqlInfo createSqlWithId(String id) {
		return SqlInfo.createWithId(id);
	}

	/** SQL given as text. */
	public SqlInfo createSql(String sql) {
		return SqlInfo.createWithSql(sql);
	}
}
