/*
 * Stores settlement payment lines in a temporary table on the "saveTemp" action. It first deletes
 * temporary rows dated two days before now or earlier. Each submitted row is inserted with its own
 * new cGUID, the document's cGUID as header, and the current time. All rows of one call share a
 * generated batch key in cTimeStamp, and that key is returned to the form so the batch can be
 * found later. When no list is submitted, nothing is inserted and no value is returned.
 */
package com.meltavan.a3.business.scm.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SettleSaveLinePlugin extends SqlPlugin implements SubmitListener  {
	
	@Override
	public void setValue(String key, String value) {
		
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msg) {
		
		if (msg.isAction("saveTemp")){
			Date now = DateUtil.now();
			Date preDay = DateUtil.preDay(DateUtil.preDay(now));
			this.getDbService().update("delete from TMP_A3_StkRecordPayLine where dTMPDate<=?", new Object[] { preDay });
			
			List<Map> list = msg.getList("list");
			if (null != list){
				// This single key marks every row inserted by this call. It is the value returned
				// to the form.
				String guid = SimpleKey.getInstance().genKey(null);
				for (Map map : list){
					// The grid's GRID_COLUMNNUM value becomes the line's iNumber.
					map.put("iNumber", map.get("GRID_COLUMNNUM"));
					map.put("cGUID", SimpleKey.getInstance().genKey(null));
					map.put("cTimeStamp", guid);
					map.put("cHeadGUID", msg.getString("cGUID"));
					
					map.put("dTMPDate", now );
					
					// A new Crud is built for each row, and each row is inserted with its own
					// statement.
					Crud daccess = new Crud("TMP_A3_StkRecordPayLine");
					daccess.define( "cGUID;cHeadGUID;iNumber;cSettleTypeGUID;iAMT;cPayBankActNub;cPayNoteNub;cTimeStamp;dTMPDate",
							new Object[]{ map.get("cGUID"),map.get("cHeadGUID"),map.get("iNumber"),map.get("cSettleTypeGUID"),map.get("iAMT"),
							map.get("cPayBankActNub"),map.get("cPayNoteNub"),map.get("cTimeStamp"),map.get("dTMPDate") });
					//写入数据库
					Eso es = daccess.getInsertEso();
					DbSvr.getDbService(null).execute(es);
				}
				form.setReturn(guid);
			}
		}
	}
}
