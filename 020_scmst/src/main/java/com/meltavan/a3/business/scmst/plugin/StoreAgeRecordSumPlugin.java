/*
 * On submit, fills ST_StoreAgeTMP with stock-age bands for a new run key. It reruns the stock-age
 * query and trims each group to its balance with filterResult. It then puts every kept row into
 * one of five age bands derived from a period, and batch-inserts one row per record through
 * PsSetter. The run key is generated fresh, sent on the bus as cTimeStamp and written to the
 * form's cTimeStamp widget, including when the query returns no rows. Rows dated before today are
 * deleted first.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;

/**库存账龄汇总表
 *
 * 按五个账龄区间汇总数量和金额，写入临时表 ST_StoreAgeTMP
 *
 */
public class StoreAgeRecordSumPlugin extends SqlPlugin implements SubmitListener {

	

	/**
	 * Must produce maps whose key order matches the insert column list, because PsSetter binds by
	 * iteration order.
	 */
	private void insertDataToTable(AbstractForm form, DataMsgBus bus) {

        List list = this.getDbService().queryForList("stqry.getRecordForStoreAge", bus);
        String cTimeStamp = SimpleKey.getInstance().genKey();
        bus.send("cTimeStamp", cTimeStamp);
        // With no rows the new timestamp is still published, but nothing is deleted or inserted.
        if (list == null || list.isEmpty()) {
            form.updateWidgetValue("cTimeStamp", cTimeStamp);
            return;
        }
        list = filterResult(list);

        // 前一天日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Deleting dDate up to yesterday clears earlier days' rows from every run and keeps
        // today's.
        String preDay = sdf.format(DateUtil.preDay(new Date()));
        // 删除前一天的数据
        getDbService().update("delete from ST_StoreAgeTMP where dDate <=?", new Object[]{preDay});
        String date = sdf.format(new Date());
        // The period defaults to 10 when absent; the bands are [0,p), [p,2p), [2p,3p), [3p,4p) and
        // 4p or more, so with p = 10 a storeAge of 25 lands in band 2.
        int period = bus.getBigDecimal("period") == null ? 10 : bus.getBigDecimal("period").intValue();
        Map tempMap;
        List newList = new ArrayList();
        for (Map map : (List<Map>)list) {
            // LinkedHashMap keeps insertion order: the six identity keys, then iQTY0/iAMT0 through
            // iQTY4/iAMT4, then iFlag, matching the 17 insert columns.
            tempMap = new LinkedHashMap();

            if (Integer.parseInt(map.get("storeAge").toString()) < period) {
                setMapValue(tempMap, map, cTimeStamp, date);
                setMapQtyValue(tempMap, map, 0);
                tempMap.put("iFlag", 0);
            } else if (period <= Integer.parseInt(map.get("storeAge").toString()) && Integer.parseInt(map.get("storeAge").toString()) < 2 * period) {
                setMapValue(tempMap, map, cTimeStamp, date);
                setMapQtyValue(tempMap, map, 1);
                tempMap.put("iFlag", 1);
            } else if (2 * period <= Integer.parseInt(map.get("storeAge").toString()) && Integer.parseInt(map.get("storeAge").toString()) < 3 * period) {
                setMapValue(tempMap, map, cTimeStamp, date);
                setMapQtyValue(tempMap, map, 2);
                tempMap.put("iFlag", 2);
            } else if (3 * period <= Integer.parseInt(map.get("storeAge").toString()) && Integer.parseInt(map.get("storeAge").toString()) < 4 * period) {
                setMapValue(tempMap, map, cTimeStamp, date);
                setMapQtyValue(tempMap, map, 3);
                tempMap.put("iFlag", 3);
            } else if (4 * period <= Integer.parseInt(map.get("storeAge").toString())) {
                setMapValue(tempMap, map, cTimeStamp, date);
                setMapQtyValue(tempMap, map, 4);
                tempMap.put("iFlag", 4);
            }
            newList.add(tempMap);
        }
        StringBuffer sql = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();
        sql.append("insert into ST_StoreAgeTMP(cGUID,cMatGUID,cStoreGUID,cTimeStamp,cBatchGUID,dDate");
        sb2.append("values(?,?,?,?,?,?");
        // Adds the ten band columns and their placeholders in the same order setMapQtyValue
        // inserts its keys.
        for (int i = 0; i < 5; i++) {
            sql.append(",").append("iQTY" + i).append(",").append("iAMT" + i);
            sb2.append(",").append("?,?");
        }
        sql.append(",iFlag").append(")").append(sb2.toString() + "," + "?" + ")");
        // The batch size equals the number of band rows, one per kept query row.
        getDbService().getJdbcTemplate().batchUpdate(sql.toString(), new PsSetter(newList));
        form.updateWidgetValue("cTimeStamp", cTimeStamp);

    }

