/*
 * Builds a purchase report grid whose quantity and amount columns are generated per period between
 * a lower and an upper date, splitting that range into weeks, ten-day spans, months, quarters or
 * years. doSubmitAction first computes a map of SQL fragments, number formats and precision keys
 * for each period, and stores it in a field that getFormula, getAccuracy, getFormat and getHjCols
 * later read. getGrid copies the configured header and appends the period columns, collecting
 * their names into sumparam, which getSqlInfo then hands to a summary-row plugin and clears. Dates
 * and period come from the message bus when present and otherwise from session attributes that
 * addNewColumn stores, so one submission's filters carry over to later calls.
 */
package com.meltavan.a3.business.scmreport.plugin;

import com.meltavan.a3.business.scmreport.fetcher.PusearchDisplayInfoGetFetcher;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.AddQuerySumRowPlugin;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.Header;
import com.meltavan.u3.business.ia.iareport.plugin.AbsManualDynamicGridPlugin;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 采购结算信息查询
 */
public class PuReportDynamicGridPlugin extends AbsManualDynamicGridPlugin {
	/**
	 * 根据周期变更列后，重新构建sql语句和表格公式
	 **/
	private Map<String, Map<String, String>> SqlAccuracyFormat = null;
	/**
	 * Comma-separated names of the dynamic period columns. addNewColumn appends to it, and
	 * getSqlInfo reads it and then empties it, so it keeps growing across getGrid calls until
	 * getSqlInfo runs.
	 */
	private String sumparam = "";

	public void doFormCreate(AbstractForm form, DataMsgBus dataMsgBus) {
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		// Must run before getFormula, getAccuracy, getFormat and getHjCols, because those
		// dereference this field and fail while it is still null.
		SqlAccuracyFormat = getSqlAccuracyFormatFormula(dataMsgBus);// 根据周期变更列后，重新构建sql语句和表格公式
		super.doSubmitAction(form, dataMsgBus);
	}

	public void doFormSubmit(AbstractForm form, DataMsgBus dataMsgBus) {
	}

	public String getFormula(DataMsgBus dataMsgBus) {
		// Always an empty string, since getSqlAccuracyFormatFormula stores the untouched buffer sb
		// under this key.
		return SqlAccuracyFormat.get("formula").get("formulas");// 重新构建公式
	}

	public SqlInfo getSqlInfo(AbstractForm form, DataMsgBus dataMsgBus) {
		clearIdoResult();
		
		// 添加分组汇总行plugin，修正精度为iPrecision
		AddQuerySumRowPlugin sumplugin = new AddQuerySumRowPlugin();
		// Only addNewColumn fills sumparam, so getGrid has to run before this call for the summary
		// row to total the period columns.
		sumplugin.setValue("sum", sumparam.toString());
		sumplugin.setRealtime(false);
		sumplugin.setValue("max", "iPrecision");
		this.mountPlugin(sumplugin);
		// Cleared so the next getGrid starts a fresh list instead of appending to this one.
		sumparam = "";// 获取动态拼接参数后，恢复为空
		
		SqlInfo sqlinfo = SqlInfo.createWithId("business_a3scm_scmreport_puhistroy_sql.pu_list");
		String sql = sqlinfo.getSql();
		// replacepart1 and replacepart2 must be replaced before replacepart, because replacepart
		// is a prefix of both and would otherwise turn them into its fragment followed by a stray
		// 1 or 2. Each call recomputes the map from the bus and session rather than reading
		// SqlAccuracyFormat.
		sql = sql.replace("replacepart1", getSqlAccuracyFormatFormula(dataMsgBus).get("sql").get("sqlsum"));
		sql = sql.replace("replacepart2", getSqlAccuracyFormatFormula(dataMsgBus).get("sql").get("sql2"));
		sql = sql.replace("replacepart",getSqlAccuracyFormatFormula(dataMsgBus).get("sql").get("sql"));
	    sqlinfo = new SqlInfo(sql);
		return sqlinfo;
	}

	@Override
	public Map<String, String> getAccuracy(AbstractForm form,
			DataMsgBus dataMsgBus) {
		Map<String, String> accuracy = super.getAccuracy(form, dataMsgBus);
		if (accuracy == null) {
			accuracy = new HashMap<String, String>();
		}
		// Adds the per-period precision keys on top of the parent's map: the quantity column of
		// each period gets iPrecision and the amount column gets U3_ST_AMTPrecision.
		accuracy.putAll(SqlAccuracyFormat.get("accuracy"));
		return accuracy;
	}

