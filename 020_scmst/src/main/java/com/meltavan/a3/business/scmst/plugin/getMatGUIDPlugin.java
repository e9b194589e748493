/*
 * Routes a form submit by its current action name to one of four handlers, and unknown names do
 * nothing. The material and batch lookups put the first match into the field and store all matches
 * comma-joined in the hidden cGUIDs field. They also reload the iChangeRate widget's data. When
 * nothing matches, they clear the fields and reload the rates for an empty cMatGUID. These queries
 * run on copyBus, so dDateLower is blanked without changing the caller's bus. batchPrint inserts a
 * print row for each material through ReturnMatInfoPlugin and returns the first and last time
 * stamps.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class getMatGUIDPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {
		
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String id = bus.getCurrentAction();
		DbSvr sql = getDbService();
		if ("getMatGUID".equals(id)) {
			getFirstMatInfo(form, bus, sql);
		}else if("updateiChangeRate".equals(id)){
			updateiChangeRate(form, bus, sql);
		}else if("getiBatchGUID".equals(id)){
			getFirstBatchInfo(form, bus, sql);
		}else if("batchPrint".equals(id)){
			batchPrint(sql, form, bus);
		}
	}

	/**
	 * @Description : 批量打印。
	 * @param sql
	 * @param form
	 * @param bus
	 */
	public void batchPrint(DbSvr sql, AbstractForm form, DataMsgBus bus) {
		// This uses the same material query as getFirstMatInfo, so the print covers the materials
		// the lookup would list.
		List<Map> list = sql.queryForList("stqry.getMatGUIDForrecordTaizhangLine", copyBus(bus));
		ReturnMatInfoPlugin returnMatInfoPlugin = new ReturnMatInfoPlugin();
		// The quantity columns are set once, before the loop, and shared by every insert.
		returnMatInfoPlugin.setValue("qtyCol", "iInQTY;iInAMT;iOutQTY;iOutAMT;iStkInQTY;iStkOutQTY");
		Map returnData = new HashMap();
		// When no material matches, no return value is set.
		if (!StUtil.isNaN(list)) {
			//循环给dialog 打印表格插入数据。
			for (Map map: list) {
				String cMatGUID = CollectionUtil.getStringFromMap(map, "cGUID");
				String cMatCode = CollectionUtil.getStringFromMap(map, "mat");
				String cMUnitName = CollectionUtil.getStringFromMap(map, "cUnitName");
				// This writes into the caller's bus, not a copy, so insertDataToTable reads this
				// material's GUID. After the loop, the bus holds the last material's GUID.
				bus.send("cMatGUID", cMatGUID);
				returnMatInfoPlugin.insertDataToTable(form, bus);
				//记录本行插入后的时间戳。
				map.put("cTimeStamp", bus.getString("cTimeStamp"));
			}
			//返回第一行与最后一行的时间戳，用于打印。
			
			returnData.put("cTimeStampLower", CollectionUtil.getStringFromMap(list.get(0), "cTimeStamp"));
			// The lower and upper stamps come from the first and last list rows, in query order.
			returnData.put("cTimeStampUpper", CollectionUtil.getStringFromMap(list.get(list.size() - 1), "cTimeStamp"));
			form.setReturn(returnData);
		} 
	}

	/**
	 * @Description : 刷新单位率
	 * @param form
	 * @param bus
	 * @param sql
	 */
	public void updateiChangeRate(AbstractForm form, DataMsgBus bus, DbSvr sql){
		// The bus is passed as is, and the result replaces the local data of the iChangeRate
		// widget.
		List<Map> list = sql.queryForList("stqry.getiChangeRateForMat", bus);
		form.updateWidgetLocalData("iChangeRate", list);
	}
	
	public void getFirstBatchInfo(AbstractForm form, DataMsgBus bus, DbSvr sql){
		List<Map> list = sql.queryForList("stqry.getTaizhangcBatch", copyBus(bus));
		// Unlike getFirstMatInfo, the rate refresh here uses the original bus, with its dDateLower
		// still set.
		if (!StUtil.isNaN(list)) {
			//首先向批次字段插入第一个批次的值。
			form.updateWidgetValue("cBatchGUID", CollectionUtil.getStringFromMap(list.get(0), "cBatchGUID"));
			//更新捆包率
			updateiChangeRate(form, bus, sql);
			//并把全部的批次值合并到隐藏字段 cGUIDs 中用于引用到明细。
			form.updateWidgetValue("cGUIDs", StUtil.join(list, "cBatchGUID", ","));
		}else{
			// A bus holding only an empty cMatGUID makes the rate list reload for no material.
			DataMsgBus dataMsgBus = new DataMsgBus();
			dataMsgBus.send("cMatGUID", "");
			updateiChangeRate(form, dataMsgBus, sql);
			form.updateWidgetValue("cBatchGUID", null);
			form.updateWidgetValue("cGUIDs", null);
			form.updateWidgetValue("cMatCode", null);
			form.updateWidgetValue("cMUnitName", null);
		}
	}
	
	public void getFirstMatInfo(AbstractForm form, DataMsgBus bus, DbSvr sql) {
		List<Map> list = sql.queryForList("stqry.getMatGUIDForrecordTaizhangLine", copyBus(bus));
		if (!StUtil.isNaN(list)) {
			//首先向物料字段插入第一个guid的值。
			String cMatGUID = CollectionUtil.getStringFromMap(list.get(0), "cGUID");
			form.updateWidgetValue("cMatGUID", cMatGUID);
			//然后更新单位率
			DataMsgBus dataMsgBus = new DataMsgBus();
			// The rate query gets a fresh bus with just the chosen material, not the form's other
			// fields.
			dataMsgBus.send("cMatGUID", cMatGUID);
			updateiChangeRate(form, dataMsgBus, sql);
			//并把全部的物料值合并到隐藏字段 cGUIDs 中用于引用到明细。
			form.updateWidgetValue("cGUIDs", StUtil.join(list, "cGUID", ","));
		}else{
			DataMsgBus dataMsgBus = new DataMsgBus();
			dataMsgBus.send("cMatGUID", "");
			updateiChangeRate(form, dataMsgBus, sql);
			form.updateWidgetValue("cMatGUID", null);
			form.updateWidgetValue("cGUIDs", null);
			form.updateWidgetValue("cMatCode", null);
			form.updateWidgetValue("cMUnitName", null);
		}
	}
	
	//复制 bus，但清空 dDateLower
	public DataMsgBus copyBus(DataMsgBus bus){
		DataMsgBus dataMsgBus = new DataMsgBus();
		dataMsgBus.putAll(bus);
		// Named queries then get null for dDateLower, while the caller's bus keeps its own value.
		dataMsgBus.send("dDateLower", null);
		return dataMsgBus;
	}

}
