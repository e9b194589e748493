/*
 * Static helpers that turn amounts (curr), prices (price) and quantities (qty) into display
 * strings or rounded BigDecimal values. Each type's number of decimals comes from getScale: curr
 * and price read it from preferences on every call, and qty always uses six. doFormat and
 * doFormatWithZero build grouped display text and fall back to value.toString() on any error.
 * getFmBigDec and getFmStringWithScale round the value, then throw CodeException when its absolute
 * value exceeds MAXDBVALID_STRING. compare treats two values as equal when they differ by less
 * than one unit of the type's precision, and several of the formatters use it for their zero test.
 */
package com.meltavan.a3.business.priceset.plugin;

import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * @功能: 金额、数量、单价显示格式
 */
public class OutputFormatPlugin {
	
	/** 显示精度 */
	public static int BIGDECIMAL_SCALE = 6;
	/** 金额、单价、数量最大有效值 */
	public static int MAXVALID_NUMBER = 1000000000;
	
	/**
	 * Upper bound on the absolute value of a rounded result; it is parsed through toBigDecimal
	 * whenever compare uses it.
	 */
	public static String MAXDBVALID_STRING = "999999999999.99";
	
    /**
     * @功能：获取显示字符串
     * @用法：1.直接用于显示；2.用于填写报表文件
     * 
     * @param value - 要格式化的数字
     * @param formType - 格式化类型:price(单价格式),curr(金额格式),qty(数量格式)
     * 
     * @return 格式化后的字符串
     */
    public static String doFormat(Object value, String formType) {
        String str = null;
        if( value != null && formType != null && formType.length() > 0 ){
            try {
            	// A case-sensitive substring test against the comma list, so "CURR" skips this
            	// branch even though getScale would accept it.
            	if( "curr,price,qty".indexOf(formType) >= 0 ) {
            		// Strict conversion: an unparsable string or an unsupported type throws here,
            		// and the catch below returns value.toString() instead.
            		BigDecimal bs = toBigDecimalStrict(value);
            		// Values within one precision unit of zero give null. For example, with price
            		// precision 2, 0.004 returns null, while 0.01 is formatted.
            		if( compare(value,0,formType) == 0 )
            			return str;
            		// No rounding mode is set, so the format's default applies (half-even for the
            		// JDK DecimalFormat). Output follows the default locale: with curr precision
            		// 2, 1234567.891 becomes "1,234,567.89" in an English locale.
            		NumberFormat format = NumberFormat.getInstance();
            		format.setGroupingUsed(true);
            		format.setMinimumFractionDigits(getScale(formType));
            		format.setMaximumFractionDigits(getScale(formType));
            		str = format.format(bs);
            	} else if( formType.equalsIgnoreCase("date") ) {
            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            		// A string longer than ten characters keeps only its first ten. A shorter
            		// string reaches SimpleDateFormat.format, which throws for a String, so the
            		// catch returns it unchanged.
            		if ( value.getClass().getName().equals("java.lang.String") && ((String) value).length() > 10)
            			str = ((String) value).substring(0, 10);
            		else
            			str = sdf.format(value.getClass().cast(value));
            	}
            } catch( Exception e ){
                // Any failure, including a bad preference value in getScale, shows the raw value.
                str = value.toString();
            }
        }
        // Null for null or empty input, for near-zero numbers and for unrecognised types.
        return str;
    }
    
