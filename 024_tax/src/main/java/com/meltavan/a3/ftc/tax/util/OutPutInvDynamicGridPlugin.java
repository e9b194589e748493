/*
 * Runs a configurable grid query and decorates the result with data-right lists, user sorting,
 * grouped subtotal and total rows, an optional sum row, paging and print formatting. runQuery is
 * the entry point: it applies mounted before-query plugins, wraps the SQL for sorting, and picks a
 * grouping mode from the format list and the message bus. It then either queries directly or
 * builds grouped rows in memory. Grouped rows are stored in a per-search table in tempdb, so later
 * page requests carrying the same cSearchFlag read from that table instead of grouping again.
 * Settings arrive through setValue and the setters and are shared instance state; mounted
 * IDoResult plugins post-process each result list, and the batch-insert helpers bind row maps
 * through PsSetter.
 */
package com.meltavan.a3.ftc.tax.util;

import com.meltavan.platform.a3.util.EncryptUtil;
import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.Page;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.print.util.PrintFormat;
import com.meltavan.platform.query.AddQuerySumRowPlugin;
import com.meltavan.platform.query.IBeforeQuery;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.system.security.dataright.DataService;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.InfoUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.u3.business.ia.iareport.plugin.AbstractDynamicGridPlugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;

/**
 * Every configuration field below is read on each runQuery call, so a change made through setValue
 * affects all later queries served by this instance.
 */
public class OutPutInvDynamicGridPlugin extends AbstractDynamicGridPlugin implements ExtendPoint{
	/**
	 * Base query, built from the dataSql text or the dataSqlId key in setValue; getDataList
	 * returns null while it is unset.
	 */
	private SqlInfo dataSql;
	/**
	 * Applied as the page size only when the bus carries no pt_control_pagesize and this value is
	 * nonzero.
	 */
	private int pageSize = 0;
	private List<IDoResult> idoResult;
	private List<IBeforeQuery> ibefore;
	/**
	 * Print formatting maps; doPrint formats rows only when accuracy is non-null.
	 */
	private Map<String,String> accuracy = null;
	private Map<String,String> format = null;
	private boolean hasPage;
	private String defaultCol = null;
	/**
	 * Columns to sum in grouped queries, separated by commas or semicolons and split by getHjCols;
	 * a null or empty value makes the group-SQL builders return the query unchanged.
	 */
	private String hjCol = null;
	/**
	 * Subtotal and total rows are emitted when these are null or equal "true" in any case; any
	 * other value suppresses them.
	 */
	private String hasXj = null;
	private String hasHj = null;
	/**
	 * Prefix of per-search temp table names; the generated search key is appended to it, and it is
	 * also passed to the cleanup procedure in saveTmpData.
	 */
	private String pre_tb="FormatTemp";
	/**
	 * Database and schema prefix that places temp tables in tempdb.
	 */
	private String pre_db = "tempdb.dbo.";
	/**
	 * The value "subtotal" selects grouping mode 1 in getGroupType when no iXj flags exist; any
	 * other value gives mode 2.
	 */
	private String hjType = null;
	/**
	 * Chooses between nested per-level subtotals (addXjHjWithClass) and single-level subtotals;
	 * the default differs by mode, see getGroupRs.
	 */
	private String isClassHj = null;
	/**
	 * When true, runQuery hands every non-follow-up request to doBusinessHj, bypassing sorting and
	 * grouping.
	 */
	private boolean hasBusHj = false;
	/**
	 * Computed columns as name=expression pairs separated by semicolons, parsed by
	 * buildAttributeMap; a division is wrapped in a zero check.
	 */
	private String formula = null;
	/**
	 * Raw SQL condition placed after WHERE on a wrapped query.
	 */
	private String affixSql = null;
	/**
	 * Paging is allowed when this is null or "true"; any other value forces the unpaged branch.
	 */
	private String hasPg = null;
	/**
	 * Columns summed into the extra sum row appended by getListSum.
	 */
	private String sum = null;
	/**
	 * Extra column names stored as varchar(500) in the temp table; doBusinessHj forwards them to
	 * saveTmpData through the bus.
	 */
	private String tbFeilds = null;
	/**
	 * Entries "busKey:prefix,right" separated by semicolons; each yields a data-right list sent to
	 * the bus under busKey.
	 */
	private String rightFields = null;
	
	
	/**
	 * A plugin implementing both interfaces is added to both lists; the lists are created lazily
	 * and run in mount order.
	 */
	public void mountPlugin(Object plugin) {
		if(plugin instanceof IDoResult){
			if(idoResult == null){
				idoResult = new ArrayList<IDoResult>();
			}
			idoResult.add((IDoResult)plugin);
		}
		if(plugin instanceof IBeforeQuery){
			if(ibefore == null){
				ibefore = new ArrayList<IBeforeQuery>();
			}
			ibefore.add((IBeforeQuery)plugin);
		}
	}
	
	/**
	 * Passes a clone of dataSql, so before-query plugins and sort wrapping in runQuery work on the
	 * clone rather than the configured instance.
	 */
	public List getDataList(AbstractForm form, DataMsgBus bus) {
		if(dataSql == null)return null;
		return runQuery(form,bus,dataSql.clone(),getFormatList());
	}
	
	/**
	 * 执行查询：数据权限、排序、分组合计、分页及打印处理
	 * @param form
	 * @param bus
	 * @param info
	 * @param formatList
	 * @return
	 */
	protected List<Map> runQuery(AbstractForm form,DataMsgBus bus,SqlInfo info,List formatList){
		String[] arr_right;
		String[] arr_sub;
		String str_pre;
		String str_right;
		String[] arr_cols = null;
		// Example: "cDeptList:dept,view" sends DataService.getDataRightStringList("dept","view")
		// to the bus as cDeptList; malformed entries, such as a missing colon or a part that does
		// not split into two, are skipped without error.
		if(rightFields != null && !StringUtils.isBlank(rightFields)){
			arr_cols = rightFields.split(";");
			for(String str_col : arr_cols){
				if(StringUtils.isBlank(str_col))continue;
				arr_right = str_col.split(":");
				if(arr_right.length != 2)continue;
				if(StringUtils.isBlank(arr_right[0]) || StringUtils.isBlank(arr_right[1]))continue;
				arr_sub = arr_right[1].split(",");
				if(arr_sub.length != 2)continue;
				str_pre = arr_sub[0];
				str_right = arr_sub[1];
				List ds = DataService.getDataRightStringList(str_pre, str_right);
				bus.send(arr_right[0],ds);
			}
			
		}
		
		
		Object printColInfo;
		List rs;
		List param;
		int bHj;
		Map mapFormatInfo;
		List formatRs;
		SqlInfo newInfo2;
		SqlInfo sumInfo = null;
		// The temp table name is the prefix plus the search flag, e.g. flag "ABC" gives
		// FormatTempABC; without a flag the bare prefix is used.
		String sltFlag = (bus.getString("cSearchFlag")==null?pre_tb:(pre_tb+bus.getString("cSearchFlag")));
		// The flag is concatenated into a table name, so a non-empty flag must consist only of
		// letters, digits and underscores with no surrounding whitespace; otherwise the query
		// returns null.
		if(StringUtils.isNotEmpty(bus.getString("cSearchFlag")) && (!isColumnName(bus.getString("cSearchFlag"))
				|| !bus.getString("cSearchFlag").equals(bus.getString("cSearchFlag").trim())))return null;
		// pg is 1 whenever the bus carries a current-page value, i.e. the request is a page turn
		// rather than a fresh search.
		int pg=(bus.getValue("pt_control_currentpage")==null?0:1);
		// A page turn with an existing search flag reads the stored grouped rows from the temp
		// table instead of querying and grouping again.
		if(bus.getValue("cSearchFlag") != null && pg!=0){
			return getPageRsOfSearchFlag(bus,formatList,sltFlag);
		}else{
			if(info==null || StringUtils.isBlank(info.getRawSql()))return null;
			// Business grouping skips the sorting and grouping steps below and works on the raw
			// query plus affixSql.
			if(hasBusHj)return doBusinessHj(form,bus,info,sltFlag);
			Grid g = (Grid)form.getClonedWidget(super.getGridName());
			if(ibefore != null){
				for(IBeforeQuery bef : ibefore){
					info = bef.doBeforeQuery(info,bus);
				}
			}
			// Sorting wraps the SQL before grouping, so the group builders later wrap an already
			// ordered query.
			info = getSortSqlInfo(info,formatList);
			printColInfo = bus.getControlInfo("pt_control_printcolname");
			// param holds the columns to group by, formatRs the subtotal columns; both feed
			// getGroupType, which yields 0 when neither is present.
			param = getCollectParams(bus,formatList);
			formatRs = getXjParams(bus,formatList);
			bHj = getGroupType(bus,formatList,param,formatRs);
			// Paging is skipped during printing, so print output always comes from the unpaged
			// branch.
			if(g.isHasPage() && printColInfo == null && (hasPg==null || hasPg.equals("true"))){
				if(bus.getControlInfo("pt_control_pagesize") == null && pageSize != 0){
					Page.setPageSize(bus,pageSize);
				}
				if(bHj != 0){
					// On the first request the grouped rows are built once and saved under a fresh
					// search key that is sent back on the bus; later pages skip this block.
					if(pg==0){
						newInfo2 = getGroupSqlInfo(bus,info,bHj,param,formatRs);
						rs = getGroupRs(form,bus,newInfo2,bHj,getGroupPraramsList(bHj,param,formatRs));
						if(rs == null || rs.isEmpty()){
							return null;
						}
						String f = SimpleKey.getInstance().genKey();
						bus.send("cSearchFlag", f);
						sltFlag=pre_tb+f;
						saveTmpData(bus,rs,newInfo2,f,sltFlag);
					}
					// Pages are read from the temp table, where iNumber preserves the order in
					// which rows were inserted.
					info = createSql(getTempPageSql(sltFlag,0));
					rs = EncryptUtil.queryByPage(getDbService(),info.getEso(bus),bus);
					// Subtotal and total rows carry iFormatHj = 1, so filtering on null keeps them
					// out of the sum row and avoids counting them twice.
					sumInfo = createSql(getTempPageSql(sltFlag,0)+" and iFormatHj is null");
				}else {
					if(affixSql != null){
						info = addSqlWithAffixSql(info, affixSql);
					}
					//使用查询分页插件
					rs = EncryptUtil.getListWithPage(getDbService(), bus, info);
				}
			}else{
				if(bHj != 0){
					newInfo2 = getGroupSqlInfo(bus,info,bHj,param,formatRs);
					rs = getGroupRs(form,bus,newInfo2,bHj,getGroupPraramsList(bHj,param,formatRs));
				}else {
					if(affixSql != null){
						info = addSqlWithAffixSql(info, affixSql);
					}
					// A print request without pt_control_printtype is refused once the count query
					// reports more than 2000 rows.
					if(printColInfo != null && bus.getControlInfo("pt_control_printtype") == null 
							&& !searchNumEquals(bus,info,2000)){
						throw new CodeException("commonQuery.print.tomuch.recorder",new String[]{"2000"});
					}
					Eso eso = info.getEso(bus);
					rs = EncryptUtil.queryByObj(getDbService(), eso.getSql(), eso.getParams());
				}
			}
			// Result plugins run after rows are fetched, whether the rows came from a page query
			// or a grouped list.
			rs = doResult(bus, info, rs, param, formatRs, bHj,sltFlag);
			Page page=(Page)bus.getControlInfo(Page.SIGN);
			// The sum row is appended only when printing or when the current page is the last
			// page, so it appears once at the end of the data.
			if(sum!=null && !sum.equals("")){
				if(rs != null && !rs.isEmpty() && (printColInfo != null 
						|| (page != null && ( page.getTotalPage() == page.getCurrentPage()))))
				{
					mapFormatInfo = getListSum(bus,sumInfo==null?info:sumInfo);
					if(mapFormatInfo != null){
						rs.add(mapFormatInfo);
					}
				}
			}
			// doPrint checks the 2000-row print limit again and applies print formatting; without
			// print info it returns rs unchanged.
			return doPrint(bus,printColInfo,rs);
		}
	}
	
