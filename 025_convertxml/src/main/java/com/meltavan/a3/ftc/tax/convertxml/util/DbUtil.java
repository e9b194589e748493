/*
 * Static helpers that build and run insert, update, delete and batch statements against a DbSvr
 * from column-to-value maps, keeping only the keys that match the table's columns. Those columns
 * come from the named query in getTbColumns. The single-row methods go through the platform's
 * insertRow, Crud and deleteRow with ';'-separated column lists. The batch methods build the SQL
 * text themselves and pass Object[] rows to Spring's JdbcTemplate through PsSetter. Each write
 * method returns silently when the table name is blank or the data is empty, and turns any
 * exception into a CodeException. validTimeStamp and validConcurrent compare a record's cTimeStamp
 * with the caller's value to detect concurrent changes.
 */
package com.meltavan.a3.ftc.tax.convertxml.util;

import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.SqlUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;

public class DbUtil {
	/**
	 * 插入记录
	 *@param data 参数Map
	 *@param tableName 数据表名
	 */
	public static void insert(DbSvr db, String tableName, Map data, String failNotice){
		try {
			if(StringUtil.isBlank(tableName)) return;
			if(data == null || data.isEmpty()) return;
			// 忽略大小写
			data = noCaseMap(data);
			// 构造插入列数组
			StringBuffer columns = new StringBuffer("");
			// The loop walks the table's upper-case column names and looks each one up in the
			// case-insensitive data. Only non-null, non-blank values are kept, so data {name:"A",
			// memo:""} against columns NAME, MEMO and ID inserts only NAME.
			Map tbColumns = getTbColumns(db, tableName);
			Iterator it = tbColumns.keySet().iterator();
			while(it.hasNext()){
				String column = (String)it.next();
				if(data.get(column)!=null && !StringUtil.isBlank(data.get(column).toString())){
					if(columns.toString().length()==0){
						columns.append(column);
					}else{
						columns.append(";"+column);
					}
				}
			}
			// When no data key matches a column with a value, nothing is inserted.
			if(columns.toString().length()==0) return;
			db.insertRow(tableName, columns.toString(), SqlUtil.defineParamsValues(columns.toString().split(";"), data));
		} catch (Exception e) {
			e.printStackTrace();
			// A non-blank failNotice replaces the underlying exception message.
			if (StringUtil.isBlank(failNotice)){
				throw new CodeException(e.getMessage());
			} else {
				throw new CodeException(failNotice);
			}
		}
	}

	/**
	 * 更新记录
	 *@param data 参数Map
	 *@param tableName 数据表名
	 *@param setColumns 更新的字段
	 *@param whereColumns 条件字段
	 */
	public static void update(DbSvr db, String tableName, Map data, String setColumns, String whereColumns, String failNotice){
		try {
			if(StringUtil.isBlank(tableName)) return;
			if(StringUtil.isBlank(whereColumns)) return;
			if(data == null || data.isEmpty()) return;
			// 忽略大小写
			data = noCaseMap(data);
			// 构造更新列数组
			Map tbColumns = getTbColumns(db, tableName);
			// When setColumns is null, it is derived from the data keys that are table columns and
			// are not in whereColumns. For example, whereColumns "cGUID" with keys cGUID and cName
			// gives "cName".
			if(setColumns==null){
				StringBuffer columns = new StringBuffer();
				Iterator it = data.keySet().iterator();
				int i=0;
				while(it.hasNext()){
					Object column = it.next();
					if(tbColumns.containsKey(StringUtils.upperCase((String)column))==true){
						// Wrapping both sides in ';' makes the match whole-name only, so where
						// column "GUID" does not exclude key "CGUID".
						if(!(";"+StringUtils.upperCase(whereColumns)+";").contains(";"+StringUtils.upperCase((String)column)+";")){
							if(i==0){
								columns.append(column);
							}else{
								columns.append(";"+column);
							}
							i++;
						}
					}
				}
				setColumns=columns.toString();
				// With no columns left to set, no statement is run.
				if(StringUtil.isBlank(setColumns)) return;
			}
			Crud db_tb = new Crud(tableName);
			// The values are read from data by column name, and data is case-insensitive at this
			// point, so a difference in case between the two lists still finds the value.
			db_tb.define(setColumns,SqlUtil.defineParamsValues(setColumns.split(";"), data));
			db_tb.defineCondition(whereColumns,SqlUtil.defineParamsValues(whereColumns.split(";"), data));
			db.execute(db_tb.getUpdateEso());
		} catch (Exception e) {
			e.printStackTrace();
			if (StringUtil.isBlank(failNotice)){
				throw new CodeException(e.getMessage());
			} else {
				throw new CodeException(failNotice);
			}
		}
	}

