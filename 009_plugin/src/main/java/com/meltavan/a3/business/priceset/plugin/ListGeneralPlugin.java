/*
 * Before each child row of a form is saved, fills in what the row lacks. It puts a new key under
 * cGuid when that field is missing or blank, and the parent key from the bus's cGUID under
 * cHeadGUID when that field is missing or blank. A row that already carries either value keeps it,
 * and the hook always lets the save go on.
 */
package com.meltavan.a3.business.priceset.plugin;

import com.meltavan.platform.bill.IBeforeEach;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 该类实现下级表记录保存之前的操作，用于补全主键Guid和主表Guid。
 * 
 */
public class ListGeneralPlugin extends Plugin implements IBeforeEach,
		SubmitListener {

	@Override
	public void setValue(String field, String value) {
	}

	@Override
	public boolean doBeforeEach(DataMsgBus msgBus, Map fields) {
		String headGuid = msgBus.getValue("cGUID").toString();
		if (!fields.containsKey("cGuid")
				|| StringUtils.isBlank((String) fields.get("cGuid"))) {
			// 生成主键Guid
			fields.put("cGuid", SimpleKey.getInstance().genKey());
		}
		// 当下级表的主表字段保存的主表Guid与主表数据定位字段（cGuid）不同时，如果前台未指定，以主表数据定位点为准处理。
		if (!fields.containsKey("cHeadGUID")
				|| StringUtils.isBlank((String) fields.get("cHeadGUID"))) {
			fields.put("cHeadGUID", headGuid);
		}
		return true;
	}

	@Override
	public void doSubmitAction(AbstractForm arg0, DataMsgBus arg1) {

	}

}
