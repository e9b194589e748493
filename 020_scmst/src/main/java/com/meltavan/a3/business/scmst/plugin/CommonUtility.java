/*
 * Switches a stock record line between a supplied value and the value it held before, keyed on the
 * line GUID. With taxToValue true, it saves the current figures into iTempPrice and iTempAMT and
 * writes the new ones; with false, it copies the saved figures back. The parent bill's type
 * decides which columns are touched. The listed types use the cost columns iUnitCost and iCost,
 * and every other type uses the price columns and also rewrites tax, total and tax price.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.MathUtil;

import java.math.BigDecimal;

/**
 * 通用的工具类
 * 
 * 
 */
public class CommonUtility {

    public static void update(String cGuid, BigDecimal iMUnitPrice, BigDecimal iAmount, boolean taxToValue) {

        DbSvr dbService = DbSvr.getDbService(null);

        // A line GUID with no row throws st_inout.lineNotExists before anything is updated.
        boolean isCHECK = dbService.isHasResult("select cGUID from ST_stkRecordLine where cGUID = ?", new Object[] { cGuid });
        if (!isCHECK) {
            throw new CodeException("st_inout.lineNotExists");
        }

        String cTemp = dbService.getStringResult("select s.cBillType from ST_StkRecord s inner join ST_StkRecordLine sl on s.cGUID=sl.cHeadGUID where sl.cGUID=?",
                new Object[] { cGuid });
        // A null bill type becomes empty text and so falls into the price-column branch.
        if (cTemp == null) {
            cTemp = "";
        } else {
            cTemp = cTemp.trim();
        }
        if ("020".equals(cTemp) || "022".equals(cTemp) || "025".equals(cTemp) || "026".equals(cTemp) || "050".equals(cTemp) || "023".equals(cTemp)
                || "024".equals(cTemp)) {
            if (taxToValue) {
                // Within one UPDATE the right-hand sides read the old row, so iTempPrice and
                // iTempAMT receive the cost values from before this statement.
                dbService
                        .update(
                                "update ST_StkRecordLine set iTempPrice=iUnitCost,iTempAMT=iCost, iUnitCost=?, iCost=? where cGUID=?",
                                new Object[] { iMUnitPrice, iAmount, cGuid });
                // 物品赠品单 进行重做处理
                if ("050".equals(cTemp)) {
                    dbService.update(
                            "update ST_StkRecordLine set iUnitPrice=?,iAMT=? where cGUID=? and iUnitPrice is null",
                            new Object[] { iMUnitPrice, iAmount, cGuid });
                }
            } else {
                // The restore copies iUnitCost and iCost back from the temp columns and recomputes
                // nothing.
                dbService.update("update ST_StkRecordLine set iUnitCost=iTempPrice,iCost=iTempAMT where cGUID=?", new Object[] { cGuid });
                // 物品赠品单 进行重做处理
                if ("050".equals(cTemp)) {
                    dbService.update("update ST_StkRecordLine set iUnitPrice=iTempPrice,iAMT=iTempAMT where cGUID=? and iUnitPrice!=0",
                            new Object[] { cGuid });
                }
            }

        } else {
            BigDecimal amount = null;
            BigDecimal tax = null;
            BigDecimal txamount = null;
            BigDecimal price = null;
            BigDecimal iQty = null;
            BigDecimal taxPrice = null;
            BigDecimal taxRate = null;
            if (taxToValue) {
                amount = iAmount;
                // Without a non-zero quantity the prices below are written as null.
                Number iTempQty = dbService.getNumberResult("select iQTY from ST_StkRecordLine where cGUID = ?", new Object[] { cGuid });
                if (iTempQty == null) {
                    iQty = null;
                } else {
                    iQty = new BigDecimal(iTempQty.doubleValue());
                }
                // iTaxRate is stored as a percentage, so the query divides it by 100. When it is
                // null, the U3_ST_TaxPrecision preference divided by 100 is used, and 0.17 is used
                // when that preference is absent; for example, a preference of "13" gives 0.13.
                Number iTempTaxPrice = dbService.getNumberResult("select iTaxRate/100 from ST_StkRecordLine where cGUID = ?", new Object[] { cGuid });
                if (iTempTaxPrice == null) {
                    taxRate = Prefer.get("U3_ST_TaxPrecision") == null ? BigDecimal.valueOf(0.17) : BigDecimal.valueOf(MathUtil.toBigDecimal(
                            Prefer.get("U3_ST_TaxPrecision")).doubleValue() / 100);
                } else {
                    taxRate = new BigDecimal(iTempTaxPrice.doubleValue());
                }
                // double 相乘,可能是后面很多无用的小数位
                tax = qtrkdStockBillConductor.restrictMax(amount.multiply(taxRate).doubleValue());


                // double 相加,可能是后面很多无用的小数位
                txamount = qtrkdStockBillConductor.restrictMax(amount.add(tax).doubleValue());
                // double 相除,可能是后面很多无用的小数位
                taxPrice = iQty == null || iQty.signum() == 0 ? null : qtrkdStockBillConductor.restrictMax(txamount.divide(iQty, 4).doubleValue());

                // price is the amount divided by quantity at scale 9 with rounding mode 4
                // (half-up); iMUnitPrice is not used in the division and only has to be non-null.
                // Example: amount 100, rate 0.17 and quantity 4 give tax 17, total 117, tax price
                // 117/4 and price 100/4 = 25, each passed through
                // qtrkdStockBillConductor.restrictMax.
                if (iMUnitPrice != null && iQty != null && iQty.signum() != 0) {

                    // double 相除,可能是后面很多无用的小数位
                    price = qtrkdStockBillConductor.restrictMax(amount.divide(iQty, 9, 4).doubleValue());

                } else {
                    price = null;
                }
                // The same statement saves the current iUnitPrice and iAMT into the temp columns
                // and writes the new values; iAMT receives the iAmount argument unchanged.
                dbService
                        .update(
                                "update ST_StkRecordLine set iTempPrice=iUnitPrice,iTempAMT=iAMT, iUnitPrice=?, iAMT=?, iTax=?, iTotal=?,iTaxPrice=?, iMUnitPrice=? where cGUID=?",
                                new Object[] { price, iAmount, tax, txamount, taxPrice, iMUnitPrice, cGuid });

            } else {
                Number iTempAmount = dbService.getNumberResult("select iAMT from ST_StkRecordLine where cGUID = ?", new Object[] { cGuid });
                if (iTempAmount == null) {
                    amount = null;
                } else {
                    amount = new BigDecimal(iTempAmount.doubleValue());
                }

                // When the line's current iAMT is null, the restore also sets iTax, iTotal,
                // iTaxPrice and iMUnitPrice to null; otherwise those four keep their values.
                if (amount != null) {
                    dbService.update("update ST_StkRecordLine set iUnitPrice=iTempPrice,iAMT=iTempAMT where cGUID=?", new Object[] { cGuid });
                } else {
                    dbService.update(
                            "update ST_StkRecordLine set iUnitPrice=iTempPrice,iAMT=iTempAMT, iTax=null, iTotal=null, iTaxPrice=null, iMUnitPrice=null where cGUID=?",
                            new Object[] { cGuid });
                }
            }
        }
    }
}
