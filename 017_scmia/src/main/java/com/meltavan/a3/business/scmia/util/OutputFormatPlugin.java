/*
 * Turns numbers and dates into display strings and into BigDecimals ready for the database. Each
 * numeric path converts its input with toBigDecimal and rounds HALF_UP to a precision. That
 * precision comes from getScale unless the caller passes one: amount and price precision are read
 * from the preferences, and quantity is fixed at BIGDECIMAL_SCALE. compare treats differences
 * smaller than one unit of that precision as equal. The BigDecimal and plain-string paths also pad
 * to BIGDECIMAL_SCALE and reject absolute values above MAXDBVALID_STRING with a CodeException that
 * reaches the caller, while their other failures give null; the display formatters fall back to
 * the input's toString instead.
 */
package com.meltavan.a3.business.scmia.util;

import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 用法描述 这是一个数值型数据输出格式的一个工具类
 * ******************************************************************************************
 * 设计描述 该类提供格式化输出的方法，对外封装内部的实现细节
 * *******************************************************************************************
 */

public class OutputFormatPlugin
{

    /**
     * 构造方法
     */
    public OutputFormatPlugin() {
        super();
    }
    // 最大的有效数值，用于判断是否是一个错误的数据即在该范围内的都被认为是可能的有效数据
    // 定义最大的有效数值
    public static int BIGDECIMAL_SCALE = 6;
    public static int MAXVALID_NUMBER = 1000000000;
    /**
     * Upper bound on the absolute value accepted by getFmBigDec and getFmStringWithScale; each
     * check parses it through toBigDecimal.
     */
    public static String MAXDBVALID_STRING = "999999999999.99";

    /**
     * 这个是把对应的Object按照指定的格式进行格式化，如果格式不支持或非法，就返回对象自己 的toString后的对象
     *
     * @param obj
     *            需要格式化的对象
     * @param format_type
     *            希望输出的格式，其中的值可以是curr,price,qty等，取得在本类中定义的各种特定的格式描述符号
     * @return 格式化后的值
     */
    public static String doFormat(Object obj, String format_type) {
        String obj_result = null;

        try {
            if (null == obj || (null == format_type) || (format_type.length() <= 0)
                    ) {
                return obj_result;
            }
            // indexOf matches any case-sensitive substring of "curr,price,qty", so "price,qty"
            // also takes this branch, while "CURR" falls past the date test and returns null;
            // getScale maps anything except the three names to -1.
            if ("curr,price,qty".indexOf(format_type) >= 0) {// 如果是数值型的
                BigDecimal obj_result_bd = toBigDecimal(obj);
                // Values equal to zero within the type's precision return null, so the caller gets
                // no text instead of 0; with amount precision 2, the input 0.004 gives null.
                if (0 == compare(obj, 0, format_type)) {
                    return obj_result;
                }
                // //////////////////////////////////////////////
                int obj_scale = getScale(format_type);

                // Rounding HALF_UP here, to the same scale the formatter is limited to, leaves the
                // formatter nothing of its own to round.
                obj_result_bd = obj_result_bd.setScale(obj_scale,
                        RoundingMode.HALF_UP);
                // getInstance() uses the default locale, so the grouping and decimal marks follow
                // the running JVM, unlike getFmStringWithScale, which fixes Locale.US.
                NumberFormat a = NumberFormat.getInstance();
                a.setGroupingUsed(true); // 这个方法是否使用当前格式的分组，为真显示成:2,000,000.56
                a.setMinimumFractionDigits(obj_scale);// 精度设置
                a.setMaximumFractionDigits(obj_scale);
                obj_result = a.format(obj_result_bd);
                // ///////////////////////////////////////////////
            } else if (format_type.equalsIgnoreCase("date")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // Strings longer than 10 characters keep only their first 10. Shorter strings
                // reach DateFormat.format, which accepts only Date or Number (Numbers are read as
                // epoch milliseconds), so for a short string the catch returns it unchanged.
                if (obj.getClass().getName().equals("java.lang.String")
                        && ((String) obj).length() > 10) {
                    obj_result  = ((String) obj).substring(0, 10);
                } else {
                    obj_result  = sdf.format(obj.getClass().cast(obj));
                }
            }
        } catch (Exception e) {
            // Any failure here, such as a non-integer precision preference or an object that is
            // not a date, yields the input's own text.
            obj_result = obj.toString();
        }
        return obj_result;
    }

