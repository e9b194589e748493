/*
 * Runs a configured form action, such as audit or un-audit, over every bill returned by a
 * configured list query. setValue configures the query id, the action, an optional pre-action and
 * fixed bus values, and mountPlugin collects the before-query and result handlers. On submit, the
 * page's error text is cleared and getData sends the fixed values to the bus and runs the query.
 * doBatchAction then puts each row on the bus, picks the bill's form from cBillType and calls that
 * form's submit service. Failures are collected into an error message sent back as JavaScript, and
 * the return text carries the count of bills that succeeded.
 */
package com.meltavan.a3.business.scm.util.plugin;

import com.meltavan.a3.business.scmadj.costadjustbill.plugin.PU_CSESettleBillGenAdjustBill;
import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.query.IBeforeQuery;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 批处理插件
 */
public class BillBatchCheckPlugin extends SqlPlugin implements SubmitListener ,ExtendPoint{
	
	private List<IDoResult> idoResult;// list结果处理

	private List<IBeforeQuery> ibefore;// 查询前处理

	private SqlInfo searchid;
	
	private String action;
	
	private String beforeaction;
	
	/**
	 * Filled by setValue from "key:value;key:value" text; each pair is sent to the bus before the
	 * list query.
	 */
	private Map<String,String> filtercondition = new HashMap<String,String>();
	
	/**
	 * Upper bound on bills processed successfully in one run; doBatchAction stops once this many
	 * have succeeded.
	 */
	private int maxpool = 2000;
	
	/**
	 * Prefix of the return text, followed by the success count.
	 */
	private String msg = "完成";
	
    /**
     * Property names are matched ignoring case; unknown names are ignored.
     */
    public void setValue(String filedName, String value) {
        if ("searchid".equalsIgnoreCase(filedName))// 得到列表的sqlid
        	this.searchid = SqlInfo.createWithId(value);  
        else if("action".equalsIgnoreCase(filedName))
        	this.action = value;
        else if("beforeaction".equalsIgnoreCase(filedName))
        	this.beforeaction = value;
        else if("filtercondition".equalsIgnoreCase(filedName))
        {
        	// Example: "iAuditStatus:1;cBillType:020" stores iAuditStatus→1 and cBillType→020;
        	// each entry must contain a colon, and a repeated key keeps its last value.
        	String[] key = value.split(";");
        	if(key==null||key.length==0)
        		return ;
        	for(String k:key)
        	{
        		String[] ke= k.split(":");
        		this.filtercondition.put(ke[0], ke[1]);
        	}
        }
    }

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// 获取列表选中的行
        JsCommand jscommand = new JsCommand();
        // Clears the previous run's error text on the page; doBatchAction sets it again at the
        // end.
        jscommand.addCommandSentence( "PT.putBusValue('errorMessage',null);");
        form.sendCommand(jscommand);
        
        List<Map> list = this.getData(bus);
        
        if (list != null) {
        	for(Map m : list){
        		System.out.println(m);
        	}
        }
        
