/*
 * Records stock receipts and issues in the IA_Tmp_AssistantLedger table, one row per matched slice
 * of quantity, and works out the cost of each issue from the rows it consumes. saveAssitantData is
 * the only public method: it reads the direction and red flags from the cb map and sends the sld
 * map to either the receipt path or the issue path. Both paths act only when cb's iCalWay is 3.
 * Each path fetches one ledger row at a time for the material (and for the store as well, when
 * IaTmpKeeParameter reports store-level accounting), then updates, splits or inserts rows until
 * the line's quantity is used up. Every Crud insert or update carries a cTimeStamp taken from
 * System.nanoTime. The issue path returns a total amount and unit price, which saveAssitantData
 * writes back for pair (0,0).
 */
package com.meltavan.a3.business.scmia.tmpcommon;

import com.meltavan.a3.business.scmia.tmpadj.plugin.TmpCommonUtility;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

/**
 * remark 出入库辅助台账
 */
public class IaTmpKeeAssistant {

    /**
     * The DbSvr passed to the constructor. Every query, Crud statement and named statement in this
     * class runs through it, and it is also handed to IaTmpKeeParameter to read the
     * store-accounting setting.
     */
    private DbSvr dbsvr = null;

    /**
     * Stores the given DbSvr without checking it, so a null DbSvr only fails at the first database
     * call.
     */
    public IaTmpKeeAssistant(DbSvr dbsvr){
        super();
        this.dbsvr = dbsvr;
    }

    /**
     * Remark 根据出入库区分存入入库或出库库存
     */
    public void saveAssitantData(Map cb, Map<String, Object> sld, String fieldDto){
        // sld is changed in place here and below (the PriceAttr and iInAMT keys). A missing
        // iRSFlag counts as 1 and a missing iRedFlag as 0. Any present value must be a Number, or
        // the cast throws.
        Number iRSFlag = null;
        iRSFlag = cb.get("iRSFlag") == null ? 1 : (Number)cb.get("iRSFlag");
        Number iRedFlag = null;
        iRedFlag = cb.get("iRedFlag") == null ? 0 : (Number)cb.get("iRedFlag");

        // Flag pairs (1,0) and (0,1) take the receipt path. Every other pair takes the issue path,
        // including (1,1), (0,0) and any value other than 0 or 1.
        if((iRSFlag.intValue() == 1 && iRedFlag.intValue() == 0) ||
                (iRSFlag.intValue() == 0 && iRedFlag.intValue() == 1)){
            //入库
            insertAssistantInData(cb, sld);

        }else{
            // PriceAttr OutPrice makes insertAssistantOutData price the issue from the line's own
            // iInUnitPrice and iInAMT instead of from the ledger rows' receipt prices. It is set
            // when both flags are 1, or when iRSFlag is 0 and sld holds iHandPutPrice or
            // invoicePriceFlag. Only the key's presence is tested, not its value.
            if(iRSFlag.intValue() == 1 && iRedFlag.intValue() == 1){
                sld.put("PriceAttr", "OutPrice");
            }
            if(iRSFlag.intValue() == 0 && sld.containsKey("iHandPutPrice")){
                sld.put("PriceAttr", "OutPrice");
            }
            //有发票时按照发票价格出库
            if(iRSFlag.intValue() == 0 && sld.containsKey("invoicePriceFlag")){
                sld.put("PriceAttr", "OutPrice");
            }
            // priceData is null unless iCalWay is 3 and iAdjust is not 1. Otherwise it holds
            // iAllOutPri and iAllOutAMT.
            Map<String, BigDecimal> priceData = insertAssistantOutData(cb, sld);
            //更新出库明细成本
            if(priceData != null && iRSFlag.intValue() == 0 && iRedFlag.intValue() == 0){
                // Only pair (0,0) writes the cost back. The total amount replaces sld's iInAMT so
                // the caller sees it. The named statement updateSubOutAmtPri then receives the
                // unit price, the amount and fieldDto, in that order.
                sld.put("iInAMT", priceData.get("iAllOutAMT"));
                dbsvr.execute("business_a3scm_ia_iaTmpKeeAcc_out.updateSubOutAmtPri",
                        new Object[]{priceData.get("iAllOutPri"), priceData.get("iAllOutAMT"), fieldDto});

                // A missing cStkLineGUID becomes an empty string. TmpCommonUtility.update is
                // called twice for that line: first with zero price and amount and false, then
                // with the computed price and amount and true. The calls keep that order.
                String stkLineGUID = cb.get("cStkLineGUID") == null ? "" : cb.get("cStkLineGUID").toString();
                TmpCommonUtility.update(stkLineGUID, BigDecimal.ZERO, BigDecimal.ZERO, false);
                //更新出库金额
                TmpCommonUtility.update(stkLineGUID, priceData.get("iAllOutPri"), priceData.get("iAllOutAMT"), true);
            }
        }
    }

