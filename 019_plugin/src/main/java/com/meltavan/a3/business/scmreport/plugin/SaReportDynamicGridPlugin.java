/*
 * Builds a sales history grid whose value columns are generated per date period between a lower
 * and an upper date, taken from the message bus or, failing that, from the session. addNewColumn
 * walks the range period by period and adds up to five columns per period to the header.
 * getSqlAccuracyFormatFormula walks the same periods to build the SQL select, summary and
 * date-filter fragments plus per-column format, accuracy and rate formula maps, which getSqlInfo,
 * getAccuracy, getFormat, getHjCols and getFormula read. Period ends come from getNextDate, which
 * dispatches on ma_persat_period (1 week, 2 ten days, 3 month, 4 quarter, anything else year), and
 * nextDayAfterDate gives the next period's start. Column names, SQL aliases and map keys all use
 * the suffix of the period start date without dashes, so both walks must see the same dates and
 * period to stay in step.
 */
package com.meltavan.a3.business.scmreport.plugin;

import com.meltavan.a3.business.retail.fetcher.DisplayInfoGetFetcher;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.AddQuerySumRowPlugin;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.Header;
import com.meltavan.u3.business.ia.iareport.plugin.AbsManualDynamicGridPlugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 销售历史情况表的表格插件，派生自ManualDynamicGridPlugin
 * 
 * 
 * @see com.meltavan.u3.business.ia.iareport.plugin.AbsManualDynamicGridPlugin
 */
public class SaReportDynamicGridPlugin extends AbsManualDynamicGridPlugin  {
	/**
	 * Comma-separated quantity, amount, tax-free amount and earn column names for every period,
	 * never the rate columns. Only addNewColumn writes it, so getSqlInfo hands the sum-row plugin
	 * whatever the last addNewColumn call left, or an empty string if none has run on this
	 * instance.
	 */
	private String sumparam = "";

	/**
	 * Both form hooks are left empty; this plugin does its work in getGrid and getSqlInfo.
	 */
	public void doFormCreate(AbstractForm form, DataMsgBus dataMsgBus) {}
	public void doFormSubmit(AbstractForm form, DataMsgBus dataMsgBus) {}

	/**
	 * Returns the joined rate formulas, e.g. "rate20080301=reEarn20080301*100/iAMT20080301;"
	 * repeated per period, or "rate0=reEarn0*100/iAMT0" when both dates are equal, and an empty
	 * string when either date is missing.
	 */
	public String getFormula(DataMsgBus dataMsgBus) {
		Map<String,String> formulaMap = getSqlAccuracyFormatFormula(dataMsgBus).get("formula");
		return (String)formulaMap.get("formulas");
	}

	public SqlInfo getSqlInfo(AbstractForm form, DataMsgBus dataMsgBus) {
		this.clearIdoResult();
		// The sum row totals the columns listed in sumparam and takes the largest iPrecision for
		// its display.
		AddQuerySumRowPlugin sumrowplugin = new AddQuerySumRowPlugin();
		sumrowplugin.setValue("sum", this.sumparam.toString());
		sumrowplugin.setValue("max", "iPrecision");
		sumrowplugin.setRealtime(false);
		this.mountPlugin(sumrowplugin);
		//从资源文件中取数据
		SqlInfo sqlInfo = SqlInfo.createWithId("business_a3scm_scmreport_sahistroy_sql.sa_list");
		String sqlstr = sqlInfo.getSql();
		/*查询语句段*/
		String sumpart = getSqlAccuracyFormatFormula(dataMsgBus).get("sql").get("sqlsum");
		sqlstr = sqlstr.replaceFirst("sumpart", sumpart);
		/*查询语句段*/
		String part = getSqlAccuracyFormatFormula(dataMsgBus).get("sql").get("sql");		
		sqlstr = sqlstr.replaceFirst("replacepart", part);
		/*日期段*/
		String datepart = getSqlAccuracyFormatFormula(dataMsgBus).get("sql").get("sqldate");
		sqlstr = sqlstr.replaceFirst("datepart", datepart);
		return new SqlInfo(sqlstr);
	}

	public Map<String, String> getAccuracy(AbstractForm form, DataMsgBus dataMsgBus) {
		// Starts from the parent's accuracy map, or a new map when it returns null so putAll
		// cannot fail; dynamic column entries overwrite any parent entry with the same key.
		Map<String, String> accuracyMap = super.getAccuracy(form, dataMsgBus);
		if (accuracyMap == null)
            accuracyMap = new HashMap<String,String>();
        accuracyMap.putAll(getSqlAccuracyFormatFormula(dataMsgBus).get("accuracy"));
        return accuracyMap;
	}
	
	public Map<String, String> getFormat(AbstractForm form, DataMsgBus dataMsgBus) {
		// Same merge as getAccuracy, with the dynamic format entries overwriting parent entries of
		// the same key.
		Map<String, String> formatMap = super.getFormat(form, dataMsgBus);
		if (formatMap == null)
            formatMap = new HashMap<String,String>();
        formatMap.putAll(getSqlAccuracyFormatFormula(dataMsgBus).get("format"));
        return formatMap;
	}

	/**
	 * Returns every format key except the rate columns, i.e. the columns to total. For one period
	 * starting 2008-03-01 that is iUnitQTY20080301, iTotal20080301, iAMT20080301 and
	 * reEarn20080301, in HashMap key order rather than period order; every key built here has at
	 * least five characters, so the four-character prefix test never runs short.
	 */
	public String[] getHjCols(DataMsgBus dataMsgBus) {
		Map<String,String> ormatMap = getSqlAccuracyFormatFormula(dataMsgBus).get("format");
		Object[] objectArray = ormatMap.keySet().toArray();
		String str = null;		
		List<String> list = new ArrayList<String>();
		for(Object obj : objectArray){
			str = obj.toString();
			if(!str.substring(0,4).equalsIgnoreCase("rate")){
				list.add(str);
			}			
		}
		// Copies the filtered list into an array of the same size, preserving list order.
		String[] hjcols = new String[list.size()];
		int i = 0;
		for(Iterator<String> it = list.iterator();it.hasNext();){
			hjcols[i] = it.next().toString();
			i++;
		}
		return hjcols;
	}

