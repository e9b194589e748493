/*
 * Runs a general-ledger inventory report form in which creation and every submit share one
 * handler. The grid format is resolved as on the assistant ledger: bus value first, then the
 * user's saved configuration, then a built-in default. "filter" runs the rewritten, paged ledger
 * query and appends a computed subtotal row. It then hands the list to AddQuerySumRowPlugin and
 * stamps the last row with a quantity precision taken from a second run of the same query.
 * "format" and "canel" redraw the grid from posted rows, and "filterAll" does nothing. The static
 * helpers find the largest row precision and sum the quantity and amount columns.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.a3.business.scm.util.plugin.RightBeforeSearchPlugin;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.AddQuerySumRowPlugin;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.business.ia.iareport.plugin.DynamicGrid;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IaReportGeneralAccPlugin extends SqlPlugin implements SubmitListener,FormCreateListener{
	/**
	 * Parameters passed to this plugin are ignored.
	 */
	public void setValue(String paramName, String paraValue) {
	}
	
	/**
	 * Submits take the same dispatch path as form creation.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		onFormCreate(form, bus);
	}
	
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		List formatList = null;
		if(bus.getValue("formatList") != null){				
			formatList = bus.getList("formatList");
		} else {
			String userID = SecurityService.getId();
			// Saved formats are looked up by the form id plus "_format" and the current user id.
			formatList = this.getDbService().queryForList("business_a3scm_iaReport_generalAcc.nformatConfig", new Object[]{form.getId()+"_format",userID});
			if(formatList== null || formatList.size() == 0 ) {
				//如果为null,说明这个人一次自定义格式的配置也没有（即根本没有记录）  
				Map<String,String> initFormatMap = new HashMap<String,String>();
				// Default items are "field:label" pairs split by ';', and every listed field is
				// marked visible with 1.
				String items =
					    "cMatCode:物品编码;cMatName:物品名称;cSpec:规格型号;" +
					    "cUnitName:主计量单位;" +
					    "iInQTY:收入数量;iInUnitPrice:收入单价;iInAMT:收入金额;" +
					    "iOutQTY:发出数量;iOutUnitPrice:发出单价;iOutAMT:发出金额;" +
					    "iQTY:结存数量;iUnitPrice:结存单价;iAMT:结存金额";
					    
					String visible = 
					    "cMatCode:1;cMatName:1;cSpec:1;cUnitName:1;" +
						"iInQTY:1;iInUnitPrice:1;iInAMT:1;" +
						"iOutQTY:1;iOutUnitPrice:1;iOutAMT:1;" +
						"iQTY:1;iUnitPrice:1;iAMT:1";
					initFormatMap.put("items", items);
					initFormatMap.put("visible", visible);
					formatList = DynamicGrid.getInitFormatConfig(initFormatMap);
			}
		}
		
		if(bus.isAction("format")){
			List formatGridData = bus.getList("grid");
			dynamicCreateGrid(form,bus,formatList,formatGridData);
		}
		
		// Each action is its own if, so only "filter" queries the ledger; the other actions reuse
		// rows already posted in "grid".
		if(bus.isAction("filter")){
			String sSqlId="business_a3scm_iaReport_generalAcc.getGeneralLedger";		
			SqlInfo sqlInfoRaw = this.createSqlWithId(sSqlId);
			// The raw ledger SQL is rewritten against the bus before it is fetched a page at a
			// time.
			SqlInfo sqlInfo = new RightBeforeSearchPlugin().doBeforeQuery(sqlInfoRaw, bus);
			List selectList = DbSvr.getDbService(null).executeQueryByPage(sqlInfo.getEso(bus), bus);
			
			// The same six quantity and amount columns feed both AddSumRow and the sum plugin's
			// "sum" setting; unit prices are never summed.
			String snum = "iInQTY;iInAMT;iOutQTY;iOutAMT;iQTY;iAMT";
			//增加小数点位数
			Map calcuSum = AddSumRow(snum,selectList);
			// The subtotal's precision is the largest iPrecision on the page; for example rows
			// with 2, 4 and 3 give 4.
			calcuSum.put("iPrecision", getiPrecision(selectList));//设置底部合计行的小数点位数
			// Appended before doResult, so the subtotal row is part of the list the sum plugin
			// receives.
			selectList.add(calcuSum);		
			
			AddQuerySumRowPlugin AddQuerySumRow = new AddQuerySumRowPlugin();
			AddQuerySumRow.setValue("sum", snum);				
			AddQuerySumRow.doResult(bus, sqlInfo, selectList);//增加合计行
			//获取底部合计行的小数点位数
			List<Map> iQtyList = this.getDbService().executeQuery(sqlInfo.getEso(bus));
			Short i = getiPrecision(iQtyList);
			Map calcuSum1 = (Map) selectList.get(selectList.size()-1);
			calcuSum1.put("iPrecision", i);
			dynamicCreateGrid(form,bus,formatList,selectList);
		}
		
		if(bus.isAction("filterAll")){
				
		}
		
		// Handles the action named "canel" exactly as spelled; it redraws like "format".
		if(bus.isAction("canel")){
			List formatGridData = bus.getList("grid");
			dynamicCreateGrid(form,bus,formatList,formatGridData);
		}
		
		form.executeJs("PT.setState('browser')");
		
	}
	
	/**
	 遍历List，返回精度字段"iPrecision"的最大值
	 * @param Calcuelist 结果集合
	 * @return 精度最大值
	 */
	public static short getiPrecision(List<Map> Calcuelist){	
     	short coms = 0;
     	for(int i = 0; i<Calcuelist.size(); i++){
     		short com = (Short) Calcuelist.get(i).get("iPrecision");
     		if(com > coms){
     			coms = com;
     		}
     	}
     	return coms;
     }
	/**
	 * 遍历出带合计数的行
	 * @param fieldNames 需要合计的列名，以;分隔
	 * @param valuelist	分页查询返回的List
	 * @return 带合计数的一行
	 */
	public static Map<Object,Object> AddSumRow(String fieldNames,List<Map> valuelist){	
		String[] columnArr = fieldNames.split(";");	
		// Every accumulator starts at zero with the shared scale, so the result keeps that scale
		// even when no row adds to it.
		BigDecimal iInQTY_fm  = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP); //[浮点]入库数量
		BigDecimal iInAMT_fm  = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP); //[浮点]入库金额
		BigDecimal iOutQTY_fm  = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP); //[浮点]出库数量
		BigDecimal iOutAMT_fm  = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP); //[浮点]出库金额
		BigDecimal iQTY_fm  = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP); //[浮点]结存数量
		BigDecimal iAMT_fm  = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP); //[浮点]结存金额
		
		for(int i=0;i<valuelist.size();i++){
			Map bill_item = valuelist.get(i);
			for( int j =0;j<columnArr.length;j++){
				if( bill_item.get(columnArr[j]) != null && columnArr[j].equalsIgnoreCase("iInQTY")) //[浮点]入库数量
					 iInQTY_fm = iInQTY_fm.add(OutputFormatPlugin.getFmBdQTY(bill_item.get("iInQTY"))); 
				if( bill_item.get(columnArr[j]) != null && columnArr[j].equalsIgnoreCase("iInAMT")) //[浮点]入库金额
					 iInAMT_fm = iInAMT_fm.add(OutputFormatPlugin.getFmBdAMT(bill_item.get("iInAMT"))); 				
				if( bill_item.get(columnArr[j]) != null && columnArr[j].equalsIgnoreCase("iOutQTY")) //[浮点]出库数量
					 iOutQTY_fm = iOutQTY_fm.add( OutputFormatPlugin.getFmBdQTY(bill_item.get("iOutQTY"))); 				
				if( bill_item.get(columnArr[j]) != null && columnArr[j].equalsIgnoreCase("iOutAMT")) //[浮点]出库金额
					 iOutAMT_fm = iOutAMT_fm.add(OutputFormatPlugin.getFmBdAMT(bill_item.get("iOutAMT")));
				if( bill_item.get(columnArr[j]) != null && columnArr[j].equalsIgnoreCase("iQTY"))   //[浮点]结存数量
					 iQTY_fm = iQTY_fm.add( OutputFormatPlugin.getFmBdQTY(bill_item.get("iQTY"))); 				
				if( bill_item.get(columnArr[j]) != null && columnArr[j].equalsIgnoreCase("iAMT")) //[浮点]结存金额
					 iAMT_fm = iAMT_fm.add(OutputFormatPlugin.getFmBdAMT(bill_item.get("iAMT")));
			} 
		}
		// All six keys are put even when not requested, so the row always has a value for each
		// summed column.
		Map psqlResult = new HashMap();
		psqlResult.put("iInQTY",iInQTY_fm);          
		psqlResult.put("iInAMT",iInAMT_fm);          
		psqlResult.put("iOutQTY",iOutQTY_fm);          
		psqlResult.put("iOutAMT",iOutAMT_fm);          
		psqlResult.put("iQTY",iQTY_fm);          
		psqlResult.put("iAMT",iAMT_fm);
		// GRID_COLUMNNUM carries the subtotal caption for the row.
		psqlResult.put("GRID_COLUMNNUM","小计");
		return psqlResult;
	}
	
	/**
	 * Builds thirteen column overrides and passes them with the format list and rows to
	 * DynamicGrid. The five text columns, cName included although it is not in the default items,
	 * are read-only and sorted as strings. In, out and balance each form a three-column group: the
	 * first label gives the group caption before the comma, and the next two start with "#cspan".
	 */
	public void dynamicCreateGrid(AbstractForm form, DataMsgBus bus,List formatList,List formatGridData){
		DynamicGrid dynamicGrid = new DynamicGrid();
		//定义列集合List<Map>
		List<Map> lists= new ArrayList<Map>();
		dynamicGrid.setName("grid");
		dynamicGrid.setCanBeReset(true);
		dynamicGrid.hasPage(true);
		dynamicGrid.setWidth("100%");
		dynamicGrid.setHeight("510");
		dynamicGrid.setLayout("grid");
		dynamicGrid.setPositionLayout("gridLayout");
		dynamicGrid.setEnableAutoSizeSaving(true);
		dynamicGrid.setBlankCount(0);
		dynamicGrid.setEnableBuffering(20);
		Map<String,String> special1 = new HashMap<String, String>();
		special1.put("id","cMatCode");
		special1.put("label", "物品编码");
		special1.put("editType", "ro");
		special1.put("sort", "str");
		lists.add(special1);
		
		Map<String,String> special2 = new HashMap<String, String>();
		special2.put("id","cMatName");
		special2.put("label", "物品名称");
		special2.put("editType", "ro");
		special2.put("sort", "str");
		lists.add(special2);
		
		Map<String,String> special3 = new HashMap<String, String>();
		special3.put("id","cSpec");
		special3.put("label", "规格型号");
		special3.put("editType", "ro");
		special3.put("sort", "str");
		lists.add(special3);
		
		Map<String,String> special4 = new HashMap<String, String>();
		special4.put("id","cUnitName");
		special4.put("label", "主计量单位");
		special4.put("editType", "ro");
		special4.put("sort", "str");
		lists.add(special4);
		
		Map<String,String> special41 = new HashMap<String, String>();
		special41.put("id","cName");
		special41.put("label", "仓库");
		special41.put("editType", "ro");
		special41.put("sort", "str");
		lists.add(special41);
		
		Map<String,String> special5 = new HashMap<String, String>();
		special5.put("id","iInQTY");
		special5.put("label", "收入,数量");
		special5.put("cspan", "true");
		special5.put("editType", "nro");
		special5.put("sort", "int");
		special5.put("align", "right");
		// Quantity columns take their accuracy from each row's iPrecision column, which the filter
		// action fills on the subtotal and last rows.
		special5.put("attr", "accrcol:iPrecision");
		lists.add(special5);
		
		Map<String,String> special6 = new HashMap<String, String>();
		special6.put("id","iInUnitPrice");
		special6.put("label", "#cspan,单价");
		special6.put("cspan", "true");
		special6.put("editType", "nro");
		special6.put("inputFormator", "0,000.00");
		special6.put("align", "right");
		// Price and amount columns use fixed precision parameters and a "0,000.00" input format
		// instead of a per-row precision.
		special6.put("attr","accuracy:U3_ST_PricePrecision");
		lists.add(special6);
		
		Map<String,String> special7 = new HashMap<String, String>();
		special7.put("id","iInAMT");
		special7.put("label", "#cspan,金额");
		special7.put("cspan", "true");
		special7.put("editType", "nro");
		special7.put("inputFormator", "0,000.00");
		special7.put("align", "right");
		special7.put("attr","accuracy:U3_ST_AMTPrecision");
		lists.add(special7);
		
		Map<String,String> special8 = new HashMap<String, String>();
		special8.put("id","iOutQTY");
		special8.put("label", "发出,数量");
		special8.put("cspan", "true");
		special8.put("editType", "nro");
		special8.put("sort", "int");
		special8.put("align", "right");
		special8.put("attr", "accrcol:iPrecision");
		lists.add(special8);
		
		Map<String,String> special9 = new HashMap<String, String>();
		special9.put("id","iOutUnitPrice");
		special9.put("label", "#cspan,单价");
		special9.put("cspan", "true");
		special9.put("editType", "nro");
		special9.put("inputFormator", "0,000.00");
		special9.put("align", "right");
		special9.put("attr","accuracy:U3_ST_PricePrecision");
		lists.add(special9);
		
		Map<String,String> special10 = new HashMap<String, String>();
		special10.put("id","iOutAMT");
		special10.put("label", "#cspan,金额");
		special10.put("cspan", "true");
		special10.put("editType", "nro");
		special10.put("inputFormator", "0,000.00");
		special10.put("align", "right");
		special10.put("attr","accuracy:U3_ST_AMTPrecision");
		lists.add(special10);
		
		Map<String,String> special11 = new HashMap<String, String>();
		special11.put("id","iQTY");
		special11.put("label", "结存,数量");
		special11.put("cspan", "true");
		special11.put("editType", "nro");
		special11.put("sort", "int");
		special11.put("align", "right");
		special11.put("attr", "accrcol:iPrecision");
		lists.add(special11);
		
		Map<String,String> special12 = new HashMap<String, String>();
		special12.put("id","iUnitPrice");
		special12.put("label", "#cspan,单价");
		special12.put("cspan", "true");
		special12.put("editType", "nro");
		special12.put("inputFormator", "0,000.00");
		special12.put("align", "right");
		special12.put("attr","accuracy:U3_ST_PricePrecision");
		lists.add(special12);
		
		Map<String,String> special13 = new HashMap<String, String>();
		special13.put("id","iAMT");
		special13.put("label", "#cspan,金额");
		special13.put("cspan", "true");
		special13.put("editType", "nro");
		special13.put("inputFormator", "0,000.00");
		special13.put("align", "right");
		special13.put("attr","accuracy:U3_ST_AMTPrecision");
		lists.add(special13);	
		
		dynamicGrid.dynamicCreateGrid(form, bus, lists, formatList, formatGridData);
		
	}

}