    /**
     * Remark 插入入库辅助台账
     */
    private String insertAssistantInData(Map cb, Map sld) {
        String inVouCode = "";
        Number iCalWay = null;
        // Missing iCalWay and iAdjust default to 0, so a document without iCalWay writes nothing
        // to the ledger here.
        iCalWay = cb.get("iCalWay") == null ? 0 : (Number) cb.get("iCalWay");

        Number iAdjust = null;
        iAdjust = cb.get("iAdjust") == null ? 0 : (Number) cb.get("iAdjust");

        String cJustInId = cb.get("cJustInId") == null ? "" :cb.get("cJustInId").toString().trim();
        // Work is done only when iCalWay is 3, and then only if iAdjust is not 1 or cJustInId is
        // non-blank. An iAdjust of 1 with a blank cJustInId leaves the ledger untouched.
        if(iCalWay.intValue() == 3 && ((iAdjust.intValue() != 1)|| !StringUtil.isBlank(cJustInId))){
            //价格调整单据
            if(iAdjust.intValue() == 1 && !StringUtil.isBlank(cJustInId)){
                // iAdjust 1 with a non-blank cJustInId changes the amount of an existing receipt
                // row instead of adding quantity.
                return insertAssistantInDataOfAdj(cb, sld);
            }
            //先进先出单据判断
            String dLoginDate = DateUtil.date2Str(SecurityService.getLoginDate());//入库时间
            // Quantity and amount are taken as absolute values, so a negative line is recorded as
            // a positive receipt, while the unit price keeps its sign. sld must hold iInQTY,
            // iInUnitPrice and iInAMT as numeric text, or toString or new BigDecimal throws.
            BigDecimal iInQTYnow = new BigDecimal(sld.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,
                    RoundingMode.HALF_UP).abs();
            BigDecimal iUnitPriceNow = new BigDecimal(sld.get("iInUnitPrice").toString())
                    .setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iInAMTNow = new BigDecimal(sld.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,
                    RoundingMode.HALF_UP).abs();

            //获取启用分仓核算参数
            Boolean apartStoreAcct = new IaTmpKeeParameter(dbsvr).isApartStoreAcct();
            // Each pass fetches one ledger row and settles part or all of the remaining quantity
            // against it. Every branch either zeroes iInQTYnow or lowers it by that row's iOutQTY.
            while(OutputFormatPlugin.compare(iInQTYnow, 0, "qty")>0) {
                Map remains = null;
                if(apartStoreAcct) {
                    //分仓核算处理
                    remains = dbsvr.queryFirstRow(
                            "business_a3scm_ia_iaTmpKeeAcc_in_assist.getApartStRemains",
                            new Object[] { cb.get("cStoreGUID"), cb.get("cMatGUID") });
                } else{
                    //不分仓处理
                    remains = dbsvr.queryFirstRow(
                            "business_a3scm_ia_iaTmpKeeAcc_in_assist.getRemains",
                            new Object[] { cb.get("cMatGUID") });
                }
                // When no row is found, the row quantities stay zero and cGUID stays empty.
                // Because iOutQTY is then zero, the pass goes to the insert branch, so the later
                // branches read remains only when it is non-null.
                BigDecimal iInQTY = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);
                BigDecimal iOutQTY = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);
                String cGUID = "";
                if(remains!=null) {
                    iInQTY = remains.get("iInQTY") == null ? new BigDecimal(0) : (BigDecimal)remains.get("iInQTY");
                    iOutQTY = remains.get("iOutQTY") == null ? new BigDecimal(0) : (BigDecimal)remains.get("iOutQTY");
                    cGUID = remains.get("cGUID") == null ? "" : (String)remains.get("cGUID");
                    iInQTY = OutputFormatPlugin.getFmBdQTY(iInQTY);
                    iOutQTY = OutputFormatPlugin.getFmBdQTY(iOutQTY);
                }

                // inQtyNow is the sign of the row's receipt quantity. inAndout compares the
                // incoming quantity with the row's issued quantity. outQty is the sign of the
                // issued quantity.
                int inQtyNow = OutputFormatPlugin.compare(iInQTY, 0, "qty");
                int inAndout = OutputFormatPlugin.compare(iInQTYnow, iOutQTY, "qty");

                int outQty = OutputFormatPlugin.compare(iOutQTY, 0, "qty");
                // A row that already holds stock, or that has no issued quantity, is not matched.
                // Instead the whole remaining quantity and amount go into a new receipt row. When
                // the incoming quantity equals the row's issued quantity, the next branch fills
                // the row's receipt side in place and keeps its issue price and amount.
                if(inQtyNow > 0 || outQty == 0) {
                    //插入入库辅助台账
                    Integer iSplitNum = null;
                    // The split number is one above the value getMaxInumber returns, or 1 when it
                    // returns null. After the insert, the named statement updateSplitNum runs for
                    // the new GUID.
                    Number iNumber = dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in_assist.getMaxInumber", new Object[0]);
                    if(iNumber==null) {
                        iSplitNum = 1;
                    }else {
                        iSplitNum = iNumber.intValue() + 1;
                    }
                    String insertGUID = SimpleKey.getInstance().genKey();
                    Object[] values = new Object[]{insertGUID, iSplitNum, cb.get("cStoreGUID"), cb.get("cMatGUID"),
                            cb.get("cBillCode"), cb.get("dDate"), cb.get("cStkLineGUID"),dLoginDate,iInQTYnow,
                            iUnitPriceNow,iInAMTNow, String.valueOf(System.nanoTime())};
                    Crud insertCrud = new Crud("IA_Tmp_AssistantLedger");
                    insertCrud.define(
                            "cGUID;iSplitNum;cStoreGUID;cMatGUID;cInVouCode;dInDate;cInGUID;dInKeepDate;iInQTY;iInUnitPrice;iInAMT;cTimeStamp",
                            values);
                    Eso insertEso = insertCrud.getInsertEso();
                    dbsvr.execute(insertEso);
                    //添加顺序辅助台账Num
                    dbsvr.execute("business_a3scm_ia_iaTmpKeeAcc_in_assist.updateSplitNum", new Object[] {insertGUID});
                    //更新iInQTYnow
                    iInQTYnow = iInQTYnow.subtract(iInQTYnow);
                }else if(inQtyNow <= 0 && inAndout == 0) {
                    //更新辅助台账的入库信息，出库信息沿用原记录
                    updateAssisInData(new Object[] {cb.get("cBillCode"), cb.get("dDate"), cb.get("cStkLineGUID"), dLoginDate,
                            iInQTYnow, iUnitPriceNow, iInAMTNow, iInQTYnow, remains.get("iOutUnitPrice"),
                            remains.get("iOutAMT"), String.valueOf(System.nanoTime())}, new Object[] {cGUID});
                    //更新iInQTYnow
                    iInQTYnow = iInQTYnow.subtract(iInQTYnow);
                }else if(inQtyNow <= 0 && inAndout< 0) {
                    // This branch handles a row that issued more than is now received. Example:
                    // the row issued 10 at 6 with iOutAMT 60, and 4 are being received. The row is
                    // rewritten as 4 in and 4 out with issue amount 4 × 6 = 24. A new issue row
                    // then carries the remaining 6 units with amount 60 − 24 = 36.
                    BigDecimal iQTY1 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);
                    // remains must contain iOutUnitPrice here, because toString on a missing value
                    // throws.
                    BigDecimal iPrice = OutputFormatPlugin.getFmBdPrice(remains.get("iOutUnitPrice").toString());
                    BigDecimal iAmt = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);
                    BigDecimal b = iInQTYnow.multiply(iPrice);
                    iAmt = OutputFormatPlugin.getFmBdAMT(b);