	/**
	 * Works on the grid from getClonedWidget and replaces its header: the fixed columns are copied
	 * property by property into a new header first, then the dynamic period columns are appended
	 * after them.
	 */
	public Grid getGrid(AbstractForm form, DataMsgBus dataMsgBus) {
		Grid grid = (Grid)form.getClonedWidget(this.getGridName());
        Header header = grid.getHeader();
        
        List<Column> list = header.getHeadRows();
        Header header2 = new Header();
        // A null or empty head row list yields a header holding only the dynamic columns.
        if ((list != null) && (!(list.isEmpty()))) {
            int count = list.size();
            for (int i = 0; i < count; i++) {
            	Column tmpColumn = (Column)list.get(i);
            	Column column = new Column(tmpColumn.getName(),tmpColumn.getLabel());          	
            	column.setAccrcol(tmpColumn.getAccrcol());
            	column.setAccuracy(tmpColumn.getAccuracy());
            	column.setAlign(tmpColumn.getAlign());
            	column.setAttr(tmpColumn.getAttr());
            	column.setBlank(tmpColumn.getBlank());
            	column.setColor(tmpColumn.getColor());
            	column.setFomula(tmpColumn.getFomula());
            	column.setFormat(tmpColumn.getFormat());
            	column.setHidden(tmpColumn.getHidden());
            	column.setHj(tmpColumn.getHj());
            	column.setIgnore(tmpColumn.getIgnore());
            	column.setLock(tmpColumn.getLock());
            	column.setMinwidth(tmpColumn.getMinwidth());
            	column.setReferWidgets(tmpColumn.getReferWidgets());
            	column.setSort(tmpColumn.getSort());
            	column.setType(tmpColumn.getType());
            	column.setUrl(tmpColumn.getUrl());
            	column.setValidator(tmpColumn.getValidator());
            	column.setViid(tmpColumn.getViid());
            	column.setWidth(tmpColumn.getWidth());                        	
                header2.addColumn(column);
            }
        }
        //以上是将表头的头信息拷一遍，固定列的
        
        addNewColumn(form,dataMsgBus,header2);
        
        // The event and grid name must be carried over by hand because header2 was created empty.
        header2.setEvent(header.getEvent());
        header2.setGridName(header.getGridName());
        grid.setHeader(header2);
		return grid;
	}
	
