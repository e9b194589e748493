/*
 * Reverses a simulated cost posting for one stock bill line. doIaResAcc reads a parameter map and
 * refuses to go on when adjustment bills already point at the original inbound line. It then
 * clears pricing and posting flags on the temp stock or adjustment tables and, when iCalWay is 3,
 * restores or deletes split-bill (assist) rows. Last, it reads the detail-ledger row keyed by
 * cGUID, backs its figures out of the store/material balance through updateGeneralLedger, and
 * deletes that row; the read must come before the delete because the balance update needs it.
 * checkAdjAssis separately reports a material whose remaining split amount cannot cover an
 * adjustment.
 */
package com.meltavan.a3.business.scmia.tmpcommon;

import com.meltavan.a3.business.scmia.tmpadj.plugin.TmpCommonUtility;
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
 * Holds no per-call state: each call works only on its parameter map plus the database reached
 * through the DbSvr and the constant map captured at construction, so one instance can serve
 * several calls.
 */
public class IaTmpResKeeAccount
{

    /**
     * Every query, statement and Crud update in this class runs through this DbSvr, so all of them
     * act on whatever connection it wraps.
     */
    private DbSvr dbsvr = null;
    /**
     * Read only when updateGeneralLedger has to insert a new balance row, where its iYear and
     * iMonth entries fill the period columns.
     */
    private Map<String, Object> constDataMap = null;

    /**
     * 把dbsvr传入
     *
     * @param dbsvr
     */
    public IaTmpResKeeAccount(DbSvr dbsvr)
    {
        super();
        this.dbsvr = dbsvr;
        // An IaTmpKeeAccount built on the same DbSvr supplies the constant map; it is fetched once
        // here, so year and month stay fixed for the life of this instance.
        constDataMap = (new IaTmpKeeAccount(this.dbsvr)).getConstDataMap();
    }