        // An empty or missing result returns an empty string instead of an error.
        if (list == null || list.isEmpty()) {
        	// 无数据时不报错，返回空
            form.setReturn("");
            return;
        } else {
        	this.doBatchAction(form, bus, list);
        }
        
	}

	public void mountPlugin(Object plugin) {
    	if (plugin instanceof IDoResult) {
            if (this.idoResult == null) {
                this.idoResult = new ArrayList<IDoResult>();
            }
            this.idoResult.add((IDoResult) plugin);
        }
		
		if (plugin instanceof IBeforeQuery) {
            if (this.ibefore == null) {
                this.ibefore = new ArrayList<IBeforeQuery>();
            }
            this.ibefore.add((IBeforeQuery) plugin);
        }
		
	}

	/**
	 * 得到列表的数据
	 */
	private List<Map> getData(DataMsgBus bus) {
		
		if(this.filtercondition!=null)
		{
			for(String key :this.filtercondition.keySet())
			{
				// Sent before the before-query handlers run, so the handlers and the query
				// parameters see these values.
				bus.send(key, this.filtercondition.get(key));
			}
		}
		
        SqlInfo sqlinfo = this.searchid.clone();
        // 查询前处理类
        if (this.ibefore != null) {
            for (IBeforeQuery b : this.ibefore) {
                sqlinfo = b.doBeforeQuery(sqlinfo, bus);
            }
        }
        
        
        if (null != sqlinfo && !StringUtils.isBlank(sqlinfo.getRawSql())){
        	String sql1 = sqlinfo.getSql();       	
        	// A value of "0" keeps distinct rows ordered by iNumber, and "1" puts bills with the
        	// highest subsidiary-ledger iNumber first; any other value runs the list SQL
        	// unchanged.
        	if("0".equals(bus.get("iAuditStatus")))//审核与弃审不一样的处理
        		sql1="select distinct k.* from ( " + sql1 + ") as k  order by k.iNumber ";
        	else if ("1".equals(bus.get("iAuditStatus"))){
        		// TOP lets the derived table carry an ORDER BY, which SQL Server otherwise
        		// rejects; the large number keeps every row.
        		sql1 = "select distinct top 999999999 aaa.cGUID, aaa.cBillCode, aaa.cBillType from "+
        					"(select distinct top 999999999 k.*,isl.iNumber a from ( " + sql1 + ") as k "+
        					"left join IA_SubsidiaryLedger isl on k.cGUID = isl.cHeadGUID "+
        					"order by isl.iNumber desc) aaa";
        	}
			SqlInfo sqlinfo1 = new SqlInfo(sql1);
			Eso reryEso = null;
			List<Map> result = null;
			reryEso = sqlinfo1.getEso(bus);// 获取执行语句
			result = this.getDbService().getListResult(reryEso.getSql(),
					reryEso.getParams());
			if (this.idoResult != null) {
				for (IDoResult i : this.idoResult) {// 列表后续处理类
					result = i.doResult(bus, sqlinfo1, result);
				}
			}
			return result;
        }
        return null;
    }
	
	
	@SuppressWarnings("unchecked")
	private void doBatchAction(AbstractForm form, DataMsgBus bus, List<Map> list) {
		// Counts only bills whose main submit succeeded; failed bills are skipped without raising
		// it.
		int i = 0;
		String mes = "";
		String billType = "";
		String formName = "";
		StringBuffer  errMsg = new StringBuffer (1000);
		String rightMessage="";
		
		
		// Written with "\\n" already escaped because it goes straight into the JavaScript string
		// without escapeJs.
		String newLine = "\\n****************************************\\n";
		
		if (list == null || list.isEmpty())
			return;
        inner1:
		for (Map map : list) {
            
            if (map != null && !map.isEmpty()) {
                // Each row's columns go onto the bus, so the called form sees this bill's cGUID,
                // cBillType and cBillCode.
                for (String s1 : (Set<String>) map.keySet()) {
                    bus.send(s1, map.get(s1));
                }
            }
            // 批处理外部调用开始
            billType = bus.getString("cBillType");
            // The bill type code picks the form whose submit service is called; e.g. "020" selects
            // the sales-out form.
            if ("020".equals(billType)) {
                formName = "business_a3scm_saout_form";//销售出库
            } else if ("022".equals(billType)) {
                formName = "business_a3scm_sain_form";
            } else if ("025".equals(billType)) {
                formName = "business_a3scm_retail_form";
            } else if ("026".equals(billType)) {
                formName = "business_a3scm_retailReturn_form";
            } else if ("340".equals(billType)){
                formName = "business_a3scm_CSESettle_form";
            } else if ("013".equals(billType)) {
                formName = "business_a3scm_csepuin_form";
            } else if ("014".equals(billType)) {
                formName = "business_a3scm_csepureturn_form";
            } else if ("023".equals(billType)) {
                formName = "business_a3scm_csout_form";
            } else if ("024".equals(billType)) {
                formName = "business_a3scm_csreturn_form";
            } else if ("010".equals(billType)) {
                formName = "business_a3scm_puin_form";
            } else if ("012".equals(billType)) {
                formName = "business_a3scm_puout_form";
            } else if ("350".equals(billType)){
                formName = "business_a3scm_cssettle_form";
            } 
            
            // Checked before any work on the row, so after maxpool successes (2000 by default) the
            // remaining rows are left untouched and a notice is added to the return text.
            if(i == this.maxpool){
            	mes = "\n批处理数量达到最大量："+this.maxpool;
            	break inner1;
            }
            //配置了beforeaction时先执行前置动作
            if(StringUtil.isNotBlank(this.beforeaction)){
            	try{
            		bus.setNewAction(beforeaction);
                	AbstractForm.callFormSubmitService(formName, bus, false);
            	}catch (CodeException e) {
                	e.printStackTrace();
                	errMsg.append(escapeJs(bus.getString("cBillCode")+":"+e.getMessage())).append("\\n");
            	    continue;
                }
            }
            try {
            	
                if(i == this.maxpool){
                	mes = "\n批处理数量达到最大量："+this.maxpool;
                	break inner1;
                }
                // The current session user's id is recorded as auditor before the configured
                // action runs.
                bus.send("cAuditorGUID", bus.getInSession("id"));
                bus.setNewAction(this.action);
                
                AbstractForm.callFormSubmitService(formName, bus, true);//此处注意,写死了是true
                // Settlement bills of type 340 also get cost-adjustment handling: "batchCheck"
                // generates the adjustment bill and "batchUnCheck" runs its audit validation, with
                // the action compared ignoring case.
                if("340".equals(billType)){//批量审核/弃审后再处理调整单
                	if("batchCheck".equalsIgnoreCase(this.action)){//批量审核
                		PU_CSESettleBillGenAdjustBill ga = new PU_CSESettleBillGenAdjustBill();
                		ga.genAdjustBill(bus.getString("cGUID"), this.getDbService());
                	}else if("batchUnCheck".equalsIgnoreCase(this.action)){//批量未审核
                		PU_CSESettleBillGenAdjustBill ga = new PU_CSESettleBillGenAdjustBill();
                		ga.costAdjustBillAuditValidation(bus.getString("cGUID"), this.getDbService());
                	}
				}
            }
            catch (Exception ce) {
                ce.printStackTrace();
                //SQLException: 您不具有资源SA_SaleOut上的权限
                if(ce.getMessage()!=null&&ce.getMessage().indexOf("您不具有资源")!=-1&&ce.getMessage().indexOf("的权限")!=-1){//如果是权限不够的异常,累积下,友好提示
                	if("".equals(rightMessage))
                		rightMessage = escapeJs(ce.getMessage());
                	continue;
                }
                
                //累积异常信息
            	errMsg.append(escapeJs(bus.getString("cBillCode")+":"+ce.getMessage())).append("\\n");
            	continue;
            }
            
            i++;
            
			
		}
        JsCommand jscommand = new JsCommand();
        String ce ="";
        // Any permission message is shown first, separated from the per-bill errors by a line of
        // asterisks.
        if("".equals(rightMessage)){
        	ce = errMsg.toString();
        }else{
        	ce=rightMessage+newLine+errMsg.toString();
        }
        
        jscommand.addCommandSentence( "PT.putBusValue('errorMessage','"+ce+"');");
        form.sendCommand(jscommand);
		// Example: 5 successful bills with the limit not reached return "完成5张".
		form.setReturn(this.msg+i+"张"+mes);
	}
    
	// 转义后放入前台js单引号字符串中
	private String escapeJs(String text) {
		// Backslashes are doubled first so the backslashes added for quotes and newlines are not
		// doubled again; e.g. it's becomes it\'s, and a CR LF pair becomes \n.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "\\n");
	}
    
}