	public Map<String, String> getFormat(AbstractForm form, DataMsgBus dataMsgBus) {
		Map<String, String> accuracy = super.getFormat(form, dataMsgBus);
		if (accuracy == null) {
			accuracy = new HashMap<String, String>();
		}
		// Adds the per-period display pattern #,##0.00 for both columns of each period, on top of
		// the parent's formats.
		accuracy.putAll(SqlAccuracyFormat.get("format"));
		return accuracy;
	}

	public String[] getHjCols(DataMsgBus dataMsgBus) {
		String[] str = null;
		// The totalled columns are the keys of the format map, which means both the quantity name
		// and the amount name of every period; HashMap keys come in no fixed order.
		Object[] o = SqlAccuracyFormat.get("format").keySet().toArray();
		int i = 0;
		str = new String[o.length];
		for (Object o2 : o) {
			str[i] = o2.toString();
			i++;
		}
		return str;
	}

	public com.meltavan.platform.view.basicWidget.grid.Grid getGrid(
			AbstractForm form, DataMsgBus dataMsgBus) {
		// 获取动态表格
        Grid mountedGrid = (Grid) form.getClonedWidget(this.getGridName());
        Header header = mountedGrid.getHeader();
        List columns = header.getHeadRows();
        
		// A fresh header is filled with copies of each configured column, so the static columns
		// come first and the period columns follow them.
		Header newheader=new Header();
		if (columns != null && !columns.isEmpty()) {
			int size = columns.size();
			Column _col = null;
			for (int i = 0; i < size; i++) {
				_col = (Column) columns.get(i);
				// Properties are copied one by one, so any column property that is not copied here
				// is lost from the rebuilt grid.
				Column newCol = new Column(_col.getName(), _col.getLabel());
				newCol.setAccrcol(_col.getAccrcol());
				newCol.setAccuracy(_col.getAccuracy());
				newCol.setAlign(_col.getAlign());
				newCol.setAttr(_col.getAttr());
				newCol.setBlank(_col.getBlank());
				newCol.setColor(_col.getColor());
				newCol.setFomula(_col.getFomula());
				newCol.setFormat(_col.getFormat());
				newCol.setHidden(_col.getHidden());
				newCol.setHj(_col.getHj());
				newCol.setIgnore(_col.getIgnore());
				newCol.setLock(_col.getLock());
				newCol.setMinwidth(_col.getMinwidth());
				newCol.setReferWidgets(_col.getReferWidgets());
				newCol.setSort(_col.getSort());
				newCol.setType(_col.getType());
				newCol.setUrl(_col.getUrl());
				newCol.setValidator(_col.getValidator());
				newCol.setViid(_col.getViid());
				newCol.setWidth(_col.getWidth());
				newheader.addColumn(newCol);
			}
		}
		// Appends the period columns and, as a side effect, extends sumparam.
		addNewColumn(form, dataMsgBus, newheader);
		// 拷贝对象，添加到Grid
		newheader.setEvent(header.getEvent());
		// The event and grid name are carried over so the rebuilt header stays bound to the same
		// grid.
		newheader.setGridName(header.getGridName());
		mountedGrid.setHeader(newheader);
        
		return mountedGrid;
	}