	/**
	 * Builds "col:dir" pairs from format rows with a non-blank cSort and wraps the SQL in an
	 * ordered derived table. Example: cCode asc and dDate desc give "select top 999999999 *
	 * from(<sql>) sortdata order by sortdata.cCode asc,sortdata.dDate desc". TOP lets an ORDER BY
	 * stay valid inside a derived table in SQL Server.
	 */
	public SqlInfo getSortSqlInfo(SqlInfo info,List rs){
		if(rs==null || rs.isEmpty())return info;
		Map mapFormatInfo;
		StringBuffer sbSort = new StringBuffer();
		int index=0;
		for(int i=0;i<rs.size();i++){
			mapFormatInfo = (Map) rs.get(i);
			if(mapFormatInfo.get("cSort") == null ||
					StringUtils.isBlank(mapFormatInfo.get("cSort").toString()))continue;
			if(index == 0){
				sbSort.append(mapFormatInfo.get("cItemGUID")+":"+mapFormatInfo.get("cSort"));
			}else{
				sbSort.append(";"+mapFormatInfo.get("cItemGUID")+":"+mapFormatInfo.get("cSort"));
			}
			index++;
		}
		// With no sortable format rows the original SqlInfo is returned untouched.
		if(sbSort.toString().length()==0)return info;
		StringBuffer sql = new StringBuffer("select top 999999999 * from(");
		
		String s=info.getSql();
		// Only the last ORDER BY is considered; lastOrderByIndex matches it as whole words in any
		// case.
		int orderIdx=lastOrderByIndex(s);
		if(orderIdx!=-1){
			String x=s.substring(0,orderIdx);
			System.out.println("KWQ:"+x);
			String y=s.substring(orderIdx,s.length());
			System.out.println("KWQ:"+y);	
			// A trailing ORDER BY with no parentheses after it is cut off and replaced; if
			// parentheses follow, the ORDER BY may sit inside a subquery, so the whole SQL is
			// wrapped as is instead.
			if(y.toLowerCase().indexOf(")")==-1 || y.toLowerCase().indexOf("(")==-1){
				sql = new StringBuffer("select top 999999999 * from(");
				sql.append(x+") sortdata");
				// If the cut-off clause ordered by iNumber, that order is kept as the primary key
				// and the user sort is applied after it.
				if(y.toLowerCase().contains("inumber")){
					sql.append(" order by sortdata.iNumber asc ");
					String sorts[] = sbSort.toString().split(";");
					for(int i=0;i<sorts.length;i++){
						String eachSort[] = sorts[i].split(":");
						if(eachSort.length != 2){
							continue;
						}
						sql.append(","+"sortdata."+eachSort[0]+" "+eachSort[1]);
					}
					
				}else{
					String sorts[] = sbSort.toString().split(";");
					int index2=0;
					for(int i=0;i<sorts.length;i++){
						String eachSort[] = sorts[i].split(":");
						if(eachSort.length != 2){
							continue;
						}
						if(index2 == 0){
							sql.append(" order by "+"sortdata."+eachSort[0]+" "+eachSort[1]);
						}else{
							sql.append(","+"sortdata."+eachSort[0]+" "+eachSort[1]);
						}
						index2++;
					}
				}
				return createSql(sql.toString());
			}
		}
		// Fallback when there is no removable ORDER BY: the full SQL is wrapped and ordered only
		// by the user sort.
		sql.append(info.getSql()+") sortdata");
		String sorts[] = sbSort.toString().split(";");
		int index3=0;
		for(int i=0;i<sorts.length;i++){
			String eachSort[] = sorts[i].split(":");
			if(eachSort.length != 2){
				continue;
			}
			if(index3 == 0){
				sql.append(" order by "+"sortdata."+eachSort[0]+" "+eachSort[1]);
			}else{
				sql.append(","+"sortdata."+eachSort[0]+" "+eachSort[1]);
			}
			index3++;
		}
		return createSql(sql.toString());
	}
			
	/**
	 * Returns the configured query after the before-query plugins have run on a clone of it, in
	 * mount order; dataSql must already be set.
	 */
	public SqlInfo getSqlAfterDobefore(DataMsgBus bus){
		SqlInfo info = dataSql.clone();
		if(ibefore != null){
			for(IBeforeQuery bef : ibefore){
				info = bef.doBeforeQuery(info,bus);
			}
		}
		return info;
	}
	
	/**
	 * Serves a later page of a grouped search from its temp table, re-deriving the grouping mode
	 * only when result plugins need it.
	 */
	private List<Map> getPageRsOfSearchFlag(DataMsgBus bus,List formatList,String sltFlag){
		List rs2;
		SqlInfo sqlInfo;
		sqlInfo = createSql(getTempPageSql(sltFlag,0));
		// Page settings are taken from the bus; cSearchFlag in the SQL template binds to the bus
		// value of the same name.
		rs2 = getDbService().executeQueryByPage(sqlInfo.getEso(bus),bus);/*分页*/
		// In business mode the stored rows already passed through doResult before saving, so the
		// plugins are not run a second time.
		if(idoResult != null && !hasBusHj){
			List param = getCollectParams(bus,formatList);
			List formatRs = getXjParams(bus,formatList);
			int bHj = getGroupType(bus,formatList,param,formatRs);
			rs2 = doResult(bus, sqlInfo, rs2, param, formatRs, bHj,sltFlag);
		}
		return rs2;
	}
	
