/*
 * Handles two print-count actions for a bill. "checkRepeat" reads the bill's print count and
 * returns "ControlRepeat" when the repeat-print preference is "y" and the count is set and not
 * "0". "savePrintCount" fills the configured update template with the table, column and GUIDs,
 * then runs it with a newly generated key as its only parameter. For a single bill it also returns
 * the loadsql result.
 */
package com.meltavan.a3.business.scm.util.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.regex.Matcher;

public class SavePrintCntPlugin extends SqlPlugin implements SubmitListener {
	
	private String sql;
	
	private String loadsql;
	
	private String tempsql="";

	/**
	 * "sql" sets the update template; any other property name sets loadsql.
	 */
	public void setValue(String filedName, String value) {
		
		if("sql".equalsIgnoreCase(filedName))
		{
			this.sql = value;
		}
		else 
		{
			this.loadsql = value;
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		
		String cguid =  bus.getString("cGUID");
		
		if(bus.isAction("checkRepeat")) {
			
			//判断是否启用重复打印控制，若启用，判断是否有重复打印的单据
			//有返回 ControlRepeat，并在前台页面进行交互
			//这个标志由两部分共同决定，一是前台是否选择重复打印，二是由偏好控制
			boolean isOrNotRepeat = isOrNotRepeat(cguid, bus);
			String flag = "no";//默认是允许打印的
			Prefer.reLoad("A3_SC_Print_ControlRepeat");
			if ("y".equals(Prefer.get("A3_SC_Print_ControlRepeat"))) {
				
				if (isOrNotRepeat) {
					// Otherwise no return value is set for checkRepeat.
					flag = "ControlRepeat";
					form.setReturn(flag);
				}
				
			}
			
			
		}else if(bus.isAction("savePrintCount")) {
			//执行更新打印次数操作  增加1
			
			makeUpdateSql(bus);//拼完整的sql语句	
			this.getDbService().update(this.tempsql, new Object[]{SimpleKey.getInstance().genKey()});
			
			if(StringUtil.isNotBlank(cguid))//单个打印,用返回，列表打印不用返回
				form.setReturn(this.getDbService().getStringResult(this.loadsql, new Object[]{cguid}));
		}
			
	}
	
	
	/**
	 * 判断是否有重复打印的单据
	 * 
	 * */
	private boolean isOrNotRepeat(String cguid,DataMsgBus bus) {
		
		String tablename =null;
		String flag = "no";
		String countname = null;
		String sql = null;
		
		tablename = bus.getString("tablename");
		// A name from the bus is used only if it is made of word characters, dots and brackets,
		// because it is joined into the SQL text; otherwise ST_StkRecord is used.
		if(tablename==null||StringUtil.isBlank(tablename)||"null".equals(tablename)||!tablename.matches("[\\w.\\[\\]]+")){
			tablename = "ST_StkRecord";
		}
		countname = bus.getString("countname");
		if(countname==null||StringUtil.isBlank(countname)||!countname.matches("[\\w.\\[\\]]+")){
			countname = "iPrintCount";
		}
		
		sql = "select "+countname+" from "+tablename+" where  cGUID = ?";
		String num = this.getDbService().getStringResult(sql, new Object[]{cguid});
		
		// A null or "0" count means the bill was never printed.
		if (null != num && !"0".equals(num)) {//数据库里控制打印次数的地方
			flag = "yes";
		}
		
		if ("yes".equals(flag)) {
			return true;
		}
		else {
			return false;
		}
		
	}

	private void makeUpdateSql(DataMsgBus bus) {
		//更新单据的打印次数
		String tablename = null;
		String countname = null;
		tablename = bus.getString("tablename");
		if(tablename==null||StringUtil.isBlank(tablename)||"null".equals(tablename)||!tablename.matches("[\\w.\\[\\]]+")){
			
			tablename = "ST_StkRecord";
		}
		countname = bus.getString("countname");
		if(countname==null||StringUtil.isBlank(countname)||!countname.matches("[\\w.\\[\\]]+")){
			countname = "iPrintCount";
		}
		String idlist = "";
		String cguid = bus.getString("cGUID");
		if (StringUtil.isNotBlank(cguid)) {//用于单个单据打印
			// For a single bill the id has its quotes doubled but gets no surrounding quotes.
			idlist = cguid.replace("'", "''");
			this.loadsql = this.loadsql.replace("tablename",tablename);
		}
		else {//用于列表单据 
			String cguidlist = bus.getString("cGUIDs");
			
			String a[] = cguidlist.split(",");
			if (a.length > 0) {
				for (String s : a) {
					idlist = idlist + "'"+s.replace("'", "''")+"'" + ",";
				}
				// Ends the list with a literal so no trailing comma is left; e.g. "a,b" becomes
				// 'a','b','cGUID'.
				idlist = idlist + "'cGUID'";
			}
		}
		
		/* 得到要执行的SQL */
		this.tempsql =this.sql;
		// Every "tablename" and "countname" is replaced but only the first "cGUIDs";
		// quoteReplacement keeps any $ or \ in the ids literal.
		this.tempsql = this.tempsql.replace("tablename",tablename).replace("countname",countname).replaceFirst("cGUIDs", Matcher.quoteReplacement(idlist) );
		
	}

}
