/*
 * Before a query runs, copies the session "id" into the bus as "userID" so the query can filter by
 * the current user; the SQL is returned unchanged.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IBeforeQuery;
import com.meltavan.platform.view.DataMsgBus;

public class SetCurrUserPlugin extends SqlPlugin implements IBeforeQuery {

	@Override
	public void setValue(String property, String value) {
	}

	@Override
	public SqlInfo doBeforeQuery(SqlInfo sqlInfo, DataMsgBus dataObj) {
		dataObj.put("userID", dataObj.getInSession("id").toString());
		return sqlInfo;
	}

}