    /**
     * 根据类型获取相应BigDecimal数值的格式化值. 此方法会先进行如下动作:
     * 1.根据format_type[A3配置(例如U3_ST_AMTPrecision),curr,price,qty]进行
     * 截位 2.设置小数点为BIGDECIMAL_SCALE
     *
     * @param obj
     *            Object 需要处理的数据对象.请不小心使用NaN,Infinity等非法Double型数据
     * @param format_type
     *            String 格式选择参数.
     * @return BigDecimal
     */
    public static BigDecimal getFmBigDec(Object obj, String format_type) {
        BigDecimal obj_result_bd = null;
        // 异常时需要抛出！--> obj_result_bd
        try {
            if ((obj == null) || (format_type == null) || (format_type.length() <= 0)) {
                return obj_result_bd;
            }
            if ("curr,price,qty".indexOf(format_type) >= 0) {
    
                obj_result_bd = toBigDecimal(obj);
                // A near-zero value becomes BigDecimal.ZERO, whose scale is 0, not
                // BIGDECIMAL_SCALE as on the other path.
                if (0 == compare(obj, 0, format_type)) {
                    obj_result_bd = BigDecimal.ZERO;
                } else {
                    // 1.根据A3配置的精度设定调整精度
                    int scale = getScale(format_type);
                    // The value is rounded twice: first to the configured precision, then padded
                    // to BIGDECIMAL_SCALE. With amount precision 2, 12.3456 becomes 12.35 and then
                    // 12.350000.
                    obj_result_bd = obj_result_bd.setScale(scale,
                            RoundingMode.HALF_UP);
                    // 2.与数据库的原则保持一致
                    obj_result_bd = obj_result_bd.setScale(BIGDECIMAL_SCALE,
                            RoundingMode.HALF_UP);
                    // ////////////////////////////////////////////////////////////////
                    if (!"price".equalsIgnoreCase(format_type) && !"qty".equalsIgnoreCase(format_type)
                            && compare(obj_result_bd.abs(), MAXDBVALID_STRING, "curr") > 0) {
                        throw new CodeException(
                                "business_a3scm_ia_util.tooBigNumber",
                                new String[] { "金额" });
                    }
                    if ("price".equalsIgnoreCase(format_type)
                            && compare(obj_result_bd.abs(), MAXDBVALID_STRING, "price") > 0) {
                        throw new CodeException(
                                "business_a3scm_ia_util.tooBigNumber",
                                new String[] { "单价" });
                    }
                    if ("qty".equalsIgnoreCase(format_type)
                            && compare(obj_result_bd.abs(), MAXDBVALID_STRING, "qty") > 0) {
                        throw new CodeException(
                                "business_a3scm_ia_util.tooBigNumber",
                                new String[] { "数量" });
                    }
                }
            }
        } catch (Exception e) {
            // Only the limit violation reaches the caller; other failures, such as an unparseable
            // precision preference, make the method return null.
            if (e instanceof CodeException) {
                // 如果jsp需要捕获这个异常！
                throw (CodeException) e;
            }
            obj_result_bd = null;// 异常!!
        }
        return obj_result_bd;
    }

