/*
 * Posts, reverses and checks inventory ledger entries for a resource document, given its id. Each
 * public method fetches rows through the DbSvr passed to the constructor and hands each row to a
 * helper. IaKeeAccount prices and inserts ledger rows, while IaResKeeAccount reverses them or
 * checks adjustments. A blank id or an empty result makes every method do nothing, and the check
 * then returns an empty string.
 */
package com.meltavan.a3.business.scmia.process;

import com.meltavan.a3.business.scmia.common.IaKeeAccount;
import com.meltavan.a3.business.scmia.common.IaResKeeAccount;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.StringUtil;

import java.util.List;
import java.util.Map;

public class IaAccount {
	private DbSvr dbsvr = null;
	
	public IaAccount(DbSvr dbService){
		this.dbsvr = dbService;
	}
	
	/**
	 * 存货资源相关单据审核及审核消除后（明细账）入账
	 */
	public void doAccount(String resId){
		List<Map> listData = getAccRecordList(resId);
		if(listData == null || listData.isEmpty()){
			return ;
		}
		IaKeeAccount accountService = new IaKeeAccount(dbsvr);
		Map priceAttr = null;
		for(Map subsidiaryData : listData){
			// Each record is priced first, then the price attributes are stored with it. Rows are
			// processed in the order set by getAccRecordList.
			priceAttr = accountService.getPriceMap(subsidiaryData);
			accountService.insertSubsidiaryData(subsidiaryData, priceAttr);
		}
	}
	
	/**
	 * 存货资源相关单据的取消审核及取消审核后（明细账）的单据反入账
	 */
	public void doUnAccount(String resId){
		List<Map> unAccDataList = getResRecordList(resId);
		if(unAccDataList == null || unAccDataList.isEmpty()){
			return ;
		}
		IaResKeeAccount resAccount = new IaResKeeAccount(dbsvr);
		for(Map unacct : unAccDataList){
			resAccount.doIaResAcc(unacct);
		}
	}
	
	/**
	 * 根据资源Id查找通过直接修改资源单调整的单据，判断单据是否已经在未达账或差异账
	 * @param resId
	 * @return
	 */
	public String doAdjAssisCheck(String resId) {
		List<Map> checkDatas = getResAdjCheckList(resId);
		if(checkDatas == null || checkDatas.isEmpty()){
			return "";
		}
		StringBuffer accRtn = new StringBuffer();
		String checkRtn = "";
		IaResKeeAccount resKeeAccount = new IaResKeeAccount(dbsvr);
		for(Map checkData : checkDatas){
			checkRtn = resKeeAccount.checkAdjAssis(checkData);
			if(!StringUtil.isBlank(checkRtn)){
				if(accRtn.length() == 0){
					accRtn.append(checkRtn);
				}else{
					// Messages are joined with a full-width comma. Once the text reaches 1000
					// characters the loop stops, so the last message added may push the text past
					// that length.
					if(accRtn.length() >= 1000){
						break;
					}
					accRtn.append("，");
					accRtn.append(checkRtn);
				}
			}
		}
		return accRtn.toString();
	}
	
	private List<Map> getAccRecordList(String resId){
		if(StringUtil.isBlank(resId)){
			return null;
		}
		StringBuffer where = new StringBuffer();
		where.append(" and (sl.iAccountflag=0 or sl.iAccountflag is null) ");
		SqlInfo sql = SqlInfo.createWithId("business_a3scm_ia_iaKeeAcc_in.getSrcRecord");
		SqlInfo stSql = SqlInfo.createWithId("business_a3scm_ia_iaKeeAcc_in.getSrcStRecord");
		// Both unioned sub-statements are filtered to lines not yet posted (flag 0 or null). The
		// base statement wraps the union as aa and orders it by date, number, business type and
		// head id, with resId bound twice.
		stSql.addClause(where.toString());
		SqlInfo adSql = SqlInfo.createWithId("business_a3scm_ia_iaKeeAcc_in.getSrcAdRecord");
		adSql.addClause(where.toString());
		sql.addClause(" ( ");
		sql.addClause(stSql.getRawSql());
		sql.addClause(" union ");
		sql.addClause(adSql.getRawSql());
		sql.addClause(" ) aa ");
		sql.addClause(" order by dDate,iNumber,cBusType,cHeadGUID ");
		return dbsvr.getListResult(sql.getPureSql(), new Object[]{resId,resId});
	}
	
	private List<Map> getResRecordList(String resId){
		if(StringUtil.isBlank(resId)){
			return null;
		}
		return dbsvr.queryForList("business_a3scm_ia_iaResKeeAcc.getResAccRecord", new Object[]{resId,resId});
	}
	
	private List<Map> getResAdjCheckList(String resId){
		if(StringUtil.isBlank(resId)){
			return null;
		}
		return dbsvr.queryForList("business_a3scm_ia_iaResAdjCheck.getAMTofJustInId", new Object[]{resId});
	}
}
