/*
 * Builds a report of outbound, settled and end quantities and amounts per store or per store and
 * batch, adds running end balances, subtotal rows and a grand-total row, and batch-inserts the
 * rows into a configured temp table on submit. setValue must first supply the three SQL ids, the
 * subtotal columns and the table name. getResult runs the queries and walks the group keys in the
 * order query's row order. For each group it chains putXjToResult and addInitToResult, or
 * putInitToXj, and then adds outer rows through computeXjAndHj or getSumXjResult. After the
 * insert, the submit also fills material, customer and date widgets.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReturnWtLineInfoPlugin extends SqlPlugin implements SubmitListener{

    private String sqlId ;          //Sql ID

    private String sumSqlId ;       //本期汇总Sql ID

    private String orderSqlId ;      //排序sqlId


    private String[] qtyCol;        //本期汇总汇总列

    private String tableName ;      //将结果集插入的临时表名

    // 存在小计与合计情况下需要进行计算的列，固定不变
    private String[] computeCols = {"iOutQTY", "iOutAMT", "iSettleQTY", "iSettleAMT", "iEndQTY", "iEndAMT"};

    /**
     * Unknown names are ignored and value must be non-null. Every value except qtyCol is only
     * trimmed.
     */
    @Override
    public void setValue(String name, String value) {
        if ("qtyCol".equalsIgnoreCase(name)) {
            // Semicolons and commas both split, so "iOutQTY;iOutAMT" and "iOutQTY,iOutAMT" give
            // the same two columns. Spaces around each item are not trimmed.
            qtyCol = value.trim().replaceAll(";", ",").split(",");
        } else if ("sqlId".equalsIgnoreCase(name)) {
            sqlId = value.trim();
        } else if ("sumSqlId".equalsIgnoreCase(name)) {
            sumSqlId = value.trim();
        } else if ("tableName".equalsIgnoreCase(name)) {
            tableName = value.trim();
        } else if ("orderSqlId".equalsIgnoreCase(name)) {
            orderSqlId = value.trim();
        }
    }

    /**
     * 获得汇总后的结果集，包括小计和合计
     * @param form
     * @param datamsgbus
     * @return
     */
    public List<Map> getResult(AbstractForm form, DataMsgBus datamsgbus) {
        List<Map> result = new ArrayList<Map>();     //返回值

        // Only "1" and "0" are handled when batches exist; any other value leaves the batch branch
        // with an empty result.
        String sumFlag = datamsgbus.getString("iSumFlag");      //汇总方式

        if (StringUtil.isBlank(sumFlag)) {          //默认以批次汇总
            sumFlag = "1";
        }
        DbSvr dbSvr = this.getDbService();
        List<Map> resultSource = dbSvr.queryForList(sqlId, datamsgbus);     //获得原始结果集
        List<Map> sumSource = dbSvr.queryForList(sumSqlId, datamsgbus);
        List<Map> orderSource = dbSvr.queryForList(orderSqlId, datamsgbus);     //获取用于排序的结果集

        // Group order comes only from the order query, so a group whose key is missing there never
        // reaches the output even if it has detail rows.
        if (StUtil.isNaN(orderSource)) {
            return result;
        }
        boolean isHasBatch = false;
        // Only the first order row is checked, so the batch layout is chosen for the whole report
        // from that row alone.
        if (CollectionUtil.getStringFromMap(orderSource.get(0), "cBatchGUID") != null) {       //判断是否存在批次
            isHasBatch = true;
        }
        List<String> orderKey = StUtil.getValueOfKeyFormList(orderSource, "flag");      //排序键
        Map<String, List<Map>> resultSourceOfCore = new HashMap<String, List<Map>>();       //用于存放分组后的原始数据
        Map<String, Map> sumMap = new HashMap<String, Map>();                               //用于存放去重才求和后的sumSource
        if (!StUtil.isNaN(sumSource)) {         //存在本期发生数，则转换为列表
            // Opening rows are keyed by store plus batch in every mode, while detail groups are
            // keyed by store alone when there are no batches.
            sumMap = StUtil.convertListToMap(sumSource, new String[]{"cStoreGUID", "cBatchGUID"});
        }
        List<Map> temp = new ArrayList<Map>();          //暂时存放结果集
        Map<String, String> xj = new HashMap<String, String>();     //用于存放小计的键值对
        if (isHasBatch) {
            resultSourceOfCore = StUtil.getMapFormList(resultSource, new String[]{"cStoreGUID", "cBatchGUID"}, 0);
            if ("1".equals(sumFlag)) {      //按批次汇总
                xj.put("cBatchGUID", "批次小计");
                // The blank store name keeps each batch subtotal row from counting as a new store
                // group in computeXjAndHj, which switches groups on non-blank cStoreName.
                xj.put("cStoreName", "");
                for (String key : orderKey) {
                    // A group with an opening row but no detail rows still gets its opening row
                    // plus a subtotal copy, so it keeps its place in the order.
                    if (sumMap.containsKey(key) && !resultSourceOfCore.containsKey(key)) {
                        temp = this.putInitToXj(sumMap.get(key), xj);
                    } else {
                        // The detail rows get their subtotal row first, then addInitToResult puts
                        // the opening row in front and recomputes end balances down the whole
                        // group.
                        temp = this.addInitToResult(key, sumMap, this.putXjToResult(resultSourceOfCore.get(key), qtyCol, xj), new String[]{"cBatchGUID", "批次小计"});
                    }
                    result.addAll(temp);
                }
                // Store groups are detected on cStoreName, and only the 批次小计 rows are added up, so
                // detail rows are not counted twice in the store subtotals or the total.
                result = this.computeXjAndHj(result, new String[]{"cStoreName", "仓库小计"}, new String[]{"cBatchGUID", "批次小计"} );
            } else if ("0".equals(sumFlag)) {       //按仓库汇总
                xj.put("cStoreName", "仓库小计");
                // The blank batch value stops the store subtotal rows from starting a new batch
                // group in computeXjAndHj.
                xj.put("cBatchGUID", "");
                for (String key : orderKey) {
                    if (sumMap.containsKey(key) && !resultSourceOfCore.containsKey(key)) {
                        temp = this.putInitToXj(sumMap.get(key), xj);
                    } else {
                        temp = this.addInitToResult(key, sumMap, this.putXjToResult(resultSourceOfCore.get(key), qtyCol, xj), new String[]{"cStoreName", "仓库小计"});
                    }
                    result.addAll(temp);
                }
                result = this.computeXjAndHj(result, new String[]{"cBatchGUID", "批次小计"}, new String[]{"cStoreName", "仓库小计"});
            }

        } else {
            // Without batches only one level of subtotals exists, so getSumXjResult just adds the
            // final total from the store subtotal rows.
            resultSourceOfCore = StUtil.getMapFormList(resultSource, new String[]{"cStoreGUID"}, 0);
            xj.put("cStoreName", "仓库小计");
            for (String key : orderKey) {
                if (sumMap.containsKey(key) && !resultSourceOfCore.containsKey(key)) {
                    temp = this.putInitToXj(sumMap.get(key), xj);
                } else {
                    temp = this.addInitToResult(key, sumMap, this.putXjToResult(resultSourceOfCore.get(key), qtyCol, xj), new String[]{"cStoreName", "仓库小计"});
                }
                result.addAll(temp);
            }
            result = this.getSumXjResult(result, new String[]{"cStoreName", "仓库小计"}, computeCols);       //若果未按批次汇总则只需进行合计
        }

        return result;
    }

    /**
     * 功能：用于将期初结存开头汇总过后的结余放到第一条
     * 步骤：把期初结存放到第一行，并把小计行置为第二行
     * @param source 期初结存
     * @param flag 小计标识的键值对
     * @return
     */
    public List<Map> putInitToXj(Map source, Map<String, String> flag) {
        // The source map itself becomes the first row, not a copy; only the second row is a new
        // map.
        List<Map> result = new ArrayList<Map>();

        Map temp = new HashMap();
        temp.putAll(source);
        temp.put("cBusName", "");
        // The flag entries are applied after the copy, so they overwrite the source's store or
        // batch fields and mark the copy as a subtotal row. Its amounts stay equal to the opening
        // row's.
        temp.putAll(flag);

        result.add(source);
        result.add(temp);
        return result;
    }

    /**
     * 进行小计之前的结果返回集，在原始排序结果集的基础上把小计加到对应的位置
     * @param list
     * @return
     */
    public List<Map> putXjToResult(List<Map> list, String[] computeSumQty, Map<String, String> flag) {
        // Returns the rows in their original order with one subtotal row appended. An empty group
        // gives an empty list and no subtotal row.
        List<Map> result = new ArrayList<Map>();

        if (StUtil.isNaN(list)) {
            return result;
        }
        // Each column starts at zero with scale 6, so for example iOutQTY values 3 and 2 give
        // 5.000000.
        BigDecimal[] xj = new BigDecimal[computeSumQty.length];
        for (int m = 0; m < computeSumQty.length; m++) {
            xj[m] = new BigDecimal(0).setScale(6, RoundingMode.HALF_UP);
        }
        for (Map map : list) {
            for (int i = 0; i < computeSumQty.length; i++) {
                if (map.get(computeSumQty[i]) != null) {
                    // Nulls are skipped, but a non-null value whose text is not a number makes the
                    // BigDecimal constructor throw.
                    xj[i] = xj[i].add(new BigDecimal(map.get(computeSumQty[i]).toString()));
                }
            }
            result.add(map);
        }

        //添加小计行
        Map temp = new HashMap();
        // The subtotal row holds only the flag entries and the qtyCol sums. Its end balance is
        // filled in later by addInitToResult.
        temp.putAll(flag);
        for (int i = 0; i < computeSumQty.length; i++) {
            temp.put(computeSumQty[i], xj[i]);
        }
        this.computePrice(temp);        //计算单价

        result.add(temp);

        return result;
    }

    /**
     * 根据可变键值名进行求和操作，并根据合计列和小计列的位置输出结果
     * @param list  包含原始数据的list
     * @param flagName  求和可变键值的位置及值的键值对（数组长度只能为2）
     * @param sumArray  参与求和的小计行标识键值对（数组长度只能为2）
     * @return
     */
    public List<Map> computeXjAndHj(List<Map> list, String[] flagName, String[] sumArray) {
        // flagName marks the outer group column and the outer subtotal label; sumArray marks the
        // inner subtotal rows whose values are added up.
        List<Map> result = new ArrayList<Map>();
        // An empty list gives an empty result. Otherwise the first row must have a non-null
        // flagName[0] value. This value opens the first group.
        if (StUtil.isNaN(list)) {
            return result;
        }
        String currentKey = list.get(0).get(flagName[0]).toString();        //当期可变键值
        // Example: rows A-detail, inner subtotal (iOutQTY 5), B-detail, inner subtotal (2) give
        // the output A-detail, sub 5, outer A 5, B-detail, sub 2, outer B 2, total 7.
        BigDecimal[] hj = new BigDecimal[computeCols.length];        //定长求和数列（合计）
        BigDecimal[] xj = new BigDecimal[computeCols.length];        //定长求和数列（小计）
        for (int m = 0; m < computeCols.length; m++) {
            hj[m] = new BigDecimal(0).setScale(6, RoundingMode.HALF_UP);
            xj[m] = new BigDecimal(0).setScale(6, RoundingMode.HALF_UP);
        }
        for (Map item : list) {
            String changeKey = CollectionUtil.getStringFromMap(item, flagName[0]);
            //添加小计行
            if (StringUtil.isNotBlank(changeKey) && !changeKey.equals(currentKey)) {
                // The outer subtotal is inserted before the row that opens the next group, so it
                // closes the previous group.
                Map temp = new HashMap();
                temp.put(flagName[0], flagName[1]);
                for (int i = 0; i < computeCols.length; i++) {
                    temp.put(computeCols[i], xj[i]);
                }
                // The precision is taken from the first row of the new group, not from the closed
                // group.
                temp.put("iPrecision", item.get("iPrecision"));
                this.computePrice(temp);        //计算单价
                result.add(temp);
                //小计行添加完毕后重置
                for (int n = 0; n < computeCols.length; n++) {
                    xj[n] = new BigDecimal(0).setScale(6, RoundingMode.HALF_UP);
                }
                currentKey = changeKey;      //更新本期可变键
            }

            //开始求和操作
            String value = CollectionUtil.getStringFromMap(item, sumArray[0]);
            // Only inner subtotal rows feed both sums; detail rows are skipped, so their values
            // are counted once, through their subtotal.
            if (StringUtil.isNotBlank(value) && value.equals(sumArray[1])) {
                for (int i = 0; i < computeCols.length; i++) {
                    if (item.get(computeCols[i]) != null) {
                        xj[i] = xj[i].add(new BigDecimal(item.get(computeCols[i]).toString()));
                        hj[i] = hj[i].add(new BigDecimal(item.get(computeCols[i]).toString()));
                    }
                }
            }
            result.add(item);
        }

        //添加小计与合计列
            Map temp = new HashMap();
            // The last group never meets a key change, so its subtotal is written here together
            // with the total row.
            Map hjMap = new HashMap();
            temp.put(flagName[0], flagName[1]);
            hjMap.put("cBusName", "合计");
            for (int i = 0; i < computeCols.length; i++) {
                temp.put(computeCols[i], xj[i]);
                hjMap.put(computeCols[i], hj[i]);
            }
            // Both final rows take their precision from the first input row.
            temp.put("iPrecision", list.get(0).get("iPrecision"));
            hjMap.put("iPrecision", list.get(0).get("iPrecision"));
            this.computePrice(temp);        //计算小计单价
            this.computePrice(hjMap);       //计算合计单价
            result.add(temp);
            result.add(hjMap);

        return result;
    }

    /**
     * 在不存在批次汇总的情况下只计算其合计
     * @param list
     * @param flagName 合计标识的键值对
     * @param destCol 要计算合计的列
     * @return
     */
    public List<Map> getSumXjResult(List<Map> list, String[] flagName, String[] destCol) {
        // The total adds up only rows whose flagName[0] equals the label, the store subtotals, so
        // detail rows are not counted twice.
        Map temp = new HashMap();       //存放合计结果
        BigDecimal[] xj = new BigDecimal[destCol.length];
        for (int m = 0; m < destCol.length; m++) {
            xj[m] = new BigDecimal(0).setScale(6, RoundingMode.HALF_UP);
        }
        if (!StUtil.isNaN(list)) {
            for (Map item : list) {
                String key = CollectionUtil.getStringFromMap(item, flagName[0]);
                if (StringUtil.isNotBlank(key) && flagName[1].equals(key)) {
                    for (int i = 0; i < destCol.length; i++) {
                        if (item.get(destCol[i]) != null) {
                            xj[i] = xj[i].add(new BigDecimal(item.get(destCol[i]).toString()));
                        }
                    }
                }
            }
            //结果写入临时集合
            for (int n = 0; n < destCol.length; n++) {
                temp.put(destCol[n], xj[n]);
            }
            this.computePrice(temp);
            // The input list itself is changed and returned; an empty input gets no total row.
            temp.put("iPrecision", list.get(list.size() - 1).get("iPrecision"));        //合计行精度取最后一行的精度值
            temp.put("cBusName", "合计");
            list.add(temp);
        }

        return list;
    }

    /**
     * 根据数量与金额计算其单价
     * @param map 包含单价计算因子的map
     */
    public void computePrice (Map map) {
        // A missing column counts as zero; a non-numeric value makes the constructor throw.
        BigDecimal iOutQTY = new BigDecimal(map.get("iOutQTY") == null ? "0" : map.get("iOutQTY").toString());
        BigDecimal iOutAMT = new BigDecimal(map.get("iOutAMT") == null ? "0" : map.get("iOutAMT").toString());
        BigDecimal iSettleQTY = new BigDecimal(map.get("iSettleQTY") == null ? "0" : map.get("iSettleQTY").toString());
        BigDecimal iSettleAMT = new BigDecimal(map.get("iSettleAMT") == null ? "0" : map.get("iSettleAMT").toString());
        BigDecimal iENDQTY = new BigDecimal(map.get("iEndQTY") == null ? "0" : map.get("iEndQTY").toString());
        BigDecimal iENDAMT = new BigDecimal(map.get("iEndAMT") == null ? "0" : map.get("iEndAMT").toString());
        // A zero quantity gives a null price instead of a division. For example, amount 10 over
        // quantity 4 is passed to ApUtil.bigDiv.
        BigDecimal iOutPrice = iOutQTY.compareTo(BigDecimal.ZERO) == 0 ? null : ApUtil.bigDiv(iOutAMT, iOutQTY); //当期出库单价
        BigDecimal iSettlePrice = iSettleQTY.compareTo(BigDecimal.ZERO) == 0 ? null : ApUtil.bigDiv(iSettleAMT, iSettleQTY);  //累计暂估入库单价
        BigDecimal iEndPrice = iENDQTY.compareTo(BigDecimal.ZERO) == 0 ? null : ApUtil.bigDiv(iENDAMT, iENDQTY);  //期末库存单价

        // Existing price entries are overwritten, with null where the quantity is zero.
        map.put("iOutUnitPrice", iOutPrice);
        map.put("iSettleUnitPrice", iSettlePrice);
        map.put("iEndPrice", iEndPrice);
    }

    /**
     * 把期初结存和本期出库数量与金额汇总结果加到具体的业务明细中
     * @param key   分组键
     * @param sumMap   期初结存与汇总结果
     * @param list  业务汇总明细
     * @param flagName  小计标识的键值对
     * @return
     */
    public List<Map> addInitToResult(String key, Map<String, Map> sumMap, List<Map> list, String[] flagName) {
        // The opening row goes first and the group's rows follow. End balances then run down the
        // list, each row's end taken from the previous row's end.
        List<Map> result = new ArrayList<Map>();

        // If there are no detail rows, only the opening row is returned and its values are left as
        // they are.
        if (!CollectionUtil.isBlankMap(sumMap)) {
            Map map = sumMap.get(key);
            if (!CollectionUtil.isBlankMap(map)) {
                result.add(map);        //把汇总放到第一行
            }
        }
        if (!StUtil.isNaN(list)) {
            result.addAll(list);        //把业务明细追加到汇总数据
            Map preMap = null;      //存放前一条记录
            if (!StUtil.isNaN(result)) {
                int n = 0;
                for (Map map : result) {
                    BigDecimal iOutQTY = new BigDecimal(map.get("iOutQTY") == null ? "0" : map.get("iOutQTY").toString());
                    BigDecimal iOutAMT = new BigDecimal(map.get("iOutAMT") == null ? "0" : map.get("iOutAMT").toString());
                    BigDecimal iSettleQTY = new BigDecimal(map.get("iSettleQTY") == null ? "0" : map.get("iSettleQTY").toString());
                    BigDecimal iSettleAMT = new BigDecimal(map.get("iSettleAMT") == null ? "0" : map.get("iSettleAMT").toString());
                    BigDecimal iEndQTY = BigDecimal.ZERO;
                    BigDecimal iEndAMT = BigDecimal.ZERO;
                    // A first row named 期初结存 or with a blank cBusName keeps its own stored end
                    // balance. Any other first row has no opening row before it, so its end
                    // balance starts from its own out minus settle.
                    if (n == 0) {
                        String blusName = map.get("cBusName") == null ? "" : map.get("cBusName").toString();
                        if (StringUtil.isNotBlank(blusName) && !"期初结存".equals(blusName)) {     //对于期初结存与错单处理
                             iEndQTY =  ApUtil.bigSub(iOutQTY, iSettleQTY);
                             iEndAMT =  ApUtil.bigSub(iOutAMT, iSettleAMT);
                            map.put("iEndQTY", iEndQTY);
                            map.put("iEndAMT", iEndAMT);
                            map.put("iEndPrice", iEndQTY.compareTo(BigDecimal.ZERO) == 0 ? null : ApUtil.bigDiv(iEndAMT, iEndQTY));
                        }
                    } else {
                        // Missing end values on the previous row count as zero.
                        BigDecimal iQtyPre = new BigDecimal(preMap.get("iEndQTY") == null ? "0" : preMap.get("iEndQTY").toString());
                        BigDecimal iAmtPre = new BigDecimal(preMap.get("iEndAMT") == null ? "0" : preMap.get("iEndAMT").toString());
                        BigDecimal iPricePre = new BigDecimal(preMap.get("iEndPrice") == null ? "0" : preMap.get("iEndPrice").toString());
                        BigDecimal iQtyTemp = ApUtil.bigSub(iOutQTY,  iSettleQTY);        //当期出库数减累计暂估入库数
                        BigDecimal iAmtTemp = ApUtil.bigSub(iOutAMT, iSettleAMT);
                        String changeKey = CollectionUtil.getStringFromMap(map, flagName[0]);
                        // A subtotal row carries the previous row's end balance, price and
                        // precision, so it shows the group's closing balance rather than its own
                        // sums.
                        if (StringUtil.isNotBlank(changeKey) && flagName[1].equals(changeKey)) {
                            iEndQTY = iQtyPre;
                            iEndAMT = iAmtPre;
                            map.put("iEndQTY", iEndQTY);
                            map.put("iEndAMT", iEndAMT);
                            map.put("iEndPrice", iPricePre);
                            map.put("iPrecision", preMap.get("iPrecision"));
                        } else {
                            // Example: opening end qty 10; next row out 4, settle 1 gives 13; a
                            // row with out 0, settle 5 gives 8; the subtotal row then shows 8.
                            iEndQTY = ApUtil.bigPlug(iQtyPre, iQtyTemp);           //用前一条的期末暂估加上本期差额
                            iEndAMT = ApUtil.bigPlug(iAmtPre, iAmtTemp);
                            map.put("iEndQTY", iEndQTY);
                            map.put("iEndAMT", iEndAMT);
                            map.put("iEndPrice", iEndQTY.compareTo(BigDecimal.ZERO) == 0 ? null : ApUtil.bigDiv(iEndAMT, iEndQTY));
                        }
                    }
                    // The previous row is the row just handled, with its new end values, so each
                    // result builds on the one before.
                    preMap = map;
                    n++;
                }
            }
        }

        return result;
    }

    /**
     * 将汇总结果集插入到临时表中
     * @param form
     * @param datamsgbus
     */
    private void insertDataToTable(AbstractForm form, DataMsgBus datamsgbus) {
        // getResult depends on sqlId, sumSqlId, orderSqlId, qtyCol and tableName having been set
        // through setValue.
        List<Map> list = this.getResult(form, datamsgbus);
        DbSvr dbSvr = this.getDbService();
        StUtil.batchInsertTempTable(form, datamsgbus, list, dbSvr, tableName);
    }


    /**
     * 功能：根据输入条件显示查询的商品信息
     * @param form 表单对象
     * @param datamsgbus 容器对象
     */
    private void showMatInfo(AbstractForm form, DataMsgBus datamsgbus){
        // 获取商品信息
        Map matInfo = getDbService().getOneRecorder("select CM_Material.cGUID as cMatGUID," +
                " unit.cName as cMUnitName,CM_Material.cMatName,CM_Material.cSpec,CM_Material.cMatCode" +
                " from CM_Material inner join CM_Unit unit" +
                " on CM_Material.cUnitGUID=unit.cGUID" +
                " where CM_Material.cGUID=?", new Object[]{datamsgbus.getString("cMatGUID")});
        // 根据cMatGUID从CM_Material表中获取相应的单位名称、商品名称、商品规格

        //获取客户名称和代码
        Map mapName = StUtil.getMap(getDbService(), "CM_Customer",
                new String []{"cName", "cCode"}, new String[]{"cGUID"}, new Object[]{datamsgbus.getString("cCustGUID")});
        // Without a customer record the customer widget keeps its current value.
        if(!CollectionUtil.isBlankMap(mapName)){
            String name = CollectionUtil.getStringFromMap(mapName, "cName");
            String cCode = CollectionUtil.getStringFromMap(mapName, "cCode");
            form.updateWidgetValue("cCustCode", "[" + cCode + "]" + name);
        }

        // 将查询的信息赋值到站点查询界面
        if (matInfo == null || matInfo.isEmpty()) {
        } else {
            // No material record leaves all material widgets unchanged.
            form.updateWidgetValue("cMUnitName",
                    matInfo.get("cMUnitName") == null ?  "" : matInfo.get("cMUnitName").toString());
            String matName = CollectionUtil.getStringFromMap(matInfo, "cMatName");
            String cMatCode = CollectionUtil.getStringFromMap(matInfo, "cMatCode");
            String cMatCodeRs = CollectionUtil.getStringFromMap(matInfo, "cMatGUID");
            form.updateWidgetValue("cMatCode", "[" + cMatCode + "]" + matName);
            form.updateWidgetValue("cSpec",CollectionUtil.getStringFromMap(matInfo, "cSpec"));
        }

        // The default lower date is the first ten characters of the string form of the 'SC'
        // initial period's begin date. It is used only when the bus has no dDateLower.
        String smallDate = ((Date) ApUtil.getInitPeriodDate("SC").get("begin")).toString().substring(0,10) ;

        String begin = datamsgbus.getString("dDateLower");

        if(begin == null || "".equals(begin)){
            form.updateWidgetValue("dDateLower",smallDate);
        }else{
            form.updateWidgetValue("dDateLower",begin);
        }
        form.updateWidgetValue("dDateUpper", datamsgbus.getString("dDateUpper"));  //将结束日期数据置进结束日期值框

    }

    /**
     * Sets the material id and the comma-joined id list from the related-materials query. When
     * that query returns nothing it falls back to the lower, then the upper, material id and
     * clears the detail widgets.
     */
    private void getMat(AbstractForm form, DataMsgBus datamsgbus) {

        //获得当前物料在各业务应用的列表
        List<Map> mats = this.getDbService().queryForList("stqry.getSubsidiaryLedgerMatGUIDs", datamsgbus);
        if(mats.size() != 0){   //物料在业务包含其他物料代码，需要将相关信息写入至widget
            String cGUIDs = StUtil.join(mats, "cGUID", ",");
            // The id is read from the first row under the key "cguid", while the joined list uses
            // "cGUID".
            form.updateWidgetValue("cMatGUID", mats.get(0).get("cguid"));
            form.updateWidgetValue("cGUIDs", cGUIDs);
        }else{
            // 获取商品的GUID号
            Object cMatGUID = datamsgbus.get("cMatGUIDLower");
            // The upper bound is used only when the lower bound is null.
            if (cMatGUID == null) {
                cMatGUID = datamsgbus.get("cMatGUIDUpper");
            }
            form.updateWidgetValue("cMatGUID", cMatGUID);
            form.updateWidgetValue("cMatCode", null);
            form.updateWidgetValue("cMUnitName", null);
            form.updateWidgetValue("cSpec", null);
            form.updateWidgetValue("cGUIDs", null);
        }
    }

    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus datamsgbus) {
        // The temp table is rebuilt on each submit that is not a page turn, before any widget is
        // refreshed.
        if (datamsgbus.getControlInfo("pt_control_currentpage") == null) {  //翻页后不进行ajax提交
            insertDataToTable(form, datamsgbus);
            // The material lookup runs only for the "getmat" action, compared without regard to
            // case; the material info display runs on every submit that passes the page check.
            if (datamsgbus.getCurrentAction().equalsIgnoreCase("getmat")) {
                getMat(form, datamsgbus);
            }
            showMatInfo(form,datamsgbus);  //显示商品信息
        }

    }
}