	/**
	 * 功能说明：根据时间区间动态生成列
	 */
	public void addNewColumn(AbstractForm form, DataMsgBus dataMsgBus, Header header){
		// Reset so that repeated getGrid calls do not append to the previous list of summed
		// columns.
		this.sumparam = "";
		String dDateLowerstr = null;  //开始日期
		String dDateUpperstr = null;  //结束日期
		Integer ma_persat_period = null;
		//显示设置：第一项控制金额类列，第一、二项共同控制毛利率列
		List displayInfoList = null;
		// The display settings decide which columns appear: a "0" at index 0 drops the amount,
		// tax-free amount and earn columns, and the rate column needs both index 0 and index 1 to
		// be non-"0"; quantity columns are always added. Both indexes are read whenever dates are
		// present.
		DisplayInfoGetFetcher displayInfoGetFetcher= new DisplayInfoGetFetcher(this.getDbService());
		displayInfoList = displayInfoGetFetcher.getDisplayInfo();
		
		// A bus value wins and is stored in the session; without one the value saved by an earlier
		// call is reused. getSqlAccuracyFormatFormula reads the same session keys, so later calls
		// that omit the dates still agree with these columns.
		if(dataMsgBus.getString("dDateLower") != null){
			dDateLowerstr = dataMsgBus.getString("dDateLower");
			SessUtil.setAttribute("dDateLower",dDateLowerstr);
		}else{
			dDateLowerstr = (String)SessUtil.getAttribute("dDateLower");
		}
		if(dataMsgBus.getString("dDateUpper") != null){
			dDateUpperstr =dataMsgBus.getString("dDateUpper");		
			SessUtil.setAttribute("dDateUpper", dDateUpperstr);
		}else{
			dDateUpperstr = (String)SessUtil.getAttribute("dDateUpper");			
		}
		// Presence is tested with getString but the value is read with getInteger; with nothing in
		// the bus or session the period defaults to 3, monthly.
		if(dataMsgBus.getString("ma_persat_period") != null){
			ma_persat_period = dataMsgBus.getInteger("ma_persat_period");
			SessUtil.setAttribute("ma_persat_period", ma_persat_period);
		}else{
			ma_persat_period = (Integer)SessUtil.getAttribute("ma_persat_period") == null ? new Integer(3) : (Integer)SessUtil.getAttribute("ma_persat_period");
		}
		
		// If either date is still null, no dynamic columns are added and sumparam stays empty.
		if(dDateLowerstr != null && dDateUpperstr != null){
		form.updateWidgetValue("dDateLower", dDateLowerstr);
		form.updateWidgetValue("dDateUpper", dDateUpperstr);
		//两个日期相等														
			if(dDateLowerstr.equals(dDateUpperstr)){
				Column column1 = new Column("iUnitQTY0", dDateLowerstr + "到" + dDateUpperstr + ",销售数量");
				column1.setHidden("false");
				column1.setType("zro");
				column1.setAccrcol("iPrecision");
				column1.setAlign("right");
            	column1.setSort("int");
				column1.setFormat("0.000000");   //设置数量的格式
				header.addColumn(column1);
				if(!"0".equals(displayInfoList.get(0))){
					Column column2 = new Column("iTotal0", "#cspan,销售金额");
					column2.setHidden("false");
					column2.setType("zro");
					column2.setAccuracy("U3_ST_AMTPrecision");
					column2.setAlign("right");
	            	column2.setSort("int");
					column2.setFormat("0,000.00");   //设置金额的格式
					header.addColumn(column2);
				}
				if(!"0".equals(displayInfoList.get(0))){
					Column column3 = new Column("iAMT0", "#cspan,无税金额");
					column3.setHidden("false");
					column3.setType("zro");
					column3.setAccuracy("U3_ST_AMTPrecision");
					column3.setAlign("right");
	            	column3.setSort("int");
					column3.setFormat("0,000.00");   //设置金额的格式
					header.addColumn(column3);
				}				
				if(!"0".equals(displayInfoList.get(0))){
					Column column4 = new Column("reEarn0", "#cspan,销售毛利");
					column4.setHidden("false");
					column4.setType("zro");
					column4.setAccuracy("U3_ST_AMTPrecision");
					column4.setAlign("right");
		            column4.setSort("int");
					column4.setFormat("0,000.00");   //设置金额的格式
					header.addColumn(column4);
				}
				if(!"0".equals(displayInfoList.get(0)) && !"0".equals(displayInfoList.get(1))){
					Column column5 = new Column("rate0", "#cspan,销售毛利率(%)");
					column5.setHidden("false");
					column5.setType("zro");
					column5.setAttr("accuracy:2");   //设置精度2位
					column5.setAlign("right");
	            	column5.setSort("int");
	            	header.addColumn(column5);	           
				}
				// The four names are listed even when the display settings hid some of those
				// columns.
				this.sumparam = this.sumparam + "iUnitQTY0" + "," + "iTotal0" + "," + "iAMT0" + "," +"reEarn0";
			}else{
				int i = 1;
				String nFrom = null;  //保存起始日期
				int h = 0;
				// Compares yyyy-MM-dd strings, which order like dates only because every part is
				// zero-padded. Monthly example from 2008-03-15 to 2008-05-10: periods
				// 03-15..03-31, 04-01..04-30 and 05-01..05-10, after which the start becomes
				// 2008-05-11, which is past the upper date, and the loop ends.
				while(CompareToDate(dDateLowerstr, dDateUpperstr)){		
						nFrom = dDateLowerstr;  //本时间段的起始日期
						String nnnTo = getNextDate(dDateLowerstr,dDateUpperstr,ma_persat_period); //本时间段的结束日期
						dDateLowerstr =  nextDayAfterDate(nnnTo);
							
						/*   显示起始日期到结束日期的数量  */
					
						Column column1 = new Column("iUnitQTY" + nFrom.replaceAll("-", ""), nFrom + "到" + nnnTo + ",销售数量");
						column1.setHidden("false");
						column1.setType("zro");
						column1.setAccrcol("iPrecision");
						column1.setAlign("right");
						column1.setSort("int");
						column1.setFormat("0.000000");   //设置数量的格式
						header.addColumn(column1);
						
						/*   显示起始日期到结束日期的金额  */
						if(!"0".equals(displayInfoList.get(0))){
							Column column2 = new Column("iTotal" + nFrom.replaceAll("-", ""), "#cspan,销售金额");
							column2.setHidden("false");
							column2.setType("zro");
							column2.setAccuracy("U3_ST_AMTPrecision");
							column2.setAlign("right");
							column2.setSort("int");
							column2.setFormat("0,000.00");   //设置金额的格式
							header.addColumn(column2);
						}
						if(!"0".equals(displayInfoList.get(0))){
							Column column3 = new Column("iAMT" + nFrom.replaceAll("-", ""), "#cspan,无税金额");
							column3.setHidden("false");
							column3.setType("zro");
							column3.setAccuracy("U3_ST_AMTPrecision");
							column3.setAlign("right");
			            	column3.setSort("int");
							column3.setFormat("0,000.00");   //设置金额的格式
							header.addColumn(column3);
						}						
						if(!"0".equals(displayInfoList.get(0))){
							Column column4 = new Column("reEarn" + nFrom.replaceAll("-", ""), "#cspan,销售毛利");
							column4.setHidden("false");
							column4.setType("zro");
							column4.setAccuracy("U3_ST_AMTPrecision");
							column4.setAlign("right");
			            	column4.setSort("int");
							column4.setFormat("0,000.00");   //设置金额的格式
							header.addColumn(column4);
						}
						if(!"0".equals(displayInfoList.get(0)) && !"0".equals(displayInfoList.get(1))){
							Column column5 = new Column("rate" + nFrom.replaceAll("-", ""), "#cspan,销售毛利率(%)");
							column5.setHidden("false");
							column5.setType("zro");
							column5.setAttr("accuracy:2");   //设置精度2位
							column5.setAlign("right");
			            	column5.setSort("int");
			            	header.addColumn(column5);	           
						}
						// h is zero only for the first period, so every later period's names are
						// preceded by a comma.
						if(h != 0){
							this.sumparam = this.sumparam + ",";
						}
						this.sumparam = this.sumparam + "iUnitQTY" + nFrom.replaceAll("-", "")+ ",iTotal" + nFrom.replaceAll("-", "") + ",iAMT" + nFrom.replaceAll("-", "") + "," + "reEarn" + nFrom.replaceAll("-", "");
						
						h++;				
					i++;
				}
			}
		}
	}