    /**
     * @功能：获取格式化后的 BigDecimal
     * 
     * @param value - 要格式化的数字
     * @param formType - 格式化类型:price(单价格式),curr(金额格式),qty(数量格式)
     * 
     * @return 格式化后的 BigDecimal
     */
    public static BigDecimal getFmBigDec(Object value, String formType) {
    	BigDecimal bsValue = null;
        if( value != null && formType != null && formType.length() > 0 ){
            try {
            	if( "curr,price,qty".indexOf(formType) < 0 )
            		return bsValue;
        		// Lenient conversion: an unparsable or unsupported input becomes 0.000000 and is
        		// not rejected.
        		BigDecimal bs = toBigDecimal(value);
        		// Returns BigDecimal.ZERO with scale 0, not the scale-six form that other values
        		// get.
        		if( compare(value,0,formType) == 0 )
        			return BigDecimal.ZERO;
        		NumberFormat format = NumberFormat.getInstance();
        		format.setGroupingUsed(true);
        		format.setMinimumFractionDigits(getScale(formType));
        		format.setMaximumFractionDigits(getScale(formType));
        		format.setRoundingMode(RoundingMode.HALF_UP);
        		// Rounding to the type's precision happens here, half-up. Stripping ','
        		// assumes the default locale groups with ',' and uses '.'
        		// for decimals; otherwise parsing throws and null is returned.
        		String sbValue = format.format(bs);
        		// 去掉逗号
        		sbValue = sbValue.replace(",", "");
        		// Pads to six decimals. With curr precision 2, 12.345 becomes "12.35" and then
        		// 12.350000. A precision above six would be rounded again here, half-up.
        		bsValue = new BigDecimal(sbValue).setScale(BIGDECIMAL_SCALE,
						BigDecimal.ROUND_HALF_UP);
				
				// Only the check matching formType applies, so the label names the field being
				// formatted.
				if( formType.equals("curr") && compare(bsValue.abs(), MAXDBVALID_STRING,"curr") > 0 )
					throw new CodeException("business_a3scm_ia_util.tooBigNumber",new String[] {"金额"});
				if( formType.equals("price") && compare(bsValue.abs(), MAXDBVALID_STRING,"price") > 0 )
					throw new CodeException("business_a3scm_ia_util.tooBigNumber",new String[] {"单价"});
            	if( formType.equals("qty") && compare(bsValue.abs(), MAXDBVALID_STRING,"qty") > 0 )
					throw new CodeException("business_a3scm_ia_util.tooBigNumber",new String[] {"数量"});
            } catch( Exception e ){
            	// Only the oversize error reaches the caller; every other exception becomes a null
            	// result.
            	if( e instanceof CodeException ) throw (CodeException)e;
            	bsValue = null;
            }
        }
        // Null, BigDecimal.ZERO or a scale-six value.
        return bsValue;
    }
    
    /**
     * @功能：获取格式化后的 String
     * 
     * @param value - 要格式化的数字
     * @param scale - 小数位数
     * 
     * @return 格式化后的字符串（不含千分位逗号）
     */
    public static String getFmStringWithScale(Object value, int scale) {
        String sbValue = null;
        // A negative scale returns null.
        if( value != null && scale >= 0 ){
            try {
        		// Unconvertible input silently becomes zero.
        		BigDecimal bs = toBigDecimal(value);
        		NumberFormat format = NumberFormat.getInstance();
        		format.setGroupingUsed(true);
        		format.setMinimumFractionDigits(scale);
        		format.setMaximumFractionDigits(scale);
        		// No rounding mode is set, so rounding follows the format's default, unlike
        		// getFmBigDec, which uses half-up.
        		sbValue = format.format(bs);
        		// 去掉逗号，并返回 String
        		sbValue = sbValue.replace(",", "");
				// This value is used only for the range checks; the method returns sbValue with
				// exactly scale decimals.
				BigDecimal bsValue = new BigDecimal(sbValue).setScale(
						BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP);
				// All three checks test the same bound, in curr, price, qty order, each with its
				// own tolerance. The label comes from the first check whose unit the excess
				// reaches.
				if (compare(bsValue.abs(), MAXDBVALID_STRING, "curr") > 0)
					throw new CodeException("business_a3scm_ia_util.tooBigNumber",
							new String[] { "金额" });
				if (compare(bsValue.abs(), MAXDBVALID_STRING, "price") > 0)
					throw new CodeException("business_a3scm_ia_util.tooBigNumber",
							new String[] { "单价" });
				if (compare(bsValue.abs(), MAXDBVALID_STRING, "qty") > 0)
					throw new CodeException("business_a3scm_ia_util.tooBigNumber",
							new String[] { "数量" });
			} catch (Exception e) {
				if (e instanceof CodeException)
					throw (CodeException) e;
				sbValue = null;
			}
		}
		// Ungrouped text, e.g. 1234.5 with scale 2 gives "1234.50".
		return sbValue;
    }
    
