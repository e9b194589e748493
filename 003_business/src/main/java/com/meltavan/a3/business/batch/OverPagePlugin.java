/*
 * Keeps grid selections alive across paging of a query form. On form creation it registers
 * browser-side functions on the page that store edited rows in window.<gridName>_selectedMap,
 * keyed by the referCol cell (cGUID by default). These functions copy that map as a list into the
 * <gridName>_over_page_data parameter, and a save call is spliced into the grid's edit-cell
 * handler. On submit, paging and non-listed actions only push that list, while other actions merge
 * the held rows into the grid data on the server and empty the map. After either path, saved key
 * columns are written back into matching visible rows.
 */
package com.meltavan.a3.business.batch;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.Header;
import com.meltavan.platform.view.listener.FormListener;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OverPagePlugin  extends Plugin implements FormListener {
	
	/**
	 * Name of the grid widget; it also prefixes every generated JS function, window variable and
	 * parameter, so setValue must supply it before onFormCreate runs.
	 */
	private String gridName;
	/**
	 * Comma-separated column names: only edits in these columns are saved, and only these columns
	 * are copied back into rows by the callback script.
	 */
	private String keyCols;
	/**
	 * Column whose value keys the browser map and decides on the server whether a held row is
	 * already in the grid data.
	 */
	private String referCol = "cGUID";
	/**
	 * Action names split from a comma list without trimming; when set, only these actions merge
	 * held rows into the grid on submit.
	 */
	private String[] subAction;
	private String blankCondition;
	//是否需要计算合计
	private String hasSum = "false";
	
	public void onFormCreate(AbstractForm form, DataMsgBus params) {
		Grid grid = (Grid) (Object) form.getClonedWidget(gridName.toString());
		
		// Each function is attached to the form widget, so the scripts call them as
		// w('<formId>').<gridName>_<name>(); page callback and recover share one script.
		form.addFunctiontToPageWidget(form.getId(), gridName + "_page_callback", "",		//回调恢复数据
				getCallbackscript());
		
		form.addFunctiontToPageWidget(form.getId(), gridName + "_getSelectedList", "",		//获得已选择数据，List格式
				getSelectedListScript());
		
		form.addFunctiontToPageWidget(form.getId(), gridName + "_getSelectedMap", "",		//获得已选择数据，Map格式
				getSelectedMapScript());

		form.addFunctiontToPageWidget(form.getId(), gridName+"_savePageData",			//增加保存单页数据函数
				"colIndex,rowId,state",
					getSaveDataScript(form));
		
		form.addFunctiontToPageWidget(form.getId(), gridName+"_saveAllPageData", "",		//增加保存全部页面数据函数
				getSaveAllDataScript(form));
		
		form.addFunctiontToPageWidget(form.getId(), gridName+"_clearPageData", "",		//增加清空数据函数
				getClearPageDataScript());
		
		form.addFunctiontToPageWidget(form.getId(), gridName+"_recoverPageData", "",		//增加恢复全部页面数据函数
				getRecoverPageDataScript());
		
		//替换OnEditCellHandler
		Header header = grid.getHeader();
		// The header's event text is read, the try body of its EditCellHandler is extracted, a
		// save call is injected, and the result is set back as the handler before the header is
		// stored on the grid.
		String str = header.getEvent().getContent();
		String content = getEventContent("EditCellHandler",str);
		header.getEvent().setOnEditCellHandler(
				gethandlerContent(content,form));
		grid.setHeader(header);
	}
	
	private String getRecoverPageDataScript(){
		return getCallbackscript();
	}
	
	private String getClearPageDataScript(){
		// Empties the browser map and nulls the parameter, which drops the selections of every
		// page at once.
		StringBuffer script = new StringBuffer();
		script.append("window.").append(gridName).append("_selectedMap= {};")
			  .append("setParam('").append(gridName).append("_over_page_data',null);");
		return script.toString();
	}
	
	/**
	 * Every current row goes into the map and replaces entries with the same key. The parameter
	 * gets every row held in the map.
	 */
	private String getSaveAllDataScript(AbstractForm form){
		StringBuffer script = new StringBuffer();
		
		script.append("if(!window.").append(gridName).append("_selectedMap)  ")
				.append("window.").append(gridName).append("_selectedMap= {};")
		      
			  .append("var gridList = wg('").append(gridName).append("');")
			  .append("for (var i=0; i<gridList.length; i++){")
			  .append("window.").append(gridName).append("_selectedMap[gridList[i]['").append(referCol).append("']]=gridList[i];")
			  .append("}")
			  .append("setParam('").append(gridName).append("_over_page_data',")
			  .append("w('").append(form.getId()).append("').").append(gridName).append("_getSelectedList());");
		
		return script.toString();
	}
	
	/**
	 * Builds the body of _savePageData(colIndex,rowId,state), run from the edit handler: when
	 * state is 1 or 2 and the edited column name occurs in keyCols, the whole row is stored under
	 * its referCol cell value, replacing an earlier copy, and the parameter is refreshed from the
	 * map. The test is a substring check on the keyCols text, so a column 'QTY' also matches
	 * 'iQTY'.
	 */
	private String getSaveDataScript(AbstractForm form){
		StringBuffer script = new StringBuffer();
		script.append("if(!window.").append(gridName).append("_selectedMap)  ")
				.append("window.").append(gridName).append("_selectedMap= {};")
		     
			  .append(" var selectCol = PT.wid('")
			  .append(gridName)
			  .append("').getColName(colIndex); ")
			  
			  .append("var keyCols = '").append(keyCols).append("';")
			  .append("if((state==1 || state==2) && keyCols.indexOf(selectCol)!=-1){")
			  .append("var entry = PT.wid('").append(gridName).append("').getRowValuesById(rowId);")
			  .append("window.").append(gridName).append("_selectedMap[")
													.append("PT.wid('").append(gridName).append("').getRowCellValue(rowId,")
													.append("PT.wid('").append(gridName).append("').getIndexByColName('").append(referCol).append("'))")
			  .append("]=entry;")
			  .append("setParam('").append(gridName).append("_over_page_data',")
			  .append("w('").append(form.getId()).append("').").append(gridName).append("_getSelectedList());")
			  .append("}");

		return script.toString();
		
	}
	
	/**
	 * 获得已选择数据，Map格式
	 * @return
	 */
	private String getSelectedMapScript(){
		StringBuffer script = new StringBuffer();
		script.append("if(!window.").append(gridName).append("_selectedMap)  ")
				.append("window.").append(gridName).append("_selectedMap= {};")
			  .append("return window.").append(gridName).append("_selectedMap;");
		return script.toString();
	}
	
	
	/**
	 * 获得已选择数据，List格式
	 * @return
	 */
	private String getSelectedListScript(){
		StringBuffer script = new StringBuffer();
		// Rows come out in the JS object's for-in key order; the map is created first so the
		// function returns an empty list when nothing was saved.
		script.append("if(!window.").append(gridName).append("_selectedMap)  ")
				.append("window.").append(gridName).append("_selectedMap= {};")       
			  .append("var gridList = [];")
			  .append("for (key in window.").append(gridName).append("_selectedMap){")
			  .append("gridList[gridList.length]=window.").append(gridName).append("_selectedMap[key];")
			  .append("}")
			  .append("return gridList");
		return script.toString();
	}
	
	/**
	 * 替换Grid的onEditCellHandler
	 * @param content
	 * @param form
	 * @return
	 */
	private String gethandlerContent(String content,AbstractForm form){
		// A handler that already calls _savePageData is returned unchanged. Otherwise each 'return
		// true;' with its surrounding whitespace becomes the save call followed by return true,
		// e.g. 'a(); return true;' becomes
		// 'a();w('F').list_savePageData(colIndex,rowId,state);return true;' for form F and grid
		// list.
		StringBuffer script = new StringBuffer();
		//已经增加过不再增加
		if(content.indexOf("_savePageData")!=-1)
			return content;
		String tmp = content.replaceAll("\\s*return\\s+true\\s*;", 
						"w('"+form.getId()+"')."+gridName+"_savePageData(colIndex,rowId,state);return true;");
		script.append(tmp);
		// An empty body, as when getEventContent found no try block, yields a handler that only
		// saves and returns true.
		if (script.length() == 0)
			script.append("w('"+form.getId()+"')."+gridName+"_savePageData(colIndex,rowId,state);return true;");
			
		return script.toString();
	}
	
	/**
	 * 获得Grid指定事件的内容
	 * @param eventName
	 * @param content
	 * @return
	 */
	private String getEventContent(String eventName,String content){
		//获得EditCellHandler中的内容进行解析，只支持try{}catch()格式
		Pattern regex = Pattern.compile(eventName+".*\\)\\{try\\{(.*)\\}catch"
													+"\\(e\\).*");
		// The greedy (.*) captures everything between the first 'EventName...){try{' and the last
		// '}catch(e)' on one line, since '.' does not match line breaks; find(1) starts the search
		// after the first character.
		Matcher matcher = regex.matcher(content);
		boolean find = matcher.find(1);
		if (!find){
			return "";
		}
		String str = matcher.group(1);
		return str;
	}
	
	public void doSubmitAction(AbstractForm form, DataMsgBus params) {
		//在查询翻页时不载入数据，只将已选择需要的内容放入数据总线中，然后进行分页查询
		String action = params.getControlInfo("pt_control_action") == null ? null :  params.getControlInfo("pt_control_action").toString();
		// Paging is recognised by a pt_control_currentpage control value; a null action never
		// matches subAction, so with subAction configured it also takes this branch.
		if (params.getControlInfo("pt_control_currentpage")!=null || 
				(subAction!=null && !isSubAction(action))){
			//以创建的js obj封装未添加到单据中的数据
			StringBuffer script = new StringBuffer();
			script.append("setParam('").append(gridName).append("_over_page_data',")
	          .append("w('").append(form.getId()).append("').").append(gridName).append("_getSelectedList());");
			form.executeJs(script.toString());
		} else{
			//将其他页已选择的数据合并到表格数据中
			List gridData = params.getList(gridName);
			// Each held row is appended only if no grid row has an equal referCol value, so rows
			// still on the current page are not duplicated; e.g. held rows A,B with grid rows B,C
			// give B,C,A.
			List pageData = params.getList(gridName+"_over_page_data");
			if(pageData!=null){
				for (Object object:pageData){
					boolean flag = true;
				  
					Map map = (Map)object;
					for(Object grid:gridData){
						Map tmp = (Map)grid;
						if (map.get(referCol).equals(tmp.get(referCol))){
							flag = false;
							break;
						}
					}
					if (flag){
						gridData.add(map);
					}
				}
			}
			//清空前台已选择的数据
			form.executeJs("window."+gridName+"_selectedMap= {};");
			params.send(gridName, gridData);
		}
		
		// Runs after both branches, writing saved key-column values back into the rows of the page
		// now shown.
		form.executeJs("w('"+form.getId()+"')."+gridName+"_recoverPageData();");
		
		// Only the exact lowercase string 'true' turns on the total recalculation.
		if (hasSum.equals("true")){
    		form.executeJs("w('" + gridName +"').getObj().calcHj();");
    	}
	}
	
	/**
	 * 判断是否为配置的提交动作
	 * @param action
	 * @return
	 */
	private boolean isSubAction(String action){
		// The comparison is exact and case-sensitive, and configured entries keep any spaces
		// around the commas.
		for(int i=0;i<subAction.length;i++){
			if (subAction[i].equals(action))
				return true;
		}
		return false;
	}
	
	/**
	 * 回调
	 *
	 */
	private String getCallbackscript(){
		StringBuffer script = new StringBuffer();
		// For each visible row, looks up the map by the row's referCol cell and, on a hit, copies
		// every keyCols column from the stored row into that cell, so edits made before paging
		// reappear.
		script.append("if(!window.").append(gridName).append("_selectedMap)  {")
				.append("window.").append(gridName).append("_selectedMap= {};}")
		  .append("var keyCols = '").append(keyCols).append("';")
		  .append("var cols = keyCols.split(',');")
			.append("for(var i=0;i<PT.wid('").append(gridName).append("').getRowsNum();i++){")
				.append("var referCol = PT.wid('").append(gridName).append("').getCellValue2(i,'").append(referCol).append("'); ")
				.append("if (window.").append(gridName).append("_selectedMap[")
				                                      .append("referCol")
				                                      .append("]!= undefined){")
				.append("var objs = window.").append(gridName).append("_selectedMap[")
				                                          .append("referCol")
				                                          .append("];")
			  .append("for (j=0; j<cols.length; j++){")
				.append("PT.wid('").append(gridName).append("').setCellValue2(i,cols[j],objs[cols[j]]);")
			  .append("}}}");
		return script.toString();
	}
		
	public void setValue(String key, String value) {
		// Keys match case-insensitively; unknown keys are ignored and values are stored untrimmed.
		if (key.equalsIgnoreCase("gridName")){
			gridName = value;
        } else if (key.equalsIgnoreCase("keyCols")){
        	keyCols = value;
		} else if (key.equalsIgnoreCase("referCol")){
			referCol = value;
		} else if (key.equalsIgnoreCase("subAction")) {
			subAction = value.split(",");
		} else if (key.equalsIgnoreCase("blankCondition")) {
			blankCondition = value;
		} else if (key.equalsIgnoreCase("hasSum")) {
			hasSum = value;
		}
	}
}
