/*
 * Static helpers that reshape List<Map> results into keyed maps or sums, build simple single-table
 * SELECT statements run through DbSvr, and read generic Excel sheets where row 1 names the fields
 * and data begins at row 2. getTitleMap and getDataFromSheet work as a pair: the first gives the
 * column-to-field map that the second uses to read each row. Other helpers read decimal places
 * from preferences and split a date string into year and month.
 */
package com.meltavan.a3.ftc.tax.service;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;

public class InvUtil {

	public InvUtil() {

	}

	/**
	 * 根据年月字符串获取年，月
	 * 
	 * @param db
	 * @param year_month
	 * @return
	 */
	public static Map getTimeMap(DbSvr db, String year_month) {
		Map m = new HashMap();
		// Calendar months are zero-based, so a May date yields 4 and is stored as 5; the db
		// argument is not used.
		java.sql.Date date = DateUtil.str2Date(year_month);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		m.put("iYear", cal.get(Calendar.YEAR));
		m.put("iMonth", cal.get(Calendar.MONTH) + 1);
		return m;
	}

	/**
	 * 去除前后空格
	 * 
	 * @param str
	 * @return
	 */
	public static String trimStr(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		return str.trim();
	}

	/**
	 * 把Obj集合转串转换成字符串，dilimit分隔符，leftMark和rightMark各种条件下的分隔符
	 * 
	 * @param l
	 * @param dilimit
	 * @param leftMark
	 * @param rightMark
	 * @return
	 */
	public static String join(List<String> l, String dilimit, String leftMark,
			String rightMark) {
		// For example, ["a","b"] with ",", "'", "'" gives "'a','b'". The trailing delimiter is
		// cut whole, and an empty list gives an empty string.
		StringBuffer sb = new StringBuffer();
		for (String key : l) {
			sb.append(leftMark).append(key).append(rightMark).append(dilimit);
		}
		if (sb.length() == 0) {
			return "";
		}
		return sb.substring(0, sb.length() - dilimit.length());
	}

	/**
	 * 获取List<Map>中某字段的和
	 * 
	 * @param list
	 * @param str
	 * @return
	 */
	public static BigDecimal getSum(List<Map> list, String str) {
		BigDecimal bd = new BigDecimal(0);
		// A null or empty list gives zero.
		if (list != null && !list.isEmpty()) {
			for (Map map : list) {
				bd = bd.add(ApUtil.getBigDecimal(map.get(str)));
			}
			return bd;
		} else {
			return bd;
		}
	}

	/**
	 * 获取map，以指定的字段的值为key
	 * 
	 * @param list
	 * @param str
	 * @return
	 */
	public static Map<String, List<Map>> getMapFormList(List<Map> list,
			String[] str) {
		Map<String, List<Map>> map = new HashMap<String, List<Map>>();
		for (Map r : list) {
			// Key values are joined with no separator, so rows holding a,bc and ab,c fall into the
			// same group; within a group, rows keep their list order.
			String keyStr = "";
			for (String key : str) {
				String v = CollectionUtil.getStringFromMap(r, key);
				keyStr += v;
			}
			List<Map> l = map.get(keyStr);
			if (map.get(keyStr) == null) {
				l = new ArrayList<Map>();
				map.put(keyStr, l);
			}
			l.add(r);
		}
		return map;
	}

	/**
	 * 把指定字段放到list<map>转换成新map，以指定的字段的值为key
	 * 
	 * @param list
	 * @param keyStr
	 * @return
	 */
	public static Map<String, String> listToMap1(List<Map> list, String keyStr) {
		if (list == null || list.isEmpty()) {
			return new HashMap<String, String>();
		}

		if (StringUtil.isBlank(keyStr)) {
			return new HashMap<String, String>();
		}

		// keyStr names a key field and a value field separated by a comma or semicolon, e.g.
		// "cCode,cName"; anything that does not split into exactly two names gives an empty map,
		// and later rows with the same key replace earlier ones.
		String[] arr = keyStr.replace(",", ";").split(";");
		if (arr.length != 2) {
			return new HashMap<String, String>();
		}

		Map m = new HashMap();
		for (Map x : list) {
			m.put(x.get(arr[0]), x.get(arr[1]));
		}
		return m;

	}

