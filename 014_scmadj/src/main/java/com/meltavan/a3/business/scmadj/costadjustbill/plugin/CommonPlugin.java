/*
 * Shared helpers for the cost adjustment print and report plugins. Formatting helpers load
 * per-material quantity precisions keyed by material GUID, and addQtyPrecision uses them with
 * getMaxMatPrecision and getFmStringWithScale to rewrite quantity fields of result rows as plain
 * decimal strings. getSQL builds an OR condition over a value list, and getCsgl and getSCinitDate
 * read setup values. alterTableStuWithList adds columns for map keys a table lacks, and
 * batchInsert and realBatchInsert write such maps as rows, the latter binding through the inner
 * PsSetter. formatRsAddHjWithOneCol inserts subtotal and total rows into a grouped result.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;

/**
 * 调整单打印各个类似的方法的共同父类，
 * 
 */
public class CommonPlugin extends SqlPlugin {
	
	/**
	 * @Title: cutStr
	 * @Description: 按照中英文位数截取字符串
	 * @param str
	 * @param cutStrB
	 * @return
	 */
	public static String cutStr(String str, int cutStrB) {
		// A character weighs two when it encodes to exactly two bytes in the platform default
		// charset, otherwise one. The loop stops before appending the character that brings the
		// total to cutStrB, so the kept weight stays below cutStrB: cutStr("ab", 2) gives "a", and
		// a cutStrB of 0 or 1 gives an empty string.
		StringBuffer valuest = new StringBuffer();
		int totleB = 0;
		for (int i = 0; i < str.length(); i++) {
			char temp = str.charAt(i);
			byte[] b = String.valueOf(temp).getBytes();
			if (b.length == 2) {
				totleB = totleB + 2;
			} else {
				totleB = totleB + 1;
			}
			if (totleB >= cutStrB) {
				break;
			}
			valuest.append(temp);
		}
		return valuest.toString();
	}
	