    /**
     * 获得指定小数位的字符串型数字
     *
     * @param obj
     *            Object 处理对象 请不小心使用NaN,Infinity等非法Double型数据
     * @param scale
     *            int 小数位设置
     * @return String 小数点位数不变
     */
    public static String getFmStringWithScale(Object obj, int scale) {
        String result_str_ret = null;
        BigDecimal result_bd = null;
        try {
            // A negative scale returns null rather than letting setScale round to tens or above.
            if ((obj == null) || (scale < 0)) {
                return result_str_ret;
            }
            // 1.根据指定的精度调整精度(仅用于显示)
            result_bd = toBigDecimal(obj).setScale(scale, RoundingMode.HALF_UP);
            //
            NumberFormat a = NumberFormat.getInstance(Locale.US);
            // Locale.US fixes ',' as the grouping mark and '.' as the decimal mark, which the
            // comma stripping and reparsing below depend on.
            a.setGroupingUsed(true); // 这个方法是否使用当前格式的分组，为真显示成:2,000,000.56
            a.setMinimumFractionDigits(scale);// 精度设置
            a.setMaximumFractionDigits(scale);
            // NOTE:此处精度控制是有效的！
            result_str_ret=a.format(result_bd);
            // Example: 1234567.891 with scale 2 becomes "1,234,567.89" and then "1234567.89",
            // which is both the returned text and the input to the limit checks.
            result_str_ret = result_str_ret.replace(",", "");
            // The reparsed value is used only for the limit checks; the returned string keeps
            // exactly scale decimals, not BIGDECIMAL_SCALE.
            BigDecimal obj_result_bd = new BigDecimal(result_str_ret);

            // 2.与数据库的原则保持一致
            obj_result_bd = obj_result_bd.setScale(BIGDECIMAL_SCALE,
                    RoundingMode.HALF_UP);
            // ////////////////////////////////////////////////////////////////
            if (compare(obj_result_bd.abs(), MAXDBVALID_STRING, "curr") > 0) {
                throw new CodeException(
                        "business_a3scm_ia_util.tooBigNumber",
                        new String[] { "金额" });
            }
            // All three checks run whatever the value stands for, each with its own type's
            // tolerance, so the first one that fires decides the label in the message.
            if (compare(obj_result_bd.abs(), MAXDBVALID_STRING, "price") > 0) {
                throw new CodeException(
                        "business_a3scm_ia_util.tooBigNumber",
                        new String[] { "单价" });
            }
            if (compare(obj_result_bd.abs(), MAXDBVALID_STRING, "qty") > 0) {
                throw new CodeException(
                        "business_a3scm_ia_util.tooBigNumber",
                        new String[] { "数量" });
            }
            // //////////////////////////////////////////////////////////////
        } catch (Exception e) {
            // As in getFmBigDec, only CodeException propagates; any other exception turns the
            // result into null.
            if (e instanceof CodeException) {
                // 如果jsp需要捕获这个异常！
                throw (CodeException) e;
            }
            result_str_ret = null;// 异常!!
        }
        return result_str_ret;
    }

    /**
     * 此函数根据A3标准配置,先初始化好本对象用金额格式Curr. 将取得的结果BigDecimal中设置为BIGDECIMAL_SCALE位小数点.
     *
     * @param obj
     *            一个带有格式的对象
     * @return BigDecimal型的金额格式1.根据A3配置的精度设定调整精度 2.与数据库的原则保持一致
     */
    public static BigDecimal getFmBdAMT(Object obj) {
        return getFmBigDec(obj, "curr");
    }

    /**
     * 此函数根据A3标准配置,先初始化好本对象用金额格式Price. 将取得的结果BigDecimal中设置为BIGDECIMAL_SCALE位小数点.
     *
     * @param obj
     *            一个带有格式的对象
     * @return BigDecimal 型的金额格式1.根据A3配置的精度设定调整精度 2.与数据库的原则保持一致
     */
    public static BigDecimal getFmBdPrice(Object obj) {
        return getFmBigDec(obj, "price");
    }

    /**
     * 此函数根据A3标准配置，先初始化好本对象用金额格式QTY.
     * 将取得的结果BigDecimal中设置为BIGDECIMAL_SCALE位小数点.
     *
     * @param obj
     *            一个带有格式的对象
     * @return BigDecimal型的金额格式1.根据A3配置的精度设定调整精度 2.与数据库的原则保持一致
     */
    public static BigDecimal getFmBdQTY(Object obj) {
        return getFmBigDec(obj, "qty");
    }