	/**
	 * 判断集合是否为空（引用或长度为0）
	 * 
	 * @param list
	 * @return
	 */
	public static boolean isNaN(List list) {
		return list == null || list.isEmpty();
	}

	/**
	 * 查询单表返回List<Map>
	 * 
	 * @param db
	 * @param tablename
	 * @param column
	 * @return
	 */
	public static List<Map> getTableInfo(DbSvr db, String tablename,
			String[] column) {
		int i = 0;
		String cls = "";
		for (String str : column) {
			if (i == 0) {
				cls += str;
			} else {
				cls += "," + str;
			}
			i++;
		}
		// Table and column names go into the SQL text as given, and no parameters are bound.
		String sql = "select " + cls + " from " + tablename;
		return db.getListResult(sql, null);
	}

	/**
	 * 按条件查询单表
	 * 
	 * @param db
	 * @param tablename
	 * @param column,要查询的字段
	 * @param keyword条件字段
	 * @param value
	 *            ，分别对应条件字段的值
	 * @return
	 */
	public static Map getMap(DbSvr db, String tablename, String[] column,
			String[] keyword, Object[] value) {
		int i = 0;
		String cls = "";
		for (String str : column) {
			if (i == 0) {
				cls += str;
			} else {
				cls += "," + str;
			}
			i++;
		}
		i = 0;
		String nita = " where ";
		// Each condition becomes name=? joined by and, so value must hold one entry per keyword in
		// the same order, e.g. {a,b} gives where a=? and b=?.
		for (String str : keyword) {
			if (i == 0) {
				nita += str + "=?";
			} else {
				nita += " and " + str + "=?";
			}
			i++;
		}
		String sql = "select " + cls + " from " + tablename + nita;
		return db.getOneRecorder(sql, value);
	}

	/**
	 * 把指定字段放到list<map>转换成新map，以前几个字段相连的值为key,后几个字段相连的值为value
	 * 
	 * @param list
	 * @param keyStr
	 *            ,要连接作为key的字段
	 * @param valueStr
	 *            ,要连接作为value的字段
	 * @return
	 */
	public static Map<String, String> listToMap2(List<Map> list,
			String[] keyStr, String[] valueStr) {
		if (list == null || list.isEmpty()) {
			return new HashMap<String, String>();
		}
		Map<String, String> m = new HashMap<String, String>();
		for (Map x : list) {
			String key = "";
			String value = "";
			// Blank field values are left out of both concatenations, and rows that produce the
			// same key overwrite each other.
			for (String k : keyStr) {
				String str = CollectionUtil.getStringFromMap(x, k);
				if (StringUtil.isNotBlank(str)) {
					key += str;
				}
			}
			for (String v : valueStr) {
				String str = CollectionUtil.getStringFromMap(x, v);
				if (StringUtil.isNotBlank(str)) {
					value += str;
				}
			}
			m.put(key, value);
		}
		return m;

	}

	/**
	 * map把list转换成map,以指定字段为key
	 * 
	 * @param list
	 * @param str
	 * @return
	 */
	public static Map<String, Map> convertListToMap(List<Map> list, String str) {
		Map map = new HashMap();
		for (Map m : list) {
			// Rows lacking the field are skipped; the key is the field value's toString, and a
			// later row with the same key replaces the earlier one.
			if (m.containsKey(str)) {
				map.put(m.get(str).toString(), m);
			}
		}
		return map;
	}

	public static Map<String, Map> convertListToMap(List<Map> list,
			String[] keyStr) {
		Map<String, Map> map = new HashMap<String, Map>();
		for (Map m : list) {
			String key = "";
			for (String k : keyStr) {
				key += CollectionUtil.getStringFromMap(m, k);
			}
			// Only the joined key is trimmed, not each piece, and rows with equal keys overwrite
			// each other.
			map.put(key.trim(), m);
		}
		return map;
	}