	/**
	 * Runs the raw query plus affixSql, passes the rows through result plugins as mode 3, then
	 * prints them, saves them to a temp table for paging, or returns them directly.
	 */
	private List<Map> doBusinessHj(AbstractForm form,DataMsgBus bus,SqlInfo info,String sltFlag){
		List rs;
		SqlInfo getPageSql;
		Grid g = (Grid)form.getClonedWidget(super.getGridName());
		Object printColInfo = bus.getControlInfo("pt_control_printcolname");
		if(ibefore != null){
			for(IBeforeQuery bef : ibefore){
				info = bef.doBeforeQuery(info,bus);
			}
		}
		
		if(affixSql != null){
			info = addSqlWithAffixSql(info, affixSql);
		}
		
		Eso eso = info.getEso(bus);
		rs = getDbService().getListResult(eso.getSql(), eso.getParams());
		// Mode 3 makes doResult run AddQuerySumRowPlugin normally instead of reading a total row
		// from a temp table.
		rs = doResult(bus, info, rs, null, null, 3,sltFlag);
		if(printColInfo != null){//打印调用
			return doPrint(bus,printColInfo,rs);
		}else if(g.isHasPage()){
			if(rs == null || rs.isEmpty()){
				return null;
			}
			String f = SimpleKey.getInstance().genKey();
			bus.send("cSearchFlag", f);
			sltFlag = pre_tb+f;
			// tbFeilds travels through the bus because saveTmpData reads the extra columns from
			// there.
			if(tbFeilds != null && !tbFeilds.equals("")){
				bus.put("tbFeilds", tbFeilds);
			}
			saveTmpData(bus,rs,info,f,sltFlag);
			getPageSql = createSql(getTempPageSql(sltFlag,0));
			return getDbService().executeQueryByPage(getPageSql.getEso(bus),bus);
		}
		return rs;
	}
	
	/**
	 * Runs each result plugin in mount order, each receiving the list returned by the previous
	 * one.
	 */
	public List<Map> doResult(DataMsgBus bus,SqlInfo info,List<Map> rs,List param,List formatRs,int bHj,String sltFlag){
		if(idoResult != null){
			for(IDoResult dsl : idoResult){
				Map mapFormatInfo = null;
				// When a temp-table search exists, the sum-row plugin is replaced by a stored row:
				// the last row by iNumber, or the row whose first shared grouping column holds
				// "合计".
				if(bus.getValue("cSearchFlag") != null && dsl instanceof AddQuerySumRowPlugin && bHj !=3){
					String sql="";
					List rslt=null;
					List hbParams=getHbParamsList(param, formatRs);
					// Without shared grouping columns the row with the highest iNumber is taken;
					// in grouped results that is the total row appended last.
					if(hbParams==null || hbParams.isEmpty()){
						sql = "select top 1 * from "+pre_db + sltFlag+" where cSearchFlag = {cSearchFlag:''}"
								+" order by iNumber DESC";
					}else{
						sql = "select top 1 * from "+pre_db + sltFlag+" where cSearchFlag = {cSearchFlag:''} and " 
								+hbParams.get(0)+"='合计'";
					}
					rslt = EncryptUtil.query(getDbService(), createSql(sql).getEso(bus));
					if(rslt!=null && !rslt.isEmpty()){
						mapFormatInfo = (Map) rslt.get(0);
						if(hbParams!=null && !hbParams.isEmpty()){
							// The grouping label is cleared and the row is relabelled as an
							// overall total in GRID_COLUMNNUM, with iFormatHj set to 1.
							mapFormatInfo.put(hbParams.get(0), null);
						}
						mapFormatInfo.put("GRID_COLUMNNUM", "总计");
						mapFormatInfo.put("HjRowId","hj");
						mapFormatInfo.put("iFormatHj", 1);
						rs.add(mapFormatInfo);
					}
				}else{
					// afterQuery sits in a finally block, so it runs even when the plugin throws.
					EncryptUtil.beforeQuery(getDbService());
					try{
						rs = dsl.doResult(bus, info, rs);
					}finally{
						//此处先事务处理,在要执行的插件执行前执行事物处理
						EncryptUtil.afterQuery(getDbService());
					}
				}
			}
		}
		return rs;
	}
	
	/**
	 * Returns true when the wrapped query counts at most num rows and false when it counts more;
	 * an empty count result also yields true.
	 */
	private boolean searchNumEquals(DataMsgBus bus,SqlInfo info,int num){
		boolean flag = true;
		StringBuffer sbNum = new StringBuffer();
		sbNum.append("select count(1) num from (");
		sbNum.append(info.getSql());
		sbNum.append(") pt");
		SqlInfo sqlInfo = createSql(sbNum.toString());
		List rs = getDbService().executeQuery(sqlInfo.getEso(bus));
		if(rs!=null && !rs.isEmpty()){
			Map mapFormatInfo = (Map) rs.get(0);
			if(Integer.parseInt(mapFormatInfo.get("num").toString()) > num){
				flag = false;
			}
		}
		return flag;
	}
	
	/**
	 * Formats print rows in place with PrintFormat and stores the static format map on the bus
	 * control "printstaticformat" for the print layer.
	 */
	private List<Map> doPrint(DataMsgBus bus,Object printColInfo,List<Map> rs){
		Map mapFormatInfo;
		if((printColInfo != null) && (rs != null && !rs.isEmpty()) 
				&& (bus.getControlInfo("pt_control_printtype") == null && rs.size() > 2000)){
			throw new CodeException("commonQuery.print.tomuch.recorder",new String[]{"2000"});
		}
		if(printColInfo != null && rs != null && !rs.isEmpty()){
			if(accuracy != null){
				Map fsi = PrintFormat.getStaticFormat(format,accuracy); 
				bus.setControlInfo("printstaticformat",fsi);
				Iterator it = rs.iterator();
				while(it.hasNext()){
					mapFormatInfo = (Map) it.next();
					PrintFormat.handlerRow(mapFormatInfo, format, accuracy, fsi);
				}
			}
		}
		
		return rs;
	}
	
	/**
	 * Modes: 1 orders by the group columns, 2 and 3 group and sum by them, 4 orders by the
	 * subtotal columns, and 5 groups by all group columns but orders by the columns shared with
	 * the subtotal list. Modes 2, 3 and 5 also apply formula and affixSql.
	 */
	public SqlInfo getGroupSqlInfo(DataMsgBus bus,SqlInfo info,int bHj,List param,List formatRs){
		SqlInfo newInfo = null;
		if(bHj == 1){
			newInfo = getSqlInfoOfOrderby(bus,param,info);
		}else if(bHj == 2){
			newInfo = getSqlInfoOfGroupby(bus,param,info);
			newInfo = addSqlWithFormulaOrAffixSql(newInfo,formula, affixSql,param);
		}else if(bHj == 3){
			newInfo = getSqlInfoOfGroupby(bus,param,info);
			newInfo = addSqlWithFormulaOrAffixSql(newInfo,formula, affixSql,param);
		}else if(bHj == 4){
			newInfo = getSqlInfoOfOrderby(bus,formatRs,info);
			// getSqlInfoOfOrderby leaves out ORDER BY when formula or affixSql is set, so it is
			// appended here; this branch adds only the ordering.
			if(formula!=null || affixSql!=null){
				StringBuffer sbNum = new StringBuffer();
				sbNum.append(newInfo.getSql());
				sbNum.append(getOrderSql(formatRs,"u"));
				newInfo = createSql(sbNum.toString());
			}
		}else if(bHj == 5){
			// Mode 5 orders by the intersection of group and subtotal columns, e.g. group
			// [cDept,cMat] and subtotal [cMat,cDate] give [cMat].
			List hbParamsList = getHbParamsList(param, formatRs);
			newInfo = getSqlInfoOfGroupby(bus,param,info);
			newInfo = addSqlWithFormulaOrAffixSql(newInfo,formula, affixSql,hbParamsList);
		}
		return newInfo;
	}
	
	/**
	 * Returns the column list that drives subtotal breaks: the subtotal columns for mode 4, the
	 * intersection for mode 5, and the group columns otherwise.
	 */
	public List getGroupPraramsList(int bHj,List param,List formatRs){
		List hbParamsList = null;
		if(bHj == 4){
			hbParamsList = formatRs;
		}else if(bHj == 5){
			hbParamsList = getHbParamsList(param, formatRs);
		}else{
			hbParamsList = param;
		}
		return hbParamsList;
	}
	
	/**
	 * Counts rows first with the same query, then executes it and inserts subtotal and total rows
	 * according to the mode.
	 */
	private List<Map> getGroupRs(AbstractForm form,DataMsgBus bus,SqlInfo newInfo,int bHj,List hbParamsList){
		List rs;
		// Printing throws above 2000 rows unless a print type is given; on-screen grouping above
		// 10000 rows sends a message to the form and returns an empty list.
		if(bus.getControlInfo("pt_control_printcolname") != null){
			if(bus.getControlInfo("pt_control_printtype") == null 
					&& !searchNumEquals(bus,newInfo,2000)){
				throw new CodeException("commonQuery.print.tomuch.recorder",new String[]{"2000"});
			}
		}else{
			if(!searchNumEquals(bus,newInfo,10000)){
				form.sendMessage(InfoUtil.getInfo("commonQuery.print.tomuch.recorder",
						new Object[]{"10000条[分组合计查询]"}));
				return new ArrayList();
			}
		}
		rs = getDbService().executeQuery(newInfo.getEso(bus));
		if(rs == null || rs.isEmpty()){
			return rs;
		}
		if(bHj == 1){//汇总
			// Mode 1 nests per-level subtotals unless isClassHj is set to something other than
			// "true".
			if(isClassHj == null || (isClassHj != null && isClassHj.equalsIgnoreCase("true"))){
				rs = addXjHjWithClass(rs,hbParamsList,getHjCols());
			}else {
				rs = addXjHjWithoutClass(rs,hbParamsList,getHjCols());
			}
		}else if(bHj == 2){//个人合计
			// Mode 2 nests only when isClassHj is "true"; by default it gives single-level
			// subtotals.
			if(isClassHj != null && isClassHj.equalsIgnoreCase("true")){
				rs = addXjHjWithClass(rs,hbParamsList,getHjCols());
			}else {
				rs = addXjHjWithoutClass(rs,hbParamsList,getHjCols());
			}
		}else if(bHj == 3){
        	// Mode 3 returns the grouped rows without subtotal or total rows.
        	return rs;
		}else if(bHj == 4){
			rs = addXjHjWithClass(rs, hbParamsList , getHjCols());
		}else{
	        //分组合计
	        rs=addXjHjWithClass(rs,hbParamsList,getHjCols());
		}
		return rs;
	}
	
