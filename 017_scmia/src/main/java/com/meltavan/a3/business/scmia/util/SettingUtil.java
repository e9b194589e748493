/*
 * Limits a double to the range from -999999999999.0 to 999999999999.0 after passing it through
 * MathUtil.round, either with 7 or with the amount precision read from the U3_ST_AMTPrecision
 * preference. This bound is lower than OutputFormatPlugin's MAXDBVALID_STRING.
 */
package com.meltavan.a3.business.scmia.util;

import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.MathUtil;

import java.math.BigDecimal;

/**
 * 设置工具类
 */
public class SettingUtil
{

    /**
     * 
     * 限制数值（最大999,999,999,999.00）
     * 
     * @param value:数值
     */
    public static BigDecimal restrictMax(double value)
    {
        // The bound that applies is chosen by the sign of the original double, not of the rounded
        // value: 1e13 returns 999999999999.0 and -1e13 returns -999999999999.0.
        BigDecimal big = MathUtil.getBigDecimal(MathUtil.round(value, 7));
        BigDecimal big_max = new BigDecimal("999999999999.0");
        BigDecimal big_min = new BigDecimal("-999999999999.0");

        if (value >= 0)
        {
            // A value exactly at the bound takes the big_max path, which returns the same number.
            if (big.compareTo(big_max) == -1)
            {
                //小于最大值，是正数
                return big;
            }
            return big_max;
        }
        else
        {
            if (big.compareTo(big_min) == -1)
            {
                //小于最小值,负数
                return big_min;
            }
            return big;
        }
    }

    /**
     * 
     * 按金额精度舍入并限制数值（最大999,999,999,999.00）
     * 
     * @param value:数值
     */
    public static BigDecimal sumFormat(double value)
    {
        // A missing or non-integer precision preference makes parseInt throw, and the exception
        // leaves this method uncaught.
        BigDecimal big = MathUtil.getBigDecimal(MathUtil.round(value,
            Integer.parseInt(Prefer.get("U3_ST_AMTPrecision"))));
        BigDecimal big_max = new BigDecimal("999999999999.0");
        BigDecimal big_min = new BigDecimal("-999999999999.0");

        if (value >= 0)
        {
            //小于最大值，是正数
            if (big.compareTo(big_max) == -1)
            {
                return big;
            }
            return big_max;
        }
        else
        {
            //大于最小值,负数
            if (big.compareTo(big_min) == -1)
            {
                return big_min;
            }
            return big;
        }
    }
}
