/*
 * Turns the rows of a stock ledger query into a running-balance ledger. doResult fetches the
 * opening-balance row through the shared db service and puts it in front of the period rows. It
 * then walks the rows in order, keeping the last processed row as the base for the next balance.
 * Ordinary rows get quantity, stock quantity and amount balances plus unit prices. Period-total
 * and year-cumulative rows copy the balance of the row before them and get their own prices; every
 * row is changed in place and returned in a new list in the same order.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 类名：ReturnStTaiResult.java <br>
 * 功能：返回结存台账数据处理插件
 * </p>
 */
public class ReturnStTaiResult extends SqlPlugin implements IDoResult {

    /**
     * Takes no configuration; any parameter passed is ignored.
     */
    @Override
    public void setValue(String paramName, String paramValue) {}

    /**
     * 处理数据，返回处理之后的数据
     * @param dataMsgBus
     * @param arg1
     * @param list
     */
    @Override
    @SuppressWarnings("rawtypes")
    public List<Map> doResult(DataMsgBus dataMsgBus, SqlInfo arg1, List<Map> list) {
        // Collects the same map objects that the loop updates, in input order.
        List<Map> rtnList = new ArrayList<Map>();
        Map props = ApUtil.getInitPeriodDate("SC");
        Date date = (Date) props.get("begin");
        //查询期初结存数据
        Map initRecord = this.getDbService().queryFirstRow("stqry.getInitRecord", dataMsgBus);
        //期初结存不为空时，与期间数据一起计算结存
        if (initRecord != null && !initRecord.isEmpty()) {
            // With an opening row but no period rows, the opening row is returned as queried,
            // without computed balances or prices.
            if (list == null || list.isEmpty()) {
                //期间数据为空，则直接返回期初结存
                rtnList.add(initRecord);
                return rtnList;
            }
            //将期初结存数据放在期间数据之前来统一计算结存
            list.add(0, initRecord);
        }
        
        //临时变量保存上次的结存数据
        Map<String, Object> preDatas = null;
        //列表下标，用于循环时判断是否是第一条数据
        int idx = 0;
        //循环处理数据
        for (Map m : list) {
            //转换数据项
            String cBusName = m.get("cBusName") == null ? "" : m.get("cBusName").toString();
            String period = m.get("period") == null ? "" : m.get("period").toString();
            String iYear = m.get("iYear") == null ? "" : m.get("iYear").toString();
            // Missing numeric fields count as zero; each value is parsed from its string form, so
            // the row values must print as plain decimal numbers.
            BigDecimal iInQTY = new BigDecimal(m.get("iInQTY") == null ? "0" : m.get("iInQTY").toString());
            BigDecimal iOutQTY = new BigDecimal(m.get("iOutQTY") == null ? "0" : m.get("iOutQTY").toString());
            BigDecimal iInAMT = new BigDecimal(m.get("iInAMT") == null ? "0" : m.get("iInAMT").toString());
            BigDecimal iOutAMT = new BigDecimal(m.get("iOutAMT") == null ? "0" : m.get("iOutAMT").toString());
            BigDecimal iStkInQTY = new BigDecimal(m.get("iStkInQTY") == null ? "0" : m.get("iStkInQTY").toString());
            BigDecimal iStkOutQTY = new BigDecimal(m.get("iStkOutQTY") == null ? "0" : m.get("iStkOutQTY").toString());
            // These three are filled only for total rows.
            BigDecimal iEndQTY = null;
            BigDecimal iEndAMT = null;
            BigDecimal iStkEndQTY = null;
            //判断是否是第一条数据
            if (idx == 0) {
                //第一条数据若是期初结存则直接作为前一条结存，否则需要自动计算结存
                if (cBusName.equals("期初结存")) {
                    //循环第一条是期初结存，不做处理
                    preDatas = m;
                } else {
                  //一般情况第一条数据
                    //计算期末金额
                    BigDecimal endAmt = iInAMT.subtract(iOutAMT);
                    //计算数量、库存数量
                    BigDecimal endQty = iInQTY.subtract(iOutQTY);
                    // A first row that is not the opening balance starts from zero, so its balance
                    // is just its own in minus out.
                    BigDecimal endStkQty = iStkInQTY.subtract(iStkOutQTY);
                    //计算单价
                    BigDecimal endPrice = null;
                    BigDecimal endStkPrice = null;
                    //当数量为0时无法计算单价，置位单价为null
                    endPrice = (ApUtil.getBigDecimal(endQty).compareTo(BigDecimal.ZERO) == 0 ? null : endAmt.divide(endQty, RoundingMode.HALF_UP));
                    // A zero quantity gives a null price instead of letting divide throw an
                    // ArithmeticException.
                    endStkPrice = (ApUtil.getBigDecimal(endStkQty).compareTo(BigDecimal.ZERO) == 0 ? null : endAmt.divide(endStkQty, RoundingMode.HALF_UP));
                   //放入计算结存的3个值
                    m.put("iEndQTY", endQty);
                    m.put("iEndAMT", endAmt);
                    m.put("iStkEndQTY", endStkQty);
                    //放入计算结存的2个单价
                    m.put("iEndPrice", endPrice);
                    m.put("iStkEndPrice", endStkPrice);
                    //置为前一条结存记录
                    preDatas = m;
                }
            } else {
              //后续数据，该条数据存在前一条数据
                if (!period.equals("本期合计") && !iYear.equals("本年累计")) {
                  //一般性期间数据
                    //计算期末金额
                    BigDecimal endAmt = iInAMT.subtract(iOutAMT);
                    // Balances accumulate from the previous row: with a previous balance of 10
                    // units and 100.00, a row with 5 in for 60.00 and 3 out for 30.00 ends at 12
                    // units and 130.00.
                    endAmt = endAmt.add(new BigDecimal(preDatas.get("iEndAMT") == null ? "0" : preDatas.get("iEndAMT").toString()));
                  //计算数量、库存数量
                    BigDecimal endQty = iInQTY.subtract(iOutQTY);
                    endQty = endQty.add(new BigDecimal(preDatas.get("iEndQTY") == null ? "0" : preDatas.get("iEndQTY").toString()));
                    BigDecimal endStkQty = iStkInQTY.subtract(iStkOutQTY);
                    endStkQty = endStkQty.add(new BigDecimal(preDatas.get("iStkEndQTY") == null ? "0" : preDatas.get("iStkEndQTY").toString()));
                    //计算单价
                    //当数量为0时无法计算单价，置位单价为null
                    BigDecimal endPrice = null;
                    BigDecimal endStkPrice = null;
                    // divide with only a rounding mode keeps the amount's scale, so 130.00 / 12
                    // gives 10.83 under HALF_UP.
                    endPrice = (ApUtil.getBigDecimal(endQty).compareTo(BigDecimal.ZERO) == 0 ? null : endAmt.divide(endQty, RoundingMode.HALF_UP));
                    endStkPrice = (ApUtil.getBigDecimal(endStkQty).compareTo(BigDecimal.ZERO) == 0 ? null : endAmt.divide(endStkQty, RoundingMode.HALF_UP));
                    m.put("iEndQTY", endQty);
                    m.put("iEndAMT", endAmt);
                    m.put("iStkEndQTY", endStkQty);
                    m.put("iEndPrice", endPrice);
                    m.put("iStkEndPrice", endStkPrice);
                } else {
                    //期间合计或年累计数据
                  //取前一条记录的结存
                    iEndQTY = new BigDecimal(preDatas.get("iEndQTY") == null ? "0" : preDatas.get("iEndQTY").toString());
                    // Total rows do not add their own in and out to the balance; they take the
                    // preceding row's balance and precision as they are.
                    iEndAMT = new BigDecimal(preDatas.get("iEndAMT") == null ? "0" : preDatas.get("iEndAMT").toString());
                    iStkEndQTY = new BigDecimal(preDatas.get("iStkEndQTY") == null ? "0" : preDatas.get("iStkEndQTY").toString());
                    //放入期末结存的3个值
                    m.put("iEndQTY", iEndQTY);
                    m.put("iEndAMT", iEndAMT);
                    m.put("iStkEndQTY", iStkEndQTY);
                  //放入前一条数据的小数位数
                    m.put("iPrecision", preDatas.get("iPrecision"));
                  //计算4个单价
                    BigDecimal endPrice = (ApUtil.getBigDecimal(iEndQTY).compareTo(BigDecimal.ZERO) == 0 ? null : iEndAMT.divide(iEndQTY, RoundingMode.HALF_UP));
                    // Unlike ordinary rows, total rows also get in and out unit prices, each from
                    // their own amount over quantity and null on zero quantity.
                    BigDecimal inUnitPrice = (ApUtil.getBigDecimal(iInQTY).compareTo(BigDecimal.ZERO) == 0 ? null : iInAMT.divide(iInQTY, RoundingMode.HALF_UP));
                    BigDecimal outUnitPrice = (ApUtil.getBigDecimal(iOutQTY).compareTo(BigDecimal.ZERO) == 0 ? null : iOutAMT.divide(iOutQTY, RoundingMode.HALF_UP));
                    BigDecimal endStkPrice = (ApUtil.getBigDecimal(iStkEndQTY).compareTo(BigDecimal.ZERO) == 0 ? null : iEndAMT.divide(iStkEndQTY, RoundingMode.HALF_UP));
                  
                    //数量为0时，单价置为null
                    m.put("iEndPrice", endPrice);
                    m.put("iInUnitPrice", inUnitPrice);
                    m.put("iOutUnitPrice", outUnitPrice);
                    m.put("iStkEndPrice", endStkPrice);
                }
                //保存前一条数据
                preDatas = m;
            }
            // Total rows are also stored as the base for the next row, which is harmless because
            // they carry the balance of the row before them, so later ordinary rows continue the
            // same running totals.
            idx++;
            //增加到返回数据集合
            rtnList.add(m);
        }
        // When an opening row was found and rows were given, the caller's list now also holds that
        // row at index 0.
        return rtnList;
    }

}
