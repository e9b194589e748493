/*
 * Runs batch audit ("batchcheck") and batch un-audit ("batchUncheck") submits for settlement
 * bills. Both actions run the same checksql and then update body rows. An audit first puts the
 * auditor, poster, dates and a new timestamp on the bus, then adds line-account records for the
 * bill's cGUID. An un-audit clears the auditor, then deletes those records. setValue must supply
 * checksql before either action runs.
 */
package com.meltavan.a3.business.scmcssettle.plugin;

import com.meltavan.a3.business.csout.util.CsLineAccount;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
*<p>Title: 结算单批量审核、弃审</p>
*
*<p>Description: 批量审核、弃审</p>
*
*/
public class CSSettleBatchCheckPlugin extends SqlPlugin implements SubmitListener {
	
	/**
	 * Built from the id passed under the "checksql" tag and shared by both actions, so that
	 * statement alone has to serve audit and un-audit from the bus values.
	 */
	private SqlInfo checksql;
    
    public void setValue(String tag, String val){
        if("checksql".equals(tag)) //NOI18N
        	checksql = createSqlWithId(val);
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
    	DbSvr db = getDbService();
    	if(bus.isAction("batchcheck")){
    		String id = (String)bus.getInSession("id"); //NOI183N
        	String now = DateUtil.date2Str(DateUtil.today());
        	bus.put("cAuditorGUID", id); //NOI183N
        	bus.put("dAuditDate",now); //NOI183N
        	bus.put("cPosterGUID",id); //NOI183N
        	bus.put("dAccountDate",now); //NOI183N
        	// A freshly generated key goes onto the bus as cTimeStamp for every audited bill.
        	bus.send("cTimeStamp", SimpleKey.getInstance().genKey()); //NOI183N
        	db.execute(checksql.getEso(bus));
        	db.execute("business_a3scm_cssettle_mssql.updateBodyAfterAudit", bus); //NOI183N
            //生成行记
            DataMsgBus dmb= new DataMsgBus();
            // A separate bus passes only the bill id and iRSFlag "1" to the line-account query,
            // keeping the audit fields off it.
            dmb.send("cGUID", bus.getString("cGUID"));
            dmb.send("iRSFlag", "1"); //NOI183N
            CsLineAccount  accountInstance 	=	CsLineAccount.getInstance();
            accountInstance.addLineAccount(db, "business_a3scm_cssettle_mssql.getLineAccount", dmb); //NOI183N
        	}
        else if(bus.isAction("batchUncheck")){
        	// Only the auditor is cleared here; poster and the two dates put on by an audit are
        	// left as the bus holds them.
        	bus.send("cAuditorGUID", null); //NOI183N
        	db.execute(checksql.getEso(bus));
        	db.execute("business_a3scm_cssettle_mssql.updateBodyAfterUnAudit", bus); //NOI183N
            // 删除行记
            CsLineAccount  accountInstance 	=	CsLineAccount.getInstance();
            accountInstance.delLineAccount(db, bus.getString("cGUID"));
        }
    }

}