	/**
	 * 按周期动态添加数量和金额列
	 */
	public void addNewColumn(AbstractForm form, DataMsgBus dataMsgBus, Header header) {
		String dDateLower = null;
		String dDateUpper = null;
		Integer ma_persat_period = null;
		PusearchDisplayInfoGetFetcher pusearchdisplayinfofetcher=new PusearchDisplayInfoGetFetcher(this.getDbService());
		List infolist=pusearchdisplayinfofetcher.getDisplayInfo();
		// --begin-- 页面条件没有选择日期，默认取session
		if (dataMsgBus.getString("dDateLower") != null) {
			// A value from the bus is saved to the session so that later requests without date
			// filters, and getSqlAccuracyFormatFormula, reuse it.
			dDateLower = dataMsgBus.getString("dDateLower");
			SessUtil.setAttribute("dDateLower", dDateLower);// 设置session
		} else {
			dDateLower = (String) SessUtil.getAttribute("dDateLower");// 获取session
		}
		if (dataMsgBus.getString("dDateUpper") != null) {
			dDateUpper = dataMsgBus.getString("dDateUpper");
			SessUtil.setAttribute("dDateUpper", dDateUpper);
		} else {
			dDateUpper = (String) SessUtil.getAttribute("dDateUpper");
		}
		if (dataMsgBus.getString("ma_persat_period") != null) {
			ma_persat_period = dataMsgBus.getInteger("ma_persat_period");
			SessUtil.setAttribute("ma_persat_period", ma_persat_period);
		} else {
			ma_persat_period = (Integer) SessUtil
					.getAttribute("ma_persat_period");
		}
		// monthly when neither gives a period, as getSqlAccuracyFormatFormula
		if (ma_persat_period == null) {
			ma_persat_period = 3;
		}
		// --end--
		if (dDateLower == null || dDateUpper == null) {
			// Without both bounds no period columns are added and sumparam is left unchanged.
			return;
		}
		
		// Equal bounds give one pair of columns for that single day. Each name is iUnitQTY or
		// iTotal followed by the date's digits with the dashes removed, which matches the SQL
		// aliases built by createSqlPart.
		if (dDateLower.equals(dDateUpper)) {
			// 动态创建列名
			Column mp = new Column("iUnitQTY" + dDateLower.replaceAll("-", ""), dDateLower + "到"
					+ dDateUpper + ",采购数量");
			mp.setHidden("false");
			mp.setType("zro");
			mp.setSort("int");
			mp.setAlign("right");
			mp.setFormat("0,000.000000");
			mp.setAccrcol("iPrecision");
			header.addColumn(mp);
			//判断是否有采购金额查询权限
			if(!"0".equals(infolist.get(0))){
			Column col = new Column("iTotal" + dDateLower.replaceAll("-", ""), "#cspan,采购金额");
			col.setHidden("false");
			col.setType("zro");
			col.setSort("int");
			col.setAlign("right");
			col.setAccuracy("U3_ST_AMTPrecision");
			col.setFormat("0,000.00");
			header.addColumn(col);
			}
			sumparam = sumparam+"iUnitQTY" + dDateLower.replaceAll("-", "") + ","+ "iTotal" + dDateLower.replaceAll("-", "");
		} else {
			String nextDate = null;
			int i=1;
			int count = 0;//控制为第一列,无需","
			// Walks the range one period at a time. Each pass ends the current period at
			// getNextDate's result, which is clamped to the upper bound, and starts the next
			// period on the following day, so the loop ends once the start passes the upper bound.
			// Example: monthly from January 15 to March 10 in a non-leap year gives 01-15 to
			// 01-31, then 02-01 to 02-28, then 03-01 to 03-10.
			while (compareToDate(dDateLower, dDateUpper)) {
				String startDate = dDateLower;
				nextDate = getNextDate(dDateLower, dDateUpper,
						ma_persat_period);
				dDateLower = nextDayAfterDate(nextDate);//当前列的最后天的后一天作为下一列的第一天
				
				// 动态创建列名
				Column mp = new Column("iUnitQTY" + startDate.replaceAll("-", ""), startDate
						+ "到" + nextDate + ",采购数量");
				mp.setHidden("false");
				mp.setType("zro");
				mp.setSort("int");
				mp.setAlign("right");
				mp.setFormat("0,000.000000");
				mp.setAccrcol("iPrecision");
				header.addColumn(mp);
				//判断是否有金额查询权限
				if(!"0".equals(infolist.get(0))){
				Column col2 = new Column("iTotal" + startDate.replaceAll("-", ""), "#cspan,采购金额");
				col2.setHidden("false");
				col2.setType("zro");
				col2.setSort("int");
				col2.setAlign("right");
				col2.setFormat("0,000.00");
				col2.setAccuracy("U3_ST_AMTPrecision");
				header.addColumn(col2);
				}
				// count keeps the first period from getting a leading comma, so the list reads as
				// the iUnitQTY and iTotal names of each period joined by commas.
				if(count!=0){
					this.sumparam = this.sumparam+",";
				}
				sumparam = sumparam+"iUnitQTY" + startDate.replaceAll("-", "") + ","+ "iTotal" + startDate.replaceAll("-", "");
				count++;
			    i++;
			}
		}
	}