	/**
	 * 根据日期区间生成sql段、格式、精度和公式的集合
	 */
    public Map<String,Map<String,String>> getSqlAccuracyFormatFormula(DataMsgBus dataMsgBus) {
    	/*存放各段值集合*/
    	Map<String,Map<String,String>> Acc_Format_Formula_SqlMap = new HashMap<String,Map<String,String>>();
    	// Returns four maps keyed "sql" (with entries sqlsum, sql and sqldate), "format",
    	// "accuracy" and "formula" (with the single entry formulas). Unlike addNewColumn it reads
    	// the session but never writes to it.
    	Map<String,String> format = new HashMap<String,String>(); //格式
    	Map<String,String> accuracy = new HashMap<String,String>();//精度
    	Map<String,String> formula = new HashMap<String,String>(); //公式
    	StringBuffer formulas = new StringBuffer();
    	Map<String,String> map = new HashMap<String,String>();	//sql
    	
    	// Session values fall back to "" when missing, and bus values override them below.
    	String dDateLower = (String)SessUtil.getAttribute("dDateLower") == null ? "" : (String)SessUtil.getAttribute("dDateLower");
    	String dDateUpper = (String)SessUtil.getAttribute("dDateUpper") == null ? "" : (String)SessUtil.getAttribute("dDateUpper");
    	Integer ma_persat_period = (Integer)SessUtil.getAttribute("ma_persat_period") == null ? new Integer(3) : (Integer)SessUtil.getAttribute("ma_persat_period");
    	
    	String dDateLowerstr = dataMsgBus.getString("dDateLower") == null ? dDateLower : dataMsgBus.getString("dDateLower");
    	String dDateUpperstr = dataMsgBus.getString("dDateUpper") == null ? dDateUpper : dataMsgBus.getString("dDateUpper");
    	//日期会拼入sql字符串，转义单引号
    	dDateLowerstr = dDateLowerstr.replace("'", "''");
    	dDateUpperstr = dDateUpperstr.replace("'", "''");
    	// The period is chosen from the bus, then the session, then a default of 3 (monthly).
    	Integer ma_persat_periodstr = dataMsgBus.getInteger("ma_persat_period") == null ? ma_persat_period : dataMsgBus.getInteger("ma_persat_period");	
        StringBuffer sql = new StringBuffer();
        StringBuffer sumpart = new StringBuffer();
        //日期段的拼接成条件段
        StringBuffer sqldate = new StringBuffer();
		// Both dates must be non-empty; otherwise every fragment and map stays empty, getHjCols
		// returns an empty array and getFormula returns "".
		if(!"".equalsIgnoreCase(dDateLowerstr) && !"".equalsIgnoreCase(dDateUpperstr)){
			String nFrom = null;  //保存起始日期
			String nTo = null; //保存结束日期
			sqldate.append(createSqlDatePart(dDateLowerstr,dDateUpperstr));
			if(dDateLowerstr.equals(dDateUpperstr)){
			/*
			 * 两个日期相等的时候 
			 */
				sumpart.append(createSqlSumPart(dDateLowerstr,dDateUpperstr,true));
				sql.append(createSqlPart(dDateLowerstr,dDateUpperstr,true));
				// Format and accuracy are keyed by column name; the rate columns get a fixed two
				// digits, while the other columns name a precision setting.
				format.put("iUnitQTY0","#,##0.000000");
				format.put("iTotal0","#,##0.00");
				format.put("iAMT0","#,##0.00");
				format.put("reEarn0","#,##0.00");
				format.put("rate0","0.00");		
				
				accuracy.put("iUnitQTY0","iPrecision");
				accuracy.put("iTotal0","U3_ST_AMTPrecision");
				accuracy.put("iAMT0","U3_ST_AMTPrecision");
				accuracy.put("reEarn0","U3_ST_AMTPrecision");
				accuracy.put("rate0","2");
				
				formulas.append("rate0=reEarn0*100/iAMT0");
			}else{//不相等
				// Same period walk as addNewColumn, which keeps these aliases and keys aligned
				// with the grid columns it created.
				while(CompareToDate(dDateLowerstr, dDateUpperstr)){
					String nnnFrom = dDateLowerstr; //起始日期
					String nnnTo = getNextDate(dDateLowerstr,dDateUpperstr,ma_persat_periodstr); //结束日期 
					nFrom = nnnFrom;
					nTo = nnnTo;
					dDateLowerstr =  nextDayAfterDate(nTo);		
					/*           用于处理的查询语句          */
					sumpart.append(createSqlSumPart(nFrom,nTo,false));
					sql.append(createSqlPart(nFrom,nTo,false));
					format.put("iUnitQTY" + nFrom.replaceAll("-", ""),"#,##0.000000");
					format.put("iTotal" + nFrom.replaceAll("-", ""),"#,##0.00");
					format.put("iAMT" + nFrom.replaceAll("-", ""),"#,##0.00");
					format.put("reEarn" + nFrom.replaceAll("-", ""),"#,##0.00");
					format.put("rate" + nFrom.replaceAll("-", ""),"0.00");
					
					accuracy.put("iUnitQTY" + nFrom.replaceAll("-", ""),"iPrecision");
					accuracy.put("iTotal" + nFrom.replaceAll("-", ""),"U3_ST_AMTPrecision");
					accuracy.put("iAMT" + nFrom.replaceAll("-", ""),"U3_ST_AMTPrecision");
					accuracy.put("reEarn" + nFrom.replaceAll("-", ""),"U3_ST_AMTPrecision");
					accuracy.put("rate" + nFrom.replaceAll("-", ""),"2");
					
					// One formula per period, each ending with ";". With reEarn 25 and iAMT 200 it
					// gives 25*100/200 = 12.5.
					formulas.append("rate" + nFrom.replaceAll("-", "") + "=" + "reEarn" + nFrom.replaceAll("-", "") + "*100/" + "iAMT" + nFrom.replaceAll("-", "") + ";");
				}			
			}					
		}else{
			sumpart.append("");
			sql.append("");
			sqldate.append("");	
		}
		map.put("sqlsum",sumpart.toString());	
		map.put("sql",sql.toString());
		map.put("sqldate",sqldate.toString());	
		
		// Bundles the four groups under the fixed keys that the getters in this class look up.
		Acc_Format_Formula_SqlMap.put("sql",map);
		Acc_Format_Formula_SqlMap.put("format",format);
		Acc_Format_Formula_SqlMap.put("accuracy",accuracy);
		formula.put("formulas",formulas.toString());
		Acc_Format_Formula_SqlMap.put("formula",formula);
        return Acc_Format_Formula_SqlMap;
    }
       
