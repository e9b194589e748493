/*
 * Supplies costing settings: the store-separate accounting switch, and parameter values read by
 * code.
 */
package com.meltavan.a3.business.scmia.tmpcommon;

import com.meltavan.platform.db.DbSvr;

public class IaTmpKeeParameter {

	private DbSvr dbsvr = null;

	public IaTmpKeeParameter(final DbSvr dbSvr) {
		this.dbsvr = dbSvr;
	}

	public Boolean isApartStoreAcct() {
		Boolean b = true;
		return b;
	}

	/**
	 * A null or blank code returns the empty string without querying, and a null or empty result
	 * also comes back as the empty string.
	 */
	public String getCsValue(final String cutId) {
		String res = "";
		if ((cutId == null) || ("".equalsIgnoreCase(cutId.trim()))) {
			return res;
		}
		String sql = "select realvalue from PT_Csgl where code=?";
		res = dbsvr.getStringResult(sql, new Object[]{cutId});
		if ((res == null) || ("".equalsIgnoreCase(res))) {
			res = "";
		}
		return res;
	}
}
