/*
 * Undoes the inventory cost accounting of one stock document line and checks transfer remainders
 * before such an undo. doIaResAcc first refuses the undo when transfer documents still reference
 * the line. It then resets prices and accounting flags on the stock or transfer rows and, for
 * moving-average costing, merges or deletes the auxiliary remainder rows. Last, it backs the
 * line's subsidiary entry out of the general-ledger row through updateGeneralLedger and deletes
 * that entry. All queries and updates go through the DbSvr given to the constructor, and the
 * period constants are read once at construction.
 */
package com.meltavan.a3.business.scmia.common;

import com.meltavan.a3.business.scmia.process.CommonUtility;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p/>
 * 类描述:出入库关联记账类
 *
 */
public class IaResKeeAccount {

    /**
     * Database service shared by every query and update in this class.
     */
    private DbSvr dbsvr = null;
    /**
     * Constants copied from an IaKeeAccount built on the same DbSvr; only iYear and iMonth are
     * read here, and only when a new general-ledger row has to be inserted.
     */
    private Map<String, Object> constDataMap = null;

    /**
     * Builds an IaKeeAccount only to take its constant map, so construction already needs a
     * working DbSvr.
     */
    public IaResKeeAccount(DbSvr dbsvr) {
        this.dbsvr = dbsvr;
        IaKeeAccount keeAccount = new IaKeeAccount(this.dbsvr);
        constDataMap = keeAccount.getConstDataMap();
    }