	/**
	 * 根据单据类型获取条件语句
	 * @param tablename
	 * @param fieldname
	 * @param list
	 * @return
	 */
	public static String getSQL(String tablename, String fieldname, List list) {
		// Builds one parenthesised OR group over list, quoting each value and doubling any single
		// quotes in it. For tablename ia and field cBillType, the values 0101 and 0102 become
		// inner groups matching 010 with ia.bSVAFlag 1 or 0; for other tables those two values
		// just match 010. Example: ("ia", "cBillType", ["0101", "0203"]) gives " and
		// ((ia.cBillType='010' and ia.bSVAFlag=1) or ia.cBillType='0203' ) ". A null or empty list
		// gives "".
		String sql_add = null;
		String srcName = tablename + "." + fieldname;
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String temValue = list.get(i).toString();
				if (i == 0) {

					if(tablename.equals("ia") && fieldname.equals("cBillType") && temValue.equals("0101")){
						sql_add =" and (("+srcName +"='"+ "010"+"' and ia.bSVAFlag=1)";
					}else if(tablename.equals("ia") && fieldname.equals("cBillType") && temValue.equals("0102")){
						sql_add =" and (("+srcName +"='"+ "010"+"' and ia.bSVAFlag=0)";
					}else{
					
						if(fieldname.equals("cBillType") && (temValue.equals("0101") || temValue.equals("0102"))){
							sql_add =" and ("+srcName +"='"+ "010"+"'";
						}else{
							sql_add =" and ("+srcName +"='"+ temValue.replace("'", "''")+"'";
						}
					}
				} else {
					if(tablename.equals("ia")&& fieldname.equals("cBillType") && temValue.equals("0101")){
						sql_add =sql_add+" or ("+srcName +"='"+"010"+"' and ia.bSVAFlag=1)";
					}else if(tablename.equals("ia") && fieldname.equals("cBillType") && temValue.equals("0102")){
						sql_add =sql_add+" or (" + srcName +"='"+ "010"+"' and ia.bSVAFlag=0)";
					}else{
						if(fieldname.equals("cBillType") && (temValue.equals("0101") || temValue.equals("0102"))){
							sql_add =sql_add+" or " + srcName +"='"+ "010"+"'";
						}else{
							sql_add =sql_add+" or " + srcName +"='"+temValue.replace("'", "''")+"'";
						}
					}
				}
			}
			sql_add=sql_add+" ) ";
			return sql_add;
		} else {
			return "";
		}
	}
	
	/**
	 * 取得存货精度
	 * 
	 * @return
	 */
	public HashMap getMatPrecision() {
		// Values are stored unconverted; the map is empty when the query returns nothing.
		HashMap key = new HashMap();
		List r = getDbService().queryForList("business_iaadj_costAdjust_refer.getPrecision", new Object[] {});
		if(r != null && r.size() > 0) {
			for(int i = 0; i < r.size(); i++) {
				Map map = (Map)r.get(i);
				key.put(map.get("cGUID"), map.get("iPrecision"));
			}
		}
		return key;
	}
	
	/**
	 * 取得存货精度最大值
	 * @return
	 */
	public int getMaxMatPrecision() {
		// Gives 0 when there is no row or iPrecision is null; a non-numeric value makes parseInt
		// throw.
		int maxmatPrecision = 0;
		Map matPre = getDbService().queryFirstRow("business_iaadj_costAdjust_refer.getMaxPrecision", new Object[] {});
		if(matPre != null && matPre.get("iPrecision") != null ) {
			maxmatPrecision =Integer.parseInt(matPre.get("iPrecision").toString());
		}
		return maxmatPrecision;
	}
	
	/**
	 * 处理非单价字段、汇总字段显示的精度
	 * @param key
	 * @param r
	 * @param fieldList 数量精度处理的字段集合
	 * @param type 处理状态
	 * @param matGuid 存货GUID
	 * @return
	 */
	public List addQtyPrecision(HashMap key, List r, List fieldList, int type, String matGuid) {
		// Formats the listed fields in place in each row map and returns a new list holding the
		// same maps. matPrecision holds the largest material precision met so far and is used for
		// rows with no usable GUID, such as 小计 or 合计 rows. While no material has been met, a row
		// lacking cMatGUID loads the database maximum instead.
		List rList = new ArrayList();
		if(r != null && r.size() > 0) {
			int matPrecision = 0;
			int changeFlag = 0;
			for(int i = 0; i < r.size(); i++) {
				Map m = (Map)r.get(i);
				if(m.get("cMatGUID") == null && changeFlag == 0) {
					matPrecision = getMaxMatPrecision();
				}
				String curMatGuid = null;
				//type为1时使用传入的存货，否则取每行的存货
				if(type == 1) {
					curMatGuid = matGuid;
				} else if(m.get("cMatGUID") != null) {
					curMatGuid = m.get("cMatGUID").toString();
				}
				if(curMatGuid == null ||curMatGuid.equals("") || curMatGuid.equals("小计") || curMatGuid.equals("合计")) {
					//取最大值
					for(int j = 0; j < fieldList.size(); j++) {
						String fieldName = fieldList.get(j).toString();
						if(m.get(fieldName) != null) {
							m.put(fieldName, getFmStringWithScale(m.get(fieldName),matPrecision));
						}
					}
				}else {
					int prec = 0;
					// A material missing from key gets precision 0.
					if(key.get(curMatGuid) != null) {
						prec = Integer.parseInt(key.get(curMatGuid).toString());
					}
					// The >= test keeps matPrecision at the running maximum. For example, with
					// type 0, rows of precision 2 and 4 followed by a row with null cMatGUID give
					// that row 4 decimals, and no database call is made because changeFlag is
					// already 1.
					if(prec >= matPrecision) {
						matPrecision = prec;
						changeFlag = 1;
					}
					for(int j = 0; j < fieldList.size(); j++) {
						String fieldName = fieldList.get(j).toString();
						if(m.get(fieldName) != null) {
							m.put(fieldName, getFmStringWithScale(m.get(fieldName), prec));
						}
					}
				}
				
				rList.add(m);
			}
		}
		return rList;
	}
	
	/**
	 * 非金额字段保留几位小数
	 * @param object
	 * @param amtPrecision
	 * @return
	 */
	public static String getFmStringWithScale(Object object, int amtPrecision) {
		// Returns null for a null value, a negative precision or any conversion or formatting
		// error. Returns "0" with no decimals for a value that OutputFormatPlugin compares equal
		// to zero.
		String txt = null;
		if (object != null && amtPrecision >= 0) {
			try {
				BigDecimal result = OutputFormatPlugin.toBigDecimal(object);
				if (OutputFormatPlugin.compare(object, 0, "qty") == 0) {
					return "0";
				}
				// Exactly amtPrecision fraction digits are shown and the grouping commas are
				// stripped afterwards, so in a comma-grouping, point-decimal locale 1234.5678 at
				// precision 2 gives "1234.57".
				NumberFormat nf = NumberFormat.getInstance();
				// 是否以分组形式
				nf.setGroupingUsed(true);
				// 最小小数位数
				nf.setMinimumFractionDigits(amtPrecision);
				// 最大小数位数
				nf.setMaximumFractionDigits(amtPrecision);
				txt = nf.format(result);
				txt = txt.replace(",", "");

			} catch (Exception e) {
				txt = null;
			}
		}
		return txt;
	}
	
	
	
	/**
	 * @Title: getSCinitDate
	 * @Description:取得供应链启用期间的启用日期
	 * @return
	 */
	public static String getSCinitDate(){
		// Keeps at most the first ten characters of the trimmed string form of the SC initial
		// period's begin date; returns "" when that date is null.
		String systemDate = "";
		Date dateTemp =  (Date) ApUtil.getInitPeriodDate("SC").get("begin");
		if(dateTemp != null && !"" .equals(dateTemp.toString())){
			if(dateTemp.toString().length()>10){
				systemDate = dateTemp.toString().substring(0, 10).trim();
			}else{
				systemDate = dateTemp.toString().trim();
			}
		}
		return systemDate;
	}
	
	/**
	 * 根据参数查找
	 * @param name
	 * @return
	 */
	public String getCsgl(String name) {
		// Returns null when no row or no realvalue is found.
		String csgl = null;
		Map m = getDbService().queryFirstRow("business_iaadj_costAdjust.findCsgl", new Object[] { name });
		if (m != null && m.get("realvalue") != null) {
			csgl = m.get("realvalue").toString();
		}
		return csgl;
	}
	
	/**
	 * 插入方法
	 * @param tableName 要操作的表名：逐条插入
	 * @param list 内容
	 * @return
	 */
	public boolean batchInsert(String tableName, List list) {
		// Builds one insert per row from that row's own keys, with cGUID first and GRID_COLUMNNUM
		// and GRID_ROWID skipped. Each value is written as a {key:null} placeholder that getEso
		// fills from the same map, so {cName: x} in table T yields "insert into T(cGUID,cName)
		// values({cGUID:null},{cName:null})". All statements go to executeAllEso together. The
		// result is true only if that completes, and false for a blank table name, an empty list
		// or any exception, which is printed.
		boolean isTrue = false;
		try {
			if(tableName == null || tableName.equals("")) {
				return isTrue;
			}
			if(list == null || list.isEmpty()) {
				return isTrue;
			}
			List listEso = new ArrayList();
			for(int i = 0; i < list.size(); i++) {
				Map map = (Map)list.get(i);
				StringBuffer sb = new StringBuffer();
				StringBuffer front = new StringBuffer();
				StringBuffer end = new StringBuffer();
				sb.append("insert into " + tableName);
				StringBuffer column = front.append("(cGUID");
				StringBuffer values = end.append("values({cGUID");
				Object values1 = null;

				if (map.get("cGUID") != null) {
					// An existing cGUID is cast to String, so a non-string value ends in the catch
					// with a false result; a generated key is written back into the caller's map.
					values1 = (String) map.get("cGUID");
				} else {
					// 新增内容生成cGUID
					values1 = SimpleKey.getInstance().genKey();
				}
				map.put("cGUID", values1);
				Iterator iterator = map.keySet().iterator();
				while (iterator.hasNext()) {
					Object key = iterator.next();
					if (key.equals("cGUID") || key.equals("GRID_COLUMNNUM") || key.equals("GRID_ROWID")) {
						continue;
					}
					column.append("," + key);
					values.append(":null},{" + key);
				}
				column.append(")");
				values.append(":null})");
				sb.append(front + " " + end);
				listEso.add(this.createSql(sb.toString()).getEso(map));
			}
			this.getDbService().executeAllEso(listEso);
			isTrue = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isTrue;
	}
	
	/**
	 * 插入方法
	 * @param tableName 要操作的表名：批量插入
	 * @param list 内容
	 */
	public void realBatchInsert(String tableName, List list) {
		
		// Unlike batchInsert, every row gets a fresh cGUID even if one was supplied. Grid keys are
		// removed from the caller's maps; an exception is printed and thrown on.
		try {
			if(tableName == null || tableName.equals("")) {
				return;
			}
			if(list == null || list.isEmpty()) {
				return;
			}
			//取得所有字段
			Map data = new HashMap();
			for(int i = 0; i < list.size(); i++) {
				Map map = (Map)list.get(i);
				map.remove("GRID_COLUMNNUM");
				map.remove("GRID_ROWID");
				map.put("cGUID", SimpleKey.getInstance().genKey());
				Iterator iterator = map.keySet().iterator();
				while(iterator.hasNext()) {
					Object key = iterator.next();
					if (!data.containsKey(key)) {
						data.put(key, key);
					}
				}
			}
			//判断是否字段是否都存在，补足
			List listContain = new ArrayList();
			for(int i = 0; i < list.size(); i++) {
				Map m = new HashMap();
				Map map = (Map)list.get(i);
				Iterator it = data.keySet().iterator();
				while(it.hasNext()) {
					Object key = it.next();
					if(map.containsKey(key)) {
						m.put(key, map.get(key));
					} else {
						m.put(key, null);
					}
				}
				listContain.add(m);
			}
			Map m3 = (Map)listContain.get(0);
			String dmlSql;
			StringBuffer sb1 = new StringBuffer();
			StringBuffer sb2 = new StringBuffer();
			Iterator it = m3.keySet().iterator();
			while(it.hasNext()) {
				Object key = it.next();
				if(key.equals("GRID_COLUMNNUM") || key.equals("GRID_ROWID")) {
					continue;
				}
				if(sb1.length()==0){
					sb1.append("insert into "+ tableName + " ("+key);
					sb2.append(" values(?");
					continue;
				}
				sb1.append("," + key);
				sb2.append(",?");
			}
			// For two keys this gives an insert with two columns and values(?,?), in the first
			// copy's iteration order.
			sb1.append(") " + sb2 + ")");
			dmlSql = sb1.toString();
			
			//批量插入
			PsSetter batchEso = new PsSetter(listContain);
			this.getDbService().getJdbcTemplate().batchUpdate(dmlSql, batchEso);			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}	
	
	/**
	 * Supplies the padded rows to batchUpdate. Parameter k is the k-th key of each map in
	 * iteration order, so it lines up with the column order of the statement.
	 */
	class PsSetter implements BatchPreparedStatementSetter{
		private List batchEso;
		PsSetter(List batchEso) {
			this.batchEso = batchEso;
		}
		public int getBatchSize() {
			return batchEso.size();
		}

		public void setValues(PreparedStatement ps, int index) throws SQLException {
			Map eso = (Map) batchEso.get(index);
			int k = 1;
			Iterator it = eso.keySet().iterator();
			while (it.hasNext()) {
				Object key = it.next();
				// Time is tested before Date because java.sql.Time extends java.util.Date; both
				// are bound as strings built by DateUtil.
				if (eso.get(key) instanceof Time) {
					ps.setObject(k, DateUtil.time2Str((Time) eso.get(key)));
				} else if (eso.get(key) instanceof Date) {
					ps.setObject(k, DateUtil.date2Str((Date) eso.get(key)));
				} else {
					ps.setObject(k, eso.get(key));
				}
				k++;
			}
		}
	}	
	
	/**
	 * 检查表结构，表不存在则创建，缺少的字段则增加
	 * @param tableName 表名
	 * @param dialags 增加的字段
	 */
	public void alterTableStuWithList(String tableName, List dialags) {
		//根据表名查找表的所有字段
		String lengthSql="SELECT a.colorder iNumber,a.name cItemGUID,b.name type,a.length length FROM  syscolumns a left join systypes b on a.xtype=b.xusertype inner join sysobjects d on a.id=d.id and d.xtype='U' and d.name<>'dtproperties' left join syscomments e on a.cdefault=e.id where d.name = '"+tableName+"'";
		// Reads the table's column names, types and lengths from the SQL Server system tables,
		// limited to user tables.
		List listType = this.getDbService().getListResult(lengthSql, new Object[0]);		
		if(listType == null || listType.isEmpty()){
			this.getDbService().execute(this.createSql("CREATE TABLE [dbo].["+tableName+"]([cGUID] varchar(18) NULL)").getEso(null));
		}
		Map lengthMap = new HashMap();
		//将查找出来的数据放到一个Map中去。
		for(int i=0;i<listType.size();i++){
			Map lengthMap1 = (Map) listType.get(i);
			lengthMap.put(lengthMap1.get("cItemGUID"), lengthMap1);
		}
		// After such a create the column list is still empty, so cGUID is recorded here to keep it
		// from being added a second time.
		if(listType.isEmpty()){
			lengthMap.put("cGUID", null);
		}
		//去掉重复的字段
		Map dialogs = new HashMap();
		for(int i=0;i<dialags.size();i++){
			Map dialagMap = (Map) dialags.get(i);
			// Grid keys are removed from the caller's maps.
			dialagMap.remove("GRID_COLUMNNUM");
			dialagMap.remove("GRID_ROWID");
			Iterator it_dia = dialagMap.keySet().iterator();
			while(it_dia.hasNext()){
				Object key_dia = it_dia.next();
				if(dialogs.containsKey(key_dia))continue;
				Map dialog = new HashMap();
				dialog.put("cItemGUID", key_dia);
				// The first row holding a key decides its column. Time or Date values become
				// varchar(30) and numbers become numeric(29, 9). Anything else, including null,
				// becomes varchar(18) when the name is longer than four characters and ends in
				// GUID, otherwise varchar(1000). For example, cMatGUID with a string value gets
				// varchar(18).
				if(dialagMap.get(key_dia) instanceof Time || dialagMap.get(key_dia) instanceof Date){
					dialog.put("type", "string");
					dialog.put("length", "30");
				}else if(dialagMap.get(key_dia) instanceof Number){
					dialog.put("type", "number");
				}else{
					dialog.put("type", "string");
					if (key_dia.toString().length() > 4
							&& key_dia.toString().substring(
									key_dia.toString().length() - 4,
									key_dia.toString().length()).equals(
									"GUID")) {
						dialog.put("length", "18");
					} else {
						dialog.put("length", "1000");
					}					
				}
				dialogs.put(key_dia, dialog);
			}
		}
		//循环判断字段是否存在
		List eso = new ArrayList();
		Iterator it = dialogs.keySet().iterator();
		while(it.hasNext()){
			Object key = it.next();
			//是否存在
			if(!lengthMap.containsKey(key)){
				Map dialog = (Map) dialogs.get(key);
				//字符型
				if("string".equals(dialog.get("type"))){
					eso.add(createSql("ALTER TABLE "+"[dbo].["+tableName+"] ADD ["+dialog.get("cItemGUID")+"] varchar("+Integer.parseInt(dialog.get("length").toString())+") NULL").getEso(null));
				}else if("datetime".equals(dialog.get("type"))){
					eso.add(createSql("ALTER TABLE "+"[dbo].["+tableName+"] ADD ["+dialog.get("cItemGUID")+"] datetime NULL").getEso(null));
				}else if("number".equals(dialog.get("type"))){
					eso.add(createSql("ALTER TABLE "+"[dbo].["+tableName+"] ADD ["+dialog.get("cItemGUID")+"] numeric(29, 9) NULL").getEso(null));
				}
			}
		}
		// Nothing runs when every key already exists; otherwise all additions run together.
		if (eso.isEmpty()) {
			return;
		}
		this.getDbService().executeAllEso(eso);
	}
	
	/**
	 * 按指定字段分组显示，并进行小计、合计
	 * @param rsb 数据
	 * @param asGroupField 分组字段集合，实际只取第一个
	 * @param asCountField 汇总字段集合
	 * @return
	 */
	public List<Map> formatRsAddHjWithOneCol(List rsb, List asGroupField, String[] asCountField) {
		// Expects rows already ordered by the first group field. A 小计 row with the running sums is
		// inserted whenever a non-null group value differs from the one before it. After the last
		// row, a final 小计 and a 合计 over all rows are appended. Example with one field q: rows
		// (A,1), (A,2), (B,5) give A, A, 小计 3, B, 小计 5, 合计 8.
		List rs = new ArrayList();
		String sGroupFieldCode;
		sGroupFieldCode = asGroupField.get(0).toString();

		BigDecimal sumObj[], totSumObj[];
		sumObj = new BigDecimal[asCountField.length];
		totSumObj = new BigDecimal[asCountField.length];
		for(int j = 0; j < asCountField.length; j++) {
			sumObj[j]= new BigDecimal(0).setScale(9, RoundingMode.HALF_UP);
			totSumObj[j]= new BigDecimal(0).setScale(9, RoundingMode.HALF_UP);
		}
		
		int maxPre = 0;//所有行的最大精度
		int tempFlig = 0;//每个分组内的最大精度
		String oldgroup = "";
		for(int i = 0; i < rsb.size(); i++) {
			Map t = (Map) rsb.get(i);
			// A null group value keeps the current group open. Rows with null groups before the
			// first non-null value get their own 小计 when that value appears.
			if(t.get(sGroupFieldCode) != null && !t.get(sGroupFieldCode).toString().equals(oldgroup)) {//如果与前一行分组不同，则插入小计行
				if (i != 0) {//非第一行的前一行为汇总
					Map rowTotal = new HashMap();
					rowTotal.put(sGroupFieldCode, "小计");
					rowTotal.put("RowColor", "#FFFFCC");//设置行的背景颜色
					rowTotal.put("iPrecision", tempFlig);
					for (int items = 0; items < asCountField.length; items++) {
						rowTotal.put(asCountField[items], sumObj[items]);
					}
					rs.add(rowTotal);
					//每个分组的小计汇总置0
					for(int j = 0; j < asCountField.length; j++) {
						sumObj[j] = BigDecimal.ZERO;
					}
					tempFlig = 0;
					oldgroup = t.get(sGroupFieldCode).toString();
				} else {
					oldgroup = t.get(sGroupFieldCode).toString();
				}
			}
			
			//累加小计和总计
			for(int j = 0; j < asCountField.length; j++) {
				if(t.get(asCountField[j].trim()) != null) {
					// Names are trimmed for lookup but the summary rows use them untrimmed. An
					// empty string counts as zero; any other value must parse as a BigDecimal from
					// its string form.
					sumObj[j] = sumObj[j].add(new BigDecimal (t.get(asCountField[j].trim()).equals("") ? "0" : t.get(asCountField[j].trim()).toString()));
					totSumObj[j] = totSumObj[j].add(new BigDecimal (t.get(asCountField[j].trim()).equals("") ? "0" : t.get(asCountField[j].trim()).toString()));
				}
			}
			//获取数量精度最大的
			if(t.get("iPrecision") !=null && Integer.parseInt(t.get("iPrecision").toString()) > tempFlig){
				tempFlig = Integer.parseInt(t.get("iPrecision").toString()); 
			}
			//获取数量精度最大的
			if(tempFlig > maxPre) {
				maxPre = tempFlig;
			}
			rs.add(t);
		}
		// The final 小计 and 合计 rows are added only when at least one of their sums is nonzero. So
		// an all-zero last group gets no 小计, and an empty or all-zero input gets no 合计.
		boolean isSub = false, isTotal = false;
		for(int i = 0; i < asCountField.length; i++) {
			if(sumObj[i].compareTo(new BigDecimal(0)) != 0) {
				isSub = true;
			}
			if(totSumObj[i].compareTo(new BigDecimal(0)) != 0) {
				isTotal = true;
			}
			if(isSub && isTotal) {
				break;
			}
		}

		if (isSub) {// 小计
			Map rowTotal = new HashMap();
			rowTotal.put(sGroupFieldCode, "小计");
			rowTotal.put("RowColor", "#FFFFCC");
			rowTotal.put("iPrecision", tempFlig);
			for (int items = 0; items < asCountField.length; items++) {
				rowTotal.put(asCountField[items], sumObj[items]);
			}
			rs.add(rowTotal);
		}
		// 合计
		if (isTotal) {
			Map rowTotal = new HashMap();
			rowTotal.put(sGroupFieldCode, "合计");
			rowTotal.put("RowColor", "#F1F2F4");
			rowTotal.put("iPrecision", maxPre);
			for (int items = 0; items < asCountField.length; items++) {
				rowTotal.put(asCountField[items], totSumObj[items]);
			}
			rs.add(rowTotal);
		}
		return rs;
	}	

	public void setValue(String name, String value) {
	}
}