    /**
     * 功能说明：根据时间段生成查询sql语句段
     */
    private StringBuffer createSqlPart(String nFrom,String nTo,boolean temp){
    	// Each CASE keeps a row's value only when v.dDate lies in the period and yields 0
    	// otherwise, so summing a period column over alias t totals only that period. A true flag
    	// selects the fixed suffix 0 instead of the start-date suffix.
    	StringBuffer createSqlPart = new StringBuffer();
    	if(temp){ //参数为true是 相等 
    		StringBuffer sqliUnitQTY0 = new StringBuffer();
			sqliUnitQTY0.append(",case when" + " v.dDate BETWEEN '" + nFrom + "' and '" + nTo +"' "	
					+ " then "
					+ "isnull(v.iUnitQTY, 0)  else 0 " + "end as iUnitQTY0");
			createSqlPart.append(sqliUnitQTY0.toString());
			
			StringBuffer sqliTotal0 = new StringBuffer();
			sqliTotal0.append(",case when" + " v.dDate BETWEEN '" + nFrom + "' and '" + nTo +"' "	
					+ " then "
					+ "isnull(v.iTotal, 0)  else 0 " + "end as iTotal0");
			createSqlPart.append(sqliTotal0.toString());

			StringBuffer sqliAMT0 = new StringBuffer();
			sqliAMT0.append(",case when" + " v.dDate BETWEEN '" + nFrom + "' and '" + nTo +"' "	
					+ " then "
					+ "isnull(v.iAMT, 0)  else 0 " + "end as iAMT0");
			createSqlPart.append(sqliAMT0.toString());

			StringBuffer sqlreEarn0 = new StringBuffer();
			sqlreEarn0.append(",case when" + " v.dDate BETWEEN '" + nFrom + "' and '" + nTo +"' "	
					+ " then "
					+ "(isnull(v.iAMT, 0) -  isnull(v.iCost, 0))  else 0 " + "end as reEarn0");
			createSqlPart.append(sqlreEarn0.toString());
			
			StringBuffer sqlrate0 = new StringBuffer();
			sqlrate0.append(",case when" + " v.dDate BETWEEN '" + nFrom + "' and '" + nTo +"' "	
					+ " then "
					+ "(  case when isnull(v.iAMT,0) = 0 then 0 else round((1-isnull(v.iCost,0)/v.iAMT)*100,2) end )  else 0 " + "end as rate0");
			createSqlPart.append(sqlrate0.toString());
    	}else{
    		StringBuffer sqliUnitQTY = new StringBuffer();
			sqliUnitQTY.append(",case when" + " v.dDate BETWEEN '" + nFrom + "' and '" + nTo +"' "	
					+ " then "
					+ "isnull(v.iUnitQTY, 0)  else 0 " + "end as iUnitQTY" + nFrom.replaceAll("-", ""));
			createSqlPart.append(sqliUnitQTY.toString());
			
			StringBuffer sqliTotal = new StringBuffer();
			sqliTotal.append(",case when" + " v.dDate BETWEEN '" + nFrom + "' and '" + nTo +"' "	
					+ " then "
					+ "isnull(v.iTotal, 0)  else 0 " + "end as iTotal" + nFrom.replaceAll("-", ""));
			createSqlPart.append(sqliTotal.toString());

			StringBuffer sqliAMT = new StringBuffer();
			sqliAMT.append(",case when" + " v.dDate BETWEEN '" + nFrom + "' and '" + nTo +"' "	
					+ " then "
					+ "isnull(v.iAMT, 0)  else 0 " + "end as iAMT" + nFrom.replaceAll("-", ""));
			createSqlPart.append(sqliAMT.toString());

			StringBuffer sqlreEarn = new StringBuffer();
			sqlreEarn.append(",case when" + " v.dDate BETWEEN '" + nFrom + "' and '" + nTo +"' "	
					+ " then "
					+ "(isnull(v.iAMT, 0) -  isnull(v.iCost, 0))  else 0 " + "end as reEarn" + nFrom.replaceAll("-", ""));
			createSqlPart.append(sqlreEarn.toString());
			
			StringBuffer sqlrate = new StringBuffer();
			sqlrate.append(",case when" + " v.dDate BETWEEN '" + nFrom + "' and '" + nTo +"' "	
					+ " then "
					+ "(  case when isnull(v.iAMT,0) = 0 then 0 else round((1-isnull(v.iCost,0)/v.iAMT)*100,2) end )  else 0 " + "end as rate" + nFrom.replaceAll("-", ""));
			createSqlPart.append(sqlrate.toString());
    	}
    	return createSqlPart;
    }
    /**
     * 根据时间段生成汇总sql语句段
     */
    private StringBuffer createSqlSumPart(String nFrom,String nTo,boolean temp){
    	// Sums each period column from inner alias t. The rate is recomputed from the summed earn
    	// and amount rather than summed itself, e.g. earn 30 over amount 120 gives 25.00, and it
    	// is 0 when the summed amount is 0.
    	StringBuffer createSqlSumPart = new StringBuffer();
    	if(temp){ //参数为true是 相等 
    		StringBuffer sumliUnitQTY0 = new StringBuffer();
    		sumliUnitQTY0.append(",sum(t.iUnitQTY0) as iUnitQTY0");
    		createSqlSumPart.append(sumliUnitQTY0.toString());
    		
    		StringBuffer sumreEarn0 = new StringBuffer();
    		sumreEarn0.append(",sum(t.reEarn0) as reEarn0");
    		createSqlSumPart.append(sumreEarn0.toString());
    		
    		StringBuffer sumiTotal0 = new StringBuffer();
    		sumiTotal0.append(",sum(t.iTotal0) as iTotal0");
    		createSqlSumPart.append(sumiTotal0.toString());
    		
    		StringBuffer sumiAMT0 = new StringBuffer();
    		sumiAMT0.append(",sum(t.iAMT0) as iAMT0");
    		createSqlSumPart.append(sumiAMT0.toString());
    		
    		StringBuffer sumrate0= new StringBuffer();
    		sumrate0.append(",case when sum(t.iAMT0)=0 then 0 " +
    				"else round(sum(t.reEarn0)/sum(t.iAMT0)*100,2) " +
    				"end as rate0");		
    		createSqlSumPart.append(sumrate0.toString());
    	}else{
    		StringBuffer sumliUnitQTY = new StringBuffer();
    		sumliUnitQTY.append(",sum(t.iUnitQTY" + nFrom.replaceAll("-", "") + ")as iUnitQTY" + nFrom.replaceAll("-", ""));
    		createSqlSumPart.append(sumliUnitQTY.toString());
    		
    		StringBuffer sumreEarn = new StringBuffer();
    		sumreEarn.append(",sum(t.reEarn" + nFrom.replaceAll("-", "") + ") as reEarn" + nFrom.replaceAll("-", ""));
    		createSqlSumPart.append(sumreEarn.toString());
    		
    		StringBuffer sumiTotal = new StringBuffer();
    		sumiTotal.append(",sum(t.iTotal" + nFrom.replaceAll("-", "") + ") as iTotal" + nFrom.replaceAll("-", ""));
    		createSqlSumPart.append(sumiTotal.toString());
    		
    		StringBuffer sumiAMT = new StringBuffer();
    		sumiAMT.append(",sum(t.iAMT" + nFrom.replaceAll("-", "") + ") as iAMT" + nFrom.replaceAll("-", ""));
    		createSqlSumPart.append(sumiAMT.toString());
    		
    		StringBuffer sumrate = new StringBuffer();
    		sumrate.append(",case when sum(t.iAMT" + nFrom.replaceAll("-", "") + ")=0 then 0 " +
    				"else round(sum(t.reEarn" + nFrom.replaceAll("-", "") + ")/sum(t.iAMT" + nFrom.replaceAll("-", "") + ")*100,2) " +
    				"end as rate" + nFrom.replaceAll("-", ""));		
    		createSqlSumPart.append(sumrate.toString());
    	}
    	return createSqlSumPart;
    }
    