    /**
     * Each row gets its own generated GUID but shares the run timestamp and today's date.
     */
    private void setMapValue(Map tempMap, Map map, String cTimeStamp, String date) {
        tempMap.put("cGUID", SimpleKey.getInstance().genKey());
        tempMap.put("cMatGUID", map.get("cMatGUID"));
        tempMap.put("cStoreGUID", map.get("cStoreGUID"));
        tempMap.put("cTimeStamp", cTimeStamp);
        tempMap.put("cBatchGUID", map.get("cBatchGUID"));
        tempMap.put("dDate", date);
    }

    /**
     * All ten band keys are written, null first, so every map has the same keys in the same order
     * and only band step carries values.
     */
    private void setMapQtyValue(Map tempMap, Map map, int step) {
        for (int i = 0; i < 5; i++) {
            tempMap.put("iQTY" + i, null);
            tempMap.put("iAMT" + i, null);
        }
        tempMap.put("iQTY" + step, map.get("iUnitQTY"));
        tempMap.put("iAMT" + step, map.get("iAMT"));
    }

    /**
     * @param list 查询结果
     * @return 累计数量未超过结存数量的记录
     */
    private List<Map> filterResult(List<Map> list) {
        // Applies the same trimming as the grid plugin, but exhausted rows are skipped and kept
        // rows are collected into a new list; the trimmed row is still modified inside the passed
        // list.
        BigDecimal count = BigDecimal.ZERO;             // 累加数量

        List<Map> returnList = new ArrayList<Map>();
        BigDecimal surplus = BigDecimal.ZERO;            // 库存剩余数量
        // Assumes a non-empty list, which insertDataToTable checks before calling.
        String flag = list.get(0).get("flag").toString().trim();  //标示
        surplus = BigDecimal.valueOf(Double.parseDouble((list.get(0).get("iCurQuan").toString())));   // 结存数量
        for (int i = 0; i < list.size(); i++) {
            if (!flag.equals(list.get(i).get("flag").toString().trim())) {
                flag = list.get(i).get("flag").toString().trim();
                count = BigDecimal.ZERO;
                surplus = BigDecimal.valueOf(Double.parseDouble((list.get(i).get("iCurQuan").toString())));
            }
            if (count.compareTo(surplus) >= 0) {     // 是否累计完了
                continue;
            } else if (count.compareTo(surplus) < 0) {    // 累计数量是否小于结存数量
                BigDecimal oldCount = count;
                count = count.add(BigDecimal.valueOf(Double.parseDouble((list.get(i).get("iUnitQTY").toString())))); // 累计数量加上当前数量
                if (count.compareTo(surplus) >= 0) {   // 是否到达最大限制

                    // With a balance of 10 and earlier rows summing to 9, this row is cut to 1 and
                    // its amount to 1 times its unit price.
                    list.get(i).put("iUnitQTY", surplus.subtract(oldCount));

                    if (list.get(i).get("iUnitPrice") != null && !list.get(i).get("iUnitPrice").toString().equals("")) {
                        BigDecimal unitPrice = BigDecimal.valueOf(Double.parseDouble((list.get(i).get("iUnitPrice") == null ? null : list.get(i).get("iUnitPrice").toString())));
                        list.get(i).put("iAMT", surplus.subtract(oldCount).multiply(unitPrice));   // 重新设置实收金额
                    } else {
                        list.get(i).put("iAMT", null);
                    }
                }

            }
            returnList.add(list.get(i));
        }
        return returnList;
    }

    /**空操作
     * @param key 属性名
     * @param value 属性值
     */
    @Override
    public void setValue(String key, String value) {
    }

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {

        // The table is rebuilt only when the bus carries no pt_control_currentpage control info.
        if (bus.getControlInfo("pt_control_currentpage") == null) {
            this.insertDataToTable(form, bus);
        }

	}

    /**
     * Binds each map's values to placeholders 1, 2, 3 and so on in key iteration order, formatting
     * Time and Date values as strings through DateUtil.
     */
    static class PsSetter implements BatchPreparedStatementSetter {

        private List list;

        PsSetter(List list) {
            this.list = list;
        }

        public int getBatchSize() {
            return this.list.size();
        }

        public void setValues(PreparedStatement ps, int i) throws SQLException {
            Map records = (Map) this.list.get(i);
            int j = 1;
            for (Object key : records.keySet()) {
                if (records.get(key) instanceof Time) {
                    ps.setObject(j, DateUtil.time2Str((Time) records.get(key)));
                } else if (records.get(key) instanceof Date) {
                    ps.setObject(j, DateUtil.date2Str((Date) records.get(key)));
                } else {
                    ps.setObject(j, records.get(key));
                }
                j++;
            }
        }
    }
}