    /**
     * ******************************************************************************
     * 这个是把对应的Object按照指定的格式进行格式化，如果格式不支持或非法，就返回对象自己 的toString后的对象
     * 另外0都是转换为0输出
     *
     * @param obj
     *            需要格式化的对象
     * @param format_type
     *            希望输出的格式，其中的值可以是curr,price,qty等，取得在本类中定义的各种特定的格式描述符号
     * @return 格式化后的值
     */
    public static String doFormatWithZero(Object obj, String format_type) {
        String obj_result = null;

        try {
            if (null == obj || (null == format_type) || (format_type.length() <= 0)
                    ) {
                return obj_result;
            }
            if ("curr,price,qty".indexOf(format_type) >= 0) {// 如果是数值型的
                // Same steps as doFormat but without the zero test, so 0 with amount precision 2
                // gives "0.00" in the default locale instead of null.
                BigDecimal obj_result_bd = toBigDecimal(obj);
                // //////////////////////////////////////////////
                int obj_scale = getScale(format_type);

                obj_result_bd = obj_result_bd.setScale(obj_scale,
                        RoundingMode.HALF_UP);
                NumberFormat a = NumberFormat.getInstance();
                a.setGroupingUsed(true); // 这个方法是否使用当前格式的分组，为真显示成:2,000,000.56
                a.setMinimumFractionDigits(obj_scale);// 精度设置
                a.setMaximumFractionDigits(obj_scale);
                obj_result = a.format(obj_result_bd);
                // ///////////////////////////////////////////////
            } else if (format_type.equalsIgnoreCase("date")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                if (obj.getClass().getName().equals("java.lang.String")
                        && ((String) obj).length() > 10) {
                    obj_result = ((String) obj).substring(0, 10);
                } else {
                    obj_result = sdf.format(obj.getClass().cast(obj));
                }
            }
        } catch (Exception e) {
            obj_result = obj.toString();
        }
        return obj_result;
    }

