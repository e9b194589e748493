/*
 * Reports whether the GL, CA, SC and IA subsystems have finished initialization, querying
 * CO_SysInit and related tables through one DbSvr. isFinished runs the checks in order and stops
 * at the first false. A subsystem with no CO_SysInit row counts as finished, but at least one of
 * the four must have a row.
 */
package com.meltavan.a3.common.init.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.u3.U3ModualInitialization;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;

import java.util.Map;

public class ServicePlugin implements U3ModualInitialization {

	/**
	 * A missing row returns true; a present row returns true only when iInitState is "1", so "0"
	 * or blank gives false.
	 */
	private boolean getService(DbSvr db, String service) {
		boolean isInit = true;
		Map<String, String> initSql = db.getOneRecorder("select * from CO_SysInit t where t.cSubSysCode = ? ", new Object[]{service});

		if (!CollectionUtil.isBlankMap(initSql)) {
			String isService = CollectionUtil.getStringFromMap(initSql, "iInitState");
			if (StringUtil.isNotBlank(isService) && "1".equals(isService)) {
				isInit = true;
			} else {
				isInit = false;
			}
		}
		return isInit;

	}

	/**
	 * When CO_SysInit holds a row for the code, CA_InitBankBookPara must hold at least one row.
	 */
	private boolean getCAService(DbSvr db, String service) {
		boolean isInit = true;
		if (db.isHasResult(getSql("CO_SysInit", "cSubSysCode", service), null)) {
			if (db.isHasResult(getSql("CA_InitBankBookPara", "", ""), null)) {
				isInit = true;
			} else {
				isInit = false;
			}
		}
		return isInit;

	}

	/**
	 * Same rule as the CA check, but requiring any row in ST_StkRecord.
	 */
	private boolean getSCService(DbSvr db, String service) {
		boolean isInit = true;
		if (db.isHasResult(getSql("CO_SysInit", "cSubSysCode", service), null)) {
			if (db.isHasResult(getSql("ST_StkRecord", "", ""), null)) {
				isInit = true;
			} else {
				isInit = false;
			}
		}
		return isInit;

	}

	/**
	 * A blank codeName checks the whole table; otherwise the value is quoted inline, e.g.
	 * ("CO_SysInit", "cSubSysCode", "CA") filters on cSubSysCode = 'CA'.
	 */
	private String getSql(String tableName, String codeName, String codeCode) {
		String sql = "select top 1 1 from " + tableName;
		if (StringUtil.isNotBlank(codeName)) {
			sql = "select top 1 1 from " + tableName + " where " + codeName + " = '" + codeCode + "' ";
		}
		return sql;
	}

	/**
	 * True if any one of the four codes has a row.
	 */
	private boolean isInit(DbSvr db) {
		return db.isHasResult("select 1 from CO_SysInit where cSubSysCode = ? or cSubSysCode = ? or cSubSysCode = ? or cSubSysCode = ?", new Object[]{"GL", "CA", "SC", "IA"});
	}

	public String getModual() {

		return null;
	}

	public boolean initialized() {

		return false;
	}

	public boolean isFinished() {

		DbSvr db = DbSvr.getDbService(null);
		boolean isInit = isInit(db);
		if (!isInit) {
			return isInit;
		}
		isInit = getService(db, "GL");
		if (!isInit) {
			return isInit;
		}
		// 判断会计部分初始化
		isInit = getCAService(db, "CA");
		if (!isInit) {
			return isInit;
		}
		// 判断存货部分初始化
		isInit = getSCService(db, "SC");
		if (!isInit) {
			return isInit;
		}

		// IA gets the plain iInitState check, like GL.
		return getService(db, "IA");
	}
}
