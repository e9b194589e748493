/*
 * Posts one temporary stock-bill line into temporary inventory accounting tables. getPriceMap
 * works out the line's unit price, quantity and amount through IaTmpKeeCost and writes a trial
 * price back to the line detail. insertSubsidiaryData then inserts a subsidiary ledger row and its
 * assistant data, updates the running balance for the line's store and material, and flags the
 * line and bill as accounted. All database work goes through the shared dbsvr. Every posting uses
 * the constants map built once in the constructor, and callers are expected to pass getPriceMap's
 * result to insertSubsidiaryData as priceMap.
 */
package com.meltavan.a3.business.scmia.tmpcommon;

import com.meltavan.a3.business.scmia.tmpadj.plugin.TmpCommonUtility;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance can post any number of lines, all with the same constants captured when it was
 * built; a changed login date or preference is only picked up by a new instance.
 */
public class IaTmpKeeAccount {
    private DbSvr dbsvr = null; // 数据库服务对象
    /**
     * Built once by the constructor; insertSubsidiaryData passes it to saveSubsidiary and
     * updateGeneralLedger, and getPriceMap hands it to the cost calculator.
     */
    private Map<String, Object> constDataMap = null;

    public IaTmpKeeAccount(DbSvr dbsvr) {
        this.dbsvr = dbsvr;
        // Snapshot of preferences and login date; later calls to getConstDataMap return fresh maps
        // without replacing this one.
        constDataMap = this.getConstDataMap();
    }
    /**
     * 获取常量数据
     * @return
     */
    public Map<String,Object> getConstDataMap(){
        Map<String,Object> dataMap = new HashMap<>();
        String inStkCost=Prefer.get("A3_SC_StkInCost");//入库成本方式
        String redOutStkCost=Prefer.get("A3_SC_RedStkOutCost");//红字出库成本方式
        String zeroCost=Prefer.get("A3_SC_StkOutNoCost");//出库无成本处理方式
        // Year and month are always stored as 0 here, so every ledger row written with this map
        // carries iYear 0 and iMonth 0.
        int iYear=0,iMonth=0;
        // The login date, not the system clock, becomes the accounting date that saveSubsidiary
        // writes to dAccountDate.
        String currDate= DateUtil.date2Str(SecurityService.getLoginDate());

        dataMap.put("iYear",iYear);
        dataMap.put("iMonth",iMonth);
        dataMap.put("currDate",currDate);
        // Missing preferences become empty strings, so getPriceMap passes an empty string rather
        // than null to getInUnitPrice.
        dataMap.put("InStkCost",inStkCost == null ? "" : inStkCost);//入库成本方式
        dataMap.put("RedOutStkCost",redOutStkCost == null ? "" : redOutStkCost);//红字出库成本方式
        dataMap.put("ZeroCost",zeroCost == null  ? "" : zeroCost);//出库无成本处理方式

        return dataMap;
    }
    //更新总账
    public boolean updateGeneralLedger(Map billMap, Map priceMap, Map constDataMap){
        // iRSFlag defaults to 1 (inbound); any other value is posted to the outbound totals below.
        Number iRSFlag = billMap.get("iRSFlag") == null ? 1 : (Number) billMap.get("iRSFlag");
        Number iAdjust = billMap.get("iAdjust") == null ? 0 : (Number) billMap.get("iAdjust");//是否调整单
        //调整单总账只更新金额，不更新数量
        BigDecimal iInQTY = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);
        // For adjustment lines the quantity stays zero whatever priceMap holds, which also covers
        // getPriceMap leaving iInQTY null for them.
        if(iAdjust.intValue() == 0){//不是调整单
            iInQTY = (priceMap.get("iInQTY") == null?BigDecimal.ZERO:(BigDecimal)priceMap.get("iInQTY")).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);
        }
        // priceMap is expected to hold iInAMT as a BigDecimal; a missing value counts as zero.
        BigDecimal iInAMT = (priceMap.get("iInAMT") == null?BigDecimal.ZERO:(BigDecimal)priceMap.get("iInAMT")).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);
        Map<String, Object> rowMaps = new HashMap<String, Object>();

        // Looks up the balance row for this store and material; only the first row returned is
        // used.
        rowMaps = dbsvr.queryFirstRow("business_a3scm_iaTmpKeeAcc_generalLedger.getGenHisData", new Object[] { billMap.get("cStoreGUID"), billMap.get("cMatGUID") });

        // New row: totals start at zero, so an inbound line of 4 units worth 10 gives in 4/10 and
        // balance 4/10, while an outbound one gives out 4/10 and balance -4/-10.
        if (rowMaps == null || rowMaps.isEmpty()) {  //总账中没有该存货的历史数据，则直接插入一条新数据
            BigDecimal zInQTY = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//总入库数量
            BigDecimal zInAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//总入库金额
            BigDecimal zOutQTY = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//总出库数量
            BigDecimal zOutAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//总出库金额
            BigDecimal zQTY = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//结存数量
            BigDecimal zAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//结存金额
            BigDecimal zUnitPrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//结存单价

            if (iRSFlag.intValue() == 1) {//正常单据
                zInQTY = zInQTY.add(iInQTY);
                zInAMT = zInAMT.add(iInAMT);
                zQTY   = zQTY.add(iInQTY);
                zAMT   = zAMT.add(iInAMT);
            }
            else {//红字单据
                zOutQTY = zOutQTY.add(iInQTY);
                zOutAMT = zOutAMT.add(iInAMT);
                zQTY    = zQTY.subtract(iInQTY);
                zAMT    = zAMT.subtract(iInAMT);
            }
            //结存数量=0，单价等于0；不等于0，单价等于金额/数量
            if( OutputFormatPlugin.compare(zQTY.abs(),0,"qty")>0 ){
                zUnitPrice = zAMT.divide(zQTY,RoundingMode.HALF_UP);

            }else {
                // A brand-new row with a zero balance gets price 0, unlike the update branch,
                // which keeps the old price.
                zUnitPrice = BigDecimal.ZERO;
            }
            BigDecimal value_zInQTY  = OutputFormatPlugin.getFmBdQTY(zInQTY);
            BigDecimal value_zInAMT  = OutputFormatPlugin.getFmBdAMT(zInAMT);
            BigDecimal value_zOutQTY = OutputFormatPlugin.getFmBdQTY(zOutQTY);
            BigDecimal value_zOutAMT = OutputFormatPlugin.getFmBdAMT(zOutAMT);
            BigDecimal value_zQTY    = OutputFormatPlugin.getFmBdQTY(zQTY);
            BigDecimal value_zAMT    = OutputFormatPlugin.getFmBdAMT(zAMT);
            BigDecimal value_zUnitPrice = OutputFormatPlugin.getFmBdPrice(zUnitPrice);
            // nanoTime measures elapsed time from an arbitrary origin, so this timestamp string is
            // no calendar time.
            String iTimeStamp = String.valueOf(System.nanoTime());
            // Values must stay in the same order as the column list given to crud.define below;
            // cGUID is a fresh key for the new row.
            Object[] insertValues = new Object[] {SimpleKey.getInstance().genKey(), billMap.get("cStoreGUID"), billMap.get("cMatGUID"),
                    constDataMap.get("iYear"), constDataMap.get("iMonth"),
                    value_zInQTY, value_zInAMT, value_zOutQTY,value_zOutAMT,
                    value_zQTY, value_zAMT, value_zUnitPrice, billMap.get("cStoreGroupGUID"), iTimeStamp};

            Crud crud = new Crud("IA_Tmp_GeneralLedger");
            crud.define("cGUID;cStoreGUID;cMatGUID;iYear;iMonth;iInQTY;iInAMT;iOutQTY;iOutAMT;iQTY;iAMT;iUnitPrice;cStoreGroupGUID;cTimeStamp", insertValues);
            Eso esoInsertLedger = crud.getInsertEso();
            dbsvr.execute(esoInsertLedger);

        }else {//总账中有该存货的历史数据，则更新该数据
            BigDecimal zQTY;//结存数量
            BigDecimal zAMT;//结存金额
            BigDecimal zUnitPrice;//结存单价

            // Stored values are re-parsed through toString so any numeric type the query returns
            // becomes a BigDecimal; null columns count as zero.
            BigDecimal zInQTY_old = new BigDecimal( rowMaps.get("iInQTY") ==null?"0":rowMaps.get("iInQTY").toString() ).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//旧的已入库存数量
            BigDecimal zInAMT_old = new BigDecimal( rowMaps.get("iInAMT") ==null?"0":rowMaps.get("iInAMT").toString() ).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//旧的已入库存金额
            BigDecimal zOutQTY_old = new BigDecimal( rowMaps.get("iOutQTY") ==null?"0":rowMaps.get("iOutQTY").toString() ).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//旧的已出库数量
            BigDecimal zOutAMT_old = new BigDecimal( rowMaps.get("iOutAMT") ==null?"0":rowMaps.get("iOutAMT").toString() ).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//旧的已出库金额
            BigDecimal zQTY_old = new BigDecimal( rowMaps.get("iQTY") ==null?"0":rowMaps.get("iQTY").toString() ).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//旧的结存数量
            BigDecimal zAMT_old = new BigDecimal( rowMaps.get("iAMT") ==null?"0":rowMaps.get("iAMT").toString() ).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//旧的结存金额
            BigDecimal zUnitPrice_old = new BigDecimal( rowMaps.get("iUnitPrice") ==null?"0":rowMaps.get("iUnitPrice").toString() ).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//旧的结存单价

            // Old figures pass through the plugin's quantity, amount and price formatters before
            // the line's figures are added.
            BigDecimal fm_zInQTY_old = OutputFormatPlugin.getFmBdQTY(zInQTY_old);
            BigDecimal fm_zInAMT_old = OutputFormatPlugin.getFmBdAMT(zInAMT_old);
            BigDecimal fm_zOutQTY_old = OutputFormatPlugin.getFmBdQTY(zOutQTY_old);
            BigDecimal fm_zOutAMT_old = OutputFormatPlugin.getFmBdAMT(zOutAMT_old);
            BigDecimal fm_zQTY_old = OutputFormatPlugin.getFmBdQTY(zQTY_old);
            BigDecimal fm_zAMT_old = OutputFormatPlugin.getFmBdAMT(zAMT_old);
            BigDecimal fm_zUnitPrice_old = OutputFormatPlugin.getFmBdPrice(zUnitPrice_old);


            // Example: old balance 6 units worth 15 and an outbound line of 4 worth 10 give out
            // totals raised by 4/10, balance 2/5 and price 2.5.
            if (iRSFlag.intValue() == 1) {//正常单据
                fm_zInQTY_old = fm_zInQTY_old.add(iInQTY);
                fm_zInAMT_old = fm_zInAMT_old.add(iInAMT);

                zQTY = fm_zQTY_old.add(iInQTY);
                zAMT = fm_zAMT_old.add(iInAMT);
            }
            else {//红字单据
                fm_zOutQTY_old = fm_zOutQTY_old.add(iInQTY);
                fm_zOutAMT_old = fm_zOutAMT_old.add(iInAMT);

                zQTY = fm_zQTY_old.subtract(iInQTY);
                zAMT = fm_zAMT_old.subtract(iInAMT);

            }
            //结存数量不等于0时，单价等于金额/数量
            if( OutputFormatPlugin.compare(zQTY.abs(),0,"qty")>0 ){
                zUnitPrice = zAMT.divide(zQTY,RoundingMode.HALF_UP);
            }else {//结存数量=0，单价沿用原单价
                // A balance emptied to zero keeps its last unit price instead of dropping to 0.
                zUnitPrice = fm_zUnitPrice_old;
            }
            BigDecimal value_fm_zInQTY_old = OutputFormatPlugin.getFmBdQTY(fm_zInQTY_old);
            BigDecimal value_fm_zInAMT_old = OutputFormatPlugin.getFmBdAMT(fm_zInAMT_old);
            BigDecimal value_fm_zOutQTY_old = OutputFormatPlugin.getFmBdQTY(fm_zOutQTY_old);
            BigDecimal value_fm_zOutAMT_old = OutputFormatPlugin.getFmBdAMT(fm_zOutAMT_old);
            BigDecimal value_zQTY = OutputFormatPlugin.getFmBdQTY(zQTY);
            BigDecimal value_zAMT = OutputFormatPlugin.getFmBdAMT(zAMT);
            BigDecimal value_zUnitPrice = OutputFormatPlugin.getFmBdPrice(zUnitPrice);
            String iTimeStamp = String.valueOf(System.nanoTime());
            Object[] updateValues = new Object[] {value_fm_zInQTY_old, value_fm_zInAMT_old, value_fm_zOutQTY_old,value_fm_zOutAMT_old,
                    value_zQTY, value_zAMT, value_zUnitPrice,iTimeStamp};

            // The update targets the existing row by its cGUID; store group, year and month are
            // left as they were.
            Object[] conditions = new Object[]{rowMaps.get("cGUID")};
            Crud crud = new Crud("IA_Tmp_GeneralLedger");
            crud.define("iInQTY;iInAMT;iOutQTY;iOutAMT;iQTY;iAMT;iUnitPrice;cTimeStamp", updateValues);
            crud.defineCondition("cGUID", conditions);
            Eso esoUpdateLedger = crud.getUpdateEso();
            dbsvr.execute(esoUpdateLedger);

        }

        // Every path that completes returns true, and insertSubsidiaryData ignores the result.
        return true;
    }
    /**
     * 调用成本计算方式获取价格，成本
     * @param billMap
     * @return
     */
    public Map<String,Object> getPriceMap(Map billMap){
        // iRSFlag defaults to inbound; the other flags default to 0.
        Number iRSFlag = billMap.get("iRSFlag") == null ? 1 : (Number) billMap.get("iRSFlag");
        Number iRedFlag = billMap.get("iRedFlag") == null ? 0 : (Number) billMap.get("iRedFlag");
        Number iCalWay = billMap.get("iCalWay") == null ? 0 : (Number) billMap.get("iCalWay");
        Number iAdjust = billMap.get("iAdjust") == null ? 0 : (Number) billMap.get("iAdjust");//是否调整单
        Number iAuto = billMap.get("iAuto") == null ? 0 : (Number) billMap.get("iAuto");//是否电子进口流水单据
        IaTmpKeeCost iaKeeCost = null;
        Map<String, Object> resultMap = new HashMap<>();

        //非调整单操作，获取存货价格
        if(iAdjust.intValue() == 0) {
            //成本计算方式对象实例化
            iaKeeCost = new IaTmpKeeCost(dbsvr);
            // Red outbound lines (iRSFlag 0, iRedFlag 1) take their cost from getRedOutStkCost
            // with the constants map.
            if (iRSFlag.intValue() == 0 && iRedFlag.intValue() == 1) {//红字出库
                resultMap = iaKeeCost.getRedOutStkCost(billMap, constDataMap);
            } else if (iRSFlag.intValue() == 0 && iRedFlag.intValue() == 1 && iCalWay.intValue() == 4) {//假退
                //假退直接取初始价格，暂时不做处理
            } else {
                // Inbound lines first try getBlueQRPrice; only if that result lacks iInUnitPrice
                // is the whole map replaced by getInUnitPrice using the inbound cost preference.
                if (iRSFlag.intValue() == 1) {//入库
                    //蓝补操作
                    resultMap = iaKeeCost.getBlueQRPrice(billMap);
                    if (!resultMap.containsKey("iInUnitPrice")) {
                        resultMap = iaKeeCost.getInUnitPrice(billMap, (String) constDataMap.get("InStkCost"));
                    }
                } else {
                    // All other outbound lines are costed by getOutStkCost.
                    resultMap = iaKeeCost.getOutStkCost(billMap, constDataMap);
                }

            }
            if (!resultMap.containsKey("iInUnitPrice")) {
            }
        } else {
            //调整单标识有值，赋值
            if(iAdjust.intValue() == 1 && iAuto.intValue() == 0){//调整单且是手存
                resultMap.put("iSelfPriceFlag",1);
            }else if(iAdjust.intValue() == 1 && iAuto.intValue() == 1){//调整单且是电子进口流水单据
                resultMap.put("iSelfPriceFlag",0);
            }
            //调整单价格为adjustlines单价
            resultMap.put("iInUnitPrice",null);
        }
        //如果计算后没有单价，则置为0
        if (!resultMap.containsKey("iInUnitPrice")) {
            // Adjustment lines put iInUnitPrice with a null value, so this fallback never fires
            // for them; unpriced other lines get price 0, iSelfPriceFlag 0 and iAutoZeroFlag 1.
            resultMap.put("iSelfPriceFlag", 0);
            resultMap.put("iInUnitPrice", 0);
            resultMap.put("iAutoZeroFlag", 1);
        }

        BigDecimal iInQTY = null;
        BigDecimal iInAMT = null;
        if(iAdjust.intValue() == 0) {//不是调整单，处理数量，金额
            // A missing line GUID becomes an empty string, which suppresses the write-back in the
            // computed-amount branch below.
            String stkLineGUID = billMap.get("cStkLineGUID") == null ? "" : billMap.get("cStkLineGUID").toString();
            BigDecimal trialPrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//试算后单价
            BigDecimal trialQTY = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//单据上的数量
            BigDecimal trialAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);//根据试算单价计算出的金额
            // The price is read from the map value's text, so it may be a Number or the plain 0
            // put by the fallback.
            trialPrice = OutputFormatPlugin.getFmBdPrice(resultMap.get("iInUnitPrice").toString());

            //赋值数量，金额
            //入库数量，成功取得价格时直接取值
            trialQTY = OutputFormatPlugin.getFmBdQTY(billMap.get("iInQTY").toString());
            // Only PriceAttr OutPrice, in any letter case, makes an outbound line keep the bill's
            // amount.
            String priceAttr = resultMap.get("PriceAttr")==null?"":resultMap.get("PriceAttr").toString();//价格的来源，单据上还是单价自动获取
            // The bill's amount is taken for inbound lines that carry one and for outbound lines
            // priced from the bill.
            if(((iRSFlag.intValue() == 1) && billMap.get("iInAMT") != null) || ((iRSFlag.intValue() == 0) && "OutPrice".equalsIgnoreCase(priceAttr))) {
                //试算后的金额没用，取临时表单据上金额
                trialAMT = OutputFormatPlugin.getFmBdAMT(billMap.get("iInAMT").toString());
                //以下将单据上的价格与金额更新至线明细上表单
                if (billMap.get("cBillType").equals("030")) {
                    // In this branch only bill type 030 writes the price and the bill amount back
                    // to the line detail; other types leave the line untouched.
                    TmpCommonUtility.update(stkLineGUID, trialPrice,trialAMT,true);
                }
            } else {
                //试算后的金额有用
                if(resultMap.containsKey("iInAMT")){//如果试算单价有这个值，说明有暂估金额，以试算金额为准
                    // A cost method that returns iInAMT supplies an estimated amount that
                    // overrides price times quantity.
                    trialAMT = OutputFormatPlugin.getFmBdAMT(resultMap.get("iInAMT").toString());
                } else {//自己算金额  金额=单价*数量
                    // Example: price 2.5 and quantity 4 give 10 before amount formatting.
                    trialAMT = OutputFormatPlugin.getFmBdAMT(trialPrice.multiply(trialQTY));
                }
                // Write-back needs a line GUID; an empty one skips it.
                if(!"".equalsIgnoreCase(stkLineGUID)){
                    //以下将试算后的价格与金额更新至线明细上表单
                    TmpCommonUtility.update(stkLineGUID,trialPrice,trialAMT,true);
                }
            }
            // These become the iInQTY and iInAMT read later by saveSubsidiary and
            // updateGeneralLedger.
            iInQTY = trialQTY;
            iInAMT = trialAMT;

        }else {//是调整单，只处理金额
            // Adjustment lines carry only an amount, defaulting to 0; iInQTY stays null, so
            // saveSubsidiary writes no quantity and updateGeneralLedger uses zero.
            iInAMT = new BigDecimal((billMap.get("iInAMT") == null?"0":billMap.get("iInAMT").toString())).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);
            iInAMT = OutputFormatPlugin.getFmBdAMT(iInAMT);
        }
        resultMap.put("iInQTY", iInQTY);
        resultMap.put("iInAMT", iInAMT);
        return resultMap;
    }
    /**
     * 更新出入库单临时表标记
     * 入口参数 stkMap 中:
     *    cStkLineGUID 出入库明细ID
     *    iAdjust      是否调整单   0-非调整单，1-调整单（这个值如果是0，则是(Adj)Stkset表；如果是1，则是AdjustLines表）
     */
    public void updateStkSetAdjAfterSaveSubsidiary(Map stkMap){
        // A missing flag selects stock-set lines; a missing line GUID becomes an empty string and
        // is still passed to the statements.
        Number iAdjust = stkMap.get("iAdjust") == null ? 0 : (Number) stkMap.get("iAdjust");//是否调整单
        String cStkLineGUID = stkMap.get("cStkLineGUID") == null ? "" : (String) stkMap.get("cStkLineGUID");//出入库单明细ID
        // The login date and current user id are stamped on the bill when its bill-level flag is
        // set.
        String dAccnDate = DateUtil.date2Str(SecurityService.getLoginDate());
        String accountBy = SecurityService.getId();

        // Ordinary and adjustment lines live in different tables, so each branch runs its own pair
        // of statements.
        if (iAdjust.intValue() == 0) {
            //核算状态置为“1”,表明本次出入库单明细的线明细已经进行了核算，也在后面控制线明细的操作
            dbsvr.execute("business_a3scm_ia_iaTmpKeeAcc_out.upStkLineAcctFlag", new Object[] { cStkLineGUID });

            // 整单都已经核算完成，则将stkset的核算状态改为“1”完成
            dbsvr.execute("business_a3scm_ia_iaTmpKeeAcc_out.upStkAcctFlag", new Object[] { accountBy, dAccnDate, cStkLineGUID, cStkLineGUID });
        }
        else {

            // As in the stock-set branch, the line flag is set before the bill-level statement, so
            // the current line is already flagged when the whole bill is examined.
            dbsvr.execute("business_a3scm_ia_iaTmpKeeAcc_out.upAdjustLineAcctFlag", new Object[] { cStkLineGUID });

            // 整单都已经核算完成，则将调整单的核算状态改为“1”完成
            dbsvr.execute("business_a3scm_ia_iaTmpKeeAcc_out.upAdjustAcctFlag", new Object[] { accountBy, dAccnDate, cStkLineGUID, cStkLineGUID });

        }
    }
    /**
     * 保存存货明细账
     * 入口参数: Map billMap  单据MAP (临时单据)
     *         Map priceMap 价格MAP
     *         Map constDataMap 常量数据MAP
     * 出口参数: 存货明细账的ID
     */
    public String saveSubsidiary(Map billMap,Map priceMap,Map constDataMap){
        // The key is generated up front so it can be both stored as cGUID and returned to link the
        // assistant data.
        String guid=SimpleKey.getInstance().genKey(); //独立存储自动主键使用方法
        Object[] values=null;
        // Defaults to inbound for choosing columns; the raw bill value, possibly null, is what
        // goes into the iRSFlag column.
        Number iRSFlag = billMap.get("iRSFlag") == null ? 1 : (Number) billMap.get("iRSFlag");//出入库同一字段，新增时赋值iRSFlag
        // Type codes are trimmed; absent ones stay null.
        String cBusType = billMap.get("cBusType")==null?null:billMap.get("cBusType").toString().trim();
        String cBillType = billMap.get("cBillType")==null?null:billMap.get("cBillType").toString().trim();

        //从价格MAP中获取特殊核算标识
        int iSpecialAcct = priceMap.get("iSpecialAcct")==null ? 0: Integer.parseInt(priceMap.get("iSpecialAcct").toString());


            // Values line up one to one with the column lists below; dAccountDate gets currDate,
            // cPosterGUID the current user, and quantity, price and amount always come from
            // priceMap's iIn keys.
            values = new Object[]{guid,constDataMap.get("iYear"), constDataMap.get("iMonth"),constDataMap.get("currDate"),
                    cBusType,
                    billMap.get("cBillCode"), billMap.get("cStkLineGUID"),billMap.get("cJustGUID"),
                    billMap.get("dDate"), cBillType,
                    billMap.get("cPTGUID"), billMap.get("cSTGUID"),
                    billMap.get("cStoreGUID"), billMap.get("cDeptGUID"), billMap.get("cMatGUID"),
                    billMap.get("cIOTypeGUID"), billMap.get("cSupGUID"), billMap.get("cCustGUID"),
                    billMap.get("cEmpGUID"), billMap.get("cHandlerGUID"),
                    priceMap.get("iInQTY"), priceMap.get("iInUnitPrice"), priceMap.get("iInAMT"),
                    billMap.get("cBatchGUID"), SecurityService.getId(), billMap.get("cCreatorGUID"),
                    billMap.get("cRemark"), billMap.get("cHeadRemark"),
                    billMap.get("cDefine1"), billMap.get("cDefine2"), billMap.get("cDefine3"), billMap.get("cDefine4"), billMap.get("cDefine5"),
                    billMap.get("cDefine6"), billMap.get("cDefine7"), billMap.get("cDefine8"), billMap.get("cDefine9"), billMap.get("cDefine10"),
                    billMap.get("cDefine11"), billMap.get("cDefine12"), billMap.get("cDefine13"), billMap.get("cDefine14"), billMap.get("cDefine15"),
                    billMap.get("cDefine16"), billMap.get("cDefine17"), billMap.get("cDefine18"), billMap.get("cDefine19"), billMap.get("cDefine20"),
                    billMap.get("cFree1"), billMap.get("cFree2"), billMap.get("cFree3"), billMap.get("cFree4"), billMap.get("cFree5"),
                    billMap.get("cFree6"), billMap.get("cFree7"), billMap.get("cFree8"), billMap.get("cFree9"), billMap.get("cFree10"),
                    billMap.get("cLineDefine1"), billMap.get("cLineDefine2"), billMap.get("cLineDefine3"), billMap.get("cLineDefine4"), billMap.get("cLineDefine5"),
                    billMap.get("cLineDefine6"), billMap.get("cLineDefine7"), billMap.get("cLineDefine8"), billMap.get("cLineDefine9"),billMap.get("cLineDefine10"),
                    billMap.get("cLineDefine11"), billMap.get("cLineDefine12"), billMap.get("cLineDefine13"), billMap.get("cLineDefine14"), billMap.get("cLineDefine15"),
                    billMap.get("cLineDefine16"), billMap.get("cLineDefine17"), billMap.get("cLineDefine18"), billMap.get("cLineDefine19"), billMap.get("cLineDefine20"),
                    billMap.get("cItemClassGUID"), billMap.get("cItemGUID"),
                    billMap.get("bIsSale"), billMap.get("iRSFlag"),
                    priceMap.get("iSelfPriceFlag"),
                    billMap.get("bSVAFlag"),iSpecialAcct,billMap.get("cInvCode"),billMap.get("cProductID") //iSpecialAcct 特殊核算标识
                    , String.valueOf(System.nanoTime())};
            Crud crud=new Crud("IA_Tmp_SubsidiaryLedger");
            // The two column lists differ only in the quantity, unit price and amount columns:
            // inbound lines fill iInQTY, iInUnitPrice and iInAMT, all others iOutQTY,
            // iOutUnitPrice and iOutAMT.
            if(iRSFlag.intValue() == 1) {//入库
                crud.define("cGUID;iYear;iMonth;dAccountDate;cBusType;cBillCode;cStkLineGUID;cJustGUID;dDate;cBillType;cPTGUID;cSTGUID;cStoreGUID;cDeptGUID;cMatGUID;cIOTypeGUID;cSupGUID;cCustGUID;cEmpGUID;cHandlerGUID;iInQTY;iInUnitPrice;iInAMT;cBatchGUID;cPosterGUID;cCreatorGUID;cRemark;cHeadRemark;cDefine1;cDefine2;cDefine3;cDefine4;cDefine5;cDefine6;cDefine7;cDefine8;cDefine9;cDefine10;cDefine11;cDefine12;cDefine13;cDefine14;cDefine15;cDefine16;cDefine17;cDefine18;cDefine19;cDefine20;cFree1;cFree2;cFree3;cFree4;cFree5;cFree6;cFree7;cFree8;cFree9;cFree10;cLineDefine1;cLineDefine2;cLineDefine3;cLineDefine4;cLineDefine5;cLineDefine6;cLineDefine7;cLineDefine8;cLineDefine9;cLineDefine10;cLineDefine11;cLineDefine12;cLineDefine13;cLineDefine14;cLineDefine15;cLineDefine16;cLineDefine17;cLineDefine18;cLineDefine19;cLineDefine20;cItemClassGUID;cItemGUID;bIsSale;iRSFlag;iSelfPriceFlag;bSVAFlag;iSpecialAcct;cInvCode;cProductID;cTimeStamp", values);
            } else {//出库
                crud.define("cGUID;iYear;iMonth;dAccountDate;cBusType;cBillCode;cStkLineGUID;cJustGUID;dDate;cBillType;cPTGUID;cSTGUID;cStoreGUID;cDeptGUID;cMatGUID;cIOTypeGUID;cSupGUID;cCustGUID;cEmpGUID;cHandlerGUID;iOutQTY;iOutUnitPrice;iOutAMT;cBatchGUID;cPosterGUID;cCreatorGUID;cRemark;cHeadRemark;cDefine1;cDefine2;cDefine3;cDefine4;cDefine5;cDefine6;cDefine7;cDefine8;cDefine9;cDefine10;cDefine11;cDefine12;cDefine13;cDefine14;cDefine15;cDefine16;cDefine17;cDefine18;cDefine19;cDefine20;cFree1;cFree2;cFree3;cFree4;cFree5;cFree6;cFree7;cFree8;cFree9;cFree10;cLineDefine1;cLineDefine2;cLineDefine3;cLineDefine4;cLineDefine5;cLineDefine6;cLineDefine7;cLineDefine8;cLineDefine9;cLineDefine10;cLineDefine11;cLineDefine12;cLineDefine13;cLineDefine14;cLineDefine15;cLineDefine16;cLineDefine17;cLineDefine18;cLineDefine19;cLineDefine20;cItemClassGUID;cItemGUID;bIsSale;iRSFlag;iSelfPriceFlag;bSVAFlag;iSpecialAcct;cInvCode;cProductID;cTimeStamp", values);
            }

            Eso esoSaveSubsidiaryLedger=crud.getInsertEso();
            dbsvr.execute(esoSaveSubsidiaryLedger);
        return guid;
    }
    /**
     * 插入明细账的实际工作方法
     * 参数说明  billMap          单据表头MAP或临时单据MAP
     *          priceMap        价格MAP
     *
     */
    public void insertSubsidiaryData(Map billMap,Map priceMap){
        String subsidiaryGuid = "" ;//存货明细账的GUID
        // Uses the constants captured at construction; priceMap is expected to be getPriceMap's
        // result for the same billMap.
        subsidiaryGuid=saveSubsidiary(billMap,priceMap,this.constDataMap);
        //保存单据辅助属性
        IaTmpKeeAssistant iaTmpKeeAssistant = new IaTmpKeeAssistant( this.dbsvr);
        // Assistant data is stored under the new ledger row's key, so this call must follow
        // saveSubsidiary.
        iaTmpKeeAssistant.saveAssitantData(billMap,priceMap,subsidiaryGuid);
        // The balance is updated after the detail row is written.
        updateGeneralLedger(billMap,priceMap,this.constDataMap);
        // Accounting flags are set last, once the line's ledger rows exist.
        updateStkSetAdjAfterSaveSubsidiary(billMap);
    }
}
