/*
 * Reads cWebVersion from versionInfo on the "xtdbsvr" data source and sets it as the ETag on
 * construction.
 */
package com.meltavan.a3.business.scm.util.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.HtmlUtil;

public class VersionTag {
	
	public VersionTag() {

		String sql = "select cWebVersion from versionInfo";
		
		String version = DbSvr.getDbService("xtdbsvr").getStringResult(sql,new Object[]{});
		HtmlUtil.setETag(version);
	}

	
}
