/*
 * Static helpers for the tax services: splitting a date string into year and month fields, and
 * trimming strings while passing null or empty values through.
 */
package com.meltavan.a3.ftc.tax.service;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.DateUtil;

import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 通用方法
 */
public class Util {
	/**
	 * 
	 * 获取dateStr的年、月
	 * @param db 数据库服务
	 * @param dateStr 日期串
	 * @return 时间Map
	 */
	public static Map getTimeMap(DbSvr db,String dateStr){
		Map rsMap = new HashMap();
		Date now = DateUtil.str2Date(dateStr);
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, so +1 gives 1 to 12; iMonth and iTaxMonth both receive
		// that same value.
		calendar.setTime(now);
		
		rsMap.put("iYear", calendar.get(Calendar.YEAR));
		rsMap.put("iMonth", (calendar.get(Calendar.MONTH)+1));
		rsMap.put("iTaxMonth", (calendar.get(Calendar.MONTH)+1));
		
		return rsMap;
	}
	
	/**
	 * 
	 * 去除字符串中的空格
	 * @param value 待去除空格字符串
	 * @return 返回去空格后的字符串
	 */
	public static String trimStr(String value) {
		// Null and empty strings are returned as given, so a null input yields null rather than an
		// exception.
		if (value == null || value.length() == 0) {
			return value;
		}
		return value.trim();
	}
}