                    //更新本次iInQTYnow数量的出库
                    updateAssisInData(new Object[] {cb.get("cBillCode"), cb.get("dDate"), cb.get("cStkLineGUID"), dLoginDate,
                            iInQTYnow, iUnitPriceNow, iInAMTNow, iInQTYnow, iPrice, iAmt,
                            String.valueOf(System.nanoTime())}, new Object[] {cGUID});

                    //剩余出库数量和金额另存一条出库辅助台账
                    iQTY1 = new BigDecimal(iOutQTY.doubleValue()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,
                            RoundingMode.HALF_UP);
                    // The leftover issue row copies the original row's split number, store,
                    // material, store group and issue voucher fields. Only the quantity and amount
                    // are reduced.
                    BigDecimal iQty = iQTY1.subtract(iInQTYnow);
                    Number outAmount = remains.get("iOutAMT") == null ? 0 : (Number) remains.get("iOutAMT");
                    BigDecimal iAmount = new BigDecimal(outAmount.doubleValue())
                            .setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                    BigDecimal iTotalAmount = iAmount.subtract(iAmt);
                    Object[] insertValues = new Object[] {SimpleKey.getInstance().genKey(), remains.get("iSplitNum"),
                            remains.get("cStoreGUID"), remains.get("cMatGUID"), remains.get("cOutVouCode"),
                            remains.get("dOutDate"), remains.get("cOutGUID"), remains.get("dOutKeepDate"), iQty,
                            remains.get("iOutUnitPrice"), iTotalAmount,remains.get("cStoreGroupGUID") , String.valueOf(System.nanoTime())};
                    Crud insertCrud = new Crud("IA_Tmp_AssistantLedger");
                    insertCrud.define(
                            "cGUID;iSplitNum;cStoreGUID;cMatGUID;cOutVouCode;dOutDate;cOutGUID;dOutKeepDate;iOutQTY;iOutUnitPrice;iOutAMT;cStoreGroupGUID;cTimeStamp",
                            insertValues);
                    Eso insertEso = insertCrud.getInsertEso();
                    dbsvr.execute(insertEso);
                    iInQTYnow = iInQTYnow.subtract(iInQTYnow);
                }else if(inQtyNow <= 0 && inAndout > 0) {
                    //更新辅助台账的入库信息
                    // 获取出库价格
                    BigDecimal prePrice = OutputFormatPlugin.getFmBdPrice(
                            new BigDecimal(remains.get("iOutUnitPrice").toString()));

                    // This branch handles a row that issued less than is now received. Example:
                    // receiving 10 at 5 with amount 50 against a row that issued 4. The row's
                    // receipt side becomes 4 at 5 with amount iPrice = 20, and its issue side is
                    // kept. The remaining 6 units and amount 30 carry on to the next pass. iPrice
                    // holds an amount, not a unit price.
                    BigDecimal iOutAmount = OutputFormatPlugin.getFmBdAMT(remains.get("iOutAMT"));
                    BigDecimal iPrice = OutputFormatPlugin.getFmBdAMT(
                            OutputFormatPlugin.getFmBdQTY(iOutQTY.doubleValue()).multiply(iUnitPriceNow));

                    updateAssisInData(new Object[] {cb.get("cBillCode"), cb.get("dDate"), cb.get("cStkLineGUID"), dLoginDate,
                            iOutQTY, iUnitPriceNow, iPrice, iOutQTY, prePrice, iOutAmount,
                            String.valueOf(System.nanoTime())}, new Object[] {cGUID});
                    //更新iInQTYnow
                    iInQTYnow = iInQTYnow.subtract(OutputFormatPlugin.getFmBdQTY(Double.valueOf(iOutQTY.doubleValue())));
                    //更新剩余的入库金额
                    iInAMTNow = iInAMTNow.subtract(iPrice);
                }

            }
        }
        return inVouCode;
    }
    /**
     * Remark 价格调整，更新先进先出入库辅助台账的金额及单价
     */
    private String insertAssistantInDataOfAdj(Map cb, Map sld) {

        // sld's iInAMT is the adjustment amount. It is added to the receipt row that
        // getRemainsByJustInId finds for the material and cJustInId. If no row is found, nothing
        // is written and the method returns.
        String cJustInId = cb.get("cJustInId") == null ? "" :cb.get("cJustInId").toString().trim();
        BigDecimal iInAMTNow = OutputFormatPlugin.getFmBdAMT(new BigDecimal(sld.get("iInAMT").toString())
                .setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP));

        //关联辅助入库台账——价格调整信息
        Map remains = dbsvr.queryFirstRow("business_a3scm_ia_iaTmpKeeAcc_in_assist.getRemainsByJustInId",
                new Object[]{cb.get("cMatGUID"), cJustInId});
        BigDecimal iInQTY = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);
        BigDecimal iInAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);
        String cGUID = "";
        if(remains != null) {
            iInQTY = remains.get("iInQTY") == null ? new BigDecimal(0) : (BigDecimal)remains.get("iInQTY");
            iInAMT = remains.get("iInAMT") == null ? new BigDecimal(0) : (BigDecimal)remains.get("iInAMT");
            cGUID = remains.get("cGUID") == null ? "" : (String)remains.get("cGUID");
            iInQTY = OutputFormatPlugin.getFmBdQTY(iInQTY);
            iInAMT = OutputFormatPlugin.getFmBdAMT(iInAMT);

            // The adjusted amount may not go below zero. A negative total throws CodeException
            // adjLackRemain with the material name (empty when cMatName is missing) before
            // anything is written.
            iInAMT = iInAMT.add(iInAMTNow);
            if(OutputFormatPlugin.compare(iInAMT, 0, "curr") < 0){
                String cMatName = remains.get("cMatName") == null ? "" : remains.get("cMatName").toString();
                throw new CodeException("business_a3scm_ia_keeAcc.adjLackRemain", new String[]{cMatName});
            } else if(OutputFormatPlugin.compare(iInQTY, 0, "qty") > 0) {
                // With a positive quantity, the unit price is recomputed as amount ÷ quantity at
                // the amount's scale. Example: 20 + 6 = 26 over 4 units gives 6.5. A row with zero
                // quantity and a non-negative total is left unchanged.
                BigDecimal iInUnitPrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);
                iInUnitPrice = iInAMT.divide(iInQTY, RoundingMode.HALF_UP);
                iInUnitPrice = OutputFormatPlugin.getFmBdPrice(iInUnitPrice);
                Object[] upValues = new Object[] {iInUnitPrice, iInAMT, String.valueOf(System.nanoTime())};
                Object[] values = new Object[] { cGUID };
                Crud updateCrud = new Crud("IA_Tmp_AssistantLedger");
                updateCrud.define("iInUnitPrice;iInAMT;cTimeStamp", upValues);
                updateCrud.defineCondition("cGUID", values);
                Eso updateEso = updateCrud.getUpdateEso();
                dbsvr.execute(updateEso);
            }
        }
        return "";
    }

    /**
     * Overwrites the receipt-voucher columns and all six quantity, price and amount columns of the
     * row whose cGUID is given. upValues must hold eleven values in the order of the column list,
     * ending with cTimeStamp. values holds only the cGUID.
     */
    private void updateAssisInData(Object[] upValues, Object[] values) {
        Crud updateCrud = new Crud("IA_Tmp_AssistantLedger");
        updateCrud.define(
                "cInVouCode;dInDate;cInGUID;dInKeepDate;iInQTY;iInUnitPrice;iInAMT;iOutQTY;iOutUnitPrice;iOutAMT;cTimeStamp",
                upValues);
        updateCrud.defineCondition("cGUID", values);
        Eso updateEso = updateCrud.getUpdateEso();
        dbsvr.execute(updateEso);
    }

    /**
     * Does the same as updateAssisInData, except it writes the issue-voucher columns instead of
     * the receipt ones, leaving the row's receipt voucher as it was.
     */
    private void updateAssisOutData(Object[] upValues, Object[] values) {
        Crud updateCrud = new Crud("IA_Tmp_AssistantLedger");
        updateCrud.define(
                "cOutVouCode;dOutDate;cOutGUID;dOutKeepDate;iInQTY;iInUnitPrice;iInAMT;iOutQTY;iOutUnitPrice;iOutAMT;cTimeStamp",
                upValues);
        updateCrud.defineCondition("cGUID", values);
        Eso updateEso = updateCrud.getUpdateEso();
        dbsvr.execute(updateEso);
    }

    /**
     * Remark 插入出库辅助台账
     */
    private Map<String, BigDecimal> insertAssistantOutData(Map cb, Map sld) {

        // Writes nothing and returns null unless iCalWay is 3 and iAdjust is not 1. Missing values
        // for either count as 0.
        Number iCalWay = null;
        iCalWay = cb.get("iCalWay") == null ? 0 : (Number) cb.get("iCalWay");

        Number iAdjust = null;
        iAdjust = cb.get("iAdjust") == null ? 0 : (Number) cb.get("iAdjust");

        if(iCalWay.intValue() == 3 && iAdjust.intValue() != 1) {
            //获取启用分仓核算参数
            Boolean apartStoreAcct = new IaTmpKeeParameter(dbsvr).isApartStoreAcct();
            //出库明细成本
            Map<String, BigDecimal> priceData = new HashMap<String, BigDecimal>();
            // iOutPrice, unitPrice and the running total outPrice all start at zero. outQty keeps
            // the sign of the line quantity. iOutQTYnow2 is its absolute value and counts down as
            // rows are consumed.
            BigDecimal iOutPrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);
            BigDecimal iOutQTY = new BigDecimal(sld.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iUnitPrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,RoundingMode.HALF_UP);

            //累计出库金额
            BigDecimal outPrice = OutputFormatPlugin.getFmBdAMT(iOutPrice);
            BigDecimal outQty = OutputFormatPlugin.getFmBdQTY(iOutQTY);
            BigDecimal unitPrice = OutputFormatPlugin.getFmBdPrice(iUnitPrice);

            String dLoginDate = DateUtil.date2Str(SecurityService.getLoginDate());//出库时间
            // PriceAttr OutPrice, compared case-insensitively, prices every slice from the line.
            // Any other value prices each slice at the ledger row's receipt unit price.
            String priceAttr = sld.get("PriceAttr") == null ? "" : (String)sld.get("PriceAttr");

            BigDecimal iOutQTYNow = new BigDecimal(sld.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP).abs();
            BigDecimal iInUnitPriceNow = new BigDecimal(sld.get("iInUnitPrice").toString())
                    .setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iOutAMTNow = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP).abs();
            // iInAMTNow is the line's absolute amount, or 0 when iInAMT is missing. Under OutPrice
            // the slices share it out so that their sum equals it.
            BigDecimal iInAMTNow = OutputFormatPlugin.getFmBdAMT(new BigDecimal(sld.get("iInAMT") == null ? "0" : sld.get("iInAMT").toString())
                    .setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP).abs());
            BigDecimal iOutAMTNow2 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iInAMTNow2 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);

            BigDecimal iOutQTYnow2 = OutputFormatPlugin.getFmBdQTY(iOutQTYNow);

            // cout counts passes. After the loop, a single pass may keep its own price, while
            // several passes always produce an averaged unit price.
            int cout = 0;
            // Each pass fetches one ledger row and issues from it. If the row has no stock, or no
            // row is found, the rest is booked as one issue row with no matching receipt, which
            // ends the loop.
            while(OutputFormatPlugin.compare(iOutQTYnow2, 0, "qty")>0) {
                cout ++;
                Map remains = null;
                if(apartStoreAcct){
                    //分仓核算处理
                    remains = dbsvr.queryFirstRow(
                            "business_a3scm_ia_iaTmpKeeAcc_out_assist.getApartStRemains",
                            new Object[] { cb.get("cStoreGUID"), cb.get("cMatGUID") });
                }else{
                    //不区分仓库取数据
                    remains = dbsvr.queryFirstRow(
                            "business_a3scm_ia_iaTmpKeeAcc_out_assist.getRemains",
                            new Object[] { cb.get("cMatGUID") });
                }
                BigDecimal iInQTY = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                BigDecimal iInUnitPrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                BigDecimal iInAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                String cGUID = "";
                if(remains != null){
                    iInQTY = remains.get("iInQTY") == null ?
                            new BigDecimal(0) : ((BigDecimal)remains.get("iInQTY"))
                            .setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                    iInUnitPrice = remains.get("iInUnitPrice") == null ?
                            new BigDecimal("0") : new BigDecimal(remains.get("iInUnitPrice").toString())
                            .setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                    iInAMT = remains.get("iInAMT") == null ?
                            new BigDecimal(0) : ((BigDecimal)remains.get("iInAMT"))
                            .setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                    cGUID = remains.get("cGUID") == null ? "" : (String)remains.get("cGUID");
                    iInQTY = OutputFormatPlugin.getFmBdQTY(iInQTY);
                    iInUnitPrice = OutputFormatPlugin.getFmBdPrice(iInUnitPrice);
                    iInAMT = OutputFormatPlugin.getFmBdAMT(iInAMT);
                }
                //更新出库成本
                BigDecimal priceNow = iInUnitPrice; //单据与库存中哪个价格使用，需要进行出库价格标识
                // 有出库价格标识时按照单据价格出库
                if("OutPrice".equalsIgnoreCase(priceAttr)){
                    priceNow = iInUnitPriceNow;
                }
                priceNow = OutputFormatPlugin.getFmBdPrice(priceNow);
                // inQtyNow is the sign of the row's receipt quantity. inAndout compares the
                // quantity still to issue with that receipt quantity.
                int inQtyNow = OutputFormatPlugin.compare(iInQTY, 0, "qty");
                int inAndout = OutputFormatPlugin.compare(iOutQTYnow2, iInQTY, "qty");

                //有货操作
                if(inQtyNow > 0) {
                    // Part of the row is issued. Example: 6 left to issue from a row of 10 at 6
                    // with amount 60. This gives a 6-unit slice with receipt amount 36, plus a new
                    // row holding the other 4 units and amount 24, keeping the original receipt
                    // voucher and split number. This branch ends the loop. Under OutPrice, the
                    // slice takes the still-unallocated part of iInAMTNow, which balances the
                    // total. unitPrice is not set here.
                    if(inAndout < 0) {
                        //更新本次出库数量的辅助台账
                        BigDecimal outPrice1;
                        if("OutPrice".equalsIgnoreCase(priceAttr)){
                            outPrice1 = iInAMTNow.subtract(outPrice);
                        }else{
                            outPrice1 = OutputFormatPlugin.getFmBdAMT(iOutQTYnow2.multiply(priceNow));
                        }

                        BigDecimal outPrice2 = iOutQTYnow2.multiply(iInUnitPrice);
                        outPrice2 = OutputFormatPlugin.getFmBdAMT(outPrice2);
                        outPrice = outPrice.add(outPrice1);

                        updateAssisOutData(new Object[]{cb.get("cBillCode"), cb.get("dDate"), cb.get("cStkLineGUID"),
                                        dLoginDate, iOutQTYnow2, iInUnitPrice, outPrice2, iOutQTYnow2,
                                        priceNow, outPrice1, String.valueOf(System.nanoTime())},
                                new Object[]{cGUID});

                        //剩余入库数量和金额另存一条入库辅助台账
                        BigDecimal iInQTY1 = iInQTY.subtract(iOutQTYnow2);
                        BigDecimal iOutAMT1 = iInAMT.subtract(outPrice2);
                        Object[] insertValues = new Object[] {SimpleKey.getInstance().genKey(), remains.get("iSplitNum"),
                                remains.get("cStoreGUID"), remains.get("cMatGUID"), remains.get("cInVouCode"),
                                remains.get("dInDate"), remains.get("cInGUID"), remains.get("dInKeepDate"),
                                iInQTY1, remains.get("iInUnitPrice"), iOutAMT1, remains.get("cStoreGroupGUID") ,
                                String.valueOf(System.nanoTime())};
                        Crud insertCrud = new Crud("IA_Tmp_AssistantLedger");
                        insertCrud.define(
                                "cGUID;iSplitNum;cStoreGUID;cMatGUID;cInVouCode;dInDate;cInGUID;dInKeepDate;iInQTY;iInUnitPrice;iInAMT;cStoreGroupGUID;cTimeStamp",
                                insertValues);
                        Eso insertEso = insertCrud.getInsertEso();
                        dbsvr.execute(insertEso);
                        //更新iOutQTYnow2
                        iOutQTYnow2 = iOutQTYnow2.subtract(iOutQTYnow2);
                    }else if(inAndout == 0) {
                        //更新辅助台账的出库信息
                        BigDecimal outPrice1;
                        // Exactly the row's quantity is issued. The row is updated in place with
                        // no split, and unitPrice takes this slice's price so that a single-pass
                        // issue can keep it.
                        if("OutPrice".equalsIgnoreCase(priceAttr)){
                            outPrice1 = iInAMTNow.subtract(outPrice);
                        }else{
                            outPrice1 = OutputFormatPlugin.getFmBdAMT(iOutQTYnow2.multiply(priceNow));
                        }
                        BigDecimal outPrice2 = OutputFormatPlugin.getFmBdAMT(iOutQTYnow2.multiply(iInUnitPrice));
                        outPrice = outPrice.add(outPrice1);
                        updateAssisOutData(new Object[]{cb.get("cBillCode"), cb.get("dDate"), cb.get("cStkLineGUID"),
                                        dLoginDate, iOutQTYnow2, iInUnitPrice, outPrice2, iOutQTYnow2,
                                        priceNow, outPrice1, String.valueOf(System.nanoTime())},
                                new Object[]{cGUID});

                        unitPrice = priceNow;
                        iOutQTYnow2 = iOutQTYnow2.subtract(iOutQTYnow2);
                    }else if(inAndout > 0) {
                        //整条入库记录出库，更新其出库字段
                        BigDecimal outPrice1;
                        // The whole row is issued and the loop goes on with the rest. Under
                        // OutPrice, the slice gets its share of the line amount in proportion to
                        // quantity, e.g. 50 × 4 ÷ 10 = 20 for 4 of 10 units. Otherwise the amount
                        // is the row quantity times priceNow.
                        if("OutPrice".equalsIgnoreCase(priceAttr)){
                            outPrice1 = OutputFormatPlugin.getFmBdAMT(iInAMTNow.multiply(iInQTY)
                                    .divide(outQty.abs(), RoundingMode.HALF_UP));
                        }else{
                            outPrice1 = OutputFormatPlugin.getFmBdAMT(iInQTY.multiply(priceNow));
                        }
                        outPrice = outPrice.add(outPrice1);

                        // The receipt unit price is recomputed from the row's amount and quantity
                        // instead of being read from the stored iInUnitPrice. The zero check
                        // guards the division.
                        BigDecimal iInPrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                        if(OutputFormatPlugin.compare(iInQTY.abs(), 0, "qty") > 0){
                            iInPrice = OutputFormatPlugin.getFmBdPrice(iInAMT.divide(iInQTY, RoundingMode.HALF_UP));
                        }
                        updateAssisOutData(new Object[]{cb.get("cBillCode"), cb.get("dDate"), cb.get("cStkLineGUID"),
                                        dLoginDate, iInQTY, iInPrice, iInAMT, iInQTY, priceNow, outPrice1,
                                        String.valueOf(System.nanoTime())},
                                new Object[]{cGUID});
                        //更新iOutQTYnow2
                        iOutQTYnow2 = iOutQTYnow2.subtract(iInQTY);
                    }
                }else{
                    //无货时插入出库辅助台账
                    Integer iSplitNum = null;
                    // With no stock, the remainder is inserted as an issue-only row at the line's
                    // unit price, or under OutPrice with the unallocated part of iInAMTNow. Its
                    // split number comes from getMaxInumber plus one, or 1.
                    Number iNumber = dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in_assist.getMaxInumber", new Object[0]);
                    if(iNumber == null){
                        iSplitNum = 1;
                    }else{
                        iSplitNum = iNumber.intValue() + 1;
                    }
                    BigDecimal outPrice1;
                    if("OutPrice".equalsIgnoreCase(priceAttr)){
                        outPrice1 = iInAMTNow.subtract(outPrice);      //最后一次插入打平所欠本次金额
                    }else{
                        outPrice1 = iOutQTYnow2.multiply(iInUnitPriceNow);
                        outPrice1 = OutputFormatPlugin.getFmBdAMT(outPrice1);
                    }
                    outPrice = outPrice.add(outPrice1);

                    String insertGUID = SimpleKey.getInstance().genKey();
                    Object[] values = new Object[]{insertGUID, iSplitNum, cb.get("cStoreGUID"), cb.get("cMatGUID"),
                            cb.get("cBillCode"), cb.get("dDate"), cb.get("cStkLineGUID"), dLoginDate, iOutQTYnow2,
                            iInUnitPriceNow, outPrice1,cb.get("cStoreGroupGUID"), String.valueOf(System.nanoTime())};
                    Crud insertCrud = new Crud("IA_Tmp_AssistantLedger");
                    insertCrud.define(
                            "cGUID;iSplitNum;cStoreGUID;cMatGUID;cOutVouCode;dOutDate;cOutGUID;dOutKeepDate;iOutQTY;iOutUnitPrice;iOutAMT;cStoreGroupGUID;cTimeStamp",
                            values);
                    Eso insertEso = insertCrud.getInsertEso();
                    dbsvr.execute(insertEso);
                    //添加顺序辅助台账Num
                    dbsvr.execute("business_a3scm_ia_iaTmpKeeAcc_in_assist.updateSplitNum", new Object[] {insertGUID});
                    //更新iOutQTYnow2
                    iOutQTYnow2 = iOutQTYnow2.subtract(iOutQTYnow2);

                }
            }
            // Worked example without OutPrice: issuing 10 against a row of 4 at 5 and then a row
            // of 10 at 6 gives slices of 20 and 36. outPrice becomes 56 over two passes, so the
            // unit price becomes 56 ÷ 10 = 5.6. A zero line quantity skips this block and leaves
            // both results zero.
            if(OutputFormatPlugin.compare(outQty.abs(), 0, "qty")>0){
                //多次出库或无单价时按累计金额计算单价
                if(cout != 1 || OutputFormatPlugin.compare(unitPrice, 0, "price") <= 0) {
                    unitPrice = outPrice.divide(outQty, RoundingMode.HALF_UP).abs();
                }
                // For a negative line quantity the total amount is negated to carry the line's
                // sign. The unit price stays positive because of the abs above.
                if(outQty.doubleValue()<0&&(outPrice.doubleValue()>0)){
                    outPrice = new BigDecimal(0).subtract(outPrice);
                }
            }
            // The formatted results are returned under iAllOutPri and iAllOutAMT, the keys
            // saveAssitantData reads.
            iOutPrice = OutputFormatPlugin.getFmBdPrice(unitPrice);
            iOutAMTNow2 = OutputFormatPlugin.getFmBdAMT(outPrice);

            priceData.put("iAllOutPri", iOutPrice);
            priceData.put("iAllOutAMT", iOutAMTNow2);

            return priceData;
        }
        return null;
    }

}
