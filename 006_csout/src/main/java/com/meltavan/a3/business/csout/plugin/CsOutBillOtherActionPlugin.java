/*
 * Saves edits to an already audited bill while the form is in the dochange state, limited to fixed
 * header columns of ST_StkRecord and remark and define columns of ST_StkRecordLine. It reads the
 * stored cTimeStamp and hands it to TimestampWatcher, then configures a NameMappingUpdatePlugin
 * with tables, key columns, update columns and delete and match statements and delegates the
 * submit to it. Any exception ends in a generic failure message; otherwise success is reported,
 * logged with the bill code, and the form returns to browseChecked.
 */
package com.meltavan.a3.business.csout.plugin;

import com.meltavan.platform.bill.NameMappingUpdatePlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.TimestampWatcher;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

/**
 * 出库单材料概要表其他操作插件
 */
@SuppressWarnings("unchecked")
public class CsOutBillOtherActionPlugin extends SqlPlugin implements
		SubmitListener {

	public void setValue(String name, String value) {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus env) {

		getDbService();
		Map map = getDbService()
				.getOneRecorder(
						"select cTimeStamp from ST_StkRecord o where o.cGUID=? ",
						new Object[] { env.get("cGUID") });

		// 变更状态下保存
		if (env.isAction("save")
				&& form.getCurrentState(env).equalsIgnoreCase("dochange")) {
			try {
				TimestampWatcher.checkAndUpdateTimeStmap(map, env);
				NameMappingUpdatePlugin plugin = new NameMappingUpdatePlugin();
				plugin.setTable("ST_StkRecord");
				plugin.setMainKeyFields(new String[] { "cGUID" });
				plugin.setMainUpdateFields(new String[] { "cLinkman",
						"cAddTel", "cMobile", "cInvCode", "dPayLimit",
						"cFreightGUID", "cRemark", "cTimeStamp",
						"cReviserGUID" });

				plugin.setListTable("ST_StkRecordLine");
				plugin.setListKeyFields(new String[] { "cGUID" });

				// The line list is copied under the name "data", which setList tells the delegate
				// to read.
				env.send("data", env.getList("list"));
				plugin.setList("data");

				plugin.setListUpdateFields(new String[] { "cRemark", "cDefine1", "cDefine2",
						"cDefine3", "cDefine4", "cDefine5", "cDefine6",
						"cDefine7", "cDefine8", "cDefine9",
						"cDefine10",
						"cDefine11",
						"cDefine12",
						"cDefine13",
						"cDefine14",
						"cDefine15",
						"cDefine16",
						"cDefine17",
						"cDefine18",
						"cDefine19", "cDefine20" });
				// {cGUID} placeholders are filled from each record by the delegate; the match
				// statement finds the stored lines of this head.
				plugin.setDeleteSql("delete from ST_StkRecordLine where cGUID={cGUID}");
				plugin.setMatchSql("select cGUID from ST_StkRecordLine where cHeadGUID={cGUID}");
				plugin.doSubmitAction(form, env);
			} catch (Exception e) {
				form.sendMessage("操作失败，请稍后再试");
				e.printStackTrace();
				return;
			}
			form.sendMessage("变更保存成功");
			env.log("操作:变更单据" + env.getString("cBillCode"));
			form.setStateToShow("browseChecked");
		}
	}
}