    /**
     * 生成日期查询段
     */
    private StringBuffer createSqlDatePart(String dDateLowerstr,String dDateUpperstr){
    	StringBuffer createSqlPartLower = new StringBuffer();
    	// With SQL Server style 120 and char(10), the date is cut to yyyy-mm-dd, so the inclusive
    	// BETWEEN compares whole days against the zero-padded bounds.
    	createSqlPartLower.append("and CONVERT(char(10),v.dDate,120) between '" + dDateLowerstr + "' and '" + dDateUpperstr + "'");
    	return createSqlPartLower;
    }
    /**
     * 根据日期字符串分隔时间段
     */
    private String getNextDate(String dDateLowerstr,String dDateUpperstr,Integer ma_persat_period)	{
		String dDateupper = "";
		// Returns the end of the period that contains the start date, capped at the upper date, as
		// a zero-padded yyyy-MM-dd string.
		switch(ma_persat_period.intValue()){
			case 1:
				dDateupper = getNextDateByWeek(dDateLowerstr,dDateUpperstr);    //格式2009-03-11
				break;
			case 2:
				dDateupper = getNextDateByTenDays(dDateLowerstr,dDateUpperstr); //格式2088-02-20
				break;
			case 3:
				dDateupper = getNextDateByMonth(dDateLowerstr,dDateUpperstr);   //格式2008-03-31
				break;
			case 4:
				dDateupper = getNextDateByQuarter(dDateLowerstr,dDateUpperstr); //格式2008-06-30
				break;
			default:
				dDateupper = getNextDateByYear(dDateLowerstr,dDateUpperstr);    //格式2009-12-31
				break;
		}
		
		return dDateupper;
	} 
    
	/**
	 * 通过日期字符串获得本周末的日期格式如2008-08-09
	 */
    private String getNextDateByWeek(String dDateLowerstr,String dDateUpperstr) {
		int h = 0;
		int y = 0;
		int m = 0;
		String strdate = null;
		String sdate = null;
		int intyear = 0;
		int intmonth = 0;
		int intday = 0;
		
		// A null or empty start is returned unchanged; the callers only get here with both dates
		// non-empty.
		if(dDateLowerstr == null || "".equals(dDateLowerstr)){
			return dDateLowerstr;
		}else{
			String[] str = dDateLowerstr.split("-");
			
			int y1 = Integer.parseInt(str[0]); //起始日期年份
			int m1 = Integer.parseInt(str[1]); //起始日期月份
			int d1 = Integer.parseInt(str[2]); //起始日期日期号
			
			String[] str2 = dDateUpperstr.split("-");			
			int y2 = Integer.parseInt(str2[0]); //结束日期年份
			int m2 = Integer.parseInt(str2[1]); //结束日期月份
			int d2 = Integer.parseInt(str2[2]); //结束日期日期号
			
			// Steps at most seven days, stopping at the upper date or at the first Sunday (week
			// value 1). With 2009-03-08 a Sunday, a start of 2009-03-04 ends at 2009-03-08, or at
			// 2009-03-06 if that is the upper date; a start that is already a Sunday is its own
			// one-day period.
			for(int i = 0;i < 7;i++){
				// The cap compares year, month and day one part at a time, and on a match it
				// returns the upper date itself.
				if(y1 >= y2 && m1 >= m2 && d1 >= d2){  //达到了两日期相等时的情况
					y1 = y2; //如果又加到结束日期了，则统一置为结束日期的年、月、日
					m1 = m2;
					d1 = d2;
					break;
				}
				if(getWeekValue(y1,m1,d1) == 1){  //如果是周日则表示一周完成，此刻日期+1就是另一周的开始
					break;
				}
				
				d1 = d1 + 1;
				if(d1 > maxDay(y1,m1)){ //year,month,date输入正确 
					m1 = m1 + 1; //月份加1
					if(m1 > 12){
						m1 = 1;
						y1 = y1 + 1;
					}
					d1 = 1;	
				}
			}
			String m3str = formatData(m1);
			String d3str = formatData(d1);		
			sdate = y1 + "-" + m3str + "-" + d3str;	
		}
		return sdate;
	}
    