    /**
     * 取消模拟记账：
     * 1.原入库单已生成调整单据时不允许取消
     * 2.清除实时计价数据和记账标志
     * 3.若calWay = 3（分单核算），还原分单数据
     * 4.回冲结存表（IA_Tmp_GeneralLedger）并删除明细账记录
     *
     * @param param
     */
    public void doIaResAcc(Map param)
    {
        /* 1.1 参数为空直接返回 */
        if ( param == null )
        {
            // A null map returns before any query, so no flag, split row or balance is touched and
            // nothing signals the caller.
            return;
        }
        /* 1.2 取出参数 */
        Number iRSFlag = null == param.get("iRSFlag") ? -1 : (Number) param.get("iRSFlag");//出/入标记
        Number iType = null == param.get("iType") ? -1 : (Number) param.get("iType");//记账类型（主表或者子表）
        Number calWay = null == param.get("iCalWay") ? -1 : (Number) param.get("iCalWay");
        Number iSelfPriceFlag = null == param.get("iSelfPriceFlag") ? -1 : (Number) param.get("iSelfPriceFlag");//实时计价标记
        String cBillType = null == param.get("cBillType") ? "" : param.get("cBillType").toString().trim();//单据类型编码
        String cStkLineGUID = null == param.get("cStkLineGUID") ? "" : param.get("cStkLineGUID").toString();//子表ID
        String cJustGUID = null == param.get("cJustGUID") ? "" : param.get("cJustGUID").toString();//原单子表ID
        String cJustInId = null == param.get("cJustInId") ? "" : param.get("cJustInId").toString();//原单入库子表ID
        String cHeadGUID = null == param.get("cHeadGUID") ? "" : param.get("cHeadGUID").toString();//主表ID
        String cGUID = null == param.get("cGUID") ? "" : param.get("cGUID").toString();//生成子表ID 
        // Left null when absent; both split-bill branches test for null before calling
        // doubleValue, so a missing iQTY skips the inbound and outbound split restores alike.
        Number iQTY = null == param.get("iQTY") ? null : (Number) param.get("iQTY");//数量 
        // One nanoTime string serves as the stamp for all flag-clearing statements in this call,
        // so those rows share a value; the split and balance writes below take fresh nanoTime
        // readings of their own.
        String cTimeStamp = String.valueOf(System.nanoTime());
        // The blocking check runs only for iType 0 with a non-blank original inbound line id;
        // adjustment postings (iType 1) and lines without cJustInId pass straight on.
        if (iType.intValue() == 0 &&
            StringUtil.isBlank(cJustInId) == false)
        {
            //1.原入库单已生成调整单据的，不允许取消
            String cBillCode = null == param.get("cBillCode") ? "" : param.get("cBillCode").toString().trim();//单据代号
            // Any returned row blocks the cancel, even one whose cBillCode is blank, because the
            // exception is thrown whenever the list is non-empty.
            List list = dbsvr.queryForList("business_a3scm_ia_iaTmpResKeeAcc.getAdjCodeByJustInId", new Object[]
            {
                cJustInId
            });
            if (list != null && list.isEmpty() == false)
            {
                StringBuffer sb = new StringBuffer();
                Map subMap = null;
                String bc = null;
                int len = list.size();
                for (int i = 0; i < len; i++)
                {
                    subMap = (Map) list.get(i);
                    if (subMap != null)
                    {
                        // Rows with a blank code add nothing to the text, but they still count
                        // toward the ten-row limit below because the index counts rows, not
                        // appended codes.
                        bc = subMap.get("cBillCode") == null ? "" : subMap.get("cBillCode").toString();
                        if (StringUtil.isBlank(bc) == false)
                        {
                            if (sb.length() > 0)
                            {
                                sb.append(",");
                            }
                            sb.append(bc);
                        }
                        // 最多列出10个单据号
                        if (i == 9 && i < (len - 1))
                        {
                            // Reached after the row at index 9 when more rows follow, so 12 rows
                            // yield at most ten codes plus this marker and the loop stops. A null
                            // row at index 9 skips the check, and listing then continues.
                            sb.append(" 等");
                            break;
                        }
                    }
                }
                // Thrown before any update statement, so a refused cancel leaves every table as it
                // was; the message arguments are the current bill code and the joined list.
                throw new CodeException("business_a3scm_ia_keeAcc.cannotuncheck", new String[]
                {
                    cBillCode,
                    sb.toString()
                });
            }
        }

        /* 
         * 清除子表（IA_Tmp_StockLine）实时计价数据
         */

        if (iType.intValue() == 0 &&
            iSelfPriceFlag.intValue() == 0)//实时计价
        {

            // The listed bill types skip the clearing statement but still reach the
            // TmpCommonUtility.update call after it; any other type, including an empty cBillType,
            // runs the statement.
            if  (!("020".equals(cBillType) ||  
                    "022".equals(cBillType) ||  
                    "023".equals(cBillType) || 
                    "024".equals(cBillType) || 
                    "025".equals(cBillType) || 
                    "026".equals(cBillType) || 
                    "050".equals(cBillType)))   // 不在此范围内的单据更新子表（IA_Tmp_StockLine）实时计价数据
            {
                // This path is for iSelfPriceFlag 0 and uses upStkLineClearPA, bound to the shared
                // stamp and the line id.
                dbsvr.execute("business_a3scm_ia_iaTmpResKeeAcc.upStkLineClearPA", new Object[]
                { cTimeStamp, cStkLineGUID });
            }

            /* 3.2 更新子表字段 */
            TmpCommonUtility.update(cStkLineGUID, BigDecimal.ZERO, BigDecimal.ZERO, false);
        }

        // Disjoint from the block above because iSelfPriceFlag must be 2 here, and it also needs
        // iRSFlag 0; this path uses the upStkLineResPA statement with the same exclusion list.
        if (iType.intValue() == 0 &&
            iSelfPriceFlag.intValue() == 2 &&
            iRSFlag.intValue() == 0)//实时计价
        {

            if  (!("020".equals(cBillType) ||  
                    "022".equals(cBillType) ||  
                    "023".equals(cBillType) || 
                    "024".equals(cBillType) || 
                    "025".equals(cBillType) || 
                    "026".equals(cBillType) || 
                    "050".equals(cBillType)))   // 不在此范围内的单据更新子表（IA_Tmp_StockLine）实时计价数据
            {
                dbsvr.execute("business_a3scm_ia_iaTmpResKeeAcc.upStkLineResPA", new Object[]
                { cTimeStamp, cStkLineGUID });
            }

            /* 3.2 更新子表字段 */
            TmpCommonUtility.update(cStkLineGUID, BigDecimal.ZERO, BigDecimal.ZERO, false);
        }

        /*4.1 调整、解调整：清除调整单子表（IA_Tmp_AdjustLine）记账标志*/

        if (iType.intValue() == 1 && (cBillType.equalsIgnoreCase("092") || cBillType.equalsIgnoreCase("093")))
        {
            // Only for iType 1 with bill type 092 or 093 (case-insensitive): the adjustment line
            // is found by cJustGUID, not by cStkLineGUID.
            dbsvr.execute("business_a3scm_ia_iaTmpResKeeAcc.clearAdjLineAccFlag", new Object[]
            {
                cTimeStamp, cJustGUID
            });

            /*4.2 调整、解调整：清除调整单主表（IA_Tmp_Adjust）记账标志*/
            dbsvr.execute("business_a3scm_ia_iaTmpResKeeAcc.clearAdjAccFlag", new Object[]
            {
                cTimeStamp, cHeadGUID,  cHeadGUID
            });
        }

        /* 5.1 清空子表（IA_Tmp_StockLine）处理标志，更新条件为本表ID（cStkLineGUID）*/
        if (!(cBillType.equalsIgnoreCase("092") || cBillType.equalsIgnoreCase("093")))
        {
            // Runs for every bill type except 092 and 093, whatever iType is; a 092 or 093 bill
            // with an iType other than 1 therefore clears no flags in either table.
            dbsvr.execute("business_a3scm_ia_iaTmpResKeeAcc.clearStkLineAcctFlag", new Object[]
            {
                cTimeStamp, cStkLineGUID
            });

            /* 5.2 清空主表（IA_Tmp_Stock）处理标志 */
            dbsvr.execute("business_a3scm_ia_iaTmpResKeeAcc.clearStkAcctFlag", new Object[]
            {
                cTimeStamp, cHeadGUID
            });
        }

        /* 6.0 若是分单核算 (根据参数 iCalWay == 3进行判断)  */
        /*6.0.1 调整*/
        if (calWay.intValue() == 3)
        {
            /*调整：还原原入库单分单的金额与单价
             * 	        入库金额 = 原入库金额 - 本次调整金额（小于0时取0）
             * 	        入库单价 = 入库金额/入库数量
             * 		查询条件为：原单入库子表ID（cJustInId）*/
            if (iType.intValue() == 1 && cBillType.equalsIgnoreCase("092"))
            {
                //1.查出原单据的分单记录
                Map oppInAssist = dbsvr.queryFirstRow("business_a3scm_ia_iaTmpResKeeAccAsiss.getOppInAssistRemain", new Object[]
                { cJustInId });
                //找到了
                if (oppInAssist != null)
                {
                    // The first row from getOppInAssistRemain for the original inbound line is
                    // taken as its split record; only its amount and unit price are rewritten,
                    // while its quantity stays as read.
                    String asisGUID = oppInAssist.get("cGUID") == null ? "" : oppInAssist.get("cGUID").toString();
                    BigDecimal rQTY = new BigDecimal(oppInAssist.get("iInQTY") == null ? "0" : oppInAssist.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                    BigDecimal rAMT = new BigDecimal(oppInAssist.get("iInAMT") == null ? "0" : oppInAssist.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                    // The adjustment amount being reversed comes from the caller's iAMT; when
                    // absent it is 0, leaving the amount unchanged and only the price recomputed.
                    BigDecimal retAMT = new BigDecimal(param.get("iAMT") == null ? "0" : param.get("iAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                    rQTY = OutputFormatPlugin.getFmBdQTY(rQTY);
                    //金额 = 原入库金额 - 本次调整金额
                    rAMT = OutputFormatPlugin.getFmBdAMT(rAMT);
                    retAMT = OutputFormatPlugin.getFmBdAMT(retAMT);
                    // Example: a split amount of 100.00 and an adjustment of 30.00 give 70.00; an
                    // adjustment of 120.00 gives -20.00, which the check below clamps to 0.
                    rAMT = rAMT.subtract(retAMT);
                    if (OutputFormatPlugin.compare(rAMT, 0, "curr") < 0)
                    {
                        rAMT = BigDecimal.ZERO;
                    }
                    // The price stays 0 unless the split quantity is positive, which avoids
                    // dividing by zero; e.g. 70.00 over 7 gives 10.00. divide with only a rounding
                    // mode keeps rAMT's scale for the quotient.
                    BigDecimal rPrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                    //入库单价 = 入库金额/入库数量
                    if (OutputFormatPlugin.compare(rQTY, 0, "qty") > 0)
                    {
                        rPrice = rAMT.divide(rQTY, RoundingMode.HALF_UP);
                    }
                    rPrice = OutputFormatPlugin.getFmBdPrice(rPrice);
                    // Binds price, amount, a fresh nanoTime as a long (not a string like the
                    // stamps above) and the split row id.
                    dbsvr.execute("business_a3scm_ia_iaTmpResKeeAccAsiss.updataAssisOfAdj", new Object[]
                    {
                        rPrice,
                        rAMT,
                        System.nanoTime(),
                        asisGUID
                    });
                }
            }

            //入库分单：将对应入库单的分单数据并回本次分单，或删除本次分单
            else if (iType.intValue() == 0 && (iRSFlag.intValue() == 0 && iQTY != null && iQTY.doubleValue() > 0 || iRSFlag.intValue() == 1 && iQTY != null && iQTY.doubleValue() < 0))
            {
                // Chosen for iType 0 when iRSFlag is 0 with positive iQTY, or 1 with negative
                // iQTY; e.g. iRSFlag 1 with iQTY -5 lands here, while iRSFlag 1 with iQTY 5 takes
                // the outbound branch. An iQTY of 0 matches neither branch.
                List asisList = dbsvr.queryForList("business_a3scm_ia_iaTmpResKeeAccAsiss.getAssistList", new Object[]
                { cStkLineGUID });
                if (asisList != null && asisList.isEmpty() == false)
                {
                    BigDecimal qtys, amts;
                    //单据源分单
                    String cGUID_InAssis = "";
                    Map assistMap = null;
                    Map inMap = null;
                    String cInGUID = "";

                    String oppAsisGUID = "";
                    String curQTY = "";
                    String curAMT = "";
                    Integer i = null;

                    int len = asisList.size();
                    for (i = 0; i < len; i++)
                    {
                        assistMap = (Map) asisList.get(i);
                        if (assistMap != null)
                        {
                            // Each split row of this line is handled on its own: merged back into
                            // its inbound counterpart's figures, reset, or deleted, depending on
                            // whether a linked inbound id exists and that id has a split row.
                            cGUID_InAssis = assistMap.get("cGUID") == null ? "" : assistMap.get("cGUID").toString();
                            cInGUID = assistMap.get("cInGUID") == null ? "" : assistMap.get("cInGUID").toString(); //获取本次单据对应入库单ID
                            qtys = new BigDecimal(assistMap.get("iInQTY") == null ? "0" : assistMap.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                            amts = new BigDecimal(assistMap.get("iInAMT") == null ? "0" : assistMap.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                            qtys = OutputFormatPlugin.getFmBdQTY(qtys);
                            amts = OutputFormatPlugin.getFmBdAMT(amts);

                            //若有关联入库单子表ID
                            if (false == "".equalsIgnoreCase(cInGUID))
                            {
                                //查询对应入库单的分单数据
                                inMap = dbsvr.queryFirstRow("business_a3scm_ia_iaTmpResKeeAccAsiss.getOppInAssistRemain", new Object[]
                                { cInGUID });

                                // Example of the merge: this row holds 4 units and 40.00, the
                                // counterpart 6 units and 66.00; this row is rewritten to 10
                                // units, 106.00 and price 10.60, then the counterpart row is
                                // deleted.
                                if (inMap != null)
                                {
                                    //入库单分单ID
                                    oppAsisGUID = inMap.get("cGUID") == null ? "" : inMap.get("cGUID").toString();
                                    //分单数量
                                    curQTY = inMap.get("iInQTY") == null ? "0" : inMap.get("iInQTY").toString();
                                    //分单金额
                                    curAMT = inMap.get("iInAMT") == null ? "0" : inMap.get("iInAMT").toString();
                                    BigDecimal rQTY = new BigDecimal(curQTY).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                                    BigDecimal rAMT = new BigDecimal(curAMT).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                                    //转成格式化输出结果
                                    rQTY = OutputFormatPlugin.getFmBdQTY(rQTY);
                                    rAMT = OutputFormatPlugin.getFmBdAMT(rAMT);

                                    //本次分单数量 + 对应入库单的分单数量
                                    BigDecimal qtyAfter = qtys.add(rQTY);
                                    BigDecimal amtAfter = amts.add(rAMT);

                                    //转成格式化输出结果
                                    qtyAfter = OutputFormatPlugin.getFmBdQTY(qtyAfter);
                                    amtAfter = OutputFormatPlugin.getFmBdAMT(amtAfter);

                                    BigDecimal qtyAfterPrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                                    // abs lets a negative merged quantity still yield a price
                                    // (e.g. -10 units and -106.00 give 10.60); only a zero
                                    // quantity leaves the price at 0.
                                    if (OutputFormatPlugin.compare(qtyAfter.abs(), 0, "qty") > 0)
                                    {
                                        qtyAfterPrice = OutputFormatPlugin.getFmBdPrice(amtAfter.divide(qtyAfter, RoundingMode.HALF_UP));
                                    }

                                    //更新本次分单记录
                                    dbsvr.execute("business_a3scm_ia_iaTmpResKeeAccAsiss.addAssistIn", new Object[]
                                    {
                                        qtyAfter,
                                        qtyAfterPrice,
                                        amtAfter,
                                        cGUID_InAssis
                                    });

                                    //删除分单数据
                                    dbsvr.execute("business_a3scm_ia_iaTmpResKeeAccAsiss.delAssitLedger", new Object[]
                                    {
                                        oppAsisGUID
                                    });
                                }
                                else
                                {
                                    // A linked id with no split row found: this row is passed by
                                    // id alone to updateAssistIn, and no counterpart is deleted.
                                    dbsvr.execute("business_a3scm_ia_iaTmpResKeeAccAsiss.updateAssistIn", new Object[]
                                    { cGUID_InAssis });
                                }

                            }
                            else
                            {
                                // With no linked inbound id the line's own split row is deleted,
                                // using the same statement that removes counterparts above.
                                dbsvr.execute("business_a3scm_ia_iaTmpResKeeAccAsiss.delAssitLedger", new Object[]
                                { cGUID_InAssis });
                            }
                        }
                    }
                }
            }
            //出库分单：将对应出库单的分单数据并回本次分单，或删除本次分单
            else if (iType.intValue() == 0 && (iRSFlag.intValue() == 1 && iQTY != null && iQTY.doubleValue() > 0 || iRSFlag.intValue() == 0 && iQTY != null && iQTY.doubleValue() < 0))
            {
                //获取本次单据的分单数据进行编辑。
                List asisList = dbsvr.queryForList("business_a3scm_ia_iaTmpResKeeAccAsiss.getAssistList2", new Object[]
                { cStkLineGUID });
                // Mirrors the inbound branch but reads iOutQTY and iOutAMT, links through cOutGUID
                // and uses the "2" statements; row deletion shares delAssitLedger with the inbound
                // path.
                if (asisList != null && asisList.isEmpty() == false)
                {
                    BigDecimal qtys, amts;
                    //单据源分单
                    String cGUID_OutAssis = "";
                    Map assistMap = null;
                    Map inMap = null;
                    String cOutGUID = "";

                    String oppAsisGUID = "";
                    String curQTY = "";
                    String curAMT = "";
                    Integer i = null;

                    int len = asisList.size();
                    for (i = 0; i < len; i++)
                    {
                        assistMap = (Map) asisList.get(i);
                        if (assistMap != null)
                        {
                            cGUID_OutAssis = assistMap.get("cGUID") == null ? "" : assistMap.get("cGUID").toString();
                            //获取当前数据的对应的原单据对应的出库ID cOutGUID
                            cOutGUID = assistMap.get("cOutGUID") == null ? "" : assistMap.get("cOutGUID").toString(); //获取本次单据对应出库单ID
                            //当前分单数量
                            qtys = new BigDecimal(assistMap.get("iOutQTY") == null ? "0" : assistMap.get("iOutQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                            //当前分单金额
                            amts = new BigDecimal(assistMap.get("iOutAMT") == null ? "0" : assistMap.get("iOutAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);

                            qtys = OutputFormatPlugin.getFmBdQTY(qtys);
                            amts = OutputFormatPlugin.getFmBdAMT(amts);

                            //若有关联出库单子表ID
                            if (false == "".equalsIgnoreCase(cOutGUID))
                            {
                                //查询对应出库单的分单数据
                                inMap = dbsvr.queryFirstRow("business_a3scm_ia_iaTmpResKeeAccAsiss.getOppOutAssistRemain2", new Object[]
                                { cOutGUID });

                                // Same merge as the inbound case: e.g. this row 3 units and 30.00
                                // plus a counterpart 2 units and 24.00 give 5 units, 54.00 and
                                // price 10.80, after which the counterpart row is deleted.
                                if (inMap != null)
                                {
                                    //出库单分单ID
                                    oppAsisGUID = inMap.get("cGUID") == null ? "" : inMap.get("cGUID").toString();
                                    //出库单分单数量
                                    curQTY = inMap.get("iOutQTY") == null ? "0" : inMap.get("iOutQTY").toString();
                                    //出库分单金额
                                    curAMT = inMap.get("iOutAMT") == null ? "0" : inMap.get("iOutAMT").toString();

                                    //原单出库数量
                                    BigDecimal rQTY = new BigDecimal(curQTY).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                                    //原单出库金额
                                    BigDecimal rAMT = new BigDecimal(curAMT).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                                    //转成格式化输出结果
                                    rQTY = OutputFormatPlugin.getFmBdQTY(rQTY);
                                    rAMT = OutputFormatPlugin.getFmBdAMT(rAMT);

                                    //本次分单数量 + 对应出库单的分单数量
                                    BigDecimal qtyAfter = qtys.add(rQTY);
                                    BigDecimal amtAfter = amts.add(rAMT);

                                    //转成格式化输出结果
                                    qtyAfter = OutputFormatPlugin.getFmBdQTY(qtyAfter);
                                    amtAfter = OutputFormatPlugin.getFmBdAMT(amtAfter);

                                    BigDecimal qtyAfterPrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                                    // Quantities are compared by absolute value, so negative
                                    // merged outbound quantities are priced too; a zero total
                                    // keeps the price 0.
                                    if (OutputFormatPlugin.compare(qtyAfter.abs(), 0, "qty") > 0)
                                    {
                                        qtyAfterPrice = OutputFormatPlugin.getFmBdPrice(amtAfter.divide(qtyAfter, RoundingMode.HALF_UP));
                                    }

                                    //更新本次分单记录
                                    dbsvr.execute("business_a3scm_ia_iaTmpResKeeAccAsiss.addAssistOut2", new Object[]
                                    {
                                        qtyAfter,
                                        qtyAfterPrice,
                                        amtAfter,
                                        cGUID_OutAssis
                                    });

                                    //删除分单数据
                                    dbsvr.execute("business_a3scm_ia_iaTmpResKeeAccAsiss.delAssitLedger", new Object[]
                                    {
                                        oppAsisGUID
                                    });
                                }
                                else
                                {
                                    // Counterpart id present but no split row for it: only this
                                    // row's id is bound to updateAssistOut2.
                                    dbsvr.execute("business_a3scm_ia_iaTmpResKeeAccAsiss.updateAssistOut2", new Object[]
                                    { cGUID_OutAssis });
                                }

                            }
                            else
                            {
                                // No linked outbound id: this split row itself is deleted.
                                dbsvr.execute("business_a3scm_ia_iaTmpResKeeAccAsiss.delAssitLedger", new Object[]
                                { cGUID_OutAssis });
                            }
                        }
                    }
                }
            }
        }

        /*按仓库存货 对象插入或更新业务核算结存表（IA_Tmp_GeneralLedger） */
        Map inOrOutMap = dbsvr.queryFirstRow("business_a3scm_ia_iaTmpResKeeAccAsiss.getSubsidiary", new Object[]
        { cGUID });

        // The detail row is found by cGUID, the generated line id, not by cStkLineGUID; when none
        // exists the balance is left alone, but the delete below still runs.
        if (inOrOutMap != null)
        {
            // Must run before the delete that follows, because the detail figures it backs out
            // come from inOrOutMap, which was read from that row.
            this.updateGeneralLedger(inOrOutMap, constDataMap);
        }

        //更新完结存之后删除本次单据的明细账记录
        dbsvr.execute("business_a3scm_ia_iaTmpResKeeAccAsiss.delSubsidiary", new Object[]
        { cGUID });
    }

    /**
     * 处理存货存量结存表（允许为负状态存在）
     *
     * @param inOrOutMap
     * @param constData
     */
    private void updateGeneralLedger(Map inOrOutMap, Map constData)
    {
        /* 2.1 从明细记录中获取本次影响的金额与数量 */

        //本次入库数量
        BigDecimal inQTY = new BigDecimal(inOrOutMap.get("iInQTY") == null ? "0" : inOrOutMap.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        //本次出库数量
        BigDecimal outQTY = new BigDecimal(inOrOutMap.get("iOutQTY") == null ? "0" : inOrOutMap.get("iOutQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        //本次入库金额
        BigDecimal inAMT = new BigDecimal(inOrOutMap.get("iInAMT") == null ? "0" : inOrOutMap.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        //本次出库金额
        BigDecimal outAMT = new BigDecimal(inOrOutMap.get("iOutAMT") == null ? "0" : inOrOutMap.get("iOutAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);

        /*
         *  2.2 按仓库、物料获取结存数据（业务核算结存表 IA_Tmp_GeneralLedger）
            累计入库 = 累计入库 - 本次入库
            累计出库 = 累计出库 - 本次出库
            结存 = 结存 + 本次出库 - 本次入库
            结存单价 = 结存金额/结存数量
            cTimeStamp 时间戳 
         */
        Map geneMap = new HashMap();
        // Reverses one detail row's effect on the balance table. The balance row is looked up by
        // store and material ids alone, with no year or month; the HashMap created just above is
        // replaced by this result.
        geneMap = dbsvr.queryFirstRow("business_a3scm_iaTmpKeeAcc_generalLedger.getGenHisData", new Object[]
        { inOrOutMap.get("cStoreGUID"), inOrOutMap.get("cMatGUID") });

        // A null or empty result both fall to the insert branch, which starts every figure from
        // zero.
        if (geneMap != null && geneMap.size() > 0)
        {
            // Missing balance columns count as 0; every value is brought to the plugin's scale
            // before the subtraction.
            BigDecimal inQTY0 = new BigDecimal(geneMap.get("iInQTY") == null ? "0" : geneMap.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal inAMT0 = new BigDecimal(geneMap.get("iInAMT") == null ? "0" : geneMap.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal outQTY0 = new BigDecimal(geneMap.get("iOutQTY") == null ? "0" : geneMap.get("iOutQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal outAMT0 = new BigDecimal(geneMap.get("iOutAMT") == null ? "0" : geneMap.get("iOutAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);

            BigDecimal qty0 = new BigDecimal(geneMap.get("iQTY") == null ? "0" : geneMap.get("iQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal amt0 = new BigDecimal(geneMap.get("iAMT") == null ? "0" : geneMap.get("iAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal price0 = new BigDecimal(geneMap.get("iUnitPrice") == null ? "0" : geneMap.get("iUnitPrice").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);

            //转格式化输出
            inQTY0 = OutputFormatPlugin.getFmBdQTY(inQTY0);
            inAMT0 = OutputFormatPlugin.getFmBdAMT(inAMT0);
            //累计出库数量
            outQTY0 = OutputFormatPlugin.getFmBdQTY(outQTY0);
            //累计出库金额
            outAMT0 = OutputFormatPlugin.getFmBdAMT(outAMT0);
            //结存数量
            qty0 = OutputFormatPlugin.getFmBdQTY(qty0);

            amt0 = OutputFormatPlugin.getFmBdAMT(amt0);
            price0 = OutputFormatPlugin.getFmBdPrice(price0);

            //累计数量 - 原单数量 = 最终累计数量  累计金额 - 原单金额 = 最终累计金额
            BigDecimal qtyAfterInQTY = inQTY0.subtract(inQTY);
            // Example: cumulative in 80 and 800.00, balance 50 and 500.00, detail in 10 and 120.00
            // with no outbound; this gives cumulative in 70 and 680.00, balance 40 and 380.00,
            // price 9.50. A detail out of 5 and 50.00 would instead raise the balance to 55 and
            // 550.00.
            BigDecimal qtyAfterInAMT = inAMT0.subtract(inAMT);
            //累计出库数量 -原单出库数量
            BigDecimal qtyAfterOutQTY = outQTY0.subtract(outQTY);
            //累计出库金额 -原单出库金额
            BigDecimal qtyAfterOutAMT = outAMT0.subtract(outAMT);

            //最终结存数量 = 原结存数量 + 原单出库数量 - 原单入库数量
            BigDecimal qtyAfterQTY = qty0.add(outQTY).subtract(inQTY);
            //最终结存金额 = 原结存金额 + 原单出库金额 - 原单入库金额
            BigDecimal qtyAfterAMT = amt0.add(outAMT).subtract(inAMT);

            // The price stays 0 when the new balance quantity is zero; otherwise it takes the
            // amount's scale, and negative balances are priced too because the quantity is tested
            // by absolute value.
            BigDecimal qtyAfterPrice = BigDecimal.ZERO;
            //最终结存单价 = 最终结存金额 / 最终结存数量
            if (OutputFormatPlugin.compare(qtyAfterQTY.abs(), 0, "qty") > 0)
            {
                qtyAfterPrice = qtyAfterAMT.divide(qtyAfterQTY, RoundingMode.HALF_UP);
            }

            //累计入库数量 - 原单入库数量的差额
            qtyAfterInQTY = OutputFormatPlugin.getFmBdQTY(qtyAfterInQTY);
            qtyAfterInAMT = OutputFormatPlugin.getFmBdAMT(qtyAfterInAMT);
            //累计出库数量 -原单出库数量的差额
            qtyAfterOutQTY = OutputFormatPlugin.getFmBdQTY(qtyAfterOutQTY);
            qtyAfterOutAMT = OutputFormatPlugin.getFmBdAMT(qtyAfterOutAMT);
            //最终结存数量
            qtyAfterQTY = OutputFormatPlugin.getFmBdQTY(qtyAfterQTY);
            qtyAfterAMT = OutputFormatPlugin.getFmBdAMT(qtyAfterAMT);
            qtyAfterPrice = OutputFormatPlugin.getFmBdPrice(qtyAfterPrice);

            //进行结存数据回写
            Object[] datas = new Object[]
            {
                // 累计入库数量 = 累计入库数量 - 自表入库数量
                qtyAfterInQTY,
                //累计入库金额 = 累计入库金额 - 自表入库金额
                qtyAfterInAMT,
                //累计出库数量 = 累计出库数量 - 自表出库数量
                qtyAfterOutQTY,
                //累计出库金额 = 累计出库金额 - 自表出库金额
                qtyAfterOutAMT,
                //最终结存数量
                qtyAfterQTY,
                //结存金额
                qtyAfterAMT,
                //结存单价 = 结存金额 /  结存数量
                qtyAfterPrice,
                //cTimeStamp
                String.valueOf(System.nanoTime()),
            };
            //更新条件
            Object[] keys = new Object[]
            {
                geneMap.get("cGUID")
            };

            //调用cud 更新
            Crud crud = new Crud("IA_Tmp_GeneralLedger");
            // The column names and the datas array are matched by position, so the two must keep
            // the same order and count, eight entries each.
            crud.define("iInQTY;iInAMT;iOutQTY;iOutAMT;iQTY;iAMT;iUnitPrice;cTimeStamp", datas);
            // The update targets only the balance row found above, by its own cGUID.
            crud.defineCondition("cGUID", keys);
            Eso eso = crud.getUpdateEso();
            dbsvr.execute(eso);
        }
        else
        {
            // With no balance row the results are the detail figures negated; e.g. detail in 10
            // and 120.00 gives cumulative in -10 and -120.00, balance -10 and -120.00, price
            // 12.00.
            BigDecimal inQTY0 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal inAMT0 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal outQTY0 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal outAMT0 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);

            BigDecimal qty0 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal amt0 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal price0 = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);

            //转格式化输出
            inQTY0 = OutputFormatPlugin.getFmBdQTY(inQTY0);
            inAMT0 = OutputFormatPlugin.getFmBdAMT(inAMT0);
            //累计出库数量
            outQTY0 = OutputFormatPlugin.getFmBdQTY(outQTY0);
            //累计出库金额
            outAMT0 = OutputFormatPlugin.getFmBdAMT(outAMT0);
            //结存数量
            qty0 = OutputFormatPlugin.getFmBdQTY(qty0);

            amt0 = OutputFormatPlugin.getFmBdAMT(amt0);
            price0 = OutputFormatPlugin.getFmBdPrice(price0);

            //累计数量 - 原单数量 = 最终累计数量  累计金额 - 原单金额 = 最终累计金额
            BigDecimal qtyAfterInQTY = inQTY0.subtract(inQTY);
            BigDecimal qtyAfterInAMT = inAMT0.subtract(inAMT);
            //累计出库数量 -原单出库数量
            BigDecimal qtyAfterOutQTY = outQTY0.subtract(outQTY);
            //累计出库金额 -原单出库金额
            BigDecimal qtyAfterOutAMT = outAMT0.subtract(outAMT);

            //最终结存数量 = 原结存数量 + 原单出库数量 - 原单入库数量
            BigDecimal qtyAfterQTY = qty0.add(outQTY).subtract(inQTY);
            //最终结存金额 = 原结存金额 + 原单出库金额 - 原单入库金额
            BigDecimal qtyAfterAMT = amt0.add(outAMT).subtract(inAMT);

            BigDecimal qtyAfterPrice = BigDecimal.ZERO;
            //最终结存单价 = 最终结存金额 / 最终结存数量
            if (OutputFormatPlugin.compare(qtyAfterQTY.abs(), 0, "qty") > 0)
            {
                qtyAfterPrice = qtyAfterAMT.divide(qtyAfterQTY, RoundingMode.HALF_UP);
            }

            //累计入库数量 - 原单入库数量的差额
            qtyAfterInQTY = OutputFormatPlugin.getFmBdQTY(qtyAfterInQTY);
            qtyAfterInAMT = OutputFormatPlugin.getFmBdAMT(qtyAfterInAMT);
            //累计出库数量 -原单出库数量的差额
            qtyAfterOutQTY = OutputFormatPlugin.getFmBdQTY(qtyAfterOutQTY);
            qtyAfterOutAMT = OutputFormatPlugin.getFmBdAMT(qtyAfterOutAMT);
            //最终结存数量
            qtyAfterQTY = OutputFormatPlugin.getFmBdQTY(qtyAfterQTY);
            qtyAfterAMT = OutputFormatPlugin.getFmBdAMT(qtyAfterAMT);
            qtyAfterPrice = OutputFormatPlugin.getFmBdPrice(qtyAfterPrice);

            //没有结存数据时进行插入
            Object[] datas = new Object[]
            {
                // 结存表主键
                SimpleKey.getInstance().genKey(),
                //仓库ID
                inOrOutMap.get("cStoreGUID"),
                //物料ID
                inOrOutMap.get("cMatGUID"),
                //年
                constData.get("iYear"),
                //月份
                constData.get("iMonth"),
                //入库数量
                qtyAfterInQTY,
                //入库金额
                qtyAfterInAMT,
                //出库数量
                qtyAfterOutQTY,
                //出库金额
                qtyAfterOutAMT,
                //累计结存数量
                qtyAfterQTY,
                //累计结存金额
                qtyAfterAMT,
                //结存单价
                qtyAfterPrice,
                //存货组ID
                inOrOutMap.get("cStoreGroupGUID"),
                String.valueOf(System.nanoTime())
            };
            //insert的语句处理
            Crud crud = new Crud("IA_Tmp_GeneralLedger");
            // Fourteen columns, matched by position to the fourteen values above. The period
            // columns come from constDataMap, while the store group id is copied from the detail
            // row.
            crud.define("cGUID;cStoreGUID;cMatGUID;iYear;iMonth;iInQTY;iInAMT;iOutQTY;iOutAMT;iQTY;iAMT;iUnitPrice;cStoreGroupGUID;cTimeStamp", datas);
            Eso eso = crud.getInsertEso();
            dbsvr.execute(eso);

        }
    }

    /**
     * Returns cMatName when the original inbound line has no remaining split row, or its remaining
     * iInAMT is below the adjustment iAMT; returns an empty string otherwise. Example: remaining
     * 50.00 against 80.00 returns the name; 80.00 against 80.00 returns "". A blank cMatName makes
     * a failure look like a pass, and a null subMap throws NullPointerException.
     */
    public String checkAdjAssis(Map subMap)
    {
        String cJustInId = null == subMap.get("cJustInId") ? "" : subMap.get("cJustInId").toString();//原入库子表ID
        String matName = null == subMap.get("cMatName") ? "" : subMap.get("cMatName").toString();
        BigDecimal adjAMT = new BigDecimal(null == subMap.get("iAMT") ? "0" : subMap.get("iAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,
                RoundingMode.HALF_UP);
        adjAMT = OutputFormatPlugin.getFmBdAMT(adjAMT);
        // Uses its own getAssistRemain statement keyed by the original inbound line id, separate
        // from the lookup doIaResAcc uses.
        Map asisMap = dbsvr.queryFirstRow("business_a3scm_ia_iatmpResAdjCheck.getAssistRemain", new Object[]
        { cJustInId });

        if (asisMap != null)
        {
            BigDecimal remainInAmt = new BigDecimal(null == asisMap.get("iInAMT") ? "0" : asisMap.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,
                    RoundingMode.HALF_UP);
            remainInAmt = OutputFormatPlugin.getFmBdAMT(remainInAmt);
            // Only a strictly smaller remaining amount fails; an equal one passes.
            if (OutputFormatPlugin.compare(remainInAmt, adjAMT, "curr") < 0)
            {
                return matName;
            }
        }
        else
        {
            return matName;
        }

        return "";
    }
}
