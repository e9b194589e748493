/*
 * Guards the save of a price header for one material and supplier: before the save it rejects the
 * record when another pu_price row already pairs the same material and supplier, and only then
 * gives a new record its key. The setValue and submit hooks do nothing.
 */
package com.meltavan.a3.business.priceset.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 该类实现单表记录保存之前的操作，用于检测记录是否重复、生成主键等。
 * 
 */
public class CodeGeneralPlugin extends SqlPlugin implements SubmitListener,
		IBeforeAction {

	@Override
	public void setValue(String field, String value) {
	}

	@Override
	public void doSubmitAction(AbstractForm arg0, DataMsgBus arg1) {
	}

	@Override
	public boolean doBeforeAction(DataMsgBus msgBus) {
		// Both ids are read with toString, so the message bus must carry them before this runs.
		String matCode = msgBus.getValue("cMatGUID").toString();
		String supCode = msgBus.getValue("cSupGUID").toString();
		// 验证数据库是否存在相同记录
		if (getDbService().isHasResult(
				"select * from pu_price where cMatGUID=? and cSupGUID=? and cGUID<>?",
				new Object[] { matCode, supCode, msgBus.getValue("cGUID") == null ? "" : msgBus.getValue("cGUID") }))
			// 如果数据库中存在物料和供应商都相同的记录，则进行错误提示
			throw new CodeException("provprice.double");
		// The duplicate check runs first, so a new record is compared against an empty cGUID and
		// so against every stored row; a key is made only when that check passes.
		if (msgBus.getValue("cGUID") == null
				|| "".equals(msgBus.getValue("cGUID"))) {
			//新增
			msgBus.send("cGUID", SimpleKey.getInstance().genKey());
		}

		return true;
	}
}