	/**
	 * Intersects the two lists in subtotal-column order; if only one list is non-null it is
	 * returned as is, and two nulls give null.
	 */
	private List getHbParamsList(List param,List formatRs){
		List hbParamsList = null;
		if(param!=null && formatRs!=null){
			if(hbParamsList == null){
				hbParamsList = new ArrayList();
			}
			for(int i=0;i<formatRs.size();i++){
				if(param.contains(formatRs.get(i))){
					hbParamsList.add(formatRs.get(i));
				}
			}
		}else if(param!=null && formatRs==null){
			hbParamsList = param;
		}else if(param==null && formatRs!=null){
			hbParamsList = formatRs;
		}
		return hbParamsList;
	}
	
	/**
	 * 
	 * @param rs
	 * @return
	 * 		0为不做合计，1为合计类型，2为个人合计
	 */
	public int getGroupType(DataMsgBus bus,List rs,List param,List formatRs){
		if(param == null && formatRs == null){
			return 0;
		}else if(!hasCol(rs,"iXj")){
			if(hjType != null && hjType.equalsIgnoreCase("subtotal")){
				return 1;
			}else {
				return 2;
			}
		}else if (formatRs == null) {
			return 3;
		}else if(param == null){
			return 4;
		}else {
			for(int i=0;i<formatRs.size();i++){
				if(param.contains((String)formatRs.get(i))){
					return 5;
				}
			}
			return 3;
		}
	}
	
