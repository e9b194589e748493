/*
 * Loads a bill form's dynamic grid columns by handing each load to a new CommonDynamicGridPlugin.
 * Settings arrive through setValue. On form creation the grid gets a format-only load. Before each
 * bill submit, the current action is matched against three semicolon-delimited action lists. The
 * match chooses a format-only load, a data search that restores the form state afterwards, or a
 * format-only load that then restores unit GUIDs from a hidden column.
 */
package com.meltavan.a3.business.sa.util.plugin;

import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3.business.ia.iareport.plugin.CommonDynamicGridPlugin;

import java.util.List;
import java.util.Map;

/**
 * 单据中程序员默认好了固定列，需要动态加载列的grid的插件。
 */
public class BillDynamicGridPlugin extends BillActionBeforeAfterConductor implements
		FormCreateListener {
	/**
	 * Every setting defaults to the empty string, so an action list that was never configured
	 * never matches.
	 */
	private String gridName = "";
	private String formatFormId = "";
	private String formatSqlid = "";
	private String dataSqlid = "";
	/**
	 * List each action between semicolons, e.g. ";save;query;", because the lookup searches for
	 * ";action;".
	 */
	private String searchActions = "";
	private String nosearchActions = "";
	private String nosearchnoclearActions = ""; // 不做检索，但是需要保留检索条件重置后的数据

	@Override
	public Map<String, String> initPreference(AbstractForm abstract1, DataMsgBus databus) {
		// Returns null, so this plugin supplies no preferences.
		return null;
	}

	@Override
	public void setValue(String key, String value) {
		// Keys match ignoring case; unknown keys are ignored.
		if ("gridName".equalsIgnoreCase(key))
			this.gridName = value;
		else if ("formatFormId".equalsIgnoreCase(key))
			this.formatFormId = value;
		else if ("formatSqlid".equalsIgnoreCase(key))
			this.formatSqlid = value;
		else if ("dataSqlid".equalsIgnoreCase(key))
			this.dataSqlid = value;
		else if ("searchActions".equalsIgnoreCase(key))
			this.searchActions = value;
		else if ("nosearchActions".equalsIgnoreCase(key))
			this.nosearchActions = value;
		else if ("nosearchnoclearActions".equalsIgnoreCase(key))
			this.nosearchnoclearActions = value;
	}

	@Override
	public void doBeforeBillSubmit(AbstractForm form, DataMsgBus databus) {
		String action = databus.getCurrentAction();
		// Wrapping in semicolons avoids partial matches: "save" becomes ";save;" and does not
		// match ";saveall;". The lists are tested in this order, so an action named in several
		// lists takes only the first matching branch.
		String actions = ";" + action.trim() + ";";
		if (this.nosearchActions.indexOf(actions) != -1){ // 当查询数据不需要做什么操作的时候，比如逻辑删除
			updateList(form, databus);
		} else if (this.searchActions.indexOf(actions) != -1){ // 如果需要检索的时候
			updateDataList(form, databus);
		} else if (this.nosearchnoclearActions.indexOf(actions) != -1){ // 需要清空检索条件，但需要保留检索结果
			updatenoclearDataList(form, databus);
		}
	}

	// 当查询数据不需要做什么操作的时候，比如逻辑删除
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void updateList(AbstractForm form, DataMsgBus databus) {
		// No dataSqlid is passed, so the delegate gets only the format settings.
		CommonDynamicGridPlugin grid = new CommonDynamicGridPlugin();
		grid.setValue("gridName", this.gridName);
		grid.setValue("formatFormId", this.formatFormId);
		grid.setValue("formatSqlid", this.formatSqlid);
		grid.doSubmitAction(form, databus);
	}

	// 如果需要检索的时候
	@SuppressWarnings({ "rawtypes" })
	private void updateDataList(AbstractForm form, DataMsgBus databus){
		//暂存xml的当前显示状态
		String currformstate = databus.getCurrentFormState();	
		// The form state is read before delegating so it can be shown again once the search has
		// run.
		CommonDynamicGridPlugin grid = new CommonDynamicGridPlugin();
		grid.setValue("gridName", this.gridName);
		grid.setValue("formatFormId", this.formatFormId);
		grid.setValue("formatSqlid", this.formatSqlid);
		// Only this path passes dataSqlid to the delegate.
		grid.setValue("dataSqlid", this.dataSqlid);
		grid.doSubmitAction(form, databus);
		
		//检索结束之后设置当前xml的状态为之前状态
		form.setStateToShow(currformstate);
	}

	//检索不需要做什么操作，但是需要保留检索条件的情况，一般用于相同界面中完成多个操作，例如计算表头中的合计数，同时加载明细;
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void updatenoclearDataList(AbstractForm form, DataMsgBus databus){
		// The row list is taken from the bus before delegating, and the rows of this list are the
		// ones patched below.
		List list = databus.getList("list");
		
		CommonDynamicGridPlugin grid = new CommonDynamicGridPlugin();
		grid.setValue("gridName", this.gridName);
		grid.setValue("formatFormId", this.formatFormId);
		grid.setValue("formatSqlid", this.formatSqlid);		
		grid.doSubmitAction(form, databus);
		
		//用隐藏列中的单位GUID恢复明细的cUnitGUID，并回写到界面
		if (null!=list && !list.isEmpty()){
			for (Object object : list){
				Map map = (Map) object;
				// Each row must be a Map; a row without hiddencUnitGUID ends up with cUnitGUID set
				// to null.
				map.put("cUnitGUID", map.get("hiddencUnitGUID"));
			}
			// The patched rows go back to the bus and to the widget; a null or empty list skips
			// both steps.
			databus.send("list", list);
			form.updateWidgetValue("list", list, databus);
		}
	} 

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus databus) {
		// Creation uses the same format-only load as the no-search actions.
		updateList(form, databus);
	}
}
