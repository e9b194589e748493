/*
 * Runs the submit step for close, unclose and the dochange save of a consignment settlement bill.
 * The close and unclose SQL is built from ids passed to setValue, so it must be configured before
 * a submit uses it. Each branch first checks the head timestamp read at the start.
 */
package com.meltavan.a3.business.pu.csesettle.plugin;

import com.meltavan.platform.bill.NameMappingUpdatePlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.db.TimestampWatcher;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

/**
 * 
 *  说明: 委托代销结算 页面操作
 */
public class CSESettleBillOtherActionPlugin extends SqlPlugin implements
		SubmitListener {
	/**
	 * The SQL stays null until setValue is called with the matching name.
	 */
	private SqlInfo siClose;

	private SqlInfo siUnClose;

	public void setValue(String name, String value) {
		if ("siClose".equals(name)) {
			siClose = createSqlWithId(value);
		} else if ("siUnClose".equals(name)) {
			siUnClose = createSqlWithId(value);
		}
	}

	/**
	 * 说明:提交中执行变更关闭等一系列操作
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr db = this.getDbService();
		// The head timestamp is read once and passed to the check in every branch, so a bill
		// changed by someone else since loading is refused.
		Map headInfo = getDbService().getOneRecorder(
				"select cTimeStamp from PU_CSESettleBill where cGUID=? ",
				new Object[] { bus.get("cGUID") });
		if (bus.isAction("close")) {
			TimestampWatcher.checkAndUpdateTimeStmap(headInfo, bus);
			// The close SQL receives the current user as userid.
			bus.send("userid", SecurityService.getId());
			// The success message is shown only when at least one row changed.
			if (db.execute(siClose.getEso(bus)) > 0) { // 执行关闭
				form.sendMessage("停止付款成功。");
			}
		} else if (bus.isAction("unclose")) {
			TimestampWatcher.checkAndUpdateTimeStmap(headInfo, bus);
			if (db.execute(siUnClose.getEso(bus)) > 0) {
				form.sendMessage("恢复付款成功。");
			}
		} else if (bus.isAction("save")) {
			// This save only runs in dochange. It updates contact, invoice code, remark, timestamp
			// and reviser on the head, and remark plus cDefine1 to cDefine20 on the lines.
			if (form.getCurrentState(bus).equalsIgnoreCase("dochange")) {
				try {
					// --------------------------检查单据时间戳-----------------------------------
					TimestampWatcher.checkAndUpdateTimeStmap(headInfo, bus);
					NameMappingUpdatePlugin pluginService = new NameMappingUpdatePlugin();
					pluginService.setTable("PU_CSESettleBill");
					pluginService.setMainKeyFields(new String[] { "cGUID" });
					pluginService.setMainUpdateFields(new String[] {
							"cAddTel", "cMobile", "cInvCode", "cRemark","cTimeStamp","cReviserGUID" });

					pluginService.setListTable("PU_CSESettleBillLine");
					pluginService.setListKeyFields(new String[] { "cGUID" });
					// The line list is copied under "data", the name given to setList.
					bus.send("data", bus.getList("list"));
					pluginService.setList("data");
					pluginService
							.setListUpdateFields(new String[] { "cRemark",
									"cDefine1", "cDefine2", "cDefine3",
									"cDefine4", "cDefine5", "cDefine6",
									"cDefine7", "cDefine8", "cDefine9",
									"cDefine10", "cDefine11", "cDefine12",
									"cDefine13", "cDefine14", "cDefine15",
									"cDefine16", "cDefine17", "cDefine18",
									"cDefine19", "cDefine20" });
					pluginService
							.setDeleteSql("delete from PU_CSESettleBillLine where cGUID={cGUID}");
					pluginService
							.setMatchSql("select cGUID from PU_CSESettleBillLine where cHeadGUID={cGUID}");
					pluginService.doSubmitAction(form, bus);
				} catch (Exception e) {
					// Any failure, a timestamp conflict included, becomes a generic message and
					// returns early, so the log entry and the state switch are skipped.
					form.sendMessage("操作失败，请稍后再试");
					e.printStackTrace();
					return;
				}
				form.sendMessage("变更保存成功");
				bus.log("操作:变更单据" + bus.getString("cBillCode")); // 记录日志
				form.setStateToShow("browseChecked");
			}
		}
	}
}
