/*
 * Supplies the rows for an export. With no info value in the request, the query named by the sqlid
 * property runs as is; otherwise its results are limited to the semicolon-separated cGUID values
 * that info lists.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.a3.ftc.tax.convertxml.util.XmlUtil;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SimpleExportPlugin extends AbstractExportPlugin {

	private String sqlid;
	
	@Override
	public void setValue(String name, String value) {
		super.setValue(name, value);
		if ("sqlid".equals(name)) {
			sqlid = value;
		}
	}
	
	
	@Override
	public List<Map> orgData(AbstractForm inForm, DataMsgBus inData) {
		String info=inData.getString("info");
		String[] str= null;
		List<String> lists=new ArrayList<String>();
		List<Map> l=null;
		if(info==null){
			l = super.getDbService().queryForList(sqlid,inData);
		}else{
			// 转义单引号，避免拼接进SQL时被注入
			str= info.replace("'", "''").split(";");
		    lists = Arrays.asList(str);
			SqlInfo sql1=SqlInfo.createWithId(sqlid);
			String like= XmlUtil.join(lists, ",", "'", "'");
			// The named query is wrapped as derived table t so that its cGUID column can be
			// filtered; in SQL Server a TOP clause is what allows an ORDER BY inside such a
			// subquery.
			StringBuffer sb=new StringBuffer("select top 999999999 * from ("+sql1.getSql()+")t where cGUID in ("+like+")");
			l = super.getDbService().executeQuery(new SqlInfo(sb.toString()).getEso(inData));
		}
		
		return l;
	}

}
