/*
 * Reads inventory-accounting settings by code from the PT_Csgl table through DbSvr, querying on
 * every call.
 */
package com.meltavan.a3.business.scmia.common;

import com.meltavan.platform.db.DbSvr;

public class IaKeeParameter {
	
	private DbSvr dbsvr = null;

	public IaKeeParameter(DbSvr dbsvr) {
		this.dbsvr = dbsvr;
	}

	/**
	 * 是否分仓独立核算存货成本（PT_Csgl中A3_IA_CostAccType为ApartStore）
	 */
	public Boolean isApartStoreAcct() {
		Boolean bool = false;
		String cValue = dbsvr.getStringResult(
				"select realvalue from PT_Csgl where code='A3_IA_CostAccType'",
				new Object[] {});
		// Only ApartStore, case ignored, turns on per-store costing; a missing row gives false.
		if (cValue != null && "ApartStore".equalsIgnoreCase(cValue)) {
			bool = true;
		}
		return bool;
	}

	/**
	 * 获取PT_Csgl中参数代码对应的值
	 */
	public String getCsValue(String cCode) {
		String cValue = "";
		// A blank code or a missing value yields an empty string, never null.
		if (cCode == null || "".equalsIgnoreCase(cCode.trim())) {
			return cValue;
		}
		cValue = dbsvr.getStringResult(
				"select realvalue from PT_Csgl where code=?",
				new Object[] { cCode });
		if (cValue == null || "".equalsIgnoreCase(cValue)) {
			cValue = "";
		}
		return cValue;
	}

}
