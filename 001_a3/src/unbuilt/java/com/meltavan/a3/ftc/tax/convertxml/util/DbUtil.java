/*
 * Builds and runs insert, update and delete statements for a named table from maps of column
 * values, checks timestamps for concurrent edits, and parses dates. Every write method returns
 * without doing anything when the table or input is blank or empty, and turns any exception into a
 * CodeException whose text is promptInfo, or the original message when promptInfo is blank.
 * insert, update and the two batch methods first read the table's column names through
 * getTbColumns, so only keys naming real columns are written. The batch methods build one
 * statement with "?" placeholders and pass one value array per row to PsSetter for
 * JdbcTemplate.batchUpdate. validConcurrent turns validTimeStamp's result into business errors.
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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;

public class DbUtil {
   
    /** 
     * 插入 table、map： insert table space(list) values(map.get(list))
     * @param DbSvr svr，可以为方法DbSvr svr = getDbService();
     * @param table
     * @param map
     * @param promptInfo： 存在异常时的提示信息
     */
    public static void insert(DbSvr svr, String table, Map map, String promptInfo){
        try{
            if (StringUtil.isBlank(table)) 
                return ;
            if (map == null || map.isEmpty())
                return ;  
            
            // The case-insensitive copy lets the upper-case column names from getTbColumns find
            // mixed-case keys such as "cCode".
            map = noCaseMap(map);           
         
            StringBuffer sb = new StringBuffer("");            
            // Column names come back upper-cased, so the insert uses upper-case column names
            // whatever case the map keys have.
            Set<String> tbfields = (getTbColumns(svr, table)).keySet();
            for(String field : tbfields){
                if (!map.containsKey(field)){//map不区分大小写后，才使用containsKey
                    continue;
                }
                // Null or blank values are left out, so those columns get the database default. A
                // map with only blank values inserts nothing.
                if (map.get(field)==null || StringUtil.isBlank(map.get(field).toString())){//null、没有或空的都不插入table
                    continue;// 此方法不支持主键为空的增加          
                }
                if (sb.toString().length() == 0){
                    sb.append(field); 
                }              
                else{
                    sb.append(";" + field);                    
                }
            }
            
            if (sb.toString().length()==0){
                return ;
            }else{
                // The ";"-joined field list and the values looked up for the same fields in the
                // same order are passed together, so each column lines up with its value.
                svr.insertRow(table, sb.toString(), SqlUtil.defineParamsValues(sb.toString().split(";"), map));
            }
            
        }catch(Exception e){
            e.printStackTrace();
            if (StringUtil.isBlank(promptInfo)){
                throw new CodeException(e.getMessage(),new String[]{});
            }else{
                throw new CodeException(promptInfo,new String[]{});
            }
        }
    }
    
    /** //非批量更新
     * 使用单条sql更新，更新速度较慢
     * 
     * 更新 table、map： update table set setList where 
     * @param DbSvr svr，可以为方法DbSvr svr = getDbService();
     * @param table
     * @param map
     * @param promptInfo： 存在异常时的提示信息
     */
    public static void update(DbSvr svr, String table, Map map, String setList, String whereList, String promptInfo) {
        try {       
            // A blank whereList stops the call, so this method never issues an update without a
            // condition.
            if (StringUtil.isBlank(table)||StringUtil.isBlank(whereList)){
                return ;
            }
            if (map == null || map.isEmpty()){
                return ;
            } 
            
            map = noCaseMap(map);  
            
            //-#-获取表字段Map
            Map tbfields = getTbColumns(svr, table);
          
            //-#-1.当可更新的列为空时，获取去掉"主键"（即：where后面的字段""）列，得到可以更新的字段组"a;b;c"
            if (setList==null) {
                StringBuffer stb=new StringBuffer();
                // The keys come from the case-insensitive map, which stores them lower-cased, so a
                // derived set list holds lower-case names.
                Set mapkeys = (Set) map.keySet();
                int count = 0;        
                for (Object str : mapkeys) {
                    // Each key is compared, ignoring case, with the ";"-separated fields of
                    // whereList, so the where fields are left out of the set list.
                    if(!tbfields.containsKey(StringUtils.upperCase((String) str)) || inList(whereList, (String)str)){//同时要筛选出需要更新的表字段
                        continue;
                    }
                    if (count == 0) {
                        stb.append(str);
                    } else {
                        stb.append(";" + str);
                    }
                    count++;
                }
                // Example: a map holding cGUID, cCode and cName, with whereList "cGUID", gives a
                // set list of the cCode and cName keys joined by ";".
                setList = stb.toString();
                // When no map key is a settable column, no statement runs.
                if(StringUtil.isBlank(setList)){
                    return;
                }
            }
            //-#-2.完成sql执行(设置的字段与参数一定要相对应)
            Crud c = new Crud(table);
            c.define(setList, SqlUtil.defineParamsValues(setList.split(";"), map));
            c.defineCondition(whereList, SqlUtil.defineParamsValues(whereList.split(";"), map));
            // Runs one statement for the single map, which is why the batch methods exist for
            // lists.
            svr.execute(c.getUpdateEso());
            
        }catch(Exception e){
            e.printStackTrace();
            if (StringUtil.isBlank(promptInfo)){
                throw new CodeException(e.getMessage(),new String[]{});
            }else{
                throw new CodeException(promptInfo,new String[]{});
            }
        }
        
    }
    
    /**   //批量操作的子类
     * 批量插入 table、map： insert table into （list） value（map.get(list)）
     * @param DbSvr svr，可以为方法DbSvr svr = getDbService();
     * @param table
     * @param map
     * @param promptInfo： 存在异常时的提示信息
     */
    public static void batchInsert(DbSvr svr, String table, List mapList, String promptInfo){
        try{
            if ((table==null)||table.equals("")) {
                return;
            }
            if (mapList == null || mapList.isEmpty()){
                return;
            }    
            
            //-#- 处理参数初始化            
            Map tbfields = getTbColumns(svr, table);//表字段集
            // Holds the union of the matching keys over all maps, keeping the first spelling seen,
            // so every row is inserted with the same column list.
            Map mpfields = new HashMap();//参数字段集
            List params = new ArrayList();//参数值集
        
            //-#-1.统计可以插入字段组
            for (int i = 0; i < mapList.size(); i++) {
                //#-获取需要插入的字段
                for (Object str : ((Map) mapList.get(i)).keySet()) {
                    if (tbfields.containsKey((StringUtils.upperCase((String) str)))) {//字段在方案中
                        if(!mpfields.containsKey(str)){//记录第一次存在于数据集的属性
                            mpfields.put(str, str);//插入字段
                        }
                    }
                }    
            }
            
            //-#-2.统计批量插入的元素值(将参数值对应到字段组)
            for (int i = 0; i < mapList.size(); i++) {
                Map map =(Map)mapList.get(i);
                Object[] pro = new Object[mpfields.size()];
                int j=0;
                // This loop and the SQL loop below both walk the same unchanged HashMap, so value
                // positions and column positions agree even though the order is the hash order.
                for(Object key : mpfields.keySet()){
                    if (map.containsKey(key)) {
                        pro[j] = map.get(key);
                    } else {
                        // Example: rows {cGUID, cCode} and {cGUID, cName} give columns cGUID,
                        // cCode and cName. The first row inserts NULL for cName instead of the
                        // column's default.
                        pro[j] = null;//其它字段需要占位
                    }
                    j++;
                }
                params.add(pro);
            }
        
            //-#-3.1 拼接生成sql执行语句
            StringBuffer sql = new StringBuffer();
            StringBuffer temsql = new StringBuffer();
            for (Object str : mpfields.keySet()) {
                if (sql.length() == 0) { //第一次sql插入空格
                    sql.append("insert into " + table + " (" + str );
                    temsql.append(" values(?"); 
                } else {
                    sql.append("," + str);  
                    temsql.append(",?");                  
                } 
            }          
            // For example, this produces "insert into T (cGUID,cCode) values(?,?)".
            sql.append(") " +temsql +")");
            
            //-#-3.2 执行批量sql
            svr.getJdbcTemplate().batchUpdate(sql.toString(), new PsSetter(params)); 
            
        }catch(Exception e){
            e.printStackTrace();
            if (StringUtil.isBlank(promptInfo)){
                throw new CodeException(e.getMessage(),new String[]{});
            }else{
                throw new CodeException(promptInfo,new String[]{});
            }
        }
    }
    
    
    /**   //批量操作的子类
     * 批量更新 table、map： update table set setList where 
     * @param DbSvr svr，可以为方法DbSvr svr = getDbService();
     * @param table
     * @param map
     * @param promptInfo： 存在异常时的提示信息
     */
    public static void batchUpdate(DbSvr svr, String table, List mapList, Object[] setList, Object[] whereList,  String promptInfo) {
        try {       
            if ((table==null)||table.equals("")) {
                return;
            }
            if (mapList == null || mapList.isEmpty()){
                return;
            }    
            
            //-#-1.获取表字段方案
            Map tbfields = (getTbColumns(svr, table));
            
            //安排set，where用户参数
            List whereMap= new ArrayList();
            // Where fields keep the order given, which is also their order in the SQL and in each
            // value array.
            if(whereList !=null&&whereList.length>0){
                for(int i=0;i<whereList.length;i++){
                    whereMap.add(whereList[i]);
                }
            }
            
            //-#-2.获得需要修改的字段
            List setMap =new ArrayList();
            // An explicit set list is used as given; it is not checked against the table's
            // columns.
            if(setList !=null){
                for(int i=0;i<setList.length;i++){
                    setMap.add(setList[i]);
                }
            }else{
                //-#-2.1统计可以更新字段组
                for (int i = 0; i < mapList.size(); i++) {
                    //#-获取需要更新的字段
                    for (Object str : ((Map) mapList.get(i)).keySet()) {
                        //#-1.跳过不在表中的字段
                        if(!tbfields.containsKey(StringUtils.upperCase((String) str))){
                            continue;
                        }
                        // The check is case-sensitive, so a key differing only in case from a
                        // where field would be added to the set list.
                        if(setMap.contains(str)||whereMap.contains(str)){//已加入的字段、where用的字段不需要更新
                            continue;
                        }
                        setMap.add(str);//插入set中（第一次存在于数据集的属性）   
                    }
                }
            }
            
            
            // When no set field is found, no statement is executed.
            if(setMap.isEmpty()){
                return;
            }
            // nor without a where field, which would update every row of the table
            if(whereMap.isEmpty()){
                return;
            }
            
            //-#-3.统计批量更新的元素值(将参数值对应到字段组)
            List params = new ArrayList();//参数值集
            for (int i = 0; i < mapList.size(); i++) {
                Map map =(Map)mapList.get(i);
                //满足“set..... where....”结构
                Object[] pro = new Object[setMap.size() + whereMap.size()];
                int j=0;//取对象值的下标
                //插入字段值
                for(int y=0;y<setMap.size();y++){
                    Object key = setMap.get(y);
                    if (map.containsKey(key)) {
                        pro[j] = map.get(key);
                    } else {
                        // A map lacking a set key writes NULL to that column. A missing where key
                        // binds NULL, and "col=NULL" matches no row in SQL.
                        pro[j] = null;//其它字段需要占位
                    }
                    j++;//每插入一个值，下标+1;
                }
                //插入条件字段值
                for(int y=0;y<whereMap.size();y++){
                    Object key = whereMap.get(y);
                    if (map.containsKey(key)) {
                        pro[j] = map.get(key);
                    } else {
                        pro[j] = null;//其它字段需要占位
                    }
                    j++;//每插入一个值，下标+1;
                }
                params.add(pro);
            }
        
            //-#-4.1 生成sql语句
            StringBuffer sql = new StringBuffer();
            // With set {cCode, cName} and where {cGUID}, this yields "update T set cCode=?,cName=?
            // where cGUID=?".
            sql.append("update "+table);
           
            //-#-增加set相应字段
            for(int y=0;y<setMap.size();y++){
                  if(y==0){
                      sql.append(" set "+setMap.get(y)+"=?");
                  }else{
                      sql.append(","+setMap.get(y)+"=?");
                  }
            }
            
            //-#-增加where语句
            for(int y=0;y<whereMap.size();y++){
                if(y==0){
                    sql.append(" where "+whereMap.get(y)+"=?");
                }else{
                    sql.append(" and "+whereMap.get(y)+"=?");
                }
            }
          
            //-#-4.2 执行批量sql
            svr.getJdbcTemplate().batchUpdate(sql.toString(), new PsSetter(params)); 

        }catch(Exception e){
            e.printStackTrace();
            if (StringUtil.isBlank(promptInfo)){
                throw new CodeException(e.getMessage(),new String[]{});
            }else{
                throw new CodeException(promptInfo,new String[]{});
            }
        }
    }
    
    /** //非批量删除
     * 删除 table、map： delete from table where 
     * @param DbSvr svr，可以为方法DbSvr svr = getDbService();
     * @param table
     * @param map
     * @param promptInfo： 存在异常时的提示信息
     */
    public static void delete(DbSvr svr, String table, Map map, String whereList, String promptInfo) {
        try {       
            if (StringUtil.isBlank(table)||StringUtil.isBlank(whereList)){
                return ;
            }
            if (map == null || map.isEmpty()){
                return ;
            } 
            
            // The map is made case-insensitive so the where fields can be written in any case.
            map = noCaseMap(map);
            
            //-#-删除.where中条件是字段名用分号";"分隔，但值是真在map中的key相对应的value
            svr.deleteRow(table,whereList,SqlUtil.defineParamsValues(whereList.split(";"), map));         
            
        }catch(Exception e){
            e.printStackTrace();
            if (StringUtil.isBlank(promptInfo)){
                throw new CodeException(e.getMessage(),new String[]{});
            }else{
                throw new CodeException(promptInfo,new String[]{});
            }
        }
        
    }

    /** 
     * 获取数据库中方案的字段map(字段大写)
     * @param svr
     * @param table
     * @return
     */
    private static Map getTbColumns(DbSvr svr, String table){
        // Maps each upper-cased column name to itself; callers only use containsKey or keySet on
        // it.
        Map map = new HashMap();
        
        final DataMsgBus pmsg =  new DataMsgBus();
        pmsg.put("tableName",table);
        
        // The named query receives the table name and is expected to return one row per column
        // with a "name" value.
        List<Map> maplist =svr.queryForList("a3tax_weblistuser_util.tbTbColumns",pmsg); 
        
        // With no column rows, the map is empty, so insert and batchInsert find no writable
        // fields.
        if (maplist == null||maplist.isEmpty()){
            return map;
        }
        //表的全部字段
        for (Map temp : maplist) {
            map.put(StringUtils.upperCase(temp.get("name").toString()), StringUtils.upperCase(temp.get("name").toString()));
        }
        return map;
    }
    
	/**
	 * Binds one row of a batch per call. Each element of rows is an Object[] whose order matches
	 * the statement's placeholders.
	 */
	static class PsSetter implements BatchPreparedStatementSetter {
		//参数传入的是数据结果集
		private List rows;

		PsSetter(List rows) {
			this.rows = rows;
		}

		@Override
		public int getBatchSize() {
			return rows.size(); 
		}

		@Override
		public void setValues(PreparedStatement ps, int i) throws SQLException {
			Object[] values=(Object[]) rows.get(i);    //获取第i条数据
		    // JDBC parameter indexes start at 1, while the array index starts at 0.
		    int j=1;
			
			for (int y=0;y< values.length;y++) {

				// java.util.Date values, including java.sql.Date, are bound as text from
				// DateUtil.date2Str, and Time values as text from time2Str. Timestamp and all
				// other values go to setObject unchanged.
				if (values[y] instanceof Date && !(values[y] instanceof Time) && !(values[y] instanceof Timestamp)) {
				    ps.setObject(j, DateUtil.date2Str(((Date)values[y])));
				} else if(values[y] instanceof Time) {
					ps.setObject(j, DateUtil.time2Str((Time)values[y]));
				} else {
					ps.setObject(j, values[y]);		   
				}
				 j++;	            
            } 
		}
	}
	
    
    /**
     * 解决版本冲突。
     * @param DbSvr dbSvr
     * @param String guid 数据的guid, may be null
     * @param table String table
     * @param String timeStamp
     */
    public static void validConcurrent(DbSvr dbSvr, String guid, String table, Object timeStamp) {
        
        // Any result other than "deleted" or "notEqual" lets the call return normally.
        String validResult = validTimeStamp(dbSvr, guid, table, timeStamp);
        
        String deleted = "deleted";
        String notEqual = "notEqual";
        if(validResult.equals(deleted)){
            throw new BusinessException("数据已不存在，可能已经被他人删除!");
        }else if(validResult.equals(notEqual)){
            throw new BusinessException("数据已被其它人员并发修改，不能继续操作!");
        }
    }
      
    /**
     * 校验数据的时间戳
     * 
     * @param dbSvr
     * @param guid
     * @param table
     * @param timeStamp
     * @return 校验结果：success, notEqual, deleted
     */
    public static String validTimeStamp(DbSvr dbSvr, String guid, String table, Object timeStamp) {
        
        String success = "success";
        String deleted = "deleted";
        String notEqual = "notEqual";
        
        // A null guid returns success without a query, so new records always pass.
        if (guid == null) return success;// 增加业务处理
        // A blank timestamp is treated as none; for example, "" behaves exactly like null.
        if(null != timeStamp && StringUtil.isBlank(timeStamp.toString()))
            timeStamp = null;
        // The table name is concatenated into the SQL, while cGUID is bound through the {cGUID:''}
        // parameter.
        final String sql = "select cTimeStamp from " + table + " where cGUID = {cGUID:''}";
        HashMap map = new HashMap();
        map.put("cGUID", guid);
        SqlInfo sqlInfo = new SqlInfo(sql);
        List mapServer = dbSvr.executeQuery(sqlInfo.getEso(map));
        
        if(null != mapServer && !mapServer.isEmpty()){
            // Only the first matching row is compared.
            Map item = (Map) mapServer.get(0);
            if(timeStamp==null/**null or '' **/){
                if(null == item.get("cTimeStamp")){//缺省值
                    return success;
                }else{//数据库中有
                    return notEqual;
                }
            }else{//有时间戳
                // equals also compares types, so a String timestamp against a stored value of
                // another type gives notEqual.
                if(timeStamp.equals(item.get("cTimeStamp"))){
                    return success;
                }else{
                    return notEqual;
                }
            }
        }else{//数据库中已不存在此记录
            // A missing row is "deleted" only when the caller had a timestamp; without one it is
            // treated as an insert and passes.
            if(timeStamp!=null){
                return deleted;
            }else{
                return success;//支持增加功能执行到此处；
            }
        }
    }
    
    /** 
     * 功能描述：map的key全部转为大写
     * @param map
     * @return 
     */
    private static Map upperCaseMapKeys(Map map){
        if(map == null || map.isEmpty()){
            return map;
        }
        Map m = new HashMap();
        for(Object field : map.keySet()){
            // Keys that differ only in case collapse into one entry, and the last one iterated
            // wins.
            m.put(field.toString().toUpperCase(), map.get(field));//将map的key值全部设置为大写       
        }
        return m;
    }
    
    private static boolean inList(String list, String field){
        for(String s : list.split(";")){
            // Entries are trimmed and compared ignoring case, so "cGUID; cCode" contains "CCODE".
            if(s.trim().equalsIgnoreCase(field)){
                return true;
            }
        }
        return false;
    }
    
    public static Map noCaseMap(Map map){
        // Lookups in the returned map ignore key case.
        CaseInsensitiveMap cismap=new CaseInsensitiveMap(map);
        return cismap;
    }
    
    static boolean isDate(Object value) {
        boolean flag = false;
        if (value == null || value.equals("")) {
            return flag;
        }
        final String pattern = "yyyy-MM-dd";
        // 指定日期格式
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        try {
            // SimpleDateFormat parses leniently and reads only a leading date, so out-of-range
            // months roll over and trailing text is accepted.
            sdf.parse(value.toString());
            flag = true;
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }
    
    static Date str2Date(String dateStr) {
        final String pattern = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        try {
            // Returns null on any failure, including a null argument, after printing the stack
            // trace.
            Date temp = sdf.parse(dateStr);
            return temp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
