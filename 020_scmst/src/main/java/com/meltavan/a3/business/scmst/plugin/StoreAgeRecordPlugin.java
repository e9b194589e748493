/*
 * Feeds a dynamic grid with the receipt rows that make up each item's current balance. It runs
 * stqry.getRecordForStoreAge and walks the rows grouped by their flag value. Within each group it
 * keeps only as many row quantities as add up to the group's iCurQuan, trims the last kept row,
 * and removes the rest. When a print column control is present and an accuracy setting was given
 * through setValue, the remaining rows are passed through PrintFormat.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.print.util.PrintFormat;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.business.ia.iareport.plugin.AbstractDynamicGridPlugin;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class StoreAgeRecordPlugin extends AbstractDynamicGridPlugin{
    /**
     * Filled by setValue from attribute strings; each stays null until its key arrives with a
     * non-empty value.
     */
    private Map<String, String> accuracy = null;
    private Map<String, String> format = null;

    @Override
    public List getDataList(AbstractForm form, DataMsgBus bus) {
        List<Map> list = getDbService().queryForList("stqry.getRecordForStoreAge", bus);
        if (list == null || list.isEmpty()) {
            // An empty result returns null rather than an empty list.
            return null;
        }
        BigDecimal count = BigDecimal.ZERO;              //累加数量
        BigDecimal surplus = BigDecimal.ZERO;            // 库存剩余数量
        // The first group's flag and balance are taken from row 0 before the loop.
        String flag = list.get(0).get("flag").toString().trim();  //标示
        surplus = BigDecimal.valueOf(Double.parseDouble((list.get(0).get("iCurQuan").toString())));   // 结存数量
        for (int i = 0; i < list.size(); i++) {
            // Groups must be adjacent in the query result: a flag seen again after another flag
            // restarts the count as a new group.
            if (!flag.equals(list.get(i).get("flag").toString().trim())) {
                flag = list.get(i).get("flag").toString().trim();
                count = BigDecimal.ZERO;
                surplus = BigDecimal.valueOf(Double.parseDouble((list.get(i).get("iCurQuan").toString())));
            }
            if (count.compareTo(surplus) >= 0) {     // 是否累计完了
                // Removing in place and stepping i back keeps the row that shifts into this index
                // from being skipped.
                list.remove(i);
                i--;
            } else if (count.compareTo(surplus) < 0) {    // 累计数量是否小于结存数量
                BigDecimal oldCount = count;
                count = count.add(BigDecimal.valueOf(Double.parseDouble((list.get(i).get("iUnitQTY").toString())))); // 累计数量加上当前数量
                // With a balance of 10 and row quantities 4, 5 and 3, the count goes 4, then 9,
                // then 12, so the third row is cut to 10 - 9 = 1 and its iAMT to 1 times
                // iUnitPrice, or null when there is no price; later rows of the group are removed.
                if (count.compareTo(surplus) >= 0) {   // 是否到达最大限制

                    list.get(i).put("iUnitQTY", surplus.subtract(oldCount));
                    if (list.get(i).get("iUnitPrice") != null && !list.get(i).get("iUnitPrice").toString().equals("")) {
                        BigDecimal unitPrice = BigDecimal.valueOf(Double.parseDouble((list.get(i).get("iUnitPrice") == null ? null : list.get(i).get("iUnitPrice").toString())));
                        list.get(i).put("iAMT", surplus.subtract(oldCount).multiply(unitPrice));   // 重新设置实收金额
                    } else {
                        list.get(i).put("iAMT", null);
                    }
                }
            }
        }
        // Formatting runs only for print requests and needs accuracy; format may still be null
        // here.
        if (bus.getControlInfo("pt_control_printcolname") != null && (list != null && !list.isEmpty()) && accuracy !=null) {
            Map staticformat = PrintFormat.getStaticFormat(format, accuracy);
            bus.setControlInfo("printstaticformat", staticformat);
            for (Map singleRow : (List<Map>)list) {
                PrintFormat.handlerRow(singleRow, format, accuracy, staticformat);
            }
        }
        return list;
    }

    @Override
    public void setValue(String key,String value){
        super.setValue(key, value);
        if("accuracy".equals(key) && value != null && !value.equals("")) {
            accuracy = CsUtil.buildAttributeMap(value);
        } else if("format".equals(key) && value != null && !value.equals("")) {
            format = CsUtil.buildAttributeMap(value);
        }
    }

}
