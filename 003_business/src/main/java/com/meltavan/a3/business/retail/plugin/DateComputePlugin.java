/*
 * Handles three date actions for guarantee periods. addDateCompute returns the production date
 * plus the guarantee days, and subDateCompute returns the expiry date minus them, both formatted
 * as yyyy-MM-dd. dateCompare throws a coded error when production is after expiry. If a needed
 * date is missing, the action does nothing.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateComputePlugin extends SqlPlugin  implements SubmitListener{

	@Override
	public void setValue(String key, String value) {}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		SimpleDateFormat simpleDateFormat;
		if(bus.isAction("addDateCompute")){
			Date dProduction=bus.getDate("dProduction");
			if(dProduction!=null){
				// A missing value becomes "0", which returns the same date. An empty string ends
				// the action with no return value.
				String iGuaranteeDays=bus.getValue("iGuaranteeDays")==null?"0":bus.getString("iGuaranteeDays");
				if(iGuaranteeDays==null|| "".equals(iGuaranteeDays) ){
					return;
				}
				// longValue truncates fractional day counts, so 2.7 becomes 2.
				Long days=new BigDecimal(iGuaranteeDays).longValue();
				Date date=new Date();
				Date result=addDate(dProduction, days);
				simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
				form.setReturn(simpleDateFormat.format(result));
			}
		}else if(bus.isAction("subDateCompute")){
			Date dOverDate=bus.getDate("dOverDate");
			if(dOverDate!=null){
				String iGuaranteeDays=bus.getValue("iGuaranteeDays")==null?"0":bus.getString("iGuaranteeDays");
				if(iGuaranteeDays==null|| "".equals(iGuaranteeDays) ){
					return;
				}
				Long days=new BigDecimal(iGuaranteeDays).longValue();
				Date date=new Date();
				Date result=subDate(dOverDate, days);
				simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
				form.setReturn(simpleDateFormat.format(result));
			}
		} else if (bus.isAction("dateCompare")) {
			Date dProduction = bus.getDate("dProduction");
			Date dOverDate = bus.getDate("dOverDate");
			if (dProduction != null && dOverDate != null) {
				// Equal dates pass; only a strictly later production date is rejected.
				if (dProduction.getTime() > dOverDate.getTime()) {
					throw new CodeException("business_a3scm_ratail_dateCompare_err", new String[]{});
				}
			}
		}
	}
	
	
	/**
	 * 日期加几天
	 */
	public static Date addDate(Date date, long day) {
		// A day counts as a fixed 86,400,000 ms span, so 3 days adds 259,200,000 ms to the
		// timestamp.
		long time = date.getTime(); // 得到指定日期的毫秒数
		day = day * 24 * 60 * 60 * 1000; // 要加上的天数转换成毫秒数
		time+=day; // 相加得到新的毫秒数
		return new Date(time); // 将毫秒数转换成日期
	}


	/**
	 * 日期减几天
	 */
	public static Date subDate(Date date, long day) {
		// Mirrors addDate, subtracting the same fixed millisecond span per day.
		long time = date.getTime();
		day = day * 24 * 60 * 60 * 1000;
		time -= day;
		return new Date(time);
	}
	
}