    /**
     * @功能：获取无格式格式化 BigDecimal 数值（金额）
     * 
     * @param value - 要格式化的数字
     * 
     * @return 格式化后的 BigDecimal
     */
    public static BigDecimal getFmBdAMT(Object value) {
    	// Returns null, zero or a rounded amount, and throws for oversized amounts, as getFmBigDec
    	// does.
    	return getFmBigDec(value, "curr");
    }
    
    /**
     * @功能：获取无格式格式化 BigDecimal 数值（单价）
     * 
     * @param value - 要格式化的数字
     * 
     * @return 格式化后的 BigDecimal
     */
    public static BigDecimal getFmBdPrice(Object value) {
    	// Rounded to the U3_ST_PricePrecision preference.
    	return getFmBigDec(value, "price");
    }
    
    /**
     * @功能：获取无格式格式化 BigDecimal 数值（数量）
     * 
     * @param value - 要格式化的数字
     * 
     * @return 格式化后的 BigDecimal
     */
    public static BigDecimal getFmBdQTY(Object value) {
    	// Rounded to six decimals.
    	return getFmBigDec(value, "qty");
    }
    
    /**
     * @功能：获取显示字符串
     * 
     * 前台需要“经过格式化”的值，当无格式时变量为空，显示为"0"
     * 用法：直接用于显示时
     * 
     * @param value - 要格式化的数字
     * @param formType - 格式化类型:price(单价格式),curr(金额格式),qty(数量格式)
     * 
     * @return 格式化后的字符串
     */
    public static String doFormatWithZero(Object value, String formType) {
        // Same as doFormat except that values near zero are formatted rather than returned as
        // null, so zero shows as "0.00" at precision 2.
        String str = null;
        if( value != null && formType != null && formType.length() > 0 ){
            try {
            	if( "curr,price,qty".indexOf(formType) >= 0 ) {
            		// Errors fall through to the raw toString below.
            		BigDecimal bs = toBigDecimalStrict(value);
            		NumberFormat format = NumberFormat.getInstance();
            		format.setGroupingUsed(true);
            		format.setMinimumFractionDigits(getScale(formType));
            		format.setMaximumFractionDigits(getScale(formType));
            		str = format.format(bs);
            	} else if( formType.equalsIgnoreCase("date") ) {
            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            		if ( value.getClass().getName().equals("java.lang.String") && ((String) value).length() > 10)
            			str = ((String) value).substring(0, 10);
            		else
            			str = sdf.format(value.getClass().cast(value));
            	}
            } catch( Exception e ){
                // Raw value on any failure.
                str = value.toString();
            }
        }
        // Null only for null or empty arguments, or an unrecognised type.
        return str;
    }
    
    /**
     * @功能：比较两个数值类型数据(金额、单价、数量)的是否相等
     * @描述：按以数值类型数据的有效位
     * 
     * @param x - 第一个比较值
     * @param y - 第二个比较值
     * @param compType - 比较类型:price(单价),curr(金额),qty(数量),null(精确比较)
     * 
     * @return 0(相等), -1(x < y), 1(x > y)
     */
    public static int compare(Object x, Object y, String compType) {
        // Default result; kept only when the difference is at least one unit above zero.
        int z = 1;
        // A null sorts below any value, and two nulls are equal.
        if( x == null && y != null )
            return -1;
        else if( x != null && y == null )
            return 1;
        else if( x == null && y == null )
            return 0;
        
        // With no compType, the values compare exactly.
        if( compType == null || compType.length() == 0 ) {
            // compareTo ignores scale, so 1.0 and 1.00 give 0. Unconvertible inputs compare as
            // zero.
            return toBigDecimal(x).compareTo(toBigDecimal(y));
        } else {
        	
        	BigDecimal x2 = toBigDecimal(x);
        	BigDecimal y2 = toBigDecimal(y);
        	int maxScale = Math.max(x2.scale(), y2.scale());
        	x2.setScale(maxScale);
        	y2.setScale(maxScale);
        	
    		BigDecimal t1 = toBigDecimal(x).subtract(toBigDecimal(y));
    		// An unrecognised compType gives -1, which selects the exact sign test.
    		int iScale = getScale(compType);
    		if ( iScale >= 0 ) {
    			// 差值小于该精度的最小单位时视为相等
    			BigDecimal epsilon = new BigDecimal(0.1).pow(iScale).setScale(iScale, BigDecimal.ROUND_DOWN);
    			// The epsilon is 10^-iScale, because ROUND_DOWN cuts off the binary tail of new
    			// BigDecimal(0.1). At scale 2: 1.004 vs 1 gives 0, 0.99 vs 1 gives -1 (since -0.01
    			// <= -0.01), and 1.01 vs 1 gives 1.
    			if (t1.abs().compareTo(epsilon) < 0 ) 
    				z = 0;
    			else if (t1.compareTo(epsilon.negate()) <= 0)
    				z = -1;
    			else
    				z = 1;
    		} else
    			z = t1.compareTo(BigDecimal.ZERO);
        }
        // Always -1, 0 or 1.
        return z;
    }
    
