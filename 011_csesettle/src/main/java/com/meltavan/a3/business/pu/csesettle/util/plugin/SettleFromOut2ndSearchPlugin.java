/*
 * Keeps the temporary table TMP_A3_Settle2ndSearch in step with the rows returned by the dataSqlid
 * query. On init2ndSearch or update2ndSearch, it deletes rows not flagged with today's date. It
 * then updates rows whose cguid already exists and inserts the rest, tagging each row with today's
 * date in iSearchFlag. updateSupInfo sets the supplier on a single row.
 */
package com.meltavan.a3.business.pu.csesettle.util.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettleFromOut2ndSearchPlugin extends SqlPlugin implements SubmitListener {
	private String dataSqlid = "";
    
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bs) {
		//初始化或更新时，将查询到的业务信息写入临时查询库
		if(bs.isAction("init2ndSearch") || bs.isAction("update2ndSearch")){
			if(bs.isAction("init2ndSearch")){
				// On init only, supplier ids are cleared on rows with a nonzero batch flag. Rows
				// with batch flag 0 are refilled from each stock line's material.
				getDbService().update("update TMP_A3_Settle2ndSearch set cSupGUID = null where iBatchFlag != '0'", new Object[0]);
				getDbService().update("update TMP_A3_Settle2ndSearch set cSupGUID = (select cm.cSupGUID from ST_StkRecordLine sl left join CM_Material cm ON sl.cMatGUID = cm.cGUID where sl.cGUID = TMP_A3_Settle2ndSearch.cGUID) where iBatchFlag = '0'", new Object[0]);
			}
			List<Object> dataList = getDbService().queryForList(dataSqlid, bs);
			// An empty result returns before the delete, so rows from earlier days stay until a
			// later search returns data.
			if(dataList == null || dataList.size() == 0){
				return;
			}
			//清除临时查询库中非当天的记录
			String todayStr = DateUtil.date2Str(DateUtil.today());
			getDbService().update("delete from TMP_A3_Settle2ndSearch where iSearchFlag != ?", new Object[]{todayStr});
			List<Eso> insertList = new ArrayList<Eso>();
			List<Eso> updateList = new ArrayList<Eso>();
			
			Map<String,Object> m = (Map) dataList.get(0);
			// Columns come from the first row's keys plus one extra slot for iSearchFlag. For
			// example, keys cguid and cName give cols cguid, cName, iSearchFlag and i = 3.
			int i = m.size() + 1;
			String[] cols = new String[i];
			int idx = 0;
			for(Object o : m.keySet()){
				cols[idx] = o.toString();
				idx++;
			}
			cols[cols.length - 1] = "iSearchFlag";
			String updatestr = "";
			String iSearchFlag = DateUtil.date2Str(DateUtil.today());
			String insertstr = StringUtil.join(cols, ';');
			
			// The update column list is the insert list with cguid removed, trying "cguid;", then
			// ";cguid", then bare cguid. For example, cguid;cName;iSearchFlag becomes
			// cName;iSearchFlag.
			if(insertstr.contains("cguid;")){
				updatestr = insertstr.replace("cguid;", "");
			}else if(insertstr.contains(";cguid")){
				updatestr = insertstr.replace(";cguid", "");
			} else if(insertstr.contains("cguid")){
				updatestr = insertstr.replace("cguid", "");
			}
			
			List<String> testlist = new ArrayList<String>();
			
			List<Object> list = (List<Object>) getDbService().getListResult("select cguid from TMP_A3_Settle2ndSearch", new Object[0]);
			for(Object obj : list){
				Map mm = (Map) obj;
				testlist.add(mm.get("cguid").toString());
			}
			for(Object o : dataList){
				m = (Map) o;
				
				if(testlist.contains(m.get("cguid").toString())){
					// An update needs i - 1 values, because cguid, matched case-insensitively, is
					// left out and used only as the condition.
					Object[] os = new Object[i - 1];
					int in = 0;
					for(String s : cols){
						if(!s.equalsIgnoreCase("cguid")){
							if(!"iSearchFlag".equals(s)){
								os[in] = m.get(s);
							} else{
								os[in] = iSearchFlag;
							}
							in++;
						}
					}
					Crud crud = new Crud("TMP_A3_Settle2ndSearch");
					crud.define(updatestr, os);
					crud.defineCondition(new String[]{"cguid"}, new Object[]{m.get("cguid")});
					updateList.add(crud.getUpdateEso());
				} else{
					Object[] os = new Object[i];
					int in = 0;
					for(String s : cols){
						if(!"iSearchFlag".equals(s)){
							os[in] = m.get(s);
						} else{
							os[in] = iSearchFlag;
						}
						in++;
					}
					Crud crud = new Crud("TMP_A3_Settle2ndSearch");
			    	crud.define(insertstr, os);
			    	insertList.add(crud.getInsertEso());
				}
			}
			// All inserts run before any update.
			getDbService().executeAllEso(insertList);
			getDbService().executeAllEso(updateList);
		} else if(bs.isAction("updateSupInfo")){
			String cGUID = bs.getString("cguid");
			String cSupGUID = bs.getString("cSupGUID");
			getDbService().update("update TMP_A3_Settle2ndSearch set cSupGUID = ? where cguid = ?", new Object[]{cSupGUID, cGUID});
		}
	}

	@Override
	public void setValue(String attName, String attVal) {
		if("dataSqlid".equalsIgnoreCase(attName)){
			dataSqlid = attVal;
		}
	}
}
