/*
 * Handles two submit actions for the local user named in localUser. The save action replaces all
 * of that user's Co_UserRela links with the external users listed in hasSelectedUsers, while
 * unallrelated only deletes the links. Save also builds a display string of the chosen users and
 * writes it to the exUsersInfo widget.
 */
package com.meltavan.a3.common.exuser.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 传入的参数是用户Id和所选择外部系统用户的集合，先删除关联表中用户对应
 * 的数据，然后将现在选择的外部系统用户数据与用户进行关联
 *
 */
public class SaveExUserPlugin extends SqlPlugin implements SubmitListener {

	public void setValue(String name, String value) {}
	
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		if (bus.isAction("save")) {
			String userId = bus.getString("localUser");
			Crud crud = new Crud("Co_UserRela");
			crud.defineCondition("cUserGUID", new Object[]{userId});
			Eso eso = crud.getDeleteEso();
			// The delete runs at once, apart from the batched inserts, so a save with no
			// hasSelectedUsers list leaves the user with no links.
			DbSvr.getDbService(null).execute(eso);
			List<String> exUserIdsList = (List<String>) bus.get("hasSelectedUsers");
			if (exUserIdsList == null) return;
			List esoList = new ArrayList();
			String exUserInfo = "";//传给页面用于显示的外部系统信息记录表
			for (String info : exUserIdsList) {
				// Each entry has the form "key$externalUserGUID": infos[0] is sent back for
				// display and infos[1] is the Co_ExUser GUID. An entry with no "$" fails on
				// infos[1].
				String[] infos = info.split("\\$");
				Crud subc = new Crud("Co_UserRela");
				subc.define("cGUID;cUserGUID;cExUserGUID;iStatus", new Object[]{
						SimpleKey.getInstance().genKey(null), userId,
						infos[1], "1"});
				esoList.add(subc.getInsertEso());
				String exUserInfoEle = infos[0] + "$" +
						this.getDbService().getStringResult("select '['+cCode+']'+cName from Co_ExUser where cGUID = ?",
						new Object[]{infos[1]});
				// Each selected user adds a segment such as "key$[code]name!", so the segments are
				// split on "!" and each is split on "$".
				exUserInfo += exUserInfoEle + "!";
			}
			this.getDbService().executeAllEso(esoList);
			form.updateWidgetValue("exUsersInfo", exUserInfo);
		} else if (bus.isAction("unallrelated")) {
			String userId = bus.getString("localUser");
			Crud crud = new Crud("Co_UserRela");
			crud.defineCondition("cUserGUID", new Object[]{userId});
			Eso eso = crud.getDeleteEso();
			DbSvr.getDbService(null).execute(eso);
			
		}
	}
}
