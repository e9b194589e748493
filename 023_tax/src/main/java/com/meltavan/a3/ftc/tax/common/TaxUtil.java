/*
 * Static lookups shared by the tax code: the accounting year and period for a date, a supplier
 * GUID by registration number, and the import overwrite preference.
 */
package com.meltavan.a3.ftc.tax.common;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;

import java.util.HashMap;
import java.util.Map;

public class TaxUtil {
	/**
     * 取得输入日期对应的会计年度和会计期间.
     * 
	 * @param sDate 日期
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> getYearAndMonth(String sDate){
		Map<String, Object> pmap = new HashMap<String, Object>();		
		StringBuilder sql = new StringBuilder();
		// Only leaf periods (iLeaf=1) match, and the date is compared inclusively with both
		// bounds; top 1 keeps a single row, so the map holds iYear and iMonth.
		sql.append("select top 1 iYear,iMonth from GL_Period ");
		sql.append("where iLeaf=1 and ? between dBeginDate and dEndDate");
			
		pmap = DbSvr.getDbService(null).getOneRecorder(sql.toString(), new Object[]{sDate});
				
		return pmap;
	}
	
	/**
     * 根据登记号取得供应商的cGUID.
     * 
	 * @param regCode
	 * @return cGUID
	 */
	public static String getcSupGUID(String regCode){
		String cSuppLier = null;

		StringBuilder sql=new StringBuilder();
		sql.append("select cGUID from CM_Supplier where cRegCode=?");
		cSuppLier=DbSvr.getDbService(null).getStringResult(sql.toString(), new Object[]{regCode});
		return cSuppLier;
	}
	
	/**
	 * 是否覆盖.
	 * @return boolean
	 */
	public static boolean getCoverFlag(){
		// Reloading first makes a just-changed preference visible; only a lowercase "y" counts as
		// true, so "Y" or an unset value gives false.
		Prefer.reLoad("A3_FTC_Tax_InCover");
		String inCover = Prefer.get("A3_FTC_Tax_InCover");
		if("y".equals(inCover)){
			return true;
		} else {
			return false;
		}
	}
}