	/**
	 * 删除记录
	 *@param tableName 数据表名
	 *@param data 相关数据
	 *@param whereColumns 条件字段
	 */
	public static void delete(DbSvr db, String tableName, Map data, String whereColumns, String failNotice){
		try {
			if(StringUtil.isBlank(tableName)) return;
			if(StringUtil.isBlank(whereColumns)) return;
			if(data == null || data.isEmpty()) return;
			// 忽略大小写
			data = noCaseMap(data);
			// 执行语句
			db.deleteRow(tableName, whereColumns,SqlUtil.defineParamsValues(whereColumns.split(";"), data));
		} catch (Exception e) {
			e.printStackTrace();
			if (StringUtil.isBlank(failNotice)){
				throw new CodeException(e.getMessage());
			} else {
				throw new CodeException(failNotice);
			}
		}
	}

	/**
	 * 获取数据表的所有字段
	 *@param tableName 数据表名
	 */
	private static Map getTbColumns(DbSvr db, String tableName){
		// Both the keys and the values are the upper-cased column names. Callers use the map only
		// to test whether a column exists.
		Map tbColumns = new HashMap();
		//获取列
		DataMsgBus dmb = new DataMsgBus();
		//查询表名
		dmb.put("tableName",tableName);
		List list = db.queryForList("a3tax_dataSource_util.tbTbColumns", dmb);
		if(list!=null && !list.isEmpty()){
			//将查询到的字段名(大写)放到Map集合中
			for(Iterator it=list.iterator();it.hasNext();){
				Map map = (Map)it.next();
				tbColumns.put(StringUtils.upperCase(map.get("name").toString()),StringUtils.upperCase(map.get("name").toString()));
			}
		}
		return tbColumns;
	}
	
	/**
	 * 批量insert
	 *@param list 参数List
	 *@param tableName 数据表名
	 */
	public static void batchInsert(DbSvr db, String tableName, List list, String failNotice){
		try {
			if(tableName==null || tableName.equals("")) return;
			if(list==null || list.isEmpty()) return;
			Map tbColumns = getTbColumns(db, tableName);//获取tableName表字段
			// columnsMap collects every matching key across all rows, and a row missing a key gets
			// null in that position. Rows {a:1} and {b:2} give columns a, b and value rows
			// [1,null] and [null,2]. Keys are not case-normalised, so "a" and "A" would become two
			// columns.
			Map columnsMap = new HashMap();
			for(int i=0; i<list.size(); i++){
				Map map = (Map)list.get(i);
				Iterator it = map.keySet().iterator();
				//遍历map的key值
				while(it.hasNext()){
					Object column = it.next();
					//只有当数据库中字段中和获取的list中key值相同,columnsMap中没有操作过,才做插入操作
					if(tbColumns.containsKey(StringUtils.upperCase((String)column))==true){
						if(!columnsMap.containsKey(column)){
							columnsMap.put(column, column);
						}
					}
				}
			}
			//参数集合rows
			List rows = new ArrayList();
			for(int i=0; i<list.size(); i++){
				//遍历list
				Map map = (Map)list.get(i);
				//值数组
				Object[] values = new Object[columnsMap.size()];
				int k=0;
				// This loop and the SQL loop below both iterate the same unchanged columnsMap,
				// which keeps the value positions aligned with the column order in the SQL.
				for(Iterator it=columnsMap.keySet().iterator(); it.hasNext();){
					Object column = it.next();
					if(map.containsKey(column)){
						values[k] = map.get(column);
					}else{
						values[k] = null;
					}
					k=k+1;
				}
				rows.add(values);
			}
			StringBuffer sql = new StringBuffer();
			StringBuffer sql2 = new StringBuffer();
			for(Iterator it=columnsMap.keySet().iterator(); it.hasNext();){
				Object column = it.next();
				if(sql.length()==0){
					sql.append("insert into "+tableName+" ("+column);
					sql2.append(" values(?");
				}else{
					sql.append(","+column);
					sql2.append(",?");
				}
			}
			// The result has the form "insert into T (a,b)  values(?,?)".
			sql.append(") "+sql2+")");
			//批量执行sql语句
			db.getJdbcTemplate().batchUpdate(sql.toString(), new PsSetter(rows));
		} catch (Exception e) {
			e.printStackTrace();
			if (StringUtil.isBlank(failNotice)){
				throw new CodeException(e.getMessage());
			} else {
				throw new CodeException(failNotice);
			}
		}
	}
	