	/**
	 * 重新构建公式和查询sql
	 */
	public Map<String, Map<String, String>> getSqlAccuracyFormatFormula(DataMsgBus dataMsgBus) {

		Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();// 分别存放sql/精度/格式化/公式
		Map<String, String> format = new HashMap<String, String>();// 格式化
		Map<String, String> accuracy = new HashMap<String, String>();// 精度
		Map<String, String> formula = new HashMap<String, String>();// 公式
		StringBuffer sb = new StringBuffer();
		Map<String, String> sql = new HashMap<String, String>();// 查询sql

		// A missing session value becomes an empty date or period 3, which is the monthly case in
		// getNextDate.
		String sessDataLower = (String) SessUtil.getAttribute("dDateLower") == null ? ""
				: (String) SessUtil.getAttribute("dDateLower");
		String sessDateUpper = (String) SessUtil.getAttribute("dDateUpper") == null ? ""
				: (String) SessUtil.getAttribute("dDateUpper");
		Integer sessPeriod = (Integer) SessUtil
				.getAttribute("ma_persat_period") == null ? new Integer(3)
				: (Integer) SessUtil.getAttribute("ma_persat_period");

		// A field on the bus takes precedence over the session value.
		String dDateLower = dataMsgBus.getString("dDateLower") == null ? sessDataLower
				: dataMsgBus.getString("dDateLower");
		String dDateUpper = dataMsgBus.getString("dDateUpper") == null ? sessDateUpper
				: dataMsgBus.getString("dDateUpper");
		Integer ma_persat_period = dataMsgBus.getInteger("ma_persat_period") == null ? sessPeriod
				: dataMsgBus.getInteger("ma_persat_period");

		// 日期直接拼入sql，只保留数字和"-"
		dDateLower = dDateLower.replaceAll("[^0-9-]", "");
		dDateUpper = dDateUpper.replaceAll("[^0-9-]", "");

		StringBuffer sqlsb = new StringBuffer();
		StringBuffer sql2 = new StringBuffer();
		StringBuffer sqlsum = new StringBuffer();
		/**重新创建sql部分开始**/
		if("".equalsIgnoreCase(dDateLower)||"".equalsIgnoreCase(dDateUpper)){//查询条件部分列为空时查询条件
			sqlsb.append("");
			sql2.append("");
		}else
		if (dDateLower.equals(dDateUpper)) {
			sqlsb.append(createSqlPart(dDateLower, dDateUpper, true));
			sql2.append(createSqlPart2(dDateLower, dDateUpper, true));
			sqlsum.append(createSqlSumPart(dDateLower, dDateUpper, true));
			format.put("iUnitQTY" + dDateLower.replaceAll("-", ""), "#,##0.00");
			format.put("iTotal" + dDateLower.replaceAll("-", ""), "#,##0.00");
			accuracy.put("iUnitQTY" + dDateLower.replaceAll("-", ""), "iPrecision");
			accuracy.put("iTotal" + dDateLower.replaceAll("-", ""), "U3_ST_AMTPrecision");
		} else {
			String nextDate = null;
			String startDate = null;
			// nextDayAfterDate always returns a date after nextDate, and nextDate is never before
			// startDate, so every pass moves dDateLower forward and the loop ends.
			while (compareToDate(dDateLower, dDateUpper)) {
				startDate = dDateLower;
				nextDate = getNextDate(dDateLower, dDateUpper,
						ma_persat_period);
				dDateLower = nextDayAfterDate(nextDate);// 当前列的最后天的后一天作为下一列的第一天
				
				sqlsb.append(createSqlPart(startDate, nextDate, false));
				sql2.append(createSqlPart2(startDate, nextDate, false));
				sqlsum.append(createSqlSumPart(startDate, nextDate, false));
				// Keys are the period's column names, for example iUnitQTY followed by the start
				// date's digits.
				format.put("iUnitQTY" + startDate.replaceAll("-", ""), "#,##0.00");
				format.put("iTotal" + startDate.replaceAll("-", ""), "#,##0.00");
				accuracy.put("iUnitQTY" + startDate.replaceAll("-", ""), "iPrecision");
				accuracy.put("iTotal" + startDate.replaceAll("-", ""), "U3_ST_AMTPrecision");
			}
		}
		/**重新创建sql部分结束**/
		
		sql.put("sql", sqlsb.toString());
		sql.put("sql2", sql2.toString());
		sql.put("sqlsum", sqlsum.toString());
		result.put("sql", sql);
		result.put("format", format);
		result.put("accuracy", accuracy);
		formula.put("formulas", sb.toString());
		result.put("formula", formula);

		return result;
	}