    /**
     * 比较两个对象的大小
     *
     * @param obj1
     *            必须是Integer,Double,BigDecimal,String类型以内的值,默认先格式化为BigDecimal
     * @param obj2
     *            必须是Integer,Double,BigDecimal,String类型以内的值,默认先格式化为BigDecimal
     * @param format_type
     *            "curr,price,qty"
     * @return
     *         如果根据format_type得到的精度为非负数,当差值绝对值<1E-精度,返回0;当差值<=-1E-精度,
     *         返回-1,其他情况返回1.
     *         精度为负数时:差值=0,返回0,差值<0,返回-1,其他情况返回1.
     *         format_type为空时返回1.
     */
    public static int compare(Object obj1, Object obj2, String format_type) {
        int result = 1;
        // The null rules come before the format check: null sorts below any value and two nulls
        // are equal.
        if ((obj1 == null) && (obj2 != null)) {
            return -1;
        }
        if ((obj1 != null) && (obj2 == null)) {
            return 1;
        }
        if ((obj1 == null) && (obj2 == null)) {
            return 0;
        }
        // Without a format the method reports 1 even for identical values.
        if (format_type == null || (format_type.length() <= 0)) {
            return result;
        }

        // toBigDecimal turns unsupported or unparseable inputs into zero, so they compare as zero
        // rather than failing.
        BigDecimal obj1_bd = toBigDecimal(obj1);
        BigDecimal obj2_bd = toBigDecimal(obj2);
        int scale = Math.max(obj1_bd.scale(), obj2_bd.scale());
        obj1_bd.setScale(scale);
        obj2_bd.setScale(scale);

        // The difference is taken from fresh conversions at their natural scales.
        BigDecimal dif = toBigDecimal(obj1)
                .subtract(toBigDecimal(obj2));
        // 开始比较
        int scale_a3_by_format_type = getScale(format_type);

        // A negative precision (any format other than curr, price or qty) gives the exact sign of
        // the difference with no tolerance.
        if (0 > scale_a3_by_format_type) {
            return dif.compareTo(BigDecimal.ZERO);
        }
        // min100 is one unit of the precision. new BigDecimal(0.1) is slightly above one tenth, so
        // its power is cut with ROUND_DOWN to exactly 10^-scale: scale 2 gives 0.01 and scale 0
        // gives 1.
        BigDecimal min100 = (new BigDecimal(0.1)).pow(scale_a3_by_format_type)
                .setScale(scale_a3_by_format_type, BigDecimal.ROUND_DOWN);
        // With a unit of 0.01: 1.234 against 1.229 gives a difference of 0.005 and returns 0; 1.20
        // against 1.25 gives -0.05 and returns -1; a difference of exactly 0.01 returns 1.
        if (dif.abs().compareTo(min100) < 0) {
            return 0;
        } else {
            if (dif.compareTo(min100.negate()) <= 0) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * 根据给出的数据对象,转换为BigDecimal型.支持String,Double,Integer,Long型,其他类型按BigDecimal处理.
     *
     * @param obj
     * @return
     */
    public static BigDecimal toBigDecimal(Object obj) {
        // The zero default at BIGDECIMAL_SCALE is returned for null input (the getClass call
        // throws and is caught), for non-numeric strings, for NaN or infinite Doubles, and for any
        // type the cast below rejects.
        BigDecimal obj_bd = (new BigDecimal(0))
                .setScale(BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        try {
            if (obj.getClass().getName().equals("java.lang.String")) {
                obj_bd = new BigDecimal((String) obj);
            } else if (obj.getClass().getName().equals("java.lang.Double")) {
                // BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 stays 0.1
                // rather than its long binary expansion.
                obj_bd = BigDecimal.valueOf((Double) obj);
            } else if (obj.getClass().getName().equals("java.lang.Integer")) {
                obj_bd = new BigDecimal((Integer) obj);
            } else if (obj.getClass().getName().equals("java.lang.Long")) {
                obj_bd = new BigDecimal((Long) obj);
            } else {
                // A BigDecimal comes back as the same instance with its own scale; Integer and
                // Long get scale 0.
                obj_bd = (BigDecimal) obj;
            }
        } catch (Exception e) {
            // 异常本函数都返回obj_bd=0;
        }
        return obj_bd;
    }

    /**
     * @param format_type
     *            "curr,price,qty"
     * @return 获取到对应的类型的精度设置的值 -1:没有精度设定直接提交原值 其他:按照这个精度设定就行了
     */
    public static int getScale(String format_type) {
        // A null format_type throws. A missing or non-integer precision preference throws
        // NumberFormatException to the caller. Formats other than the three names get -1.
        int scale_a3_by_format_type = -1;

        if (format_type.equalsIgnoreCase("curr")) {
            scale_a3_by_format_type = Integer.parseInt(
                    Prefer.get("U3_ST_AMTPrecision"));
        } else if (format_type.equalsIgnoreCase("price")) {
            scale_a3_by_format_type = Integer.parseInt(
                    Prefer.get("U3_ST_PricePrecision"));
        } else if (format_type.equalsIgnoreCase("qty")) {
            scale_a3_by_format_type = BIGDECIMAL_SCALE;
        }

        return scale_a3_by_format_type;
    }

    /**
     * 从Prefer中得到对应的A3配置中的值,如现在还没启用的参数，就返回空
     *
     * @param prefer_name
     * @return
     */
    public static String getPreferValue(String prefer_name) {
        String result = null;
        try {
            // Any exception from Prefer.get is swallowed, so an unavailable preference gives null.
            result = Prefer.get(prefer_name);
        } catch (Exception e) {
            // A3还没有这个参数启用
        }

        return result;
    }

}