    /**
     * 方法描述:出入库关联记账
     * 参数关系到单据种类、是否关联单据、记账类型、调拨方向、关联调拨、辅助计量、关联单据价格等
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void doIaResAcc(Map paramMap) {
        // A null parameter map makes the whole undo a no-op: nothing is cleared and nothing is
        // thrown.
        if (paramMap == null) {
            return;
        }
        Integer resultCode = null;
        String resultMsg = null;
        String iTitle = null;
        String okMsg = null;
        //有关联单据：0-是；1-否
        Number iRSFlag = (paramMap.get("iRSFlag") == null) ? -1 : (Number) paramMap.get("iRSFlag");
        //单据属性：0-普通单据1-调拨单
        Number iType = (paramMap.get("iType") == null) ? -1 : (Number) paramMap.get("iType");
        //计价方式:0-实际成本1-计划价格2-标准成本3-移动平均成本
        Number iCalWay = (paramMap.get("iCalWay") == null) ? -1 : (Number) paramMap.get("iCalWay");
        //是否关联单据成本,0-是;2-否
        Number iSelfPriceFlag = (paramMap.get("iSelfPriceFlag") == null) ? -1 : (Number) paramMap.get("iSelfPriceFlag");
        // Trimmed, so a padded code such as "092 " still matches the bill-type comparisons below.
        String cBillType = (paramMap.get("cBillType") == null) ? "" : paramMap.get("cBillType").toString().trim();
        // Missing GUIDs become empty strings rather than null, so the SQL statements below always
        // receive a String argument.
        String cStkLineGUID = (paramMap.get("cStkLineGUID") == null) ? "" : paramMap.get("cStkLineGUID").toString();
        String cJustGUID = (paramMap.get("cJustGUID") == null) ? "" : paramMap.get("cJustGUID").toString();
        String cJustInId = (paramMap.get("cJustInId") == null) ? "" : paramMap.get("cJustInId").toString();
        String cHeadGUID = (paramMap.get("cHeadGUID") == null) ? "" : paramMap.get("cHeadGUID").toString();
        String cGUID = (paramMap.get("cGUID") == null) ? "" : paramMap.get("cGUID").toString();
        // Left null when absent; every moving-average branch below tests for a non-null quantity,
        // so a missing iQTY skips all remainder handling.
        Number iQTY = (paramMap.get("iQTY") == null) ? null : (Number) paramMap.get("iQTY");
        //时间戳
        String nowTime = String.valueOf(System.nanoTime());
        // For an ordinary document tied to a transfer, the undo is refused when any transfer bill
        // still references cJustInId, and nothing has been changed at that point.
        if (iType.intValue() == 0 && !StringUtil.isBlank(cJustInId)) {
            String cBillCode = (paramMap.get("cBillCode") == null) ? "" : paramMap.get("cBillCode").toString().trim();
            List list = dbsvr.queryForList("business_a3scm_ia_iaResKeeAcc.getAdjCodeByJustInId", new Object[]{cJustInId});
            if (list != null && !list.isEmpty()) {
                StringBuffer sb = new StringBuffer();
                Map rtnMap = null;
                String cJustBillCode = null;
                int size = list.size();
                // 最多列出10个调拨单号，其余以"等"表示
                for (int i = 0; i < size; i++) {
                    rtnMap = (Map) list.get(i);
                    if (rtnMap != null) {
                        cJustBillCode = (rtnMap.get("cBillCode") == null) ? "" : rtnMap.get("cBillCode").toString();
                        if (!StringUtil.isBlank(cJustBillCode)) {
                            if (sb.length() > 0) {
                                sb.append(",");
                            }
                            sb.append(cJustBillCode);
                        }
                        // Caps the list at ten codes. With 15 rows, the code at i = 9 is appended,
                        // 9 < 14 holds, " 等" is added and the loop stops. With exactly 10 rows, i
                        // = 9 equals size - 1, so no suffix is added. Blank codes are skipped but
                        // still count toward the ten.
                        if (i == 9 && i < size - 1) {
                            sb.append(" " + "等");
                            break;
                        }
                    }
                }
                // Thrown whenever the query returned rows, even when every code was blank and the
                // list is empty; the message gets this document's bill code and the joined
                // transfer codes.
                throw new CodeException("business_a3scm_ia_keeAcc.cannotuncheck", new String[]{cBillCode, sb.toString()});
            }
        }
        //清平均成本造价损益价
        if (iType.intValue() == 0 && iSelfPriceFlag.intValue() == 0) {
            // The listed bill types skip the stock-line price reset, but the CommonUtility.update
            // call after this block still runs for them.
            if (!"020".equals(cBillType)
                    && !"022".equals(cBillType)
                    && !"023".equals(cBillType)
                    && !"024".equals(cBillType)
                    && !"025".equals(cBillType)
                    && !"026".equals(cBillType)
                    && !"050".equals(cBillType)) {
                dbsvr.execute("business_a3scm_ia_iaResKeeAcc.upStkLineClearPA",
                        new Object[]{nowTime, cStkLineGUID});
            }
            // Runs for every bill type that reached this branch, so the CommonUtility zero reset
            // applies even where the SQL reset was skipped.
            CommonUtility.update(cStkLineGUID, BigDecimal.ZERO, BigDecimal.ZERO, false);
        }

        //清实际成本造价损益价
        if (iType.intValue() == 0 && iSelfPriceFlag.intValue() == 2 && iRSFlag.intValue() == 0) {
            if (!"020".equals(cBillType)
                    && !"022".equals(cBillType)
                    && !"023".equals(cBillType)
                    && !"024".equals(cBillType)
                    && !"025".equals(cBillType)
                    && !"026".equals(cBillType)
                    && !"050".equals(cBillType)) {
                dbsvr.execute("business_a3scm_ia_iaResKeeAcc.upStkLineResPA",
                        new Object[]{nowTime, cStkLineGUID});
            }
            CommonUtility.update(cStkLineGUID, BigDecimal.ZERO, BigDecimal.ZERO, false);
        }
        // For transfer bills 092 and 093, the flags are cleared on the transfer line (cJustGUID)
        // and on its header; the header GUID is bound twice because the statement takes it in two
        // places.
        if (iType.intValue() == 1 && (cBillType.equalsIgnoreCase("092") || cBillType.equalsIgnoreCase("093"))) {
            dbsvr.execute("business_a3scm_ia_iaResKeeAcc.clearAdjLineAccFlag",
                    new Object[]{nowTime, cJustGUID});
            dbsvr.execute("business_a3scm_ia_iaResKeeAcc.clearAdjAccFlag",
                    new Object[]{nowTime, cHeadGUID, cHeadGUID});
        }
        // Every other bill type clears the flags on the stock line and stock header instead. A 092
        // or 093 bill therefore never touches the stock-line flags, whatever its iType.
        if (!(cBillType.equalsIgnoreCase("092") || cBillType.equalsIgnoreCase("093"))) {
            dbsvr.execute("business_a3scm_ia_iaResKeeAcc.clearStkLineAcctFlag",
                    new Object[]{nowTime, cStkLineGUID});
            dbsvr.execute("business_a3scm_ia_iaResKeeAcc.clearStkAcctFlag",
                    new Object[]{nowTime, cHeadGUID});
        }

        // Auxiliary remainder rows are reversed only under moving-average costing (iCalWay 3).
        if (iCalWay.intValue() == 3) {
            if (iType.intValue() == 1 && cBillType.equalsIgnoreCase("092")) {
                // For a 092 transfer, the remainder row linked to cJustInId loses this document's
                // amount; its quantity is left as it is.
                Map mp = dbsvr.queryFirstRow("business_a3scm_ia_iaResKeeAccAsiss.getOppInAssistRemain",
                        new Object[]{cJustInId});
                if (mp != null) {
                    String cIaAssiRemainGUID = (mp.get("cGUID") == null) ? "" : mp.get("cGUID").toString();
                    BigDecimal iInQTY = new BigDecimal((mp.get("iInQTY") == null) ? "0" : mp.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                    BigDecimal iInAMT = new BigDecimal((mp.get("iInAMT") == null) ? "0" : mp.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                    BigDecimal iAMT = new BigDecimal(paramMap.get("iAMT") == null ? "0" : paramMap.get("iAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                    BigDecimal fmiInQTY = OutputFormatPlugin.getFmBdQTY(iInQTY);
                    BigDecimal fmiInAMT = OutputFormatPlugin.getFmBdAMT(iInAMT);
                    BigDecimal fmiAMT = OutputFormatPlugin.getFmBdAMT(iAMT);
                    // A remainder that would go negative is floored at zero. For example, iInAMT
                    // 100 and iAMT 130 give -30, which becomes 0.
                    BigDecimal fmiNewInAMT = fmiInAMT.subtract(fmiAMT);
                    int cmpAmt = OutputFormatPlugin.compare(fmiNewInAMT, 0, "curr");
                    if (cmpAmt < 0) {
                        fmiNewInAMT = BigDecimal.ZERO;
                    }
                    BigDecimal NewInAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                    // A unit price is derived only when the remaining quantity is positive. For
                    // example, amount 70 over quantity 20 gives 3.5; otherwise the price stays
                    // zero, which also avoids dividing by zero.
                    if (OutputFormatPlugin.compare(fmiInQTY, 0, "qty") > 0) {
                        NewInAMT = fmiNewInAMT.divide(fmiInQTY, RoundingMode.HALF_UP);
                    }
                    NewInAMT = OutputFormatPlugin.getFmBdPrice(NewInAMT);
                    // Writes the new price, the new amount and a nanoTime timestamp to the
                    // remainder row found above.
                    dbsvr.execute("business_a3scm_ia_iaResKeeAccAsiss.updataAssisOfAdj",
                            new Object[]{NewInAMT, fmiNewInAMT, System.nanoTime(), cIaAssiRemainGUID});
                }
            }

            // Inbound direction: a linked document with a positive quantity or an unlinked one
            // with a negative quantity. The branch at the next if is its mirror, so at most one of
            // them runs for a given line.
            if (iType.intValue() == 0
                    && (((iRSFlag.intValue() == 0) && (iQTY != null && iQTY.doubleValue() > 0))
                    || ((iRSFlag.intValue() == 1) && (iQTY != null && iQTY.doubleValue() < 0)))) {
                //入库都在这
                //查出期初数据中对应的本次扣减的库存覆结存现存量
                List list = dbsvr.queryForList("business_a3scm_ia_iaResKeeAccAsiss.getAssistList",
                        new Object[]{cStkLineGUID});
                // Each remainder row of the stock line is merged with its counterpart, recomputed
                // alone, or deleted, depending on its cInGUID link.
                if (list != null && !list.isEmpty()) {
                    Map rtnMap = null;
                    String cIaAssiRemainGUID = "";
                    String cInIaResOppAssiRGUID = "";
                    BigDecimal iInQTY = new BigDecimal(0);
                    BigDecimal fmiInQTY = new BigDecimal(0);
                    BigDecimal iInAMT = new BigDecimal(0);
                    BigDecimal fmiInAMT = new BigDecimal(0);
                    BigDecimal NewInAMT = new BigDecimal(0);

                    Map mp = null;
                    String oppriGUID = "";
                    BigDecimal oppIIn = new BigDecimal(0);
                    BigDecimal oppIInQty = new BigDecimal(0);
                    BigDecimal oppIInAmt = new BigDecimal(0);
                    BigDecimal totalQty = new BigDecimal(0);
                    BigDecimal totalAmt = new BigDecimal(0);
                    for (int i = 0, size = list.size(); i < size; i++) {
                        rtnMap = (Map) list.get(i);
                        cIaAssiRemainGUID = (rtnMap.get("cGUID") == null) ? "" : rtnMap.get("cGUID").toString();
                        cInIaResOppAssiRGUID = (rtnMap.get("cInGUID") == null) ? "" : rtnMap.get("cInGUID").toString();
                        iInQTY = new BigDecimal(rtnMap.get("iInQTY") == null ? "0" : rtnMap.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                        iInAMT = new BigDecimal(rtnMap.get("iInAMT") == null ? "0" : rtnMap.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                        NewInAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                        fmiInQTY = OutputFormatPlugin.getFmBdQTY(iInQTY);
                        fmiInAMT = OutputFormatPlugin.getFmBdAMT(iInAMT);

                        // A row linked through cInGUID takes over the counterpart's quantity and
                        // amount, and the counterpart row is then deleted. For example, 10 units /
                        // 50 plus 5 units / 40 gives 15 units / 90 at price 6.
                        if (!"".equalsIgnoreCase(cInIaResOppAssiRGUID)) {
                            mp = dbsvr.queryFirstRow("business_a3scm_ia_iaResKeeAccAsiss.getOppInAssistRemain",
                                    new Object[]{cInIaResOppAssiRGUID});
                            if (mp != null) {
                                oppriGUID = (mp.get("cGUID") == null) ? "" : mp.get("cGUID").toString();
                                oppIIn = new BigDecimal((mp.get("iInQTY") == null) ? "0" : mp.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                                oppIInAmt = new BigDecimal((mp.get("iInAMT") == null) ? "0" : mp.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                                oppIInQty = OutputFormatPlugin.getFmBdQTY(oppIIn);
                                oppIInAmt = OutputFormatPlugin.getFmBdAMT(oppIInAmt);
                                totalQty = fmiInQTY.add(oppIInQty);
                                totalAmt = fmiInAMT.add(oppIInAmt);
                                totalQty = OutputFormatPlugin.getFmBdQTY(totalQty);
                                totalAmt = OutputFormatPlugin.getFmBdAMT(totalAmt);
                                // abs lets negative totals still get a price; only a zero total
                                // leaves NewInAMT at 0.
                                if (OutputFormatPlugin.compare(totalQty.abs(), 0, "qty") > 0) {
                                    NewInAMT = OutputFormatPlugin.getFmBdPrice(totalAmt.divide(totalQty, RoundingMode.HALF_UP));
                                }
                                dbsvr.execute("business_a3scm_ia_iaResKeeAccAsiss.addAssistIn",
                                        new Object[]{totalQty, NewInAMT, totalAmt, cIaAssiRemainGUID});
                                dbsvr.execute("business_a3scm_ia_iaResKeeAccAsiss.delAssitLedger",
                                        new Object[]{oppriGUID});
                            } else {
                                // When the link points to a row that no longer exists, this row is
                                // only recomputed on its own by updateAssistIn.
                                dbsvr.execute("business_a3scm_ia_iaResKeeAccAsiss.updateAssistIn",
                                        new Object[]{cIaAssiRemainGUID});
                            }
                        } else {
                            // A row without a counterpart link is simply deleted.
                            dbsvr.execute("business_a3scm_ia_iaResKeeAccAsiss.delAssitLedger",
                                    new Object[]{cIaAssiRemainGUID});
                        }
                    }
                }
            }
            // Outbound direction, the mirror of the inbound test: linked with a negative quantity
            // or unlinked with a positive one. It works on the out columns through the "2"
            // statements.
            if (iType.intValue() == 0
                    && (((iRSFlag.intValue() == 1) && (iQTY != null && iQTY.doubleValue() > 0))
                    || ((iRSFlag.intValue() == 0) && (iQTY != null && iQTY.doubleValue() < 0)))) {
                List list = dbsvr.queryForList("business_a3scm_ia_iaResKeeAccAsiss.getAssistList2",
                        new Object[]{cStkLineGUID});
                if (list != null && !list.isEmpty()) {
                    Map rtnMap = null;
                    String cOutIaResOppAssiRGUID = "";
                    BigDecimal iOutQTY = new BigDecimal(0);
                    BigDecimal fmiOutQTY = new BigDecimal(0);
                    BigDecimal iOutAMT = new BigDecimal(0);
                    BigDecimal fmiOutAMT = new BigDecimal(0);
                    BigDecimal NewOutAMT = new BigDecimal(0);

                    Map mp = null;
                    String oppcGUID = "";
                    BigDecimal ioppOutQty = new BigDecimal(0);
                    BigDecimal ioppOutAmt = new BigDecimal(0);
                    BigDecimal toppOutQty = new BigDecimal(0);
                    BigDecimal toppOutAmt = new BigDecimal(0);
                    BigDecimal totalQty = new BigDecimal(0);
                    BigDecimal totalAmt = new BigDecimal(0);
                    for (int i = 0, size = list.size(); i < size; i++) {
                        rtnMap = (Map) list.get(i);
                        // Declared inside the loop, unlike in the inbound branch, so each row
                        // starts from its own GUID.
                        String cIaAssiRemainGUID = (rtnMap.get("cGUID") == null) ? "" : rtnMap.get("cGUID").toString();
                        cOutIaResOppAssiRGUID = (rtnMap.get("cOutGUID") == null) ? "" : rtnMap.get("cOutGUID").toString();
                        iOutQTY = new BigDecimal(rtnMap.get("iOutQTY") == null ? "0" : rtnMap.get("iOutQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                        iOutAMT = new BigDecimal(rtnMap.get("iOutAMT") == null ? "0" : rtnMap.get("iOutAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                        NewOutAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                        fmiOutQTY = OutputFormatPlugin.getFmBdQTY(iOutQTY);
                        fmiOutAMT = OutputFormatPlugin.getFmBdAMT(iOutAMT);

                        if (!"".equalsIgnoreCase(cOutIaResOppAssiRGUID)) {
                            // Looks up the counterpart of this outbound row through its cOutGUID
                            // link.
                            mp = dbsvr.queryFirstRow("business_a3scm_ia_iaResKeeAccAsiss.getOppOutAssistRemain2",
                                    new Object[]{cOutIaResOppAssiRGUID});
                            if (mp != null) {
                                // The link variable is reused to hold the counterpart's own cGUID,
                                // which is the row deleted after the merge below.
                                cOutIaResOppAssiRGUID = (mp.get("cGUID") == null) ? "" : mp.get("cGUID").toString();
                                ioppOutQty = new BigDecimal((mp.get("iOutQTY") == null) ? "0" : mp.get("iOutQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                                ioppOutAmt = new BigDecimal((mp.get("iOutAMT") == null) ? "0" : mp.get("iOutAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);

                                toppOutQty = OutputFormatPlugin.getFmBdQTY(ioppOutQty);
                                toppOutAmt = OutputFormatPlugin.getFmBdAMT(ioppOutAmt);
                                totalQty = fmiOutQTY.add(toppOutQty);
                                totalAmt = fmiOutAMT.add(toppOutAmt);
                                totalQty = OutputFormatPlugin.getFmBdQTY(totalQty);
                                totalAmt = OutputFormatPlugin.getFmBdAMT(totalAmt);
                                // Same pricing rule as the inbound merge: total amount over total
                                // quantity, and zero when the total quantity is zero.
                                if (OutputFormatPlugin.compare(totalQty.abs(), 0, "qty") > 0) {
                                    NewOutAMT = OutputFormatPlugin.getFmBdPrice(totalAmt.divide(totalQty, RoundingMode.HALF_UP));
                                }
                                dbsvr.execute("business_a3scm_ia_iaResKeeAccAsiss.addAssistOut2",
                                        new Object[]{totalQty, NewOutAMT, totalAmt, cIaAssiRemainGUID});
                                dbsvr.execute("business_a3scm_ia_iaResKeeAccAsiss.delAssitLedger",
                                        new Object[]{cOutIaResOppAssiRGUID});
                            } else {
                                // The link points to a missing row, so only this row is
                                // recomputed.
                                dbsvr.execute("business_a3scm_ia_iaResKeeAccAsiss.updateAssistOut2",
                                        new Object[]{cIaAssiRemainGUID});
                            }
                        } else {
                            // An unlinked outbound row is deleted outright.
                            dbsvr.execute("business_a3scm_ia_iaResKeeAccAsiss.delAssitLedger",
                                    new Object[]{cIaAssiRemainGUID});
                        }
                    }
                }
            }
        }
        //根据"通用分录"对总账表的进项金额、销项金额、结余数量、结余金额、结余单价字段进行更新
        Map rtnMap = dbsvr.queryFirstRow("business_a3scm_ia_iaResKeeAccAsiss.getSubsidiary",
                new Object[]{cGUID});
        // The subsidiary row must be read and applied to the ledger before the delete below,
        // because the delete removes the only copy of the figures being backed out.
        if (rtnMap != null) {
            this.updateGeneralLedger(rtnMap, constDataMap);
        }
        // Runs even when no subsidiary row was found, so a repeated call does not touch the ledger
        // twice.
        dbsvr.execute("business_a3scm_ia_iaResKeeAccAsiss.delSubsidiary",
                new Object[]{cGUID});
    }

    //根据"通用分录"对总账表的进项金额、销项金额、结余数量、结余金额、结余单价字段进行更新
    private void updateGeneralLedger(Map txdr, Map constDataMap) {
        // Holds the column values for the update or insert built at the end of each branch.
        Object[] o = null;
        // The subsidiary row's in and out figures; missing values count as zero.
        BigDecimal iInQTY = new BigDecimal(txdr.get("iInQTY") == null ? "0" : txdr.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        BigDecimal iOutQTY = new BigDecimal(txdr.get("iOutQTY") == null ? "0" : txdr.get("iOutQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        BigDecimal iInAMT = new BigDecimal(txdr.get("iInAMT") == null ? "0" : txdr.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        BigDecimal iOutAMT = new BigDecimal(txdr.get("iOutAMT") == null ? "0" : txdr.get("iOutAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        Map rtnMap = new HashMap();
        // The ledger row is matched by the subsidiary row's store and material GUIDs only.
        Map mp = dbsvr.queryFirstRow("business_a3scm_iaKeeAcc_generalLedger.getGenHisData",
                new Object[]{txdr.get("cStoreGUID"), txdr.get("cMatGUID")});
        if (mp != null && mp.size() > 0) {
            BigDecimal iInQTY2 = new BigDecimal(mp.get("iInQTY") == null ? "0" : mp.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iInAMT2 = new BigDecimal(mp.get("iInAMT") == null ? "0" : mp.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iOutQTY2 = new BigDecimal(mp.get("iOutQTY") == null ? "0" : mp.get("iOutQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iOutAMT2 = new BigDecimal(mp.get("iOutAMT") == null ? "0" : mp.get("iOutAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iQTY2 = new BigDecimal(mp.get("iQTY") == null ? "0" : mp.get("iQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iAMT2 = new BigDecimal(mp.get("iAMT") == null ? "0" : mp.get("iAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iUnitPrice = new BigDecimal(mp.get("iUnitPrice") == null ? "0" : mp.get("iUnitPrice").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);

            iInQTY2 = OutputFormatPlugin.getFmBdQTY(iInQTY2);
            iInAMT2 = OutputFormatPlugin.getFmBdAMT(iInAMT2);
            iOutQTY2 = OutputFormatPlugin.getFmBdQTY(iOutQTY2);
            iOutAMT2 = OutputFormatPlugin.getFmBdAMT(iOutAMT2);
            iQTY2 = OutputFormatPlugin.getFmBdQTY(iQTY2);
            iAMT2 = OutputFormatPlugin.getFmBdAMT(iAMT2);
            iUnitPrice = OutputFormatPlugin.getFmBdPrice(iUnitPrice);

            // Backs out the entry: in and out totals drop by the entry's figures, and the balance
            // rises by the out side and falls by the in side. For example, ledger in 100/1000, out
            // 40/400, balance 60/600, and an entry in 10/100, give in 90/900, balance 50/500 and
            // price 10.
            iInQTY2 = iInQTY2.subtract(iInQTY);
            iInAMT2 = iInAMT2.subtract(iInAMT);
            iOutQTY2 = iOutQTY2.subtract(iOutQTY);
            iOutAMT2 = iOutAMT2.subtract(iOutAMT);
            iQTY2 = iQTY2.add(iOutQTY).subtract(iInQTY);
            iAMT2 = iAMT2.add(iOutAMT).subtract(iInAMT);

            // The unit price is recomputed from the new balance, and a zero balance quantity gives
            // a zero price instead of a division error.
            if (OutputFormatPlugin.compare(iQTY2.abs(), 0, "qty") > 0) {
                iUnitPrice = iAMT2.divide(iQTY2, RoundingMode.HALF_UP);
            } else {
                iUnitPrice = BigDecimal.ZERO;
            }

            // The values are formatted again after the arithmetic, because the division keeps the
            // amount's scale rather than the price format.
            iInQTY2 = OutputFormatPlugin.getFmBdQTY(iInQTY2);
            iInAMT2 = OutputFormatPlugin.getFmBdAMT(iInAMT2);
            iOutQTY2 = OutputFormatPlugin.getFmBdQTY(iOutQTY2);
            iOutAMT2 = OutputFormatPlugin.getFmBdAMT(iOutAMT2);
            iQTY2 = OutputFormatPlugin.getFmBdQTY(iQTY2);
            iAMT2 = OutputFormatPlugin.getFmBdAMT(iAMT2);
            iUnitPrice = OutputFormatPlugin.getFmBdPrice(iUnitPrice);

            o = new Object[]{iInQTY2, iInAMT2, iOutQTY2, iOutAMT2, iQTY2, iAMT2, iUnitPrice, String.valueOf(System.nanoTime())};
            Object[] para = new Object[]{mp.get("cGUID")};
            // Updates the matched ledger row in place by its cGUID, with a fresh nanoTime
            // timestamp.
            Crud crud = new Crud("IA_GeneralLedger");
            crud.define("iInQTY;iInAMT;iOutQTY;iOutAMT;iQTY;iAMT;iUnitPrice;cTimeStamp", o);
            crud.defineCondition("cGUID", para);
            Eso upEso = crud.getUpdateEso();
            dbsvr.execute(upEso);
        } else {
            // With no ledger row, the back-out starts from zero, so the inserted row holds the
            // negated entry. For example, an entry in 10/100 gives in -10/-100, balance -10/-100
            // and price 10.
            BigDecimal iInQTY2 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iInAMT2 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iOutQTY2 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iOutAMT2 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iQTY2 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iAMT2 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iUnitPrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);

            iInQTY2 = OutputFormatPlugin.getFmBdQTY(iInQTY2);
            iInAMT2 = OutputFormatPlugin.getFmBdAMT(iInAMT2);
            iOutQTY2 = OutputFormatPlugin.getFmBdQTY(iOutQTY2);
            iOutAMT2 = OutputFormatPlugin.getFmBdAMT(iOutAMT2);
            iQTY2 = OutputFormatPlugin.getFmBdQTY(iQTY2);
            iAMT2 = OutputFormatPlugin.getFmBdAMT(iAMT2);
            iUnitPrice = OutputFormatPlugin.getFmBdPrice(iUnitPrice);

            iInQTY2 = iInQTY2.subtract(iInQTY);
            iInAMT2 = iInAMT2.subtract(iInAMT);
            iOutQTY2 = iOutQTY2.subtract(iOutQTY);
            iOutAMT2 = iOutAMT2.subtract(iOutAMT);
            iQTY2 = iQTY2.add(iOutQTY).subtract(iInQTY);
            iAMT2 = iAMT2.add(iOutAMT).subtract(iInAMT);

            if (OutputFormatPlugin.compare(iQTY2.abs(), 0, "qty") > 0) {
                iUnitPrice = iAMT2.divide(iQTY2, RoundingMode.HALF_UP);
            } else {
                iUnitPrice = BigDecimal.ZERO;
            }

            iInQTY2 = OutputFormatPlugin.getFmBdQTY(iInQTY2);
            iInAMT2 = OutputFormatPlugin.getFmBdAMT(iInAMT2);
            iOutQTY2 = OutputFormatPlugin.getFmBdQTY(iOutQTY2);
            iOutAMT2 = OutputFormatPlugin.getFmBdAMT(iOutAMT2);
            iQTY2 = OutputFormatPlugin.getFmBdQTY(iQTY2);
            iAMT2 = OutputFormatPlugin.getFmBdAMT(iAMT2);
            iUnitPrice = OutputFormatPlugin.getFmBdPrice(iUnitPrice);

            // The new row gets a generated key, the store, material and store group of the
            // subsidiary entry, and the year and month from constDataMap.
            o = new Object[]{SimpleKey.getInstance().genKey(), txdr.get("cStoreGUID"), txdr.get("cMatGUID"), constDataMap.get("iYear"), constDataMap.get("iMonth"), iInQTY2, iInAMT2, iOutQTY2, iOutAMT2, iQTY2, iAMT2, iUnitPrice, txdr.get("cStoreGroupGUID"), String.valueOf(System.nanoTime())};
            Crud crud = new Crud("IA_GeneralLedger");
            crud.define("cGUID;cStoreGUID;cMatGUID;iYear;iMonth;iInQTY;iInAMT;iOutQTY;iOutAMT;iQTY;iAMT;iUnitPrice;cStoreGroupGUID;cTimeStamp", o);
            Eso upEso = crud.getInsertEso();
            dbsvr.execute(upEso);
        }
    }

    /**
     * 方法描述:校验调拨辅助计量结存，结存不存在或结存金额小于本次金额时返回物品名称，否则返回空串
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String checkAdjAssis(Map paramMap) {
        //调拨单ID
        String cJustInId = (paramMap.get("cJustInId") == null) ? "" : paramMap.get("cJustInId").toString();
        // The material name is what the caller receives when the check fails.
        String cMatName = (paramMap.get("cMatName") == null) ? "" : paramMap.get("cMatName").toString();
        BigDecimal iAMT = new BigDecimal((paramMap.get("iAMT") == null) ? "0" : paramMap.get("iAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        iAMT = OutputFormatPlugin.getFmBdAMT(iAMT);
        // 从调拨辅助表取相应的数据
        Map rtnMap = dbsvr.queryFirstRow("business_a3scm_ia_iaResAdjCheck.getAssistRemain",
                new Object[]{cJustInId});
        // Fails when the remaining inbound amount is smaller than this document's amount. For
        // example, remainder 80 against iAMT 100 returns the name, while 100 against 100 passes.
        if (rtnMap != null) {
            BigDecimal iInAmt = new BigDecimal((rtnMap.get("iInAMT") == null) ? "0" : rtnMap.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            iInAmt = OutputFormatPlugin.getFmBdAMT(iInAmt);
            int cmpAmt = OutputFormatPlugin.compare(iInAmt, iAMT, "curr");
            if (cmpAmt < 0) {
                return cMatName;
            }
        } else {
            // A transfer with no remainder row fails as well.
            return cMatName;
        }
        // An empty string means the check passed.
        return "";
    }
}