    /**
     * 通过日期字符串获得本旬末的日期格式如2009-05-20
     */
	private String getNextDateByTenDays(String dDateLowerstr, String dDateUpperstr) {
		int h = 0;
		int y = 0;
		int m = 0;
		String strdate = null;
		String sdate = null;
		int intyear = 0;
		int intmonth = 0;
		int intday = 0;
		
		if(dDateLowerstr == null || "".equals(dDateLowerstr)){
			return dDateLowerstr;
		}else{
			String[] str = dDateLowerstr.split("-");
			
			int y1 = Integer.parseInt(str[0]); //起始日期年份
			int m1 = Integer.parseInt(str[1]); //起始日期月份
			int d1 = Integer.parseInt(str[2]); //起始日期日期号
			
			String[] str2 = dDateUpperstr.split("-");			
			int y2 = Integer.parseInt(str2[0]); //结束日期年份
			int m2 = Integer.parseInt(str2[1]); //结束日期月份
			int d2 = Integer.parseInt(str2[2]); //结束日期日期号
			
			// Periods end on day 10, on day 20 or on the month's last day. A start of 2009-05-12
			// steps to 2009-05-20, and the next start, 05-21, ends at 05-31; a start already on
			// one of those days is a one-day period.
			for(int i = 0;i < 11;i++){
				if(d1 == 10 || d1 == 20 || d1 == maxDay(y1,m1)){
					break;
				}
				if(d1 > maxDay(y1,m1)){ //year,month,date输入正确 
					m1 = m1 + 1; //月份加1
					if(m1 > 12){
						m1 = 1;
						y1 = y1 + 1;
					}
					d1 = 1;		
					break;
				}
				d1 = d1 + 1;
				// The upper-date cap is tested after each one-day step, e.g. a start of 2009-05-12
				// with an upper date of 2009-05-15 ends at 2009-05-15.
				if(y1 >= y2 && m1 >= m2 && d1 >= d2){  //达到了两日期相等时的情况
					y1 = y2; //如果又加到结束日期了，则统一置为结束日期的年、月、日
					m1 = m2;
					d1 = d2;
					break;
				}
			}
			String m3str = formatData(m1);
			String d3str = formatData(d1);		
			sdate = y1 + "-" + m3str + "-" + d3str;	
		}
		return sdate;
	}    
	
	/**
	 * 通过日期字符串获得本月月末的日期格式如2008-03-31
	 */
    private String getNextDateByMonth(String dDateLowerstr, String dDateUpperstr) {
		int y = 0;
		int m = 0;
		String strdate = null;
		String sdate = null;
		int intyear = 0;
		int intmonth = 0;
		int intday = 0;
		int d = 0;
		
		if(dDateLowerstr == null || "".equals(dDateLowerstr)){
			return dDateLowerstr;
		}else{
			String[] str = dDateLowerstr.split("-");
			
			int y1 = Integer.parseInt(str[0]); //起始日期年份
			int m1 = Integer.parseInt(str[1]); //起始日期月份
			int d1 = Integer.parseInt(str[2]); //起始日期日期号
			
			String[] str2 = dDateUpperstr.split("-");			
			int y2 = Integer.parseInt(str2[0]); //结束日期年份
			int m2 = Integer.parseInt(str2[1]); //结束日期月份
			int d2 = Integer.parseInt(str2[2]); //结束日期日期号
			
			//以下两种情况：月末或月中
			if(d1 < maxDay(y1,m1)){
				d1 = maxDay(y1,m1);
			}
			// When the upper date lies in the same month, e.g. 2008-02-15, that date is the period
			// end instead.
			if(y1 >= y2 && m1 >= m2 && d1 >= d2){  //达到了两日期相等时的情况
				y1 = y2; //如果又加到结束日期了，则统一置为结束日期的年、月、日
				m1 = m2;
				d1 = d2;
			}
			String m3str = formatData(m1);
			String d3str = formatData(d1);		
			sdate = y1 + "-" + m3str + "-" + d3str;	
		}
		return sdate;
	}
    
	/**
	 * 通过日期字符串获得本季末的日期格式如2008-06-30
	 */
    private String getNextDateByQuarter(String dDateLowerstr, String dDateUpperstr) {
		int y1 = 0;
		int m1 = 0;
		String strdate = null;
		String sdate = null;
		int intyear = 0;
		int intmonth = 0;
		int intday = 0;
		int d = 0;
		int d1;
		
		if(dDateLowerstr == null || "".equals(dDateLowerstr)){
			return dDateLowerstr;
		}else{
			String[] str = dDateLowerstr.split("-");
			
			y1 = Integer.parseInt(str[0]); //起始日期年份
			m1 = Integer.parseInt(str[1]); //起始日期月份
			d1 = Integer.parseInt(str[2]); //起始日期日期号
			
			String[] str2 = dDateUpperstr.split("-");			
			int y2 = Integer.parseInt(str2[0]); //结束日期年份
			int m2 = Integer.parseInt(str2[1]); //结束日期月份
			int d2 = Integer.parseInt(str2[2]); //结束日期日期号
			
			int d3;
			//1季度末是3月	，季度末是6月  ，三季度末是9月，四季度末是12月
			if(m1 == 1 || m1 == 4 || m1 == 7 || m1 == 10){
				m1 = m1 + 2;
				d3 = maxDay(y1,m1);
			}else if(m1 == 2 || m1 == 5 || m1 == 8 || m1 == 11){
				m1 = m1 + 1;
				d3 = maxDay(y1,m1);			
			}else{
				d3 = maxDay(y1,m1);
			}
			
			//季度末与结束日期比较
			if(y1 >= y2 && m1 >= m2){  //达到了两日期相等时的情况
				y1 = y2; //如果又加到结束日期了，则统一置为结束日期的年、月、日
				m1 = m2;
				d3 = d2;
			}
			String m3str = formatData(m1);
			String d3str = formatData(d3);		
			sdate = y1 + "-" + m3str + "-" + d3str;	
		}
		return sdate;
	}
	