	/**
	 * Emits two CASE columns. Each takes b.iUnitQTY or b.iTotal, reading null as 0, for rows whose
	 * t.dDate lies in the inclusive BETWEEN range, and 0 for all other rows. Both are aliased with
	 * the start date's digits, and the two branches of bool differ only in spacing.
	 */
	private StringBuffer createSqlPart(String dDateLower, String dDateUpper, boolean bool) {
		StringBuffer sqlPart = new StringBuffer();
		
		if(bool){//起止日期相同
			sqlPart.append(", case when t.dDate  BETWEEN '" + dDateLower
					+ "' and '"+dDateUpper+"'  then isnull(b.iUnitQTY,0) else 0 end as iUnitQTY"
					+ dDateLower.replaceAll("-", ""));
			sqlPart.append(", case when t.dDate BETWEEN '" + dDateLower
					+ "' and '"+dDateUpper+"'"
					+ "  then isnull(b.iTotal,0) else 0 end as  iTotal"
					+ dDateLower.replaceAll("-", ""));
		}else{
			sqlPart.append(", case  when t.dDate BETWEEN '" + dDateLower
					+ "' and '"+dDateUpper+"'"
					+ "  then isnull(b.iUnitQTY,0) else 0 end as iUnitQTY"
					+ dDateLower.replaceAll("-", ""));
			sqlPart.append(", case when t.dDate  BETWEEN '" + dDateLower
					+ "' and '"+dDateUpper+"'  then isnull(b.iTotal,0) else 0 end as iTotal"
					+ dDateLower.replaceAll("-", ""));
		}
		
		return sqlPart;		
	}
	/**
	 * Same shape as createSqlPart but takes settlement figures from cssbal, under the same
	 * aliases, so both column lists carry matching names.
	 */
	private StringBuffer createSqlPart2(String dDateLower, String dDateUpper, boolean bool) {
		StringBuffer sqlPart2 = new StringBuffer();
		
		if(bool){//起止日期相同
			sqlPart2.append(", case when t.dDate  BETWEEN '" + dDateLower
					+ "' and '"+dDateUpper+"'  then isnull(cssbal.iSettleQTY,0) else 0 end as iUnitQTY"
					+ dDateLower.replaceAll("-", ""));
			sqlPart2.append(", case when t.dDate BETWEEN '" + dDateLower
					+ "' and '"+dDateUpper+"'"
					+ "  then isnull(cssbal.iSettleTotal,0) else 0 end as  iTotal"
					+ dDateLower.replaceAll("-", ""));
		}else{
			sqlPart2.append(", case  when t.dDate BETWEEN '" + dDateLower
					+ "' and '"+dDateUpper+"'"
					+ "  then isnull(cssbal.iSettleQTY,0) else 0 end as iUnitQTY"
					+ dDateLower.replaceAll("-", ""));
			sqlPart2.append(", case when t.dDate  BETWEEN '" + dDateLower
					+ "' and '"+dDateUpper+"'  then isnull(cssbal.iSettleTotal,0) else 0 end as iTotal"
					+ dDateLower.replaceAll("-", ""));
		}
		
		return sqlPart2;		
	}
	/**
	 * Wraps each period column of the inner alias k in sum() and keeps its name, for example
	 * ",sum(k.iUnitQTYn) as iUnitQTYn" where n is the start date's digits.
	 */
	private StringBuffer createSqlSumPart(String dDateLower, String dDateUpper, boolean bool){
		StringBuffer sqlSumPart = new StringBuffer();
		if(bool){//起止日期相同
			sqlSumPart.append(",sum(k.iUnitQTY"+dDateLower.replaceAll("-", "")+") as iUnitQTY"+dDateLower.replaceAll("-", ""));
			sqlSumPart.append(",sum(k.iTotal"+dDateLower.replaceAll("-", "")+") as iTotal"+dDateLower.replaceAll("-", ""));
		}else{
			sqlSumPart.append(",sum(k.iUnitQTY"+dDateLower.replaceAll("-", "")+") as iUnitQTY"+dDateLower.replaceAll("-", ""));
			sqlSumPart.append(",sum(k.iTotal"+dDateLower.replaceAll("-", "")+") as iTotal"+dDateLower.replaceAll("-", ""));
		}
		
		return sqlSumPart;
	}