	public static boolean isBlank(Sheet sheet, int row) {
		boolean bl = true;
		Cell[] cells = sheet.getRow(row);
		// A row counts as blank when every cell's text is empty, which includes a row with no
		// cells.
		for (Cell c : cells) {
			if (!c.getContents().equals("")) {
				bl = false;
				break;
			}
		}
		return bl;
	}

	public static List<Map> getMatInfo(DbSvr db) {
		// The left join keeps materials that have no unit, giving them a null cUnitName.
		String sql = "select m.cGUID,m.cMatCode,m.cMatName,m.cSpec,m.iPrecision,m.cUnitGUID,t.cName as cUnitName from CM_Material m left join CM_Unit t on m.cUnitGUID = t.cGUID";
		return db.getListResult(sql, null);
	}

	public static Map getMatMap(DbSvr db, String guid) {
		String sql = "select m.cGUID,m.cMatCode,m.cMatName,m.cSpec,m.iPrecision,m.cUnitGUID,t.cName as cUnitName from CM_Material m left join CM_Unit t on m.cUnitGUID = t.cGUID where m.cGUID = ?";
		return db.getOneRecorder(sql, new Object[] { guid });

	}
	
	public static Map getTitleMap(Sheet sheet){
		Map map=new HashMap();
		for(int col=0;col<sheet.getColumns();col++){
			// Keys are column indexes as strings and values are the row-1 text, so an empty header
			// gives a blank entry that getDataFromSheet skips.
			map.put(String.valueOf(col), sheet.getCell(col, 1).getContents().trim());
		}
		
		
		return map;
	}
	
	public static List<Map> getDataFromSheet(Sheet sheet,Map<String,String> map,int num){
		List<Map> list=new ArrayList<Map>();
		
		// Only as many columns are read as the title map has entries.
		int col=map.size();
		// Blank rows are skipped rather than ending the read, and num numbers the kept rows in
		// sequence from the given start, e.g. start 1 with sheet rows 2, 3 and 5 filled and 4
		// blank gives them 1, 2 and 3.
		for(int row=2;row<sheet.getRows();row++){
			if(!isBlank(sheet, row)){
				Map m=new HashMap();
				for(int i=0;i<col;i++){
					String key=CollectionUtil.getStringFromMap(map, String.valueOf(i));
					if(StringUtil.isNotBlank(key)){
						m.put(key, sheet.getCell(i, row).getContents().trim());
					}	
				}
				m.put("num", num);
				m.put("cGUID", SimpleKey.getInstance().genKey());
				list.add(m);
				num++;
			}	
		}
		return list;
	}
	
	/**
	 * 查询参数设置的小数位数
	 * 
	 * @param str
	 * @return
	 */
	public static int getiPrecision(String str) {
		// A blank or missing preference gives 0 decimal places.
		String p = Prefer.get(str);
		if (StringUtil.isBlank(p)) {
			return 0;
		}
		return MathUtil.getNumber(p).intValue();
	}

	/**
	 * 查询表中是否存在满足条件的记录
	 * 
	 * @param db
	 * @param talename
	 * @param col
	 * @param value
	 * @param sql
	 * @return
	 */
	public static boolean isExist(DbSvr db, String talename, String[] col,
			Object[] value, String sql) {
		// Each col becomes a bound ?-condition joined by and, and a non-blank sql is appended as
		// raw text; value is passed to db.isHasResult in column order.
		StringBuffer sb = new StringBuffer("select 1 from " + talename
				+ " where");
		int i = 0;
		for (String str : col) {
			if (i == 0) {
				sb.append(" ").append(str).append("=?");
			} else {
				sb.append(" ").append(" and ").append(str).append("=?");
			}
			i++;
		}
		if (StringUtil.isNotBlank(sql)) {
			sb.append(" and ").append(sql);
		}
		return db.isHasResult(sb.toString(), value);
	}

	
	public static void main(String[] args) {
		
	}
}