	/**
	 * 通过日期字符串获得本年末的日期格式如2008-12-31
	 */
    private String getNextDateByYear(String dDateLowerstr, String dDateUpperstr) {
		int y = 0;
		int m = 0;
		String strdate = null;
		String sdate = null;
		int intyear = 0;
		int intmonth = 0;
		int intday = 0;
		int d = 0;
		
		if(dDateLowerstr == null || "".equals(dDateLowerstr)){
			return dDateLowerstr;
		}else{
			String[] str = dDateLowerstr.split("-");
			
			int y1 = Integer.parseInt(str[0]); //起始日期年份
			int m1 = Integer.parseInt(str[1]); //起始日期月份
			int d1 = Integer.parseInt(str[2]); //起始日期日期号
			
			String[] str2 = dDateUpperstr.split("-");			
			int y2 = Integer.parseInt(str2[0]); //结束日期年份
			int m2 = Integer.parseInt(str2[1]); //结束日期月份
			int d2 = Integer.parseInt(str2[2]); //结束日期日期号
			
			//以下两种情况：月末或月中
			if(m1 < 12){
				m1 = 12; //是12月份
				d1 = maxDay(y1,m1);				
			}else if(m1 == 12){
				
				d1 = maxDay(y1,m1);					
			}
			
			if(y1 >= y2 && m1 >= m2 && d1 >= d2){  //达到了两日期相等时的情况
				y1 = y2; //如果又加到结束日期了，则统一置为结束日期的年、月、日
				m1 = m2;
				d1 = d2;
			}
			String m3str = formatData(m1);
			String d3str = formatData(d1);		
			sdate = y1 + "-" + m3str + "-" + d3str;	
		}
		return sdate;
	} 
	
	/**
	 * Pads to two digits (3 becomes "03", 12 stays "12") so the date strings compare correctly in
	 * CompareToDate and match the yyyy-mm-dd SQL output.
	 */
	private String formatData(int date){
		String datestr = null;
		if(date < 10){
			datestr = "0" + date;
		}else{
			datestr = date + "";
		}
		return datestr;
	}
	
    /**
     * 判断是否润年
     */
	private boolean isLeap(int year){
		// Gregorian rule: 2008 and 2000 are leap years, 1900 is not.
		if((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
			return true;
		return false;
	}

	/**
	 * 求每月的最大天的数
	 */
	 private int maxDay(int year,int month){
		int max = 0; //返回最大的天数
		int[] maxDay = { 31, 0, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		if(month != 2){  //2月份外其他月份天数均固定
			max = maxDay[month - 1];
		}else{
			if(isLeap(year)){  //月润年的情况
				max = 29;
			}else{
				max = 28;
			}
		}
		return max;
	 } 		 
	 

	 /**
	 * 比较时间先后  符合条件返回true，不符合返回false
	 */
	 private boolean CompareToDate(String from,String to){  
		//compareTo返回 -1 则表示单元的值小于字符串
		 if(from.compareTo(to) <= 0){
			 return true;
		 }else{
			 return false;
		 }
	 }	 
	 
	 /**
	 * 功能说明：给出一个日期从这个日期当前官的第二天
	 * 
	 * @param dateStr
	 * 
	 * yyyy-MM-dd字符串，作为起始时间
	 */
	 private String nextDayAfterDate(String dateStr) {
		// Rolls the day, then the month, then the year, e.g. 2008-02-28 gives 2008-02-29 and
		// 2008-12-31 gives 2009-01-01; the initial year value is always overwritten by the parsed
		// year.
		int yearNum = 2008;
		int monthNum = 0;
		int dateNum = 0;

		// 得到日期

		String[] dates = dateStr.split("-");
		yearNum = Integer.parseInt(dates[0]);
		monthNum = Integer.parseInt(dates[1]);
		dateNum = Integer.parseInt(dates[2]);

		// 天数加1
		if (dateNum < maxDay(yearNum, monthNum)) {
			dateNum = dateNum + 1;

		} else {

			// 月数加1
			if (monthNum < 12) {
				monthNum = monthNum + 1;
			} else {
				monthNum = 1;
				// 年数加1
				yearNum = yearNum + 1;
			}
			dateNum = 1;
		}
		return yearNum + "-" + formatData(monthNum) + "-" + formatData(dateNum);
	}
	 
	 //指定年份、月份、日期的日期是星期几
	 //周日、周一、周二、周三、周四、周五、周六依次的值为：1、2、3、4、5、6、7
	 //20090308为周日
	 private int getWeekValue(int year,int month,int day){
		 // Calendar months are zero-based, hence month - 1; DAY_OF_WEEK runs from SUNDAY = 1 to
		 // SATURDAY = 7, the values getNextDateByWeek tests.
		 Calendar calendar = Calendar.getInstance(); 
		 calendar.set(Calendar.YEAR, year);
		 calendar.set(Calendar.MONTH, month - 1);
		 calendar.set(Calendar.DAY_OF_MONTH, day);
		 
		 int week = calendar.get(calendar.DAY_OF_WEEK);
		 return week;
	 }

}