	// 获取下一个日期
	private String getNextDate(String dDateLower, String dDateUpper,
			Integer ma_persat_period) {
		String nextDate = null;// 结束日期
		// The switch unboxes the Integer, which is why both callers replace a missing period with
		// 3 before calling this.
		switch (ma_persat_period) {// 1:表示按周,2表示按旬,3表示按月,4表示按季,其他表示按年

		case 1:
			nextDate = getNextDateByWeek(dDateLower, dDateUpper);// 周
			break;
		case 2:
			nextDate = getNextDateByTenDays(dDateLower, dDateUpper);// 旬
			break;
		case 3:
			nextDate = getNextDateByMonth(dDateLower, dDateUpper);// 月
			break;
		case 4:
			nextDate = getNextDateByQuarter(dDateLower, dDateUpper);// 季
			break;
		default:
			nextDate = getNextDateByYear(dDateLower, dDateUpper);// 年
			break;
		}
		return nextDate;
	}

	// 根据开始日期处理周期结束日期(按周)
	private String getNextDateByWeek(String dDateLower, String dDateUpper) {
		// Steps forward one day at a time until a Sunday (DAY_OF_WEEK 1) or the upper bound, in at
		// most seven steps. A Wednesday start returns the following Sunday, and a Sunday start
		// returns itself as a one-day period.
		int currentYear = 0;
		int currentMonth = 0;
		int currentDay = 0;
		String currentMonthF = null;
		String currentDayF = null;

		int searchround = 7;// 最大搜索范围,超过7天则不合理
		if (dDateLower == null || "".equals(dDateLower)) {
			return dDateLower;
		}
		String[] Ymd = dDateLower.split("-");// 1900-01-01
		currentYear = Integer.parseInt(Ymd[0]);
		currentMonth = Integer.parseInt(Ymd[1]);
		currentDay = Integer.parseInt(Ymd[2]);
		
		String[] Ymd2 = dDateUpper.split("-");
		int UYear = Integer.parseInt(Ymd2[0]);
		int UMonth = Integer.parseInt(Ymd2[1]);
		int UDay = Integer.parseInt(Ymd2[2]);
		
		for (int i = 0; i < searchround; i++) {
			// The bound test compares year, month and day separately, and fires only once each
			// part has reached the upper date's part.
			if ((currentYear >= UYear) && (currentMonth >= UMonth) && (currentDay >= UDay)) {//到达日期终点则停止
				currentYear=UYear;
				currentMonth=UMonth;
				currentDay=UDay;
				break;
			}
			int day = getWeekValue(currentYear, currentMonth, currentDay);
			if (day == 1)// 周日
				break;
			else {
				currentDay++;
				if (currentDay > maxDay(currentYear, currentMonth)) {// 超出当月的最大天数
					currentMonth++;
					if (currentMonth > 12) {
						currentYear++;
						currentMonth = 1;
					}
					currentDay = 1;// 从1日开始
				}
			}
		}
		currentMonthF = formatData(currentMonth);
		currentDayF = formatData(currentDay);
		return currentYear + "-" + currentMonthF + "-" + currentDayF;
	}

	// 根据开始日期处理周期结束日期(按旬)
	private String getNextDateByTenDays(String dDateLower, String dDateUpper) {
		// Ends the span at day 10, day 20 or the month's last day, whichever comes first from the
		// start. Eleven passes are enough, since the longest stretch, day 21 to 31, needs ten
		// increments. A start on day 15 returns day 20, and a start already on 10, 20 or the
		// month's end returns itself.
		int currentYear = 0;
		int currentMonth = 0;
		int currentDay = 0;
		String currentMonthF = null;
		String currentDayF = null;
		// 最大搜索范围
		int searchround = 11;
		if (dDateLower == null || "".equals(dDateLower)) {
			return dDateLower;
		}
		String[] Ymd = dDateLower.split("-");// 1900-01-01
		currentYear = Integer.parseInt(Ymd[0]);
		currentMonth = Integer.parseInt(Ymd[1]);
		currentDay = Integer.parseInt(Ymd[2]);
		
		String[] Ymd2 = dDateUpper.split("-");
		int UYear = Integer.parseInt(Ymd2[0]);
		int UMonth = Integer.parseInt(Ymd2[1]);
		int UDay = Integer.parseInt(Ymd2[2]);
		
		for (int i = 0; i < searchround; i++) {
			if (currentDay == 10 || currentDay == 20
					|| currentDay == maxDay(currentYear, currentMonth)) {// 10/20/月末
				break;
			}
			if(currentDay > maxDay(currentYear, currentMonth)){//防止出现02-31等情况
				currentMonth++;
				if (currentMonth > 12) {
					currentYear++;
					currentMonth = 1;
				}
				currentDay = 1;// 从1日开始
				break;
			}
			currentDay++;
			// The bound is checked after stepping, so a start on day 11 with an upper date of day
			// 13 stops on day 13.
			if((currentYear >= UYear) && (currentMonth >= UMonth) && (currentDay >= UDay)){//到达终点则停止
				currentYear=UYear;
				currentMonth=UMonth;
				currentDay=UDay;
				break;
			}
		}
		currentMonthF = formatData(currentMonth);
		currentDayF = formatData(currentDay);
		return currentYear + "-" + currentMonthF + "-" + currentDayF;
	}