    /**
     * @功能：将一个数据类型转换为 BigDecimal 类型，并格式化显示精度
     * 
     * @param Obj - 对象
     * @return BigDecimal
     */
    public static BigDecimal toBigDecimal(Object Obj) {
    	// The fallback result for any failure: zero with scale six.
    	BigDecimal bs = new BigDecimal(0).setScale(BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP);
    	try {
    		// Exact class-name checks. Other types are cast to BigDecimal, and every exception is
    		// swallowed, including null input, bad strings and failed casts. A Double keeps its
    		// exact binary value, so 0.1 carries many trailing digits.
    		if ( Obj.getClass().getName().equals("java.lang.String") )
    			bs = new BigDecimal((String)Obj);
    		else if ( Obj.getClass().getName().equals("java.lang.Double") )
    			bs = new BigDecimal(((Double)Obj).doubleValue());
    		else if ( Obj.getClass().getName().equals("java.lang.Integer") )
    			bs = new BigDecimal(((Integer)Obj).intValue());
    		else if ( Obj.getClass().getName().equals("java.lang.Long") )
    			bs = new BigDecimal(((Long)Obj).longValue());
    		else
    			bs = (BigDecimal)Obj;
    		
    	} catch(Exception e) {
    	}
    	// Zero when conversion failed.
    	return bs;
    }

    /**
     * Unlike toBigDecimal, a failure throws: NumberFormatException for bad strings and
     * ClassCastException for unsupported types.
     */
    private static BigDecimal toBigDecimalStrict(Object obj) {
    	if ( obj instanceof String )
    		return new BigDecimal((String)obj);
    	else if ( obj instanceof Double )
    		return new BigDecimal(((Double)obj).doubleValue());
    	else if ( obj instanceof Integer || obj instanceof Long )
    		return new BigDecimal(((Number)obj).longValue());
    	// Null input reaches this cast and returns null.
    	return (BigDecimal)obj;
    }

    /**
	 * @功能：取得不同 formType 类型数据的显示精度
	 * 
	 * @param formType - 数字的类型 <br>
	 *            price(单价数据类型)<br>
	 *            curr(金额数据类型)<br>
	 *            qty(数量数据类型)
	 * @return BIGDECIMAL_SCALE:6
	 */
    public static int getScale(String formType ){
    	// -1 for any other type, which callers treat as "no precision".
    	int scale = -1;
    	if( formType.equalsIgnoreCase("curr") ) {
    		// A preference that isn't an integer makes parseInt throw NumberFormatException to the
    		// caller.
    		scale = Integer.parseInt(Prefer.get("U3_ST_AMTPrecision"));
    	}else if( formType.equalsIgnoreCase("price") ) {
    		scale = Integer.parseInt(Prefer.get("U3_ST_PricePrecision"));
    	}else if( formType.equalsIgnoreCase("qty") ) {
    		// Quantities always use six decimals.
    		scale = BIGDECIMAL_SCALE;
    	}
    	return scale ;
    }
    
    /**
     * Reads a preference without letting its exception escape.
     */
    public static String getPreferValue(String key) {
    	try {
        	return Prefer.get(key);
    	} catch( Exception e ) {
    		// Null on any failure.
    		return null;
    	}
    }
}
