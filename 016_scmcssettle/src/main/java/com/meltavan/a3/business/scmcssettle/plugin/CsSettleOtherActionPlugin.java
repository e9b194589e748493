/*
 * Saves changes to an already processed settlement bill when "save" is submitted in the "dochange"
 * state. It reads the stored cTimeStamp and passes it with the bus to TimestampWatcher. It then
 * has NameMappingUpdatePlugin write only a fixed set of head and line columns. Any exception in
 * those steps sends a failure message and returns early. On success it sends a message, logs the
 * bill code and switches the form to "browseChecked".
 */
package com.meltavan.a3.business.scmcssettle.plugin;

import com.meltavan.platform.bill.NameMappingUpdatePlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.TimestampWatcher;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

/**
*<p>Title: 处理变更保存</p>
*
*/
public class CsSettleOtherActionPlugin extends SqlPlugin implements SubmitListener {
	/**
	 * Obtained when the plugin is constructed and used for the timestamp read.
	 */
	private DbSvr db;
	public  CsSettleOtherActionPlugin()
	{		
		if (null == db) {
			db = getDbService();
		}
	}
	public void setValue(String tag, String val) {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
	    
    	// Every other action or form state passes through untouched.
    	if (bus.isAction("save") && "dochange".equalsIgnoreCase(bus.getCurrentFormState())) { //NOI18N
    	    String billsql = "select cTimeStamp from SA_CSSettleBill o where o.cGUID=? ";
             // The bill's stored timestamp, looked up by cGUID.
             Map bill =db.getOneRecorder(billsql, new Object[] { bus.get("cGUID")});
             try {
	        	 // Runs first inside the try, so if it throws, no head or line field is written.
	        	 TimestampWatcher.checkAndUpdateTimeStmap(bill, bus);
	        	 //修改主表的变更字段
	        	 NameMappingUpdatePlugin headchange =new NameMappingUpdatePlugin();
	            headchange.setTable("SA_CSSettleBill");
	            String[] mainkeyfields = {"cGUID"};
	            headchange.setMainKeyFields(mainkeyfields);
	            // Only these head columns are written, matched on cGUID.
	            String[] mainupdates = new String[] {"cAddTel", "cMobile", "cInvCode", "cRemark", "cTimeStamp", "cReviserGUID"};
	            headchange.setMainUpdateFields(mainupdates);
	          //修改记录表的变更字段
	            headchange.setListTable("SA_CSSettleBillLine");
	            String[] lkeyfields = {"cGUID"};
	            headchange.setListKeyFields(lkeyfields);
	            // Lines are copied from "list" to "data", the name handed to setList.
	            bus.send("data", bus.getList("list"));
	            headchange.setList("data");
	            // Line changes are limited to remark and the twenty cDefine columns.
	            String[] lupdates = new String[] {"cRemark","cDefine1","cDefine2","cDefine3","cDefine4","cDefine5",
	            		"cDefine6","cDefine7","cDefine8","cDefine9","cDefine10",
	            		"cDefine11","cDefine12","cDefine13","cDefine14","cDefine15",
	            		"cDefine16","cDefine17","cDefine18","cDefine19","cDefine20"};
	            headchange.setListUpdateFields(lupdates);
	            
	            // Both statements take {cGUID} placeholders; the match query selects the bill's
	            // lines through cHeadGUID.
	            String deletesql = "delete from SA_CSSettleBillLine where cGUID={cGUID}";
	            headchange.setDeleteSql(deletesql);
	            String matchsql = "select cGUID from SA_CSSettleBillLine where cHeadGUID={cGUID}";
	            headchange.setMatchSql(matchsql);
	            headchange.doSubmitAction(form, bus);
    		} catch(Exception te){
    			form.sendMessage("\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
    			te.printStackTrace();
    			return;
    		}
     	    form.sendMessage("\u53d8\u66f4\u4fdd\u5b58\u6210\u529f");
     	    // Log text ends with the bill code from the bus.
     	    bus.log("\u64cd\u4f5c" +":"+"\u53d8\u66f4\u5355\u636e"+ bus.getString("cBillCode")); //NOI18N
     	    // After a successful change save, the form goes to the "browseChecked" state.
     	    form.setStateToShow("browseChecked");
        }

	}

}
