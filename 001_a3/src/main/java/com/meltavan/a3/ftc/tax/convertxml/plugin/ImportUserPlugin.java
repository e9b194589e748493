/*
 * Imports external-system users from an uploaded spreadsheet into Co_ExUser. doSubmitAction takes
 * the file from the upload widget f1, which must have the fixed template name, and passes the rows
 * read by ExcelUtil to addToDB. addToDB loads the existing systems and users once, checks each
 * row, and sorts rows into inserts or updates by whether the system code and user code pair
 * already exists. Each group is then written in one batch, and a message reports the total,
 * success and failure counts.
 */
package com.meltavan.a3.ftc.tax.convertxml.plugin;

import com.meltavan.a3.ftc.tax.convertxml.util.DbUtil;
import com.meltavan.a3.ftc.tax.convertxml.util.ExcelUtil;
import com.meltavan.a3.ftc.tax.convertxml.util.PasswordUtil;
import com.meltavan.a3.ftc.tax.convertxml.util.XmlUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 给外部系统用户导入插件用的
 */
public class ImportUserPlugin extends SqlPlugin implements SubmitListener {

	private static Logger log = Logger.getLogger(ImportUserPlugin.class);

	public void setValue(String name, String value) {}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {

	   DbSvr db = this.getDbService();
		File file = null;
		Map fileMap = (Map) bus.getValue("f1");// 导入控件的id
		if (fileMap == null || fileMap.isEmpty()) {
			return;
		}

		Iterator it = fileMap.keySet().iterator();
		// Every uploaded file must have the template name. When several files are uploaded, the
		// last one read is the one imported.
		while (it.hasNext()) {
			String fileName = (String) it.next();// 得到文件的名称
			if(!fileName.equals("外部系统用户导入模板.xls")){
				throw new CodeException("a3tax_taxuser.wrongExcel", new String[0]);
			}
			file = (File) fileMap.get(fileName);
		}

		if (file == null) {
			return;
		}
		List<List> retList = ExcelUtil.readExcel(file);
		addToDB(retList, form, db, bus);
	}

	/**
	 *添加错误信息记录
	 */
	public void addErrInfo(List errList, String errorNum) {
		// Only the row's sequence number is recorded, and that number is null when its cell is
		// empty; the failure is still counted.
		errList.add(errorNum);
		log.info("操作：导入序号为：" + errorNum + "的数据失败！");
	}

	// 获取数据库中已有的外部系统用户信息
	private List<Map> getUserInfo(DbSvr db, DataMsgBus bus) {
		List<Map> returnlist = null;
		String sqlToCreateCondition = "a3tax_weblistuser_util.userInfo";
		returnlist = db.queryForList(sqlToCreateCondition, bus);
		return returnlist;
	}



	public void addToDB(List<List> list, AbstractForm form, DbSvr db, DataMsgBus bus) {

		int noExistNum = 0, existNum = 0, errNum = 0;

		List errList = new ArrayList();
		//获取系统中的所有外部系统信息
		List webSysList = XmlUtil.getAllTableInfo(db, "Co_ExSys");

		//获取数据库中的外部系统用户表数据
		List userList = this.getUserInfo(db, bus);

		// Maps each system code to its GUID, for example "S1" to that system's cGUID.
		Map webSysMap = XmlUtil.listToMap1(webSysList, "cCode,cGUID");
		// The keys are formed the same way as judgeUserCode below, from the system code followed
		// by the user code, and each maps to the existing user's GUID.
		Map userMap= XmlUtil.listToMap2(userList, new String[]{"webSysCode","userCode"}, new String [] {"usercGUID"});

		List<Map> insertList = new ArrayList<Map>();
		List<Map> updateList = new ArrayList<Map>();

		for (int j = 0, listsize = list.size(); j < listsize; j++) {
			String  errNum0 = "",webSysCode = "",userCode ="",userName = "",userPwd = "";

			List temp = (List) list.get(j);

			// Empty rows are skipped without being counted as successes or failures.
			if (temp.isEmpty())
				continue;

			// Each non-empty row must have at least five cells, holding the sequence number,
			// system code, user code, name and password in that order.
			errNum0 = (temp.get(0) == null) ? null : temp.get(0).toString().trim();
			webSysCode = (temp.get(1) == null) ? null : temp.get(1).toString().trim();
			userCode = (temp.get(2) == null) ? null : temp.get(2).toString().trim();
			userName = (temp.get(3) == null) ? null : temp.get(3).toString().trim();
			userPwd = (temp.get(4) == null) ? null : temp.get(4).toString().trim();

			//必填字段为空的记录记为失败
			if(StringUtil.isBlank(errNum0) || StringUtil.isBlank(webSysCode) || StringUtil.isBlank(userCode) ){
				this.addErrInfo(errList, errNum0);
				continue;
			}

			// A row with a system code not found in Co_ExSys counts as a failure.
			if(!webSysMap.containsKey(webSysCode)){
				this.addErrInfo(errList, errNum0);
				continue;
			}


			Map oneUser = new HashMap();
			boolean existFlag = false;
			String judgeUserCode = webSysCode + userCode;
			// A system code and user code pair that already exists keeps its cGUID, so the batch
			// update overwrites that record; otherwise a new key is created.
			if(userMap.containsKey(judgeUserCode)){
				existFlag = true;
				oneUser.put("cGUID", userMap.get(judgeUserCode));
			}else{
				oneUser.put("cGUID", SimpleKey.getInstance().genKey());
			}

			oneUser.put("cExSysGUID", webSysMap.get(webSysCode));
			oneUser.put("cCode", userCode);
			oneUser.put("cName", userName);

			// 密码加密
			String originpwd = userPwd;
			PasswordUtil.getInstance();
			String password = PasswordUtil.encrypt(originpwd);
			oneUser.put("cPWD", password);

			// Both imported and updated users are written with iStatus "1".
			oneUser.put("iStatus", "1");

			if(existFlag){
				updateList.add(oneUser);
			}else{
				insertList.add(oneUser);
			}

		}

		if (!XmlUtil.isNaN(insertList)) {
			noExistNum = insertList.size();
			DbUtil.batchInsert(db, "Co_ExUser", insertList, "");
		}

		if (!XmlUtil.isNaN(updateList)) {
			existNum = updateList.size();
			// The update matches rows on cGUID, so each map must carry the existing key set above.
			DbUtil.batchUpdate(db, "Co_ExUser", updateList, null,
					new Object[] { "cGUID" }, "");
		}

		errNum = errList.size();
		int drNum = noExistNum + existNum;
		// Example: 10 rows, of which 1 is empty, 2 fail, 3 exist and 4 are new, give drNum 7,
		// errNum 2 and allNum 9, because empty rows are not counted.
		int allNum = drNum + errNum;

		form.sendMessage("共导入" + allNum + "条记录，成功" + drNum + "条，失败" + errNum + "条");

	}
}
