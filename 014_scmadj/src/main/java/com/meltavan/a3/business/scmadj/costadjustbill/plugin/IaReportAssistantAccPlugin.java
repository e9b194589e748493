/*
 * Runs an inventory assistant-ledger report form. Form creation and every submit go through one
 * handler, which first settles the grid's column format and then acts on the bus action. The
 * format comes from the bus, else from the user's saved configuration, else from a built-in
 * default. "load", "filter" and "cMatGUIDChangeEvent" pick a material code, fill the spec and unit
 * fields, run the ledger query and rebuild the grid, or clear the fields when no material is
 * found. "format" redraws the grid from the rows the client posted.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.a3.business.scm.util.plugin.RightBeforeSearchPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.business.ia.iareport.plugin.DynamicGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IaReportAssistantAccPlugin extends SqlPlugin implements SubmitListener,FormCreateListener{
	/**
	 * Parameters passed to this plugin are accepted and ignored, so nothing here is configurable.
	 */
	public void setValue(String paramName, String paraValue) {
	}
	
	/**
	 * Submits reuse the creation handler, so a submitted action is dispatched by the same action
	 * checks as a freshly opened form.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		onFormCreate(form, bus);
	}
	
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		List formatList = null;
		// A format list already on the bus takes precedence, so a redraw keeps the client's
		// current layout without a database read.
		if(bus.getValue("formatList")!=null){
		    formatList = (List) bus.getValue("formatList");
		}else{
			String userID = SecurityService.getId();
			// Saved formats are keyed by the form id plus "_format" and the current user id; for
			// example form "abc" looks up "abc_format" for that user.
			formatList = this.getDbService().queryForList("business_a3scm_iaReport_assistantAcc.nformatConfig", new Object[]{form.getId()+"_format",userID});
			if(formatList==null || formatList.size() ==0){
					Map<String,String> initFormatMap = new HashMap<String, String>();
					// Each entry is "field:label" and entries are split by ';'. The visible string
					// marks shown fields with 1, and cInName and cOutName appear in items but not
					// in visible.
					String items = "cInVouCode:入库单号;dInDate:入库日期;cInName:入库仓库;iInQTY:入库数量;iInUnitPrice:入库单价;iInAMT:入库金额;"
						+ "cOutVouCode:出库单号;dOutDate:出库日期;cOutName:出库仓库;iOutQTY:出库数量;iOutUnitPrice:出库单价;iOutAMT:出库金额";
					String visible = "cInVouCode:1;dInDate:1;iInQTY:1;iInUnitPrice:1;iInAMT:1;"
						+ "cOutVouCode:1;dOutDate:1;iOutQTY:1;iOutUnitPrice:1;iOutAMT:1";
					initFormatMap.put("items", items);
					initFormatMap.put("visible", visible);
					formatList = DynamicGrid.getInitFormatConfig(initFormatMap);
			}
		}
		
		// Each action is checked by its own if, so the format redraw uses only the posted grid
		// rows and queries nothing.
		if(bus.isAction("format")){
			List formatGridData = bus.getList("grid");
			dynamicCreateGrid(form,bus,formatList,formatGridData);
		}
		
		if(bus.isAction("load")){
			// The first row of the assist-table query supplies the material code. An empty result
			// clears spec, unit and grid and builds the grid with no rows.
			List selectList = this.getDbService().queryForList("business_a3scm_iaReport_assistantAcc.getMatFormAssistTable", bus);
			if(selectList.size()>0){
				String sCode = ((Map)selectList.get(0)).get("code").toString();
				udpateFormWidgetsData(form,bus,sCode,formatList);
			}else{
				form.updateWidgetValue( "cSpec", null );
				form.updateWidgetValue( "cUnit", null );
				form.updateWidgetValue("grid", null, bus);
				dynamicCreateGrid(form,bus,formatList,null);
			}
		}
		if(bus.isAction("cMatGUIDChangeEvent")){
		    // A cMatGUID sent with the change event is used directly as the material code,
		    // skipping the assist-table lookup.
		    if(bus.getValue("cMatGUID")!=null){
		        String matGuid = bus.getValue("cMatGUID").toString();
			    udpateFormWidgetsData(form,bus,matGuid,formatList);
		    }else{
		        // Without a cMatGUID, the event falls back to the same lookup and empty-result
		        // handling as "load".
		        List selectList = this.getDbService().queryForList("business_a3scm_iaReport_assistantAcc.getMatFormAssistTable", bus);
                if(selectList.size()>0){
                    String sCode = ((Map)selectList.get(0)).get("code").toString();
                    udpateFormWidgetsData(form,bus,sCode,formatList);
                }else{
                    form.updateWidgetValue( "cSpec", null );
                    form.updateWidgetValue( "cUnit", null );
                    form.updateWidgetValue("grid", null, bus);
                    dynamicCreateGrid(form,bus,formatList,null);
                }
		    }
		}
		if(bus.isAction("filter")){
			List selectList = this.getDbService().queryForList("business_a3scm_iaReport_assistantAcc.getMatFormAssistTable", bus);
			if(selectList.size()>0){
				String sCode = ((Map)selectList.get(0)).get("code").toString();
				udpateFormWidgetsData(form,bus,sCode,formatList);
			}else{
				form.updateWidgetValue( "cSpec", null );
				form.updateWidgetValue( "cUnit", null );
				form.updateWidgetValue("grid", null, bus);
				dynamicCreateGrid(form,bus,formatList,null);
			}
		}
		
		// Runs after every action, so the form returns to browser state even when no action
		// matched.
		form.executeJs("PT.setState('browser')");
		
	}

	@SuppressWarnings("unchecked")
	public void udpateFormWidgetsData(AbstractForm form, DataMsgBus bus,String sCode,List formatList){
		Map specunit = this.getDbService().queryFirstRow("business_a3scm_iaReport_assistantAcc.getSpecAndUnitByMatID",new Object[]{sCode});
		if(specunit != null){
			form.updateWidgetValue( "cMatGUID", sCode );
			form.updateWidgetValue( "cSpec", specunit.get("cSpec") );
			form.updateWidgetValue( "cUnit", specunit.get("cUnit") );
		}
		RightBeforeSearchPlugin rbsp = new RightBeforeSearchPlugin();
		SqlInfo sqlInfoRaw = this.createSqlWithId("business_a3scm_iaReport_assistantAcc.getAssistantLedger");
		SqlInfo sqlInfo = rbsp.doBeforeQuery(sqlInfoRaw, bus);
		// Paging parameters are read from the bus, so only the requested page of ledger rows
		// reaches the grid.
		List selectList = DbSvr.getDbService(null).executeQueryByPage(sqlInfo.getEso(bus), bus);
		
		CommonPlugin cp = new CommonPlugin();
		HashMap<String,Short>mdMap = cp.getMatPrecision();
		
		List<String> columnList = new ArrayList<String>();
		columnList.add("iInQTY");
		columnList.add("iOutQTY");
		
		List<Map<String, Object>> mapList = cp.addQtyPrecision(mdMap, selectList, columnList, 1,sCode);
		dynamicCreateGrid(form,bus,formatList,mapList);
		form.executeJs("PT.setState('browser')");
	}
		
	@SuppressWarnings("unchecked")
	public void dynamicCreateGrid(AbstractForm form, DataMsgBus bus,List formatList,List formatGridData){
		DynamicGrid dynamicGrid = new DynamicGrid();
		//定义列集合List<Map>
		List<Map> lists= new ArrayList<Map>();
		dynamicGrid.setName("grid");
		dynamicGrid.setCanBeReset(true);
		dynamicGrid.hasPage(true);
		dynamicGrid.setWidth("100%");
		dynamicGrid.setHeight("444");
		dynamicGrid.setLinkToState("edit");
		dynamicGrid.setEnableAutoSizeSaving(true);
		dynamicGrid.setBlankCount(0);
		
		Map<String,String> special1 = new HashMap<String, String>();
		special1.put("id","cInName");
		special1.put("editType", "ro");
		special1.put("width", "120");
		lists.add(special1);
		
		Map<String,String> special2 = new HashMap<String, String>();
		special2.put("id","iInQTY");
		special2.put("editType", "ro");
		special2.put("align", "right");
		lists.add(special2);
		
		Map<String,String> special3 = new HashMap<String, String>();
		special3.put("id","iInUnitPrice");
		special3.put("editType", "ed");
		special3.put("align", "right");
		special3.put("attr","num:true;accuracy:U3_ST_PricePrecision");
		lists.add(special3);
		
		Map<String,String> special4 = new HashMap<String, String>();
		special4.put("id","iInAMT");
		special4.put("editType", "ed");
		special4.put("align", "right");
		special4.put("attr","num:true;accuracy:U3_ST_AMTPrecision");
		lists.add(special4);
		
		Map<String,String> special5 = new HashMap<String, String>();
		special5.put("id","cOutName");
		special5.put("editType", "ro");
		special5.put("width", "120");
		lists.add(special5);
		
		Map<String,String> special6 = new HashMap<String, String>();
		special6.put("id","iOutQTY");
		special6.put("editType", "ro");
		special6.put("align", "right");
		lists.add(special6);
		
		Map<String,String> special7 = new HashMap<String, String>();
		special7.put("id","iOutUnitPrice");
		special7.put("editType", "ed");
		special7.put("align", "right");
		special7.put("attr","num:true;accuracy:U3_ST_PricePrecision");
		lists.add(special7);
		
		Map<String,String> special8 = new HashMap<String, String>();
		special8.put("id","iOutAMT");
		special8.put("editType", "ed");
		special8.put("align", "right");
		special8.put("attr","num:true;accuracy:U3_ST_AMTPrecision");
		lists.add(special8);
		
		dynamicGrid.dynamicCreateGrid(form, bus, lists, formatList, formatGridData);
		
	}
	

}