	/**
	 * 批量update
	 *@param list 参数List
	 *@param tableName 数据表名
	 */
	public static void batchUpdate(DbSvr db, String tableName, List list, Object[] setColumnsArr, Object[] whereColumnsArr, String failNotice){
		try {
			if(tableName==null || tableName.equals("")) return;
			if(list==null || list.isEmpty()) return;
			Map tbColumns = getTbColumns(db, tableName);
			List whereColumns = new ArrayList();
			// The where columns are used as given, without checking them against the table.
			if(whereColumnsArr!=null){
				for(int i=0; i<whereColumnsArr.length; i++){
					//添加list中whereColumnsArr元素
					whereColumns.add(whereColumnsArr[i]);
				}
			}
			List setColumns = new ArrayList();
			if(setColumnsArr!=null){
				for(int i=0; i<setColumnsArr.length; i++){
					//添加到list中
					setColumns.add(setColumnsArr[i]);
				}
			}else{
				for(int i=0; i<list.size(); i++){
					Map map = (Map)list.get(i);
					Iterator it = map.keySet().iterator();
					while(it.hasNext()){
						Object column = it.next();
						if(tbColumns.containsKey(StringUtils.upperCase((String)column))==true){
							// Derived set columns keep first-seen order across all rows and leave
							// out where columns. List.contains compares exactly, so the case must
							// match.
							if(!setColumns.contains(column) && !whereColumns.contains(column)){
								setColumns.add(column);
							}
						}
					}
				}
			}
			if(setColumns.isEmpty()) return;
			if(whereColumns.isEmpty()) return;
			List rows = new ArrayList();
			for(int i=0; i<list.size(); i++){
				Map map = (Map)list.get(i);
				// Set values come first and where values follow, matching the placeholder order in
				// "update T set cName=? where cGUID=?".
				Object[] values = new Object[setColumns.size()+whereColumns.size()];
				int k=0;
				for(int j=0; j<setColumns.size(); j++){
					Object column = setColumns.get(j);
					if(map.containsKey(column)){
						values[k] = map.get(column);
					}else{
						values[k] = null;
					}
					k=k+1;
				}
				for(int j=0; j<whereColumns.size(); j++){
					Object column = whereColumns.get(j);
					if(map.containsKey(column)){
						values[k] = map.get(column);
					}else{
						values[k] = null;
					}
					k=k+1;
				}
				rows.add(values);
			}
			StringBuffer sql = new StringBuffer("update "+tableName);
			for(int j=0; j<setColumns.size(); j++){
				if(j==0){
				    sql.append(" set "+setColumns.get(j)+"=?");
				}else{
					sql.append(","+setColumns.get(j)+"=?");
				}
			}
			for(int j=0; j<whereColumns.size(); j++){
				if(j==0){
				    sql.append(" where "+whereColumns.get(j)+"=?");
				}else{
					sql.append(" and "+whereColumns.get(j)+"=?");
				}
			}
			db.getJdbcTemplate().batchUpdate(sql.toString(), new PsSetter(rows));
		} catch (Exception e) {
			e.printStackTrace();
			if (StringUtil.isBlank(failNotice)){
				throw new CodeException(e.getMessage());
			} else {
				throw new CodeException(failNotice);
			}
		}
	}
	