	// 根据开始日期处理周期结束日期(按月)
	private String getNextDateByMonth(String dDateLower, String dDateUpper) {
		// Moves to the month's last day, so April 15 gives 04-30; if each part then reaches the
		// upper date, the upper date is returned instead.
		int currentYear = 0;
		int currentMonth = 0;
		int currentDay = 0;
		String currentMonthF = null;
		String currentDayF = null;
		if (dDateLower == null || "".equals(dDateLower)) {
			return dDateLower;
		}
		String[] Ymd = dDateLower.split("-");
		currentYear = Integer.parseInt(Ymd[0]);
		currentMonth = Integer.parseInt(Ymd[1]);
		currentDay = Integer.parseInt(Ymd[2]);
		
		String[] Ymd2 = dDateUpper.split("-");
		int UYear = Integer.parseInt(Ymd2[0]);
		int UMonth = Integer.parseInt(Ymd2[1]);
		int UDay = Integer.parseInt(Ymd2[2]);

		if (currentDay < maxDay(currentYear, currentMonth)) {// 日期未到月末
			currentDay = maxDay(currentYear, currentMonth);// 到月末
		}
		if ((currentYear >= UYear) && (currentMonth >= UMonth) && (currentDay >= UDay)) {// 到达终点则停止
			currentYear = UYear;
			currentMonth = UMonth;
			currentDay = UDay;
		}
		currentMonthF = formatData(currentMonth);
		currentDayF = formatData(currentDay);
		return currentYear + "-" + currentMonthF + "-" + currentDayF;
	}

	// 根据开始日期处理周期结束日期(按季)
	private String getNextDateByQuarter(String dDateLower, String dDateUpper) {
		// Moves to the last month of the start's quarter and that month's last day, so a start in
		// May ends on 06-30 and a start in December ends on 12-31.
		int currentYear = 0;
		int currentMonth = 0;
		int currentDay = 0;
		String currentMonthF = null;
		String currentDayF = null;
		if (dDateLower == null || "".equals(dDateLower)) {
			return dDateLower;
		}
		String[] Ymd = dDateLower.split("-");
		currentYear = Integer.parseInt(Ymd[0]);
		currentMonth = Integer.parseInt(Ymd[1]);
		currentDay = Integer.parseInt(Ymd[2]);
		
		String[] Ymd2 = dDateUpper.split("-");
		int UYear = Integer.parseInt(Ymd2[0]);
		int UMonth = Integer.parseInt(Ymd2[1]);
		int UDay = Integer.parseInt(Ymd2[2]);
		
		if (currentMonth == 1 || currentMonth == 4 || currentMonth == 7
				|| currentMonth == 10) {
			currentMonth = currentMonth + 2;
			currentDay = maxDay(currentYear, currentMonth);
		} else if (currentMonth == 2 || currentMonth == 5 || currentMonth == 8
				|| currentMonth == 11) {
			currentMonth = currentMonth + 1;
			currentDay = maxDay(currentYear, currentMonth);
		} else {
			currentDay = maxDay(currentYear, currentMonth);
		}
		// This bound test ignores the day and takes the upper date's day, so an upper date of
		// 06-15 turns a May start's period end into 06-15.
		if ((currentYear >= UYear) && (currentMonth >= UMonth)) {// 到达终点则停止
			currentYear = UYear;
			currentMonth = UMonth;
			currentDay = UDay;
		}
		
		currentMonthF = formatData(currentMonth);
		currentDayF = formatData(currentDay);
		return currentYear + "-" + currentMonthF + "-" + currentDayF;
	}

