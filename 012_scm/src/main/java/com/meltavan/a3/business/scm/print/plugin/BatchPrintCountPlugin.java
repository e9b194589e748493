/*
 * Answers a list-print request with the GUIDs of bills that are not yet printed, plus a flag
 * saying whether the list also holds bills that were printed before. doSubmitAction calls getData.
 * getData passes the configured list query through any mounted before-query handlers and runs it
 * twice: once for all rows, and once for only the rows whose iPrintCount is null or '0'. Both
 * results go through the mounted result handlers, and one extra map carrying "repeat" is appended.
 * doSubmitAction joins the GUIDs of every row except that last map and adds "$" plus the flag;
 * setValue must supply listSqlid before any submit.
 */
package com.meltavan.a3.business.scm.print.plugin;

import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.query.IBeforeQuery;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BatchPrintCountPlugin extends SqlPlugin implements
		SubmitListener, ExtendPoint {

	private List<IDoResult> idoResult;// list结果处理

	private List<IBeforeQuery> ibefore;// 查询前处理

	private SqlInfo listSqlid;

    /**
     * Only the "listSqlid" property is read, matched ignoring case; other names are ignored.
     */
    public void setValue(String filedName, String value) {
        if ("listSqlid".equalsIgnoreCase(filedName))// 得到列表的sqlid
            this.listSqlid = SqlInfo.createWithId(value);
    }
    
    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        // 获取列表的行
        List<String> uidlist = new ArrayList<String>();
        List<Map> multiRechead = this.getData(bus);
        String cguidlist = "";
        
        // The last map is the flag map appended by getData, so it is skipped; a size of 1 means no
        // unprinted bills, and no GUID is collected.
        if (1 != multiRechead.size()) {//如果不是一个就不要最后一个
            for (int i = 0; i < multiRechead.size()-1; i++) {
                Map map = multiRechead.get(i);
                cguidlist = cguidlist + "'" + map.get("cGUID").toString() + "'" + ",";
            }
           
        }
        // Example: unprinted rows a and b plus the flag map give size 3; the loop builds
        // "'a','b',", and the return becomes "'a','b'$yes" or "'a','b'$no".
        Map map2 = multiRechead.get(multiRechead.size() -1);
        String ControlRepeat = (String) map2.get("repeat");
        
        // 得到是否重复打印的控制标志
        String flag = "no";
        Prefer.reLoad("A3_SC_Print_ControlRepeat");
        
        // The flag becomes "yes" only when the preference is "y" and getData found printed bills
        // among the listed ones; otherwise "no" is sent.
        if ("y".equals(Prefer.get("A3_SC_Print_ControlRepeat"))) {
            if ("yes".equals(ControlRepeat)) // 存在重复的单据
            {
                flag = "yes";
            } else {
                flag = "no";
            }
        }
        
        // With only the flag map there is no GUID list and no trailing comma to strip, so just
        // "$no" or "$yes" is returned.
        if (1 == multiRechead.size()) {
            form.setReturn("$" + flag);
        } else {
            //去掉最后的‘，’
            cguidlist = cguidlist.substring(0, cguidlist.length()-1);
            // 将flag放到响应消息中并返回前台
            form.setReturn(cguidlist + "$" + flag);
        }
       
    }
    
    @Override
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
     * 得到未打印的单据，最后一行附带是否存在重复打印单据的标志
     */
    @SuppressWarnings({ "unused"})
	private List<Map> getData(DataMsgBus bus) {
        // Works on a clone so each request starts from the configured query; each before-query
        // handler receives the previous handler's result.
        SqlInfo sqlinfo = this.listSqlid.clone();
        // 查询前处理类
        if (null != this.ibefore) {
            for (IBeforeQuery b : this.ibefore) {
                sqlinfo = b.doBeforeQuery(sqlinfo, bus);
            }
        }
        if (null != sqlinfo
                && !StringUtils
                        .isBlank(sqlinfo.getRawSql()))/* list view */
        {
            
            //判断是否有重复打印的单据
            String sql1 = sqlinfo.getSql();
            // Wraps the list SQL as a derived table so the same filters apply, then keeps only
            // rows with no print count or a count of '0'.
            String sql = "select k.cGUID from ( " + sql1 + ") as k where k.iPrintCount is null or k.iPrintCount = '0'";
            
            SqlInfo sqlinfo1 = new SqlInfo(sql);
            
            //执行list查询
			Eso reryEso = null;
			//未打印数量
			int countNum = 0;
			//所有的打印数量
			int allCount = 0;
			Map countMap = null;
			List<Map> countResult = new ArrayList<Map>();
            reryEso = sqlinfo.getEso(bus);// 获取执行语句
            List<Map> result = this.getDbService().getListResult(reryEso.getSql(),reryEso.getParams());
            //得到未打印的数量
            reryEso = sqlinfo1.getEso(bus);// 获取执行语句
            countResult = this.getDbService().getListResult(reryEso.getSql(),reryEso.getParams());
            // Each result handler runs over the full list with the original SqlInfo and again over
            // the unprinted list with the wrapped one, so both sizes are compared after the same
            // post-processing.
            if (this.idoResult != null) {
    			for (IDoResult i : idoResult) {//列表后续处理类
    				result = i.doResult(bus, sqlinfo, result);
    			}
    		}
            
            allCount = result.size();
            
            if (this.idoResult != null) {
    			for (IDoResult i : idoResult) {//列表后续处理类
    				countResult = i.doResult(bus, sqlinfo1, countResult);
    			}
    		}
            
            countNum = countResult.size();
            
            Map map1 = new HashMap();
            
            // Any difference in size means some listed bills were already printed; e.g. 5 listed
            // rows and 3 unprinted rows give "yes".
            if (allCount != countNum) {
                map1.put("repeat", "yes");
            } else {
                map1.put("repeat", "no");
            }
            countResult.add(map1);
            
			return countResult;
        }
        // Reached when the handlers leave no SqlInfo or a blank raw SQL.
        return null;
    }
}