	/**
	 * Looks only at the first row and treats a null value as absent, so an empty list or a null
	 * first value gives false.
	 */
	private boolean hasCol(List rs,String str){
		Map mapFormatInfo;
		if(rs==null || rs.isEmpty())return false;
		mapFormatInfo = (Map) rs.get(0);
		if(mapFormatInfo.get(str) != null){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Collects cItemGUID of format rows with iXj = 1; returns null when the first row lacks iXj or
	 * when no row is flagged.
	 */
	private List getXjParams(DataMsgBus bus,List rs){
		List result = null;
		Map mapFormatInfo;
		if(rs == null || rs.isEmpty())return null;
		mapFormatInfo = (Map) rs.get(0);
		if(mapFormatInfo.get("iXj") == null){
			return null;
		}else{
			for(int i=0;i<rs.size();i++){
				mapFormatInfo = (Map) rs.get(i);
				if(mapFormatInfo.get("iXj")!=null 
						&& Integer.parseInt(mapFormatInfo.get("iXj").toString())==1){
					if(result == null){
						result = new ArrayList();
					}
					result.add(mapFormatInfo.get("cItemGUID").toString());
				}
			}
		}
		return result;
	}
	
	/**
	 * 获取汇总列
	 * @param bus
	 * @param rs
	 * @return
	 */
	private List getCollectParams(DataMsgBus bus,List rs){
		String[] allHj;
		Map mapFormatInfo;
		List result = null;
		
		//如果用gru传的字段进行汇总
		if(bus.getString("iCollectCols")!=null){
			// Columns from the bus take precedence; e.g. "cA,cB;;c C" yields [cA, cB], since the
			// empty entry and the name with a space are dropped. No valid name returns null.
			allHj=bus.getString("iCollectCols").replaceAll(",", ";").split(";");
			for(int i=0;i<allHj.length;i++){
				if(StringUtils.isBlank(allHj[i]) || !isColumnName(allHj[i]))continue;
				if(result == null){
					result = new ArrayList();
				}
				result.add(allHj[i]);
			}
			return result;
		}
		
		if(rs != null && !rs.isEmpty()){
			mapFormatInfo = (Map) rs.get(0);
			if(mapFormatInfo.get("iCollect") == null){
				return null;
			}else{
				for(int i=0;i<rs.size();i++){
					mapFormatInfo = (Map) rs.get(i);
					if(mapFormatInfo.get("iCollect")!=null 
							&& Integer.parseInt(mapFormatInfo.get("iCollect").toString())==1){
						if(result == null){
							result = new ArrayList();
						}
						result.add(mapFormatInfo.get("cItemGUID").toString());
					}
				}
			}
		}
		// defaultCol is used only when nothing was collected, the bus carries no formatList, and
		// the given format list is empty; its entries are not filtered by isColumnName.
		if( (result==null || result.isEmpty())
				&& defaultCol!= null && !defaultCol.equals("")
				&& bus.getValue("formatList") == null
				&& (rs==null || rs.isEmpty())){
			allHj = defaultCol.replaceAll(",", ";").split(";");
			for(int i=0;i<allHj.length;i++){
				if(result == null){
					result = new ArrayList();
				}
				result.add(allHj[i]);
			}
		}
		return result;
	}
	
	/**
	 * Accepts a trimmed, non-empty name made only of letters, digits and underscores.
	 */
	private static boolean isColumnName(String name){
		String n = name.trim();
		if(n.length() == 0)return false;
		for(char c : n.toCharArray()){
			if(!Character.isLetterOrDigit(c) && c != '_')return false;
		}
		return true;
	}
	
	/**
	 * Finds the start of the last ORDER BY in any case with any whitespace between the words, or
	 * -1 if there is none.
	 */
	private static int lastOrderByIndex(String s){
		Matcher m = Pattern.compile("(?i)\\border\\s+by\\b").matcher(s);
		int idx = -1;
		while(m.find()){
			idx = m.start();
		}
		return idx;
	}
	
	/**
	 * Example: group [cDept] and hjCol "iQty;iAmt" give "select top 999999999  u.cDept, sum(iQty)
	 * iQty, sum(iAmt) iAmt,6 iPrecision from(<sql>)u group by  u.cDept order by  u.cDept".
	 */
	private SqlInfo getSqlInfoOfGroupby(DataMsgBus bus,List formatInfo,SqlInfo info){
		if(hjCol == null || hjCol.equals("")){
			return info;
		}
		StringBuffer newsqlInfo;
		String[] allHj;
		newsqlInfo = new StringBuffer("");
		String groupCol = "";
		String hjColumn = "";
		for(int i=0;i<formatInfo.size();i++){
			String col = formatInfo.get(i).toString();
			if(i == 0){
				groupCol = " u."+col;
			}else {
				groupCol = groupCol+", u."+col;
			}
		}
		
		allHj = this.getHjCols();
		for(int i=0;i<allHj.length;i++){
			hjColumn = hjColumn+", sum("+allHj[i]+") "+allHj[i];
		}
		// Grouping by material code or name also groups by cMatGUID, which the join to CM_Material
		// below needs.
		if(!formatInfo.contains("cMatGUID") 
				&& (formatInfo.contains("cMatCode") || formatInfo.contains("cMatName"))){
			groupCol = groupCol+",u.cMatGUID";//汇总时加上物料GUID
		}
		if(formatInfo.contains("cMatGUID") 
				|| formatInfo.contains("cMatCode") || formatInfo.contains("cMatName")){
			// With material columns the grouped rows are joined to CM_Material for iPrecision,
			// adding cSpec unless it is already a group column.
			String outputgroupCol="";
			if(formatInfo.contains("cSpec")){
				outputgroupCol="";
			}
			else {
				outputgroupCol=",mat.cSpec";
			}
			// If no unit column is grouped, the material's base unit GUID and its name from
			// CM_Unit are added as cMUnitGUID and cMUnitName.
			if(formatInfo.contains("cMUnitGUID") || formatInfo.contains("cMUnitName")){
				newsqlInfo.append("select top 999999999 u1.*,mat.iPrecision"+outputgroupCol+" from(");
				newsqlInfo.append("select "+groupCol+hjColumn+" from("+info.getSql()+")u"+" group by "+groupCol+" )u1");
				newsqlInfo.append(",CM_Material mat where u1.cMatGUID = mat.cGUID "+
					(formula == null && affixSql == null?getOrderSql(formatInfo,"u1"):""));	
			}else
			{
				newsqlInfo.append("select top 999999999 u1.*,mat.iPrecision"+outputgroupCol+
						",mat.cUnitGUID cMUnitGUID,unit.cName cMUnitName from(");
				newsqlInfo.append("select "+groupCol+hjColumn+" from("+info.getSql()+")u"+" group by "+groupCol+" )u1");
				newsqlInfo.append(",CM_Material mat,CM_Unit unit where u1.cMatGUID = mat.cGUID and " +
								"mat.cUnitGUID = unit.cGUID "+
					(formula == null && affixSql == null?getOrderSql(formatInfo,"u1"):""));	
			}
			
		}else{
			// Without material columns the precision is fixed at 6.
			newsqlInfo.append("select top 999999999 "+groupCol+hjColumn+",6 iPrecision");
			newsqlInfo.append(" from("+info.getSql()+")u"+" group by "+groupCol+
						(formula == null && affixSql == null?getOrderSql(formatInfo,"u"):""));
		}
		return createSql(newsqlInfo.toString());
	}
	
	/**
	 * Wraps the query as derived table u and orders by the given columns, unless formula or
	 * affixSql is set, in which case ordering is left to the caller.
	 */
	private SqlInfo getSqlInfoOfOrderby(DataMsgBus bus,List formatInfo,SqlInfo info){
		if(hjCol == null || hjCol.equals("")){
			return info;
		}
		StringBuilder newsqlInfo = new StringBuilder("");
		newsqlInfo.append("select top 999999999 u.* from (");
		newsqlInfo.append(info.getSql());
		newsqlInfo.append(")u");
		newsqlInfo.append(formula == null && affixSql == null?getOrderSql(formatInfo,"u"):"");
		return createSql(newsqlInfo.toString());
	}
	
	/**
	 * Example: affix "iQty > 0" gives "select * from(<sql>)fl where iQty > 0"; a blank affix
	 * returns info unchanged.
	 */
	private SqlInfo addSqlWithAffixSql(SqlInfo info,String affixSql){
		StringBuilder newsqlInfo = new StringBuilder("");
		if(affixSql==null || StringUtils.isBlank(affixSql)){
			return info;
		}
		newsqlInfo.append("select * from(");
		newsqlInfo.append(info.getSql());
		newsqlInfo.append(")fl where "+affixSql);
		return createSql(newsqlInfo.toString());
	}
	
	/**
	 * Type 1 filters only, type 2 adds formula columns, and type 3 does both; with neither, info
	 * is returned unchanged.
	 */
	private SqlInfo addSqlWithFormulaOrAffixSql(SqlInfo info,String formula,String affixSql,List formatList){
		StringBuilder newsqlInfo = new StringBuilder("");
		int type = 0;
		if(formula == null && affixSql != null){
			type = 1;
		}else if(formula != null && affixSql == null){
			type = 2;
		}else if(formula != null && affixSql != null){
			type = 3;
		}
		
		// For type 3 the formula select is nested inside an outer select, so affixSql can filter
		// on the formula aliases.
		if(type==0){
			return info;
		}else if(type==3){
			newsqlInfo.append("select top 999999999 * from (");
		}
		newsqlInfo.append("select top 999999999 * ");
		// Example: "rate=iAmt/iQty" adds ", case when iQty != 0 then iAmt/iQty else null end
		// rate"; a formula without "/" is added as ",expr name", and one with more than one "/" is
		// skipped.
		if(type == 2 || type == 3){
			String[] fordmulaArr = null; 
			Map<String,String> mapFormula = buildAttributeMap(formula);
			if(mapFormula != null && !mapFormula.isEmpty()){
				String key2 =null;
				Iterator it2 = mapFormula.keySet().iterator();
				for(;it2.hasNext();){
					key2 = (String) it2.next();
					if(((String) mapFormula.get(key2)).contains("/")){
						fordmulaArr= ((String) mapFormula.get(key2)).split("/");
						if(fordmulaArr.length == 2){
							newsqlInfo.append(", case when "+fordmulaArr[1].trim()+" != 0 then "+mapFormula.get(key2)+" else null end "+key2);
						}
					}else{
						newsqlInfo.append(","+mapFormula.get(key2)+" "+key2);
					}

				}
			}
			
		}
		newsqlInfo.append(" from (");
		newsqlInfo.append(info.getSql());
		if(type==3){
			newsqlInfo.append(" )fl");
			newsqlInfo.append(" )fls");
			newsqlInfo.append(" where "+affixSql);
		}else if(type==1){
			newsqlInfo.append(" )fls");
			newsqlInfo.append(" where "+affixSql);
		}else{
			newsqlInfo.append(" )fls");
		}
		// Ordering uses the fls alias, which names the formula-level select in every type.
		newsqlInfo.append(" "+getOrderSql(formatList,"fls"));
		return createSql(newsqlInfo.toString());
	}
	
	/**
	 * 按第一个分组列插入小计行，末尾追加合计行
	 */
	private List<Map> addXjHjWithoutClass(List rs,List param,String[] allHj){
		List result = new ArrayList();
		Map mapFormatInfo;
		BigDecimal[] bigNums = new BigDecimal[allHj.length];
		BigDecimal[] bigNumsNow = new BigDecimal[allHj.length];
		for(int i=0;i<allHj.length;i++){
			bigNums[i] = new BigDecimal(0).setScale(9,RoundingMode.HALF_UP);
			bigNumsNow[i] = new BigDecimal(0).setScale(9,RoundingMode.HALF_UP);
		}
		// param must hold at least one column. Example with cDept and amt: rows A 10, A 5, B 3
		// give A 10, A 5, subtotal 15, B 3, subtotal 3, total 18.
		String mainCompare = param.get(0).toString(); 
		String mainKey = "";
		int Precision2=0;
		int maxPrecision=0;
		for(int i=0;i<rs.size();i++){
			mapFormatInfo = (Map) rs.get(i);
			// A null group value or a value equal to the current key keeps the row in the running
			// group.
			if(mapFormatInfo.get(mainCompare)==null
					|| mapFormatInfo.get(mainCompare).equals(mainKey)){
			}else{
				// At the first row the key is only recorded; later key changes emit the previous
				// group's subtotal and reset its sums and precision.
				if(i!=0){
					if(hasXj == null || hasXj.equalsIgnoreCase("true")){
						Map xjMap = new HashMap();
						xjMap.put(mainCompare, "小计");
						xjMap.put("HjRowId", "true");
						xjMap.put("iFormatHj", 1);
						xjMap.put("RowColor", "#FFFFCC");
						xjMap.put("iPrecision", Precision2);
						for(int j=0;j<allHj.length;j++){
							xjMap.put(allHj[j], bigNumsNow[j]);
						}
						
						result.add(xjMap);
					} 
					for(int j=0;j<allHj.length;j++){
						bigNumsNow[j] = BigDecimal.ZERO;
					}
					Precision2=0;
					mainKey = mapFormatInfo.get(mainCompare).toString();
				}else{
					mainKey = mapFormatInfo.get(mainCompare).toString();
				}
			}
			// Empty strings count as zero; any other value must parse as a BigDecimal.
			for(int j=0;j<allHj.length;j++){
				if(mapFormatInfo.get(allHj[j].trim()) != null){
					bigNumsNow[j] = bigNumsNow[j].add(new BigDecimal(
							mapFormatInfo.get(allHj[j].trim()).equals("")?"0":mapFormatInfo.get(allHj[j].trim()).toString()));
					bigNums[j] = bigNums[j].add(new BigDecimal(
							mapFormatInfo.get(allHj[j].trim()).equals("")?"0":mapFormatInfo.get(allHj[j].trim()).toString()));
				}
			}
			// A subtotal's precision is the highest iPrecision in its group, and the total takes
			// the highest over all groups.
			if(mapFormatInfo.get("iPrecision")!=null && Integer.parseInt(mapFormatInfo.get("iPrecision").toString())>Precision2)
			{
				Precision2=Integer.parseInt(mapFormatInfo.get("iPrecision").toString());
			}
			if(Precision2>maxPrecision)
			{
				maxPrecision=Precision2;
			}
			result.add(mapFormatInfo);
		}
		// The trailing subtotal and the total are emitted only when their sums are nonzero, so an
		// all-zero list gets neither.
		boolean flag = false;
		boolean flag2 = false;
		for(int i=0;i<allHj.length;i++){
			if(bigNumsNow[i].compareTo(new BigDecimal(0)) != 0){
				flag = true;
			}
			if(bigNums[i].compareTo(new BigDecimal(0)) != 0){
				flag2 = true;
			} 
			if(flag && flag2){
				break;
			}
		}
		if(flag && (hasXj == null || hasXj.equalsIgnoreCase("true"))){
			mapFormatInfo = new HashMap();
			mapFormatInfo.put(mainCompare, "小计");
			mapFormatInfo.put("HjRowId", "true");
			mapFormatInfo.put("iFormatHj", 1);
			mapFormatInfo.put("RowColor", "#FFFFCC");
			mapFormatInfo.put("iPrecision", Precision2);
			for(int j=0;j<allHj.length;j++){
				mapFormatInfo.put(allHj[j], bigNumsNow[j]);
			}
			result.add(mapFormatInfo);
		}
		if(flag2 && (hasHj == null || hasHj.equalsIgnoreCase("true"))){
			mapFormatInfo = new HashMap();
			mapFormatInfo.put(mainCompare, "合计");
			mapFormatInfo.put("HjRowId", "true");
			mapFormatInfo.put("iFormatHj", 1);
			mapFormatInfo.put("RowColor", "#F1F2F4");
			mapFormatInfo.put("iPrecision", maxPrecision);
			for(int j=0;j<allHj.length;j++){
				mapFormatInfo.put(allHj[j], bigNums[j]);
			}
			result.add(mapFormatInfo);
		}
		return result;
	}
	
	/**
	 * Starts the recursive pass at depth 0 with a grand-total array shared by every level.
	 */
	private List<Map> addXjHjWithClass(List rs,List param,String[] allHj){
		BigDecimal[] bigNums = new BigDecimal[allHj.length];
		int i2=0;
		for(;i2<allHj.length;i2++){
			bigNums[i2] = new BigDecimal(0).setScale(9,RoundingMode.HALF_UP);
		}
		return addXjHjWithClassSub(rs,param,allHj,bigNums,0,0);
	}
	
	/**
	 * Groups by param[depth]; each group's rows are processed at the next depth before that
	 * group's subtotal. Example with [cDept,cMat]: (A,m1,2),(A,m2,3),(B,m1,4) give r1, sub 2, r2,
	 * sub 3, sub A 5, r3, sub 4, sub B 4, total 9.
	 */
	private List<Map> addXjHjWithClassSub(List rs,List param,String[] allHj,BigDecimal bigNums[],int result2,int depth){
		List mainFlds = new ArrayList();
		Map mapFormatInfo;
		BigDecimal[] bigNumsNow = new BigDecimal[allHj.length];
		for(int i=0;i<allHj.length;i++){
			bigNumsNow[i] = new BigDecimal(0).setScale(9,RoundingMode.HALF_UP);
		}
		String mainCompare = param.get(depth).toString();
		String itemKey = "";
		int Precision1=0;
		int Precision2=0;
		// When the first row has no iPrecision value, subtotals default to precision 6.
		if(!hasCol(rs,"iPrecision")){
			Precision1=6;
			Precision2=6;
		}
		List temArr = new ArrayList();
		for(int i=0;i<rs.size();i++){
			mapFormatInfo = (Map) rs.get(i);                        
			if(mapFormatInfo.get(mainCompare)==null
					|| mapFormatInfo.get(mainCompare).equals(itemKey)){
			}else{
				if(i==0){
					itemKey = mapFormatInfo.get(mainCompare).toString();
				}else{
					// Before a group's subtotal, its collected rows are recursed into, or copied
					// as is at the deepest level.
					if(depth+1<param.size()){
						mainFlds.addAll(addXjHjWithClassSub(temArr, param , allHj,bigNums,result2,depth+1));
					}else {
						mainFlds.addAll(temArr);
					}
					if(hasXj == null || hasXj.equalsIgnoreCase("true")){
						Map xjMap = new HashMap();
						xjMap.put(mainCompare, "小计");
						xjMap.put("HjRowId", "true");
						xjMap.put("iFormatHj", 1);
						xjMap.put("RowColor", "#FFFFCC");
						xjMap.put("iPrecision", Precision2);
						for(int j=0;j<allHj.length;j++){
							xjMap.put(allHj[j], bigNumsNow[j]);
						}
						
						mainFlds.add(xjMap);
					} 
					temArr = new ArrayList();
					Precision2=Precision1;
					for(int j=0;j<allHj.length;j++){
						bigNumsNow[j] = BigDecimal.ZERO;
					}
					
					itemKey = mapFormatInfo.get(mainCompare).toString();
				}
			}
			for(int j=0;j<allHj.length;j++){
				if(mapFormatInfo.get(allHj[j].trim()) != null){
					bigNumsNow[j] = bigNumsNow[j].add(new BigDecimal(
							mapFormatInfo.get(allHj[j].trim()).equals("")?"0":mapFormatInfo.get(allHj[j].trim()).toString()));
					// Only depth 0 adds into the shared grand totals, so each row is counted once.
					if(depth == 0){
						bigNums[j] = bigNums[j].add(new BigDecimal(
								mapFormatInfo.get(allHj[j].trim()).equals("")?"0":mapFormatInfo.get(allHj[j].trim()).toString()));
					}
				}
			}
			if(mapFormatInfo.get("iPrecision")!=null && Integer.parseInt(mapFormatInfo.get("iPrecision").toString())>Precision2)
			{
				Precision2=Integer.parseInt(mapFormatInfo.get("iPrecision").toString());
			}
			if(Precision2>result2)
			{
				result2=Precision2;
			}
			temArr.add(mapFormatInfo);
		}
		// The last group is closed after the loop; unlike the single-level version, its subtotal
		// is added even when its sums are zero.
		if(depth+1<param.size()){
			mainFlds.addAll(addXjHjWithClassSub(temArr, param , allHj,bigNums,result2,depth+1));
		}else {
			mainFlds.addAll(temArr);
		}
		if(hasXj == null || hasXj.equalsIgnoreCase("true")){
			mapFormatInfo = new HashMap();
			mapFormatInfo.put(mainCompare, "小计");
			mapFormatInfo.put("HjRowId", "true");
			mapFormatInfo.put("iFormatHj", 1);
			mapFormatInfo.put("RowColor", "#FFFFCC");
			mapFormatInfo.put("iPrecision", Precision2);
			for(int i=0;i<allHj.length;i++){
				mapFormatInfo.put(allHj[i], bigNumsNow[i]);
			}
			mainFlds.add(mapFormatInfo);
		} 
		// Only the outermost call appends the total row.
		if(depth == 0 && (hasHj == null || hasHj.equalsIgnoreCase("true"))){
			mapFormatInfo = new HashMap();
			mapFormatInfo.put(mainCompare, "合计");
			mapFormatInfo.put("HjRowId", "true");
			mapFormatInfo.put("iFormatHj", 1);
			mapFormatInfo.put("RowColor", "#F1F2F4");
			mapFormatInfo.put("iPrecision", result2);
			for(int i=0;i<allHj.length;i++){
				mapFormatInfo.put(allHj[i], bigNums[i]);
			}
			mainFlds.add(mapFormatInfo);
		}
		return mainFlds;
	}
	
	
	
	/**
	 * Clears old temp tables via the stored procedure, derives column types from the query's
	 * result metadata, adds bookkeeping columns, creates tempdb.dbo.[tableName] keyed by cGUID,
	 * and inserts rs tagged with flg.
	 */
	public void saveTmpData(DataMsgBus bus,List rs,SqlInfo info,String flg,String tableName){
		Map<String, String> mapFields;
		Map param1 = new HashMap();
		SqlInfo sqlInfo = null;
		param1.put("preTbname", pre_tb);
		param1.put("crdate", DateUtil.date2Str(DateUtil.today()));
		// The procedure receives the table prefix and today's date.
		sqlInfo = createSql("EXEC [dbo].[p_clear_temptables] @preTbname = {preTbname:''},@crdate = {crdate:''}");
		
		//清空表
		Eso eso = sqlInfo.getEso(param1) ;
		getDbService().execute(eso);
		String[] tbfeilds=null;
		if(bus.getValue("tbFeilds")!=null && !bus.getValue("tbFeilds").equals("")){
			tbfeilds=bus.getString("tbFeilds").replace(",", ";").split(";");
		}
		//生成明细表结构		
		mapFields = getColumnsInfo(info.getEso(bus).getSql());
		mapFields.put("cSearchFlag", "varchar(18)");
		mapFields.put("RowColor", "varchar(50)");
		mapFields.put("iNumber", "int");
		mapFields.put("iFormatHj", "int");
		if(tbfeilds!=null){
			for(String f:tbfeilds){
				if(f==null || StringUtils.isBlank(f)){
					continue;
				}
				mapFields.put(f, "varchar(500)");
			}
		}
		if(mapFields != null && !mapFields.isEmpty()){
			StringBuilder sqlTb = new StringBuilder();
			// cGUID is always declared as the primary key here, so any cGUID column from the query
			// is skipped.
			sqlTb.append("CREATE TABLE "+pre_db+"["+tableName+"]([cGUID] varchar(18) NOT NULL PRIMARY KEY");//创建表
			for(Object key:mapFields.keySet()){
				if(key.toString().equalsIgnoreCase("cGUID")){
					continue;
				}
				
				sqlTb.append(","+key+" "+mapFields.get(key));
			}
			sqlTb.append(")ON [PRIMARY]");
			getDbService().execute(createSql(sqlTb.toString()).getEso(null));
			// The insert runs only when metadata was read; getColumnsInfo returns an empty map
			// when preparing the SQL fails.
			batchInsert(pre_db+tableName,rs,flg,mapFields);//插入数据
		}
	}
	
	/**
	 * Mutates each row by removing grid keys and adding cGUID, iNumber and cSearchFlag; iNumber is
	 * the row's position in rs, which later paging relies on for order.
	 */
	private void batchInsert(String ct,List rs,String searchFlag,Map fields){
		try{
			if(ct==null || ct.equals(""))return;
			if(rs==null || rs.isEmpty()) return;
			if(fields==null || fields.isEmpty())return;
			Map mapFormatInfo;
			Object[] keys = fields.keySet().toArray();
			//生成key为cGUID的字段
			for(int j=0;j<keys.length;j++){
				if(keys[j].toString().equalsIgnoreCase("cGUID")){
					fields.remove(keys[j]);
				}
			}
			
			fields.put("cGUID","varchar(18)");
			List exeVals=new ArrayList();//执行集合
			Map temp=null;
			//生成执行List
			for(int i=0;i<rs.size();i++){				
				temp=new HashMap();
				mapFormatInfo=(Map) rs.get(i);
				mapFormatInfo.remove("GRID_COLUMNNUM");
				mapFormatInfo.remove("GRID_ROWID");
				String s = SimpleKey.getInstance().genKey();
				mapFormatInfo.put("cGUID",s);
				mapFormatInfo.put("iNumber", i);
				mapFormatInfo.put("cSearchFlag", searchFlag);
				//使表字段contain记录的字段
				for(Object key:fields.keySet()){
					if(mapFormatInfo.containsKey(key)){
						temp.put(key, mapFormatInfo.get(key));
					}else{
						temp.put(key, null);
					}
				}		
				exeVals.add(temp);
			}
			
			StringBuffer sqlBf=new StringBuffer();
			StringBuffer sqlValBf=new StringBuffer();
			// The column list is taken from the first row's key order, and PsSetter binds each row
			// in its own key order; both rely on the row maps having identical key sets.
			Map insertMap = (Map)exeVals.get(0);
			Object key3;
			Iterator it = insertMap.keySet().iterator();
			while(it.hasNext()){
				key3 = it.next();
				if(key3.equals("GRID_COLUMNNUM") || key3.equals("GRID_ROWID")){
					continue;
				}
				if(sqlBf.length() ==0 ){
					sqlBf.append("insert into "+ct+" ("+key3);
					sqlValBf.append(" values(?");
				}else{
					sqlBf.append(","+key3);
					sqlValBf.append(",?");
				}
			}
			sqlBf.append(") "+sqlValBf+")");
			getDbService().getJdbcTemplate().batchUpdate(sqlBf.toString(), new PsSetter(exeVals));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Spring batch setter that binds the i-th row map to the prepared statement in the map's key
	 * iteration order.
	 */
	static class PsSetter implements BatchPreparedStatementSetter{
		private List rs;
		
		PsSetter(List rs2){
			rs = rs2;
		}
		
		public int getBatchSize() {
			return rs.size();
		}

		public void setValues(PreparedStatement ps, int i) throws SQLException {
			Map fs = (Map)rs.get(i);
			int x=1;
			for(Object s: fs.keySet()){
				// Time is checked before Date because java.sql.Time is a subclass of
				// java.util.Date and needs its own string form.
				if(fs.get(s) instanceof Time){
					ps.setObject(x, DateUtil.time2Str((Time) fs.get(s)));
				}else if(fs.get(s) instanceof Date){
					ps.setObject(x, DateUtil.date2Str((Date) fs.get(s)));
				}else{
					ps.setObject(x,fs.get(s));
				}
				x++;
			}
		}
	}
	
	/**
	 * Inserts rows into table ct using the union of all row keys as columns; each row gets a new
	 * cGUID, and missing keys are bound as null.
	 */
	public  void realBatchInsert(String ct,List rs){
		try{
			if(ct==null || ct.equals(""))return;
			if(rs==null || rs.isEmpty()) return;
			Map mapFormatInfo;
			Map fields=new HashMap();			
			int i;
			for( i=0;i<rs.size();i++){				
				
				mapFormatInfo=(Map) rs.get(i);
				mapFormatInfo.remove("GRID_COLUMNNUM");
				mapFormatInfo.remove("GRID_ROWID");
				//生成key为cGUID的字段
				String s = SimpleKey.getInstance().genKey();
				mapFormatInfo.put("cGUID",s);
				Iterator it = mapFormatInfo.keySet().iterator();
	    		while(it.hasNext()){
	    			Object key3 = it.next();					    			
	    			if(fields.containsKey(key3)){continue;}
	    			fields.put(key3,key3);
	    		}				
			}	
		
			
			List exeVals=new ArrayList();//执行集合
			Map temp=null;
					
			//生成执行List
			for( i=0;i<rs.size();i++){				
				
				temp=new HashMap();
				mapFormatInfo=(Map) rs.get(i);
				
				//使表字段contain记录的字段
				Iterator it = fields.keySet().iterator();
	    		while(it.hasNext()){
	    			Object key3 = it.next();
	    			
					if(mapFormatInfo.containsKey(key3)){
						temp.put(key3, mapFormatInfo.get(key3));
					}else{
						temp.put(key3, null);
					}
	    		}				
				exeVals.add(temp);
			}
			
			StringBuffer sqlBf=new StringBuffer();
			StringBuffer sqlValBf=new StringBuffer();
			Object key3="";
			Map insertMap = (Map)exeVals.get(0);			
			Iterator it = insertMap.keySet().iterator();
			while(it.hasNext()){
				key3 = it.next();
				if(key3.equals("GRID_COLUMNNUM") || key3.equals("GRID_ROWID")){
					continue;
				}
				if(sqlBf.length() ==0 ){
					sqlBf.append("insert into "+ct+" ("+key3);
					sqlValBf.append(" values(?");
				}else{
					sqlBf.append(","+key3);
					sqlValBf.append(",?");
				}
			}
			sqlBf.append(") "+sqlValBf+")");
			getDbService().getJdbcTemplate().batchUpdate(sqlBf.toString(), new PsSetter(exeVals));

		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 按固定业务进行插入数据
	 * @param svr 
	 * @param ct 表名
	 * @param rs 数据集合
	 */
	public static void realBatchInsert(DbSvr svr,String ct,List rs){
		try{
			if(ct==null || ct.equals(""))return;
			if(rs==null || rs.isEmpty()) return;
			Map fields;
			Map mapFormatInfo;
			// Only row keys whose uppercase form matches a column of ct are inserted; a cGUID is
			// generated only when neither cGUID nor CGUID holds a value.
			fields=getTbColumns(svr, ct);
			Map fieldsNow=new HashMap();
			int i;
			for( i=0;i<rs.size();i++){				
				
				mapFormatInfo=(Map) rs.get(i);
				mapFormatInfo.remove("GRID_COLUMNNUM");
				mapFormatInfo.remove("GRID_ROWID");
				//生成key为cGUID的字段
				if(mapFormatInfo.get("cGUID")==null || mapFormatInfo.get("cGUID").equals(""))
				{
					if(mapFormatInfo.get("CGUID")==null || mapFormatInfo.get("CGUID").equals("")){
						String s = SimpleKey.getInstance().genKey();
						mapFormatInfo.put("cGUID",s);
					}
				}
				
				Iterator it = mapFormatInfo.keySet().iterator();
	    		while(it.hasNext()){
	    			String key3 = (String) it.next();					 
	    			
	    			// Matching ignores case, but keys keep their spelling, so "cGUID" and "CGUID"
	    			// in different rows would both become insert columns.
	    			if(fields.containsKey(StringUtils.upperCase(key3))){
	    				if(fieldsNow.containsKey(key3))continue;
	    				fieldsNow.put(key3,key3);
	    			}
	    			
	    		}				
			}	
		
			
			List exeVals=new ArrayList();//执行集合
			Map temp=null;
					
			//生成执行List
			for( i=0;i<rs.size();i++){				
				
				temp=new HashMap();
				mapFormatInfo=(Map) rs.get(i);
				
				//使表字段contain记录的字段
				Iterator it = fieldsNow.keySet().iterator();
	    		while(it.hasNext()){
	    			Object key3 = it.next();
	    			
					if(mapFormatInfo.containsKey(key3)){
						temp.put(key3, mapFormatInfo.get(key3));
					}else{
						temp.put(key3, null);
					}
	    		}				
				exeVals.add(temp);
			}
			
			StringBuffer sqlBf=new StringBuffer();
			StringBuffer sqlValBf=new StringBuffer();
			Object key3="";
			Map insertMap = (Map)exeVals.get(0);			
			Iterator it = insertMap.keySet().iterator();
			while(it.hasNext()){
				key3 = it.next();
				if(key3.equals("GRID_COLUMNNUM") || key3.equals("GRID_ROWID")){
					continue;
				}
				if(sqlBf.length() ==0 ){
					sqlBf.append("insert into "+ct+" ("+key3);
					sqlValBf.append(" values(?");
				}else{
					sqlBf.append(","+key3);
					sqlValBf.append(",?");
				}
			}
			sqlBf.append(") "+sqlValBf+")");
			svr.getJdbcTemplate().batchUpdate(sqlBf.toString(), new PsSetter(exeVals));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps a JDBC type name to a column definition, e.g. numeric with scale 2 gives numeric(30,2)
	 * and varchar with precision 50 gives varchar(50); any other type falls back to varchar of its
	 * precision.
	 */
	public String getColumnType(String varchar,int num,int num2){
		if("varchar".equalsIgnoreCase(varchar)){
			return "varchar("+num+")";
		}else if("numeric".equalsIgnoreCase(varchar)){
			return "numeric("+30+","+num2+")";
		}else if("int".equalsIgnoreCase(varchar)){
			return "int";
		}else if("smallint".equalsIgnoreCase(varchar)){
			return "smallint";
		}else if("datetime".equalsIgnoreCase(varchar)){
			return "datetime";
		}
		return "varchar("+num+")";
	}
	
	/*获取表的字段名（大写）*/
	private static Map getTbColumns(DbSvr svr,String tbname){ 		
		List tbs=null;
		Map rt=new HashMap();
		Map param=new HashMap();
		param.put("tbname", tbname);
		tbs=svr.executeQuery(new SqlInfo("select a.name from syscolumns a left join systypes b on a.xtype=b.xusertype inner join sysobjects d on a.id=d.id  and  d.xtype='U' and  d.name<>'dtproperties' where d.name = {tbname:''}").getEso(param));		
		if(tbs==null||tbs.isEmpty())return rt;
		Map f=null;
		for(int i=0;i<tbs.size();i++){
			f=(Map)tbs.get(i);
			rt.put(StringUtils.upperCase(f.get("name").toString()),
					StringUtils.upperCase(f.get("name").toString()));
		}	
		return rt;
	}
	
	/*获取查询结果的字段及类型*/
	public Map getColumnsInfo(String tbname){ 		
		Map rt=new HashMap();
		PreparedStatement ps = null;
		try{
			ps = this.getDbService().getCurrentConnection().prepareStatement(tbname); 
			ResultSetMetaData rm = ps.getMetaData();
			int col = rm.getColumnCount();
			for(int i=1;i<=col;i++){
				
				rt.put(rm.getColumnName(i),getColumnType(rm.getColumnTypeName(i), rm.getPrecision(i), rm.getScale(i)));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(ps != null){
				try{
					ps.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
		}
		return rt;
	}
	
	private String getOrderSql(List formatInfo,String pre){
		StringBuilder newsqlInfo = new StringBuilder("");
		if(formatInfo==null || formatInfo.isEmpty()){
			return "";
		}else {
			newsqlInfo.append(" order by ");
			// Example: pre "u" with [cDept,cMat] gives " order by  u.cDept, u.cMat"; a blank
			// prefix leaves the column names unqualified.
			pre = (StringUtils.isBlank(pre)?" ":(" "+pre+"."));
			for(int i=0;i<formatInfo.size();i++){
				if(i==0){
					newsqlInfo.append(pre+formatInfo.get(i));
				}else {
					newsqlInfo.append(","+pre+formatInfo.get(i));
				}
			}
		}
		return newsqlInfo.toString();
	}
	
	/**
	 * Splits on ";" and each entry on "=", or on ":" when there is no "="; entries that do not
	 * split into exactly two parts are dropped, so "a=b=c" is ignored.
	 */
	public Map<String, String> buildAttributeMap(String s) {
		Map<String, String> result = new HashMap<String, String>();
		if (StringUtils.isNotBlank(s)) {
			String[] arr = s.split(";");
			for (int i=0; i<arr.length; i++) {
				String[] a;
				if (arr[i].contains("=")) {
					a = arr[i].trim().split("=");
					if (a.length == 2) {
						result.put(a[0].trim(), a[1].trim());
					}
				} else {
					a = arr[i].trim().split(":");
					if (a.length == 2) {
						result.put(a[0].trim(), a[1].trim());
					}
				}
			}
		}
		return result;
	}
	/**
	 * Selects every row of the search's temp table; cSearchFlag binds from the bus or parameter
	 * map passed to getEso.
	 */
	private String getTempPageSql(String sltFlg, int distinctStyle) {
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("select top 999999999 * from "+pre_db + sltFlg + " where cSearchFlag = {cSearchFlag:''} ");
		return sbSql.toString();
	}
	
	/**
	 * Splits hjCol on commas or semicolons; hjCol must be non-null.
	 */
	private String[] getHjCols() {
		return hjCol.replaceAll(",", ";").split(";");
	}
	
	/**
	 * 查询合计
	 * @param bus
	 * @param info
	 * @return
	 */
	public Map getListSum(DataMsgBus bus,SqlInfo info){
		if(sum==null || sum.equals("") || info==null){
			return null;
		}
		String[] sums=sum.replace(",", ";").split(";");
		List rs;
		StringBuffer sbSql = new StringBuffer();
		for(int i=0;i<sums.length;i++){
			if(i==0){
				sbSql.append("select sum(dataset."+sums[i]+") as "+sums[i]);
			}else{
				sbSql.append(", sum(dataset."+sums[i]+") as "+sums[i]);
			}
		}
		sbSql.append(" from (");
		sbSql.append(info.getSql());
		sbSql.append(")dataset");
		SqlInfo newInfo3 = createSql(sbSql.toString());
		rs = getDbService().executeQuery(newInfo3.getEso(bus));
		if(rs!=null && !rs.isEmpty()){
			Map rowMap=(Map)rs.get(0);
			rowMap.put("GRID_COLUMNNUM", "合计");
			rowMap.put("HjRowId", "true");
			return rowMap;
		}
		return null;
	}
	
	/**
	 * Names are matched ignoring case except accuracy and format, which must match exactly; empty
	 * values are ignored only for the SQL and formatting keys.
	 */
	public void setValue(String name, String value) {
		super.setValue(name, value);
		if("dataSql".equalsIgnoreCase(name) && value!=null
				&& !value.equals("")){
			dataSql = createSql(value);
		}else if("dataSqlId".equalsIgnoreCase(name) && value!=null
				&& !value.equals("")){
			dataSql = createSqlWithId(value);
		}else if("accuracy".equals(name)&&value!=null&&!value.equals("") ){
			accuracy = CsUtil.buildAttributeMap(value);
		}else if("format".equals(name)&&value!=null&&!value.equals("") ){
			format = CsUtil.buildAttributeMap(value);
		}else if("defaultCol".equalsIgnoreCase(name)){
			this.defaultCol = value;
		}else if("hjCol".equalsIgnoreCase(name)){
			hjCol = value;
		}else if("hjType".equalsIgnoreCase(name)){
			hjType = value;
		}else if("isClassHj".equalsIgnoreCase(name)){
			isClassHj = value;
		}else if("formula".equalsIgnoreCase(name)){
			formula = value;
		}else if("affixSql".equalsIgnoreCase(name)){
			affixSql = value;
		}else if("hasBusHj".equalsIgnoreCase(name)){
			// Any value other than "true" in any case turns business grouping off.
			hasBusHj = value.equalsIgnoreCase("true")?true:false;
		}else if("hasPg".equalsIgnoreCase(name)){
			hasPg = value;
		}else if ("sum".equalsIgnoreCase(name)) {
			sum = value;
		}else if ("tbFeilds".equalsIgnoreCase(name)) {
			tbFeilds = value;
		}else if ("rightFields".equalsIgnoreCase(name)) {
			//数据权限控制
			rightFields = value;
		}
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return pageSize;
	}
	public void setHasPage(boolean hasPage) {
		this.hasPage = hasPage;
	}

	public boolean isHasPage() {
		return hasPage;
	}

	public void setHasXj(String hasXj) {
		this.hasXj = hasXj;
	}

	public String getHasXj() {
		return hasXj;
	}

	public void setHasHj(String hasHj) {
		this.hasHj = hasHj;
	}

	public String getHasHj() {
		return hasHj;
	}

	public String getHjType() {
		return hjType;
	}

	public String getIsClassHj() {
		return isClassHj;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getAffixSql() {
		return affixSql;
	}

	public void setAffixSql(String affixSql) {
		this.affixSql = affixSql;
	}

	public Map<String, String> getAccuracy() {
		return accuracy;
	}

	public Map<String, String> getFormat() {
		return format;
	}

	public void setFormat(Map<String, String> format) {
		this.format = format;
	}

	public void setAccuracy(Map<String, String> accuracy) {
		this.accuracy = accuracy;
	}

	public String getHjCol() {
		return hjCol;
	}

	/**
	 * Joins the columns with ";", e.g. {"iQty","iAmt"} becomes "iQty;iAmt", the form getHjCols
	 * splits.
	 */
	public void setHjCol(String[] hjColumn) {
		StringBuilder buff = new StringBuilder();
		int i = 0;
		for (String col : hjColumn) {
			if (i == 0) {
				buff.append(col);
			} else {
				buff.append(";");
				buff.append(col);
			}
			i++;
		}
		this.hjCol = buff.toString();
	}

	/**
	 * Replaces the plugin list with an empty one, so doResult runs no plugins until new ones are
	 * mounted.
	 */
	public void clearIdoResult() {
		this.idoResult = new ArrayList<IDoResult>();
	}

}