	// 根据开始日期处理周期结束日期(按年)
	private String getNextDateByYear(String dDateLower, String dDateUpper) {
		// Moves to December 31 of the start's year, unless the upper bound is reached first.
		int currentYear = 0;
		int currentMonth = 0;
		int currentDay = 0;
		String currentMonthF = null;
		String currentDayF = null;
		if (dDateLower == null || "".equals(dDateLower)) {
			return dDateLower;
		}
		String[] Ymd = dDateLower.split("-");// 1900-01-01
		currentYear = Integer.parseInt(Ymd[0]);
		currentMonth = Integer.parseInt(Ymd[1]);
		currentDay = Integer.parseInt(Ymd[2]);
		
		String[] Ymd2 = dDateUpper.split("-");
		int UYear = Integer.parseInt(Ymd2[0]);
		int UMonth = Integer.parseInt(Ymd2[1]);
		int UDay = Integer.parseInt(Ymd2[2]);
		
		if (currentMonth < 12) {
			currentMonth = 12;
			currentDay = maxDay(currentYear, currentMonth);
		} else if (currentMonth == 12) {
			currentDay = maxDay(currentYear, currentMonth);
		}
		if ((currentYear >= UYear) && (currentMonth >= UMonth) && (currentDay >= UDay)) {// 到达终点则停止
			currentYear = UYear;
			currentMonth = UMonth;
			currentDay = UDay;
		}
		currentMonthF = formatData(currentMonth);
		currentDayF = formatData(currentDay);
		return currentYear + "-" + currentMonthF + "-" + currentDayF;
	}

	// 格式化日期(小于10)
	private String formatData(int d) {
		// Pads months and days to two digits so the built dates compare correctly as strings in
		// compareToDate.
		if (d < 10) {
			return "0" + d;
		} else {
			return d + "";
		}
	}

	// 判断是否为闰年
	private boolean isLeap(int currentYear) {
		// Gregorian rule: a year divisible by 4 but not by 100, or divisible by 400, is a leap
		// year, so 1900 is not a leap year and 2000 is.
		if (currentYear % 4 == 0 && currentYear % 100 != 0
				|| currentYear % 400 == 0)
			return true;
		return false;
	}

	// 获得当月最大日期
	private int maxDay(int currentYear, int currentMonth) {
		// Indexed by month minus one, so the month must be 1 to 12. February's 0 slot is never
		// read, because its length comes from isLeap.
		int[] maxDay = { 31, 0, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		if (currentMonth != 2)
			return maxDay[currentMonth - 1];
		else if (isLeap(currentYear))
			return 29;
		else
			return 28;
	}

	// 日期比较
	private boolean compareToDate(String dateLower, String dateUpper) {
		// A plain string comparison, which orders dates correctly only when both are zero-padded
		// yyyy-MM-dd strings of the same length.
		if (dateLower.compareTo(dateUpper) <= 0)
			return true;
		return false;
	}

	// 给日期添加一天
	private String nextDayAfterDate(String dateLower) {
		String nextday = null;
		int y;
		int m;
		int d;
		String[] date = dateLower.split("-");// 1900-01-01
		y = Integer.parseInt(date[0]);
		m = Integer.parseInt(date[1]);
		d = Integer.parseInt(date[2]);
		// Rolls over to the 1st of the next month, or to January 1 of the next year after December
		// 31. The result is zero-padded for compareToDate.
		if (d < maxDay(y, m)) {
			d++;
		} else if (m < 12) {
			m++;
			d = 01;
		} else {
			y++;
			m = 1;
			d = 01;
		}
		nextday = y + "-" + formatData(m) + "-" + formatData(d);
		return nextday;
	}

	// 根据年月日获取星期
	private int getWeekValue(int y, int m, int d) {
		// Starts from the default calendar at the current time and overwrites only the date
		// fields; DAY_OF_WEEK counts Sunday as 1 through Saturday as 7.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, y);
		c.set(Calendar.MONTH, m - 1);
		c.set(Calendar.DAY_OF_MONTH, d);
		return c.get(Calendar.DAY_OF_WEEK);
	}

}
