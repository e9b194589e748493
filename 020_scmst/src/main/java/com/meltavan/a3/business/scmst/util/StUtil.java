/*
 * Static helpers for the stock module. They cover store data rights, staging grid rows in a
 * temporary table under a batch key, and inserting period and year subtotal rows into ordered
 * result lists, with optional price formulas applied to those rows. They also join strings, group
 * or index row lists by the concatenated values of chosen columns, and build simple select
 * statements from table and column names. Two further checks run against the database: that a
 * batch still has stock on hand, and which price and cost display permissions the current user
 * has. Most methods take rows as raw Map objects and treat a null or empty list through isNaN.
 */
package com.meltavan.a3.business.scmst.util;

import com.meltavan.a3.ftc.tax.convertxml.util.DbUtil;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.dataright.DataService;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StUtil {

    /**
     * Description： 获取库存数据权限 **/
    public static List<String> getStoreRights() {
        // Returns the values of field cStorGUID from the "ASJQX" data-right list as DataService
        // resolves them for the current session.
        return DataService.getDataRightStringList("ASJQX", "cStorGUID");
    }

    /**
     * 说明： 将GRID数据放入到临时表中 <br>
     */
    public static void batchInsertTempTable(AbstractForm appCtx,
            DataMsgBus parameterbus, List<Map> maps, DbSvr db,
            String cGridTableName) {
        // 批次
        String Timestamp = SimpleKey.getInstance().genKey();

        // The batch key goes on the bus before any row is written, so later queries in the same
        // request can select only this call's rows.
        parameterbus.send("cTimeStamp", Timestamp);

        // With a null or empty list nothing is deleted or inserted, but a new batch key is still
        // generated, sent and set on the form.
        if (!isNaN(maps)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd");

            // 将一天前的数据删除
            DateUtil dateUtil = new DateUtil();
            // Yesterday is formatted as yyyy-MM-dd, the same pattern used for insertDate below, so
            // the <= test compares dates written by this method in one format.
            String yesterday = simpleDateFormat.format(dateUtil.preDay((new Date())));
            // Every row in the temporary table dated yesterday or earlier is purged, from any
            // batch, before the new rows are added.
            db.update("delete from " + cGridTableName
                    + " where insertDate <=?", new Object[] {yesterday });

            String time = simpleDateFormat.format(new Date());

            // The caller's maps are changed in place: each gets its own new cGUID, the shared
            // batch key and today's date, and these fields overwrite any existing values.
            for (Map map : maps) {
                map.put("cGUID", SimpleKey.getInstance().genKey());
                map.put("cTimeStamp", Timestamp);
                map.put("insertDate", time);
            }

            DbUtil.batchInsert(db, cGridTableName, maps, "");
        }

        // The widget receives the same key that was sent to the bus, so the form and the bus stay
        // in step even when no rows were inserted.
        appCtx.updateWidgetValue("cTimeStamp", Timestamp);
    }

    /**
     * Description：(用于按期间、年度汇总情况）
     * @param result
     *            map中包括：iYear、period
     * @param moneyKey
     *            需要汇总的字段
     * @return 在原结果中插入本期合计和本年累计行
     */
    public static List<Map> putSumToResult(List<Map> result, String[] moneyKey) {

        // The input must hold at least one row, because result.get(0) seeds the current year and
        // period. Rows must be sorted by year and then period, because a total is emitted each
        // time either value changes from the previous row.
        List<Map> results = new ArrayList();
        String currentProjiect = result.get(0).get("iYear").toString();
        String currentPerid = result.get(0).get("period").toString();

        // Running totals are kept per money column, one for the open period and one for the open
        // year, both starting at zero with scale 6.
        BigDecimal[] yearSum = new BigDecimal[moneyKey.length];
        BigDecimal[] perideSum = new BigDecimal[moneyKey.length];

        for (int index = 0; index < moneyKey.length; index++) {
            yearSum[index] = new BigDecimal(0).setScale(6,
                    RoundingMode.HALF_UP);
            perideSum[index] = new BigDecimal(0).setScale(6,
                    RoundingMode.HALF_UP);
        }

        // A period total is emitted before the first row of a new group. For example, rows
        // (Y1,1,10), (Y1,1,20), (Y1,2,5) give row1, row2, a period total of 30, row3, then from
        // the final block a period total of 5 and a year total of 35.
        for (Map map : result) {
            if (!currentPerid.equals(map.get("period").toString())
                    || !currentProjiect.equals(map.get("iYear").toString())) {
                // ---------------本期合计
                Map sumMap = new HashMap();
                sumMap.put("period", "本期合计");

                for (int index = 0; index < moneyKey.length; index++) {
                    sumMap.put(moneyKey[index], perideSum[index]);
                }

                results.add(sumMap);

                for (int index = 0; index < moneyKey.length; index++) {
                    perideSum[index] = new BigDecimal(0).setScale(6,
                            RoundingMode.HALF_UP);
                }

                // The period tracker moves only after its total is emitted, so that total always
                // covers the rows of the period that just ended.
                currentPerid = map.get("period").toString();
            }

            // This runs after the period check, so on a year change the last period's total comes
            // out before the year total. A new year also always triggers the period total, because
            // that check tests the year as well.
            if (!currentProjiect.equals(map.get("iYear").toString())) {
                // ----------------年累计
                Map sumMap = new HashMap();
                sumMap.put("iYear", "本年累计");

                for (int index = 0; index < moneyKey.length; index++) {
                    sumMap.put(moneyKey[index], yearSum[index]);
                }

                results.add(sumMap);

                for (int index = 0; index < moneyKey.length; index++) {
                    yearSum[index] = new BigDecimal(0).setScale(6,
                            RoundingMode.HALF_UP);
                }

                currentProjiect = map.get("iYear").toString();
            }

            // A money value must convert to a number through toString. A null value adds nothing,
            // so such a row adds nothing for that column.
            for (int index = 0; index < moneyKey.length; index++) {
                if (map.get(moneyKey[index]) != null) {
                    perideSum[index] = perideSum[index].add(new BigDecimal(map
                            .get(moneyKey[index]).toString()));
                    yearSum[index] = yearSum[index].add(new BigDecimal(map.get(
                            moneyKey[index]).toString()));
                }
            }

            // Each source row is added after its group's totals have been emitted and after its
            // own amounts have been added to the running sums.
            results.add(map);
        }

        {
            // ---------------最后一期的本期合计和本年累计
            Map perideSumMap = new HashMap();
            Map yearSumMap = new HashMap();
            perideSumMap.put("period", "本期合计");
            yearSumMap.put("iYear", "本年累计");

            for (int index = 0; index < moneyKey.length; index++) {
                perideSumMap.put(moneyKey[index], perideSum[index]);
                yearSumMap.put(moneyKey[index], yearSum[index]);
            }

            // The final period and year totals are always appended, because no later row exists to
            // trigger them. These summary rows only set "period" or "iYear" and the money columns.
            results.add(perideSumMap);
            results.add(yearSumMap);
        }

        return results;
    }

    /**
     * Description：汇总后根据计算公式计算价格
     *
     * @param result
     *            ：map中包括：iYear、period
     * @param moneyKey
     *            需要汇总的字段
     * @param price_computing_formula
     *            价格计算公式，每个公式中 “=”左边为价格字段，右边为除法
     * @return 在原结果中插入月合计和本年累计行，合计行中的价格按公式计算
     */
    public static List<Map> putSumToResult(List<Map> result,
            String[] moneyKey, String[] price_computing_formula) {
        // Works like the two-argument overload, but period totals are labelled with the period
        // value plus "月合计", and every summary row can get derived prices from the formulas.
        List<Map> results = new ArrayList();
        String currentProjiect = result.get(0).get("iYear").toString();
        String currentPerid = result.get(0).get("period").toString();

        BigDecimal[] yearSum = new BigDecimal[moneyKey.length];
        BigDecimal[] perideSum = new BigDecimal[moneyKey.length];

        for (int index = 0; index < moneyKey.length; index++) {
            yearSum[index] = new BigDecimal(0).setScale(6,
                    RoundingMode.HALF_UP);
            perideSum[index] = new BigDecimal(0).setScale(6,
                    RoundingMode.HALF_UP);
        }

        for (Map map : result) {
            if (!currentPerid.equals(map.get("period").toString())
                    || !currentProjiect.equals(map.get("iYear").toString())) {
                // ---------------月合计
                Map sumMap = new HashMap();
                // The label uses the period being closed, which is still in currentPerid at this
                // point, not the period of the incoming row.
                sumMap.put("period", currentPerid + "月合计");

                for (int index = 0; index < moneyKey.length; index++) {
                    sumMap.put(moneyKey[index], perideSum[index]);
                }

                // Prices are computed from the summed amounts of this total row only. A null or
                // empty formula array leaves the row with just its sums.
                if (!isNaN(price_computing_formula)) {
                    computePrice(sumMap, price_computing_formula);
                }

                results.add(sumMap);

                for (int index = 0; index < moneyKey.length; index++) {
                    perideSum[index] = new BigDecimal(0).setScale(6,
                            RoundingMode.HALF_UP);
                }

                currentPerid = map.get("period").toString();
            }

            if (!currentProjiect.equals(map.get("iYear").toString())) {
                // ----------------年累计
                Map sumMap = new HashMap();
                sumMap.put("iYear", "本年累计");

                for (int index = 0; index < moneyKey.length; index++) {
                    sumMap.put(moneyKey[index], yearSum[index]);
                }

                if (!isNaN(price_computing_formula)) {
                    computePrice(sumMap, price_computing_formula);
                }

                results.add(sumMap);

                for (int index = 0; index < moneyKey.length; index++) {
                    yearSum[index] = new BigDecimal(0).setScale(6,
                            RoundingMode.HALF_UP);
                }

                currentProjiect = map.get("iYear").toString();
            }

            for (int index = 0; index < moneyKey.length; index++) {
                if (map.get(moneyKey[index]) != null) {
                    perideSum[index] = perideSum[index].add(new BigDecimal(map
                            .get(moneyKey[index]).toString()));
                    yearSum[index] = yearSum[index].add(new BigDecimal(map.get(
                            moneyKey[index]).toString()));
                }
            }

            results.add(map);
        }

        {
            // ---------------最后一期的月合计和本年累计
            Map perideSumMap = new HashMap();
            Map yearSumMap = new HashMap();

            // The last input row gives the label for the final period total, because the loop has
            // already ended and that row belongs to the still-open period.
            Map lastMap = result.get(result.size() - 1);
            perideSumMap.put("period", lastMap.get("period").toString() + "月合计");
            yearSumMap.put("iYear", "本年累计");

            for (int index = 0; index < moneyKey.length; index++) {
                perideSumMap.put(moneyKey[index], perideSum[index]);
                yearSumMap.put(moneyKey[index], yearSum[index]);
            }

            if (!isNaN(price_computing_formula)) {
                computePrice(perideSumMap, price_computing_formula);
                computePrice(yearSumMap, price_computing_formula);
            }

            results.add(perideSumMap);
            results.add(yearSumMap);
        }

        return results;
    }

    /**
     * Description：根据价格计算公式 计算结果
     *
     * @param sumMap
     *            Map中包括引用字段和计算结果
     * @param computing_formulas
     *            包括计算公式 (A=B/C)
     */
    public static void computePrice(Map sumMap, String[] computing_formulas) {
        // Each formula has the form target=numerator/denominator, and all are evaluated in array
        // order against the same map. A later formula can therefore use a price set by an earlier
        // one.
        for (String computing_formula : computing_formulas) {
            String[] values = computing_formula.split("=");

            if (values == null || values.length != 2) {
                // 数据未配置合理，跳过
                continue;
            }

            // After the "/" split, index 0 is the numerator and index 1 is the denominator. Note
            // that final_value holds the denominator and devide_value the numerator.
            String[] formula_value = values[1].split("/");

            // A missing field counts as "0"; any present value must parse as a BigDecimal through
            // toString.
            BigDecimal final_value = new BigDecimal(
                    (sumMap.get(formula_value[1]) == null ? "0" : sumMap.get(
                            formula_value[1]).toString()));
            BigDecimal devide_value = new BigDecimal(
                    (sumMap.get(formula_value[0]) == null ? "0" : sumMap.get(
                            formula_value[0]).toString()));

            // With the formula "price=money/qty", money 100 and qty 4, price becomes
            // ApUtil.bigDiv(100, 4). When qty is missing or zero, price is set to null rather than
            // divided.
            sumMap.put(values[0], (final_value.compareTo(BigDecimal.ZERO) == 0 ? null
                    : ApUtil.bigDiv(devide_value, final_value)));
        }
    }

    /**
     * Each element is wrapped in the left and right strings and followed by the separator. For
     * example, ["a","b"] with ",", "'" and "'" gives 'a','b'.
     */
    public static String join(List<String> list,String spliter, String leftQuotations, String rightQuotations){
        StringBuffer sb = new StringBuffer();
        for(String s : list){
            sb.append(leftQuotations).append(s).append(rightQuotations).append(spliter);
        }
        // The trailing separator is cut off by dropping the last spliter.length() characters of
        // the buffer.
        return sb.substring(0, sb.length() - spliter.length());
    }

    /**
    * 说明： 字符串拼接
    *
    * @param list
    * @param spliter
    * @return
    */
    public static String join(List<String> list, String spliter) {
        StringBuffer sb = new StringBuffer();

        for (String s : list) {
            sb.append(s).append(spliter);
        }

        // The buffer ends with one separator after the last element, and this substring removes
        // it. For example, ["x","y"] with "," gives "x,y".
        return sb.substring(0, sb.length() - spliter.length());
    }

    /**
     * Arrays.asList wraps the array without copying, then delegates to the List overload.
     */
    public static String join(String[] strs, String spliter) {
        return join(Arrays.asList(strs), spliter);
    }


    /**
     * Collects the idName value from each row through toString, in list order, and joins them with
     * the separator.
     */
    public static String join(List<Map> list, String idName, String spliter){

    	List<String> guidList= new ArrayList<String>();
    	for(Map data:list){
    		guidList.add(data.get(idName).toString());
    	}

        return join(guidList, spliter);
    }

    /**
     * 说明： 取出list中map某个guid的值到list
     *
     * @param maps
     * @param key
     * @return
     */
    public static List<String> getValueOfKeyFormList(List<Map> maps,
            String key) {

        // Returns an empty list for null or empty input. Otherwise there is one entry per row, in
        // order, as CollectionUtil.getStringFromMap reads it.
        List<String> values = new ArrayList();
        if (!isNaN(maps)) {
            for (Map map : maps) {
                values.add(CollectionUtil.getStringFromMap(map, key));
            }
        }
        return values;
    }

    /**
     * 说明： 求list中某个字段的总和，若 这个list对象为空，或者该字段为空，则该字段的值默认为0
     *
     * @param maps
     * @param key
     * @return
     */
    public static BigDecimal getSum(List<Map> maps, String key) {
        // The sum starts at zero, so a null or empty list gives 0. Each value is converted with
        // ApUtil.getBigDecimal before it is added.
        BigDecimal sum = new BigDecimal(0);
        if(maps!=null && !maps.isEmpty()){
	        for (Map map : maps) {
	      	  sum = sum.add(ApUtil.getBigDecimal(map.get(key)));
	
	        }
        }
        return sum;
    }
    
    
    /**
     * 方法描述：按keys中字段的值拼接成的key对list分组
     *
     * @param maps
     * @return
     */
    public static Map<String, List<Map>> getMapFormList(List<Map> maps,
            String[] keys, int isMapSort) {
        Map<String, List<Map>> results = null;

        // When isMapSort is 1, groups keep the order in which their keys first appear in the
        // input; any other value gives a HashMap with no defined order.
        if (isMapSort == 1) {
            results = new LinkedHashMap<String, List<Map>>();
        } else {
            results = new HashMap<String, List<Map>>();
        }
        if (isNaN(maps)) {
            return results;
        }

        for (Map map : maps) {
            List<Map> mapList = null;

            String guids = "";

            // The group key is the values of the given columns joined with no separator, in the
            // order of the keys array.
            for (String key : keys) {
                String guid = CollectionUtil.getStringFromMap(map, key);
                guids += guid;
            }

            // A new list is created and stored the first time a key appears, so later rows with
            // the same key are appended to it in input order.
            mapList = results.get(guids);
            if (results.get(guids) == null) {
                mapList = new ArrayList<Map>();
                results.put(guids, mapList);
            }

            mapList.add(map);
        }

        return results;
    }

    /**
     * 说明： 将list转换成map，colunm中的两个字段分别作为key和value<br>
     *
     * @param maps
     * @return
     */
    public static Map<String, String> listToMap1(List<Map> maps, String colunm) {
        // An empty map is returned for an empty list, a blank column spec, or a spec that does not
        // split into exactly two names.
        if (maps != null && !maps.isEmpty()) {
            if (StringUtil.isBlank(colunm)) {
                return new HashMap<String, String>();
            }

            // Both "," and ";" are accepted as separators. For example, "cCode,cName" maps each
            // row's cCode to its cName.
            String[] columns = colunm.replace(",", ";").split(";");

            if (columns.length != 2) {
                return new HashMap<String, String>();
            }

            Map results = new HashMap();

            for (Map map : maps) {
                // When two rows share a key, the later row's value replaces the earlier one.
                results.put(map.get(columns[0]), map.get(columns[1]));
            }

            return results;
        }

        return new HashMap<String, String>();
    }

    /**
     * 说明： 将给定的 sql语句的查询结果重新赋值给grid。
     *
     * @param sqlId
     * @param db
     * @param gridId
     * @param appCtx
     * @param parameterbus
     */
    public static void updateGrid(String sqlId, DbSvr db, String gridId,
            AbstractForm appCtx, DataMsgBus parameterbus) {
        List<Map> maps = db.queryForList(sqlId, parameterbus);

        // When the query returns no rows, the grid is left unchanged instead of being cleared.
        if (!isNaN(maps)) {
            appCtx.updateWidgetValue(gridId, maps, parameterbus);
        }
    }

    /**
     * 检核批次是否都有结存数量，没有则抛出异常
     *
     * @param bus
     *            isGroup为true时从中取cStoreGUID、isOrNotCtrlStore、inflag
     * @param groups
     *            行数据，包括cBatchGUID、cMatGUID
     * @param isGroup
     */
    public static void checkZeroSt(DataMsgBus bus, List<Map> groups,
            boolean isGroup) {
        String cStoreGUID = "";

        String isOrNotCtrlStore = "";
        String cMatGUID;
        String cBatchGUID;

        // The connection is fetched before the empty check, so it is obtained even when there are
        // no rows to check.
        DbSvr db = DbSvr.getDbService(null);

        if(!isNaN(groups)){

	        String flag = "";
	
	        // With isGroup true, the store, control flag and in-flag are read once from the bus
	        // and apply to every row. Otherwise each row supplies its own values.
	        if (isGroup) {
	            cStoreGUID = bus.getString("cStoreGUID");
	            isOrNotCtrlStore = bus.getString("isOrNotCtrlStore");
	            flag = bus.getString("inflag");
	        }
	
	        // The preference is read once per call. The check runs only when it equals "y".
	        String useNegitiveStor = Prefer.get("A3_SC_BatchCheck");

	        // All of these must hold for a row to be checked: batch, material and store are
	        // non-blank, inflag is "0", and isOrNotCtrlStore is "0".
	        for (Map group : groups) {
	            if (!isGroup) {
	                cStoreGUID = CollectionUtil.getStringFromMap(group,
	                        "cStoreGUID");

	                isOrNotCtrlStore = CollectionUtil.getStringFromMap(group,
	                        "isOrNotCtrlStore");

	                flag = CollectionUtil.getStringFromMap(group, "inflag");
	            }

	            cBatchGUID = CollectionUtil.getStringFromMap(group, "cBatchGUID");

	            cMatGUID = CollectionUtil.getStringFromMap(group, "cMatGUID");

	            /**
	             * 基础设置 批次校验
	             */
	            if (StringUtil.isNotBlank(cBatchGUID)
	                    && StringUtil.isNotBlank(cMatGUID)
	                    && StringUtil.isNotBlank(cStoreGUID)
	                    && "0".equals(flag)
	                    && "0".equals(isOrNotCtrlStore)
	                    && "y".equals(useNegitiveStor)) {
	                // Looks for a current-account row with a positive quantity for this store,
	                // material and batch; a null result means no stock remains.
	                Object matBatch = db
	                        .getNumberResult(
	                                "select 1 from ST_CurAccount where iCurQuan > 0 and cStoreGUID = ? and cMatID = ? and cBatchGUID = ?",
	                                new Object[] {cStoreGUID, cMatGUID, cBatchGUID });
	                // The first row without stock stops the loop. The exception carries that row's
	                // GRID_COLUMNNUM, which must be a String or the cast fails.
	                if (null == matBatch) {
	                	String rowNum = (String) group.get("GRID_COLUMNNUM");
	                    throw new CodeException(
	                            "business_a3scm_sainout.overZeroStore",
	                            new String[] {rowNum });
	                }
	            }
	        }
        }

    }

    /**
     * 说明： 该list是否为空，空返回true,否则返回false
     *
     * @param list
     * @return
     */
    public static boolean isNaN(List list) {
        // Counts a null list the same as an empty one, and callers rely on this to skip work
        // without a separate null check.
        if (list == null || list.isEmpty()) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * The array overload treats null and length zero the same way, as the List overload does.
     */
    public static boolean isNaN(Object[] objs) {
        if (objs == null || objs.length == 0) {
            return true;
        } else {
            return false;
        }

    }





    /**
     * 说明：查询表中指定字段的全部数据 <br>
     * @param db
     * @param tableName  表名
     * @param tableColumns  字段名数组
     * @return  List<Map>
     */
    public static List<Map> getTableInfo(DbSvr db,String tableName,String[] tableColumns) {
    	// Builds a comma-separated column list; the first column gets no leading comma.
    	String columns = "";
    	int index = 0 ;
    	for (String tableColumn : tableColumns) {
    		if(index == 0){
    			columns += tableColumn;
			}else{
				columns += ","+tableColumn;
			}
    		index ++;
		}

    	// The query has no where clause and no bound parameters, so it returns every row of the
    	// table.
    	List<Map> results = db.getListResult("select "+columns+" from "+tableName, null);

    	return results;

	}

    /**
     * 说明：按条件查询表中的一条记录 <br>
     * @param db
     * @param tableName  表名
     * @param tableColumns  字段名数组
     * @param conditionColumns  条件字段数组
     * @param columnValues   字段值数组
     * @return  Map
     */
    public static Map getMap(DbSvr db,String tableName,String[] tableColumns,String[] conditionColumns,Object[] columnValues) {
    	String columns = "";
    	int index = 0 ;
    	for (String tableColumn : tableColumns) {
    		if(index == 0){
    			columns += tableColumn;
			}else{
				columns += ","+tableColumn;
			}
    		index ++;
		}
    	
    	int indexTwo = 0 ;
    	// Each condition column becomes "col=?", joined with " and ". columnValues must hold one
    	// value per condition column, in the same order.
    	String wheres=" where ";
    	for (String conditionColumn : conditionColumns) {
    		if(indexTwo == 0){
    			wheres += conditionColumn+"=?";
			}else{
				wheres += " and " + conditionColumn+"=?";
			}
    		indexTwo ++;
		}
    	

    	// getOneRecorder binds the values to the placeholders and returns the single matching
    	// record.
    	Map results = db.getOneRecorder("select "+columns+" from "+tableName+wheres, columnValues);

    	return results;

	}


    /**
     * 说明：将list转换成map，key和value分别由多个字段的值拼接而成 <br>
     * @param list
     * @param keyColumns
     * @param valueColumns
     * @return Map<String,String>
     */
    public static Map<String,String> listToMap2(List<Map> list,String[] keyColumns,String[] valueColumns) {
        // An empty map comes back for a null or empty list.
        if (list != null && !list.isEmpty()) {
            Map<String,String> results = new HashMap<String,String>();
            for (Map map : list) {
            	String key = "";
            	String value = "";
            	// Blank parts are left out of the key and value. For example, key columns a and b
            	// with values "X" and "" give the key "X".
            	for (String keyColumn : keyColumns) {
    				if(StringUtil.isNotBlank(CollectionUtil.getStringFromMap(map, keyColumn))){
    					key += CollectionUtil.getStringFromMap(map, keyColumn);
    				}
    			}
            	for (String valueColumn : valueColumns) {
    				if(StringUtil.isNotBlank(CollectionUtil.getStringFromMap(map, valueColumn))){
    					value += CollectionUtil.getStringFromMap(map, valueColumn);
    				}
    			}
                // When keys repeat, the last row wins.
                results.put(key, value);
            }

            return results;
        }

        return new HashMap<String,String>();
    }

    public static Map<String,Map> convertListToMap(List<Map> list,String keyColumn) {
        Map<String,Map> results = new HashMap<String,Map>();
        
        for (Map map :list) {
        	// Rows without the key column are skipped, and the key is the column value's toString.
        	// A present key with a null value would make toString throw.
        	if(map.containsKey(keyColumn)){
        		results.put(map.get(keyColumn).toString(),map);
        	}
		}
        return results;
    }

    /**
     * 说明：把List<Map>转换成一个以多个字段的值联合起来作为key的Map<br>
     *
     * @param keyColumns
     *            key所要用到的字段，以数组的形式传入
     * @return
     */
    public static Map<String, Map> convertListToMap(List<Map> list,
                                                    String[] keyColumns) {

        // A null or empty list gives an empty map.
        Map<String, Map> map1 = new HashMap<String, Map>();
        if (isNaN(list)) {
            return map1;
        }

        for (Map map : list) {
            String key = "";
            for (String keyColumn : keyColumns) {
                String temp = CollectionUtil.getStringFromMap(map, keyColumn);
                if (StringUtil.isBlank(temp)) {
                    temp = "";
                }
                key += temp;
            }
            // Blank parts are treated as empty and the joined key is trimmed. A later row with the
            // same key replaces the earlier one.
            map1.put(key.trim(), map);
        }
        return map1;
    }




    /**
     * 说明： 获取参数的精度值 <br>
     */
    public static int getiPrecision(String good) {
        // Reads the named preference; a blank value gives 0, and any other value is converted with
        // MathUtil.getNumber and then truncated to int.
        String sv = Prefer.get(good);
        if (StringUtil.isBlank(sv)) {
            return 0;
        } else {
            return MathUtil.getNumber(sv).intValue();
        }
    }

    /**
     * 说明：判断表中是否存在符合条件的记录 <br>
     * @param db
     * @param tableName 表名
     * @param columns 字段名数组
     * @param values 字段值数组
     * @param condition 附加条件
     * @return boolean
     */
    public static boolean isExist(DbSvr db,String tableName,String[] columns,Object[] values,String condition) {

    	// Builds "select 1 from table where c1=? and c2=?", with values bound in column order.
    	StringBuffer strSql = new StringBuffer("select 1 from " + tableName+ " where");
    	int index = 0 ;
    	for (String column : columns) {
    		if(index == 0){
    			strSql.append(" ").append(column).append("=?");
    		}else{
    			strSql.append(" ").append(" and ").append(column).append("=?");
    		}
    		index ++;
		}

    	// The extra condition is added after an " and ", exactly as given, after all column
    	// conditions.
    	if(StringUtil.isNotBlank(condition)){
    		strSql.append(" and ").append(condition);
    	}

    	return db.isHasResult(strSql.toString(), values);
    }


    /**
     * Returns three flags. SaiPrice is for A3_DisplaySAPrice, SaiCost for A3_DisplaySACost and
     * PuiPrice for A3_DisplayPUPrice. Each is true when the user holds the permission directly or
     * through any of their roles.
     */
    public static Map<String,Boolean> getRight(DbSvr db){// 获取价格、成本显示权限
       Map<String,Boolean> map = new HashMap<String,Boolean> ();
       String userPricePerm = db.getStringResult("select 1 from pl_user_perm u where u.cuser=? and u.cperm='A3_DisplaySAPrice'",
               new Object[] {SecurityService.getId() });
       String userCaiPricePerm = db.getStringResult("select 1 from pl_user_perm u where u.cuser=? and u.cperm='A3_DisplaySACost'",
               new Object[] {SecurityService.getId() });
       String userCaiTaxPerm = db.getStringResult("select 1 from pl_user_perm u where u.cuser=? and u.cperm='A3_DisplayPUPrice'",
               new Object[] {SecurityService.getId() });
       // Every role of the user is looked up. With no role, all role permissions count as "0".
       String roleIdPrice = db.getStringResult("select crole from pl_user_role u where u.cuser=?",
               new Object[] {SecurityService.getId() });
       String rolePricePerm = null;
       String rolecaiPricePerm = null;
       String rolecaiTaxPerm = null;
       // The role query result is used only to test whether the user has any role at all; the role
       // checks themselves use a subquery over all roles.
       if(roleIdPrice != null){
           rolePricePerm = db.getStringResult("select 1 from pl_role_perm u where u.crole in (select r.crole from pl_user_role r where r.cuser=?) and u.cperm='A3_DisplaySAPrice'",
               new Object[] {SecurityService.getId() });
           rolecaiPricePerm = db.getStringResult("select 1 from pl_role_perm u where u.crole in (select r.crole from pl_user_role r where r.cuser=?) and u.cperm='A3_DisplaySACost'",
               new Object[] {SecurityService.getId() });
           rolecaiTaxPerm = db.getStringResult("select 1 from pl_role_perm u where u.crole in (select r.crole from pl_user_role r where r.cuser=?) and u.cperm='A3_DisplayPUPrice'",
               new Object[] {SecurityService.getId() });
       }else{
          rolePricePerm = "0";
          rolecaiPricePerm = "0";
          rolecaiTaxPerm = "0";
       }
       String pricePerm = null;
       String caiPricePerm = null;
       String caiTaxPerm = null;
       // A flag is granted only when a query returns the string "1". A null or any other result
       // counts as not granted.
       if("1".equals(userPricePerm)||"1".equals(rolePricePerm)){
          pricePerm = "1";
       }else{
          pricePerm = "0";
       }
       if("1".equals(userCaiPricePerm)||"1".equals(rolecaiPricePerm)){
          caiPricePerm = "1";
       }else{
          caiPricePerm = "0";
       }
       if("1".equals(userCaiTaxPerm)||"1".equals(rolecaiTaxPerm)){
          caiTaxPerm = "1";
       }else{
          caiTaxPerm = "0";
       }
       map.put("SaiPrice",pricePerm.equals("1"));
       map.put("SaiCost",caiPricePerm.equals("1"));
       map.put("PuiPrice",caiTaxPerm.equals("1"));
       return map;
    }

	public static void main(String[] args) {
	}

}