	/**
	 * Holds one Object[] per batch row; the batch size is the number of rows.
	 */
	static class PsSetter implements BatchPreparedStatementSetter {
		private List list;
		PsSetter(List list){
			this.list=list;
		}
		public int getBatchSize() {
			return this.list.size();
		}
		public void setValues(PreparedStatement ps, int i) throws SQLException {
			Object[] values=(Object[])list.get(i);//取出list中第i个值存放到数组
			// JDBC parameter indexes start at 1.
			int colCount=1;
			for(int j=0; j<values.length; j++){
				//如果值类型为time或date
				if(values[j] instanceof Time){
					ps.setObject(colCount, DateUtil.time2Str((Time)values[j]));
				}else if(values[j] instanceof Date){
					ps.setObject(colCount, DateUtil.date2Str((Date)values[j]));
				}else{
					//填充ps值
					ps.setObject(colCount, values[j]);
				}
				colCount++;
			}
			
		}
	}
	/**
	 * 并发检测
	 *@param guid GUID
	 *@param tableName 表名
	 *@param timeStamp 单据时间戳
	 */
	public static void validConcurrent(DbSvr db, String guid, String tableName, Object timeStamp){
		// A "success" status falls through without any exception.
		String status = validTimeStamp(db, guid, tableName, timeStamp);
		String validFailDeleted = "deleted";
		String validFailNotequal = "notEqual";
		if(status.equals(validFailDeleted)){
			//要求修改的单 GUID = ? 在数据库中已被其它用户删除。
			throw new BusinessException("数据已不存在，可能已经被他人删除!");
		}else if(status.equals(validFailNotequal)){
			//要求修改的单 GUID = ? 在数据库中已被其它用户修改。
			throw new BusinessException("数据已被其它人员并发修改，不能继续操作!");
		}
	}
	
	/**
	 * 时间戳检测
	 *@param guid 原凭证GUID
	 *@param tableName 凭证表名
	 *@param timeStamp 单据时间戳
	 *@return 检测结果(success/deleted/notEqual)
	 */
	public static String validTimeStamp(DbSvr db, String guid, String tableName, Object timeStamp){
		String validSuccess = "success";
		String validFailDeleted = "deleted";
		String validFailNoequal = "notEqual";
		// With a null guid, the check is skipped.
		if(guid==null) return validSuccess;
		// A blank timestamp is treated the same as a missing one.
		if(null != timeStamp && StringUtil.isBlank(timeStamp.toString())) {
			timeStamp = null;
		}
		//查询时间戳
		String sql = "select cTimeStamp from "+tableName+" where cGUID = {cGUID:''}";
		Map values = new HashMap();
		//设置查询参数guid
		values.put("cGUID", guid);
		//执行sql
		List list = db.executeQuery(new SqlInfo(sql).getEso(values));
		// When the row exists, the result is success if both stamps are null or equals matches,
		// and notEqual otherwise. Because equals compares types too, a String and a number with
		// the same digits do not match. When no row exists, the result is deleted if the caller
		// had a timestamp and success if not.
		if (null != list && !list.isEmpty()) {
			Map map = (Map)list.get(0);
			if (timeStamp == null) {
				if (null == map.get("cTimeStamp")) {
					return validSuccess;
				}
				return validFailNoequal;
			}
			if (timeStamp.equals(map.get("cTimeStamp"))) {
				return validSuccess;
			}
			return validFailNoequal;
		}
		if (timeStamp != null) {
			return validFailDeleted;
		}
		return validSuccess;
	}
	
	/**
	 * Key大写转换
	 */
	private static Map upperCaseMapKeys(Map map){
		// A null or empty map is returned as is. Keys that collide after upper-casing keep
		// whichever value is iterated last.
		if(map==null || map.isEmpty()) return map;
		Map newMap = new HashMap();
		for(Iterator it=map.keySet().iterator(); it.hasNext();){
			Object key = it.next();
			newMap.put(key.toString().toUpperCase(), map.get(key));
		}
		newMap = (HashMap)newMap;
		return newMap;
	}

	/**
	 * 构造忽略大小写的Map
	 */
	
	public static Map noCaseMap(Map map){
		// The result is a new CaseInsensitiveMap holding the entries of map, so lookups by "CNAME"
		// and "cName" find the same value.
		return new CaseInsensitiveMap(map);
	}
	
	
	 //判断对象是否是date类型  true 是 false 不是
	static boolean isDate(Object obj){
		// SimpleDateFormat.parse(String) reads only from the start, so text after a valid
		// yyyy-MM-dd prefix still counts as a date.
		if(obj==null || obj.equals("")) return false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try{	
			sdf.parse(obj.toString());
		}catch (Exception e){
			return false;
		}
		return true;
	}
	
	//字符串转换日期
	static Date str2Date(String str){
		// Unparsable or null input is caught and gives null.
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			return sdf.parse(str);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
