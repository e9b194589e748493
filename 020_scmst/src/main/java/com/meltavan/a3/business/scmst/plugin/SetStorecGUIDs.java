/*
 * Before a query runs, writes the store GUIDs picked on the bus into the ST_StoreMatCountTMP work
 * table under one fresh batch key, then publishes that key on the bus as cTimeStamp. Rows inserted
 * on or before yesterday are purged first, so the table holds only recent batches.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.query.IBeforeQuery;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetStorecGUIDs extends SqlPlugin implements IBeforeQuery{

	@Override
	public SqlInfo doBeforeQuery(SqlInfo sqlInfo, DataMsgBus bus) {
		

		
		List<String>right_cStorGUID = bus.getList("right_cStorGUID");
		String cTimeStamp = null;
		// Nothing is purged or inserted when StUtil.isNaN accepts the list; cTimeStamp then stays
		// null, and null is still sent on the bus.
		if(!StUtil.isNaN(right_cStorGUID)){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date day1=DateUtil.preDay(new Date());
			String day1Str = sdf.format(day1);
			// insertDate is compared with yesterday as a yyyy-MM-dd string, so every row stamped
			// yesterday or earlier is removed before the new batch is added.
			this.getDbService().update("delete from ST_StoreMatCountTMP where insertDate <=?", new Object[]{day1Str});
			
			String cInsertDate = DateUtil.date2Str(DateUtil.now());
			// One key is shared by every row of this call; each row still gets its own cGUID, and
			// the store GUID goes into cDefine1.
			cTimeStamp = SimpleKey.getInstance().genKey();
			List esos = new ArrayList();
			Object eso = null;
			SqlInfo sqlTmp = SqlInfo.createWithId("stqry.putStoreToTemp");
			Map<String, Object> para = null;
			for(Object storeGUID : right_cStorGUID){
				para = new HashMap<String, Object>();
				para.put("cGUID", SimpleKey.getInstance().genKey());
				para.put("cTimeStamp", cTimeStamp);
				para.put("insertDate", cInsertDate);
				para.put("cDefine1", storeGUID);
				eso = sqlTmp.getEso(para);
				esos.add(eso);
			}
			// All inserts are built first and then run together in a single executeAllEso call.
			this.getDbService().executeAllEso(esos);
		}
		bus.send("cTimeStamp", cTimeStamp);
		return sqlInfo;
	}

	@Override
	public void setValue(String key, String value) {
		
	}

}
