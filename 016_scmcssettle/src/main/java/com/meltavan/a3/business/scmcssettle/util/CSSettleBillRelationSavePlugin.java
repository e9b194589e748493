/*
 * Keeps relation-detail rows in CO_RelationDetail and the running totals on source bill lines in
 * step with a settlement bill after it is submitted. doAfterBillSubmit tags the request with
 * create type 1006, then uses the action and form state to send the bill's lines to
 * saveNewRelation, updateRelation or deleteRelation. Each of these reads a CO_Relation row that
 * names the source line and head tables, the quantity fields and the over-quantity rule. Each then
 * adds or subtracts signed per-source amounts on the source totals, writes or removes detail rows,
 * and refreshes source timestamps so that later bills built from stale source data fail the
 * timestamp check. Helpers supply the source sign, number formatting and timestamp updates.
 */
package com.meltavan.a3.business.scmcssettle.util;

import com.meltavan.a3.business.pu.csesettle.util.plugin.SettleBillSelectFormCheckPlugin;
import com.meltavan.platform.bill.Bill;
import com.meltavan.platform.bill.BillConductor;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Only doAfterBillSubmit does work; the other conductor callbacks are empty or return their input
 * unchanged.
 */
public class CSSettleBillRelationSavePlugin extends Plugin implements BillConductor {
	@SuppressWarnings({"unchecked"})
	@Override
	public void doAfterBillSubmit(AbstractForm form, DataMsgBus dataMsgBus) {
		DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
		List<Map> relationList = new ArrayList<Map>();


		// saveNewRelation and updateRelation return at once without a create type, and this value
		// selects the CO_Relation configuration row, so it must be set before either is called.
		dataMsgBus.put("createType","1006");

		// Bill lines are looked up by either "cguid" or "cGUID" throughout, because a line map may
		// carry either key.
		List<Map> rs=(List<Map>)dataMsgBus.getValue("list");
		String cGUID = dataMsgBus.getString("cGUID");

		// On delete, type 1 reverses every relation detail of the whole document, keyed by the
		// document's cGUID.
		if (dataMsgBus.isAction("delete")) { //删除
			deleteRelation(form, dataMsgBus, dbSvr, rs,1);
		}

		// A new bill has no relation details yet, so all of its lines are linked afresh.
		if (dataMsgBus.isAction("save") && BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(dataMsgBus.getCurrentFormState())) {
			saveNewRelation(form, dataMsgBus, dbSvr, rs);
		}else if (dataMsgBus.isAction("save") && BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(dataMsgBus.getCurrentFormState())) {
			List<Map> update=new ArrayList<Map>();
			List<Map> save=new ArrayList<Map>();
			List<Map> Del=new ArrayList<Map>();
			for(Map m:rs){
				List resultList=dbSvr.getListResult("select 1 as flag from CO_RelationDetail  where cDLineID =?", new Object[]{m.get("cguid")==null?m.get("cGUID"):m.get("cguid")});
				if(resultList.isEmpty()){
					save.add(m);
				}else{
					update.add(m);
				}
			}

			// Lists every target line this document had linked before the edit; each one missing
			// from the submitted lines is queued for deletion.
			List<Map> dList = dbSvr.getListResult("select distinct cDlineid as cguid from CO_RelationDetail where cdmainid=?",new Object[]{dataMsgBus.getValue("cGUID")});
			for(Map dm:dList){
				boolean delFlag=false;
				for(Map m:rs){
					if(dm.get("cguid").equals(m.get("cguid")==null?m.get("cGUID"):m.get("cguid"))){
						delFlag=true;
					}
				}

				if(!delFlag){
					Del.add(dm);
				}
			}


			// Inserts run before updates and deletions, and each branch is skipped when its set is
			// empty.
			if(!save.isEmpty()){
				saveNewRelation(form,dataMsgBus,dbSvr,save);
			}

			if(!update.isEmpty()){
				updateRelation(form, dataMsgBus, dbSvr, update);
			}

			if(!Del.isEmpty()){
				deleteRelation(form,dataMsgBus,dbSvr,Del,0);
			}
		}
	}

	/**
	 * Links each target line to its source lines, records the split amounts in CO_RelationDetail,
	 * and adds them to the source totals. It throws a CodeException if a source is already linked,
	 * has changed since it was picked, or would be overdrawn.
	 */
	private void saveNewRelation(AbstractForm form, DataMsgBus dataMsgBus, DbSvr dbSvr, List<Map> rs) {
		if (dataMsgBus.getValue("createType") == null || "".equals(dataMsgBus.getValue("createType")))
			return;
		List<Map> relationList = dbSvr.getListResult("select * from CO_Relation where cCreateType = ?", new Object[]{dataMsgBus.getValue("createType")});

		// If no relation is configured for this create type, nothing is written and no checks run.
		if (relationList.isEmpty()) return;

		Map relationRecorder = relationList.get(0);
		String cTypeNote = (String) relationRecorder.get("cTypeNote"); //分录所属行类型
		String cSLineTable = (String) relationRecorder.get("cSLineTable");
		String cSMainTable = (String) relationRecorder.get("cSMainTable");
		String cSQuanField = (String) relationRecorder.get("cSQuanField"); //源单上的数量字段名（源单上的名称）
		// cSTotalField and cDQuanField are paired by position: the i-th target field is added to
		// the i-th source total field.
		String[] cSTotalField = ((String) relationRecorder.get("cSTotalField")).split(";");  //源单上汇总数量字段名,多个用;号隔开
		String cDLineTable = (String) relationRecorder.get("cDLineTable");
		String[] cDQuanField = ((String) relationRecorder.get("cDQuanField")).split(";");  //目标单上的数量字段名
		// 是否控制超指定数量
		String cCanBeOverQty = (String) relationRecorder.get("cCanBeOverQty");
		String operBySource = (String) relationRecorder.get("operBySource");
		// The stored value may be a preference key. If the preference exists, its value replaces
		// the key, and only the value "n" turns on the over-quantity check.
		if (Prefer.get(cCanBeOverQty) != null) {
			cCanBeOverQty = Prefer.get(cCanBeOverQty);
		}
		String typeNote = (String) relationRecorder.get("cTypeNote");

		Map cSToDQuanField = this.getSToDQuanField(relationRecorder);


		//检测是否已经存在
		for (Map currentRecorder : rs) {
			// Lines without a source head were not created from a source bill and are neither
			// checked nor linked.
			if (currentRecorder.get("csrcHeadGUID") == null || "".equals(currentRecorder.get("csrcHeadGUID").toString())) continue;  //csrcHeadGUID

			String[] sourceGuid = currentRecorder.get("csrcLineGUID").toString().split(",");
			for (int i = 0; i < sourceGuid.length; i++) { // 判断是否已经单据关联
				// A line may carry several comma-joined source line GUIDs, and any one that is
				// already related makes the whole save fail.
				if (SettleBillSelectFormCheckPlugin.isHaveRelation(dataMsgBus.getString("createType"), sourceGuid[i], cDLineTable)) {
					throw new CodeException("co_relation.cheackishaverelation", new String[]{typeNote});
				}
			}

			// Timestamps and head GUIDs are parallel comma lists. Each head must still hold the
			// timestamp captured when it was selected. Otherwise another save has touched it
			// since, and the save is refused.
			String[] srcTimeStamps = currentRecorder.get("srcTimeStamp").toString().split(",");
		    String[] srcTimeSrcHeadGuids = currentRecorder.get("csrcHeadGUID").toString().split(",");
		    String checkTimeStampSQL = "select 1 as flag from " + cSMainTable + " where cTimeStamp = ? and cguid=?";
			for(int i = 0; i < srcTimeSrcHeadGuids.length; i++){
			    boolean checkTimeStamp = dbSvr.isHasResult(checkTimeStampSQL , new Object[]{srcTimeStamps[i], srcTimeSrcHeadGuids[i]});
			    if(!checkTimeStamp) throw new CodeException("purinvoice.srcolddata", new String[0]);
			}
		}

		Map headGUIDMap = new HashMap<String, String>();
		// Fills headGUIDMap from a string of the form "guid=qty&guid=qty", one source-line
		// quantity per source, for use as the first-field split below.
		if (dataMsgBus.getString("selectUnitQtyMap") != null && !"null".equals(dataMsgBus.getString("selectUnitQtyMap"))) { // 如引用拆行销售单，得到 cGuid = 数量 的关系
			String selectUnitQtyMap = dataMsgBus.getString("selectUnitQtyMap");
			String[] temp = selectUnitQtyMap.split("&");
			for (int p = 0; p < temp.length; p++) {
				String[] temp2 = temp[p].split("=");
				headGUIDMap.put(temp2[0], temp2[1]);
			}
		}

		for (Map currentRecorder : rs) {  //对于每一条记录，按目标单数量把各数量字段分摊到各个源单上
			// Also records the whole csrcLineGUID value against this line's first quantity. For a
			// single source this entry is the split; for several comma-joined sources the per-GUID
			// entries above are used.
			if (currentRecorder.get("csrcLineGUID") == null || "".equals(currentRecorder.get("csrcLineGUID").toString())) continue;
			headGUIDMap.put(currentRecorder.get("csrcLineGUID"), currentRecorder.get(cDQuanField[0]).toString());

			String[] sLineGuids = currentRecorder.get("csrcLineGUID").toString().split(",");
			String[] currentSrcTimeStamps = currentRecorder.get("srcTimeStamp").toString().split(",");
			String[] currentSrcHeadGuids = currentRecorder.get("csrcHeadGUID").toString().split(",");
			//第一步 ，将源单需要写入的数量字段的数量按源单上目标单据数量的情况分摊到各个源单上
			Map quanMap = new HashMap();
			quanMap.put(cDQuanField[0], headGUIDMap);

			// The line's first quantity is the divisor for the proportional split. If it is zero
			// and there is more than one source, divide throws ArithmeticException.
			BigDecimal allDQuan = new BigDecimal(currentRecorder.get(cDQuanField[0]).toString());
			if (cDQuanField.length > 1) {
				for (int i = 1; i < cDQuanField.length; i++) {
					Map newMap = new HashMap();


					Object o = currentRecorder.get(cDQuanField[i]);
					if (o == null || "".equals(o)) o = "0";
					// Every source except the last gets its share of the field, rounded to the
					// amount precision preference, and the last gets what remains, so the parts
					// always add up to the line's value. Example: amount 100 over sources with
					// quantities 1 and 2 of 3 gives 100 × 0.333333333, which is 33.33 at two
					// decimals, and 66.67 for the last.
					BigDecimal remainQuan = new BigDecimal(o.toString()); // 按比例从总GUID分配
					for (int k = 0; k < sLineGuids.length; k++) {
						if (k != sLineGuids.length - 1) {
							BigDecimal to = new BigDecimal(o.toString()).multiply(new BigDecimal(headGUIDMap.get(sLineGuids[k]).toString()).divide(allDQuan, 9, RoundingMode.HALF_UP)); // 按比例从总GUID分配
							to = doFormat(to, "U3_ST_AMTPrecision");
							newMap.put(sLineGuids[k], to);
							remainQuan = remainQuan.subtract(to);
						} else { // 最后一个GUID不用按比例计算
							newMap.put(sLineGuids[k], remainQuan);
						}
					}
					quanMap.put(cDQuanField[i], newMap);
				}
			}

			//第二步，按源单数量的正负写关联明细并回写到源单上
			for (int k = 0; k < sLineGuids.length; k++) {
				// The sign of the source quantity decides the sign of every amount written for
				// this source, unless operBySource is "n".
				String operaRevrese = getSrcOpera(cSLineTable, cSQuanField, sLineGuids[k], dbSvr);

				// The per-field amounts are joined with ";" in cDQuanField order into one stored
				// value. The reversal queries later read part i of it back through
				// dbo.f_getRelationValue.
				String allTotal = "";
				for (int i = 0; i < cDQuanField.length; i++) {
					allTotal += doubletoString(((Map) quanMap.get(cDQuanField[i])).get(sLineGuids[k]), operaRevrese, operBySource);
					if (i != cDQuanField.length - 1) allTotal += ";";
				}
				String insertSQl = "insert into CO_RelationDetail values(?,?,?,?,?,?,?,?)";
				// The eight values are the new key, source line, joined amounts, target line,
				// create type, source head, material and target document.
				dbSvr.update(insertSQl, new Object[]{SimpleKey.getInstance().genKey(), sLineGuids[k], allTotal
				, currentRecorder.get("cguid") == null ? currentRecorder.get("cGUID") : currentRecorder.get("cguid")
				, dataMsgBus.getValue("createType"), currentSrcHeadGuids[k], currentRecorder.get("cMatGUID"), dataMsgBus.getValue("cGUID")});
				String updateDQuanStr = "update " + cSLineTable + " set ";

				for (int i = 0; i < cSTotalField.length; i++) {
					// Adds rather than overwrites. isnull treats an empty total as 0, so the first
					// link to a source line starts from zero.
					updateDQuanStr = updateDQuanStr + cSTotalField[i] + "=(isnull(" + cSTotalField[i] + ",0) + " + doubletoString(((Map) quanMap.get(cDQuanField[i])).get(sLineGuids[k]), operaRevrese, operBySource) + ") ";
					if (i != cSTotalField.length - 1) updateDQuanStr += ",";
				}

				updateDQuanStr += " where cguid=?";
				dbSvr.update(updateDQuanStr, new Object[]{sLineGuids[k]});
				/**
				 * 超数控制
				 */
				if ("n".equals(cCanBeOverQty)) {
					Map errorRec = dbSvr.getOneRecorder("select 1 as exception from "
							+ cSLineTable + " where cguid=? and abs("
							+ cSTotalField[0] + ") > abs(" + cSQuanField + ")",
							new Object[]{sLineGuids[k]});
					if (errorRec != null && !errorRec.isEmpty()) {
						throw new CodeException("purinvoice.canbeOverQtyEx",
								new String[0]);
					}
				}

				//更新时间戳
				updateTimeStamp(cSLineTable, sLineGuids[k], dbSvr);
				updateTimeStamp(cSMainTable, currentSrcHeadGuids[k], dbSvr);
			}
		}
    }

	/**
	 * 源单直接回写数量功能
	 * @param dataMsgBus
	 * @param dbSvr
	 * @param table
	 * @param headGUID
	 * @param detailRow
	 * @param detailFieldNames
	 * @param sToDQuan
	 */
	@SuppressWarnings("unchecked")
	private void sToDWrite(DataMsgBus dataMsgBus, DbSvr dbSvr,String table,String headGUID,Map detailRow,String[] detailFieldNames,Map sToDQuan){
		if(sToDQuan==null)return;
		// targetQuan is the split pair from getSToDQuanField, and its second element is used as
		// the create type that selects the CO_Relation row.
		String[] targetQuan=(String[])sToDQuan.get(headGUID);
		if(targetQuan==null)return;
		//只回写相关数量字段
		Map result=dbSvr.getOneRecorder("select * from co_relation where ccreatetype=?", new Object[]{targetQuan[1]});
		String[] cSToTotalQFields=((String) result.get("cSTotalField")).split(";");
		String[] cDToTotalQFields=((String) result.get("cDQuanField")).split(";");
		String operBySource = (String) result.get("operBySource");


		String updateStr="update "+table+" set ";
		String updateColumn="";
		for(int i=0;i<cSToTotalQFields.length;i++){
			updateColumn+=cSToTotalQFields[i]+" = "+doubletoString(detailRow.get(cDToTotalQFields[i]),null,operBySource);
			if(i!=cSToTotalQFields.length-1) updateColumn+=" , ";
		}

		dbSvr.update(updateStr+updateColumn+" where cguid=?", new Object[]{detailRow.get("cGUID")});
	}


	/**
	 * 解析 CO_Relation.cSToDQuanField：
	 * 			  "<source数量字段>:<material对照字段>;"+"<source数量字段>:<material对照字段>"
	 * 未配置时返回 null
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map getSToDQuanField(Map salerela){
		String sToDQuan=(String)salerela.get("cSToDQuanField");
		if(sToDQuan==null|| "".equals(sToDQuan))return null;

		String[] temp=sToDQuan.split(";");
		Map result=new HashMap();
		for(int i=0;i<temp.length;i++){
			String[] swapNames=temp[i].split(":");
			// The key is the part before the colon, and the value is the whole split array. For
			// example, "a:b;c:d" maps a to [a, b] and c to [c, d].
			result.put(swapNames[0], swapNames);
		}
		return result;
	}



	private void StoSWrite(String clineGuid){ //根据记录GUID同步源单数据

        DbSvr dbSvr=(DbSvr)Context.getBean("dbsvr");

        //如果存在单据，其实是没有必要修改原来源单据的。

        Map checkRec= dbSvr.getOneRecorder("select * from co_relationdetail a where a.cDLineID = ?",new Object[]{clineGuid});
        if(checkRec!=null && !checkRec.isEmpty()) return;//不需要修改原单据

	}

    /*
	    更新戳
	 */
	private void updateTimeStamp(String cSSMainTable, Object cMainGUID, DbSvr dbSvr){

		// The new key is written as a SQL literal. Only the row GUID is passed as a parameter.
		String sql1  = "update "+ cSSMainTable +" set cTimeStamp = '"
				+ SimpleKey.getInstance().genKey()
				+ "' where cguid=?";

		dbSvr.update(sql1, new Object[]{cMainGUID});
	}

    @SuppressWarnings("unchecked")
	private void updateRelation(AbstractForm form, DataMsgBus dataMsgBus, DbSvr dbSvr, List<Map> rs) {
    	if (dataMsgBus.getValue("createType") == null || "".equals(dataMsgBus.getValue("createType")))
    		return;

    	// The configuration is chosen only if this document already has detail rows of the current
    	// create type; otherwise nothing is updated.
    	String relationsql = "select * from CO_Relation where exists (select 1 from CO_RelationDetail where CO_RelationDetail.cCreateType = CO_Relation.cCreateType and cDMainID=? and cCreateType = ?)";

    	List<Map> relationList = dbSvr.getListResult(relationsql, new Object[] {
    	        dataMsgBus.getValue("cguid"), dataMsgBus.getValue("createType") });

    	if (relationList.isEmpty()) return;
    	Map relationRecorder = relationList.get(0);
    	String cTypeNote = (String) relationRecorder.get("cTypeNote"); //分录所属行类型
    	String cSLineTable = (String) relationRecorder.get("cSLineTable");
        String cSMainTable = (String) relationRecorder.get("cSMainTable");
    	String cSQuanField = (String) relationRecorder.get("cSQuanField"); //源单上的数量字段名（源单上的名称）
    	String[] cSTotalField = ((String) relationRecorder.get("cSTotalField")).split(";");  //源单上汇总数量字段名,多个用;号隔开
        String operBySource = (String) relationRecorder.get("operBySource");
    	String[] cDQuanField = ((String) relationRecorder.get("cDQuanField")).split(";");  //目标单上的数量字段名
    	String cCreateType = (String) relationRecorder.get("cCreateType");

    	String cCanBeOverQty = (String) relationRecorder.get("cCanBeOverQty");
        if (Prefer.get(cCanBeOverQty) != null) {
            cCanBeOverQty = Prefer.get(cCanBeOverQty);
        }

    	for (Map currentRecorder : rs) {
    		//查询目标单据删除之前的源数据
    		String sql = "select cSLineID,cSMainID,dbo.f_getRelationValue(iExeValue,0) " + cSQuanField + " from CO_RelationDetail a  " //获取记录对应的源单信息
    				+ "where  cDLineID=? and cCreateType = ?";
    		List lineGuidList = dbSvr.getListResult(sql, new Object[] { currentRecorder.get("cguid") == null ? currentRecorder.get("cGUID") : currentRecorder.get("cguid"),dataMsgBus.getValue("createType")});

    		String[] sLineGuids = new String[lineGuidList.size()];
    		String[] sMainGuids = new String[lineGuidList.size()];
    		Map snewMap = new HashMap();
    		for (int i = 0; i < lineGuidList.size(); i++) {
    			sLineGuids[i] = ((Map) lineGuidList.get(i)).get("cSLineID").toString();
    			sMainGuids[i] = ((Map) lineGuidList.get(i)).get("cSMainID").toString();
    			// With several sources, each keeps its previously stored first-field amount. With
    			// one source, it takes the line's whole current first quantity, so only
    			// single-source lines change their first-field split.
    			if (lineGuidList.size() > 1) { //多个源单时取关联明细中的数量
    				snewMap.put(sLineGuids[i], new BigDecimal(((Map) lineGuidList.get(i)).get(cSQuanField).toString()));
    			} else {
    				snewMap.put(sLineGuids[i], new BigDecimal(currentRecorder.get(cDQuanField[0]).toString()));
    			}
    		}

    		Map quanMap = new HashMap();
            quanMap.put(cDQuanField[0], snewMap);

            BigDecimal allDQuan = new BigDecimal(currentRecorder.get(cDQuanField[0]).toString());
            if (cDQuanField.length > 1) {
                for (int i = 1; i < cDQuanField.length; i++) {
                    Map newMap = new HashMap();


                    Object o = currentRecorder.get(cDQuanField[i]);
                    if (o == null || "".equals(o)) o = "0";
                    BigDecimal remainQuan = new BigDecimal(o.toString()); // 按比例从总GUID分配
                    for (int k = 0; k < sLineGuids.length; k++) {
                        if (k != sLineGuids.length - 1) {
                            // Same proportional split as in saveNewRelation: all but the last
                            // source are rounded shares, and the last takes the remainder.
                            BigDecimal to = new BigDecimal(o.toString()).multiply(new BigDecimal(snewMap.get(sLineGuids[k]).toString()).divide(allDQuan, 9, RoundingMode.HALF_UP)); // 按比例从总GUID分配
                            to = doFormat(to, "U3_ST_AMTPrecision");
                            newMap.put(sLineGuids[k], to);
                            remainQuan = remainQuan.subtract(to);
                        } else { // 最后一个GUID不用按比例计算
                            newMap.put(sLineGuids[k], remainQuan);
                        }
                    }
                    quanMap.put(cDQuanField[i], newMap);
                }
            }

    		for (int k = 0; k < sLineGuids.length; k++) {
    			String operaRevrese = getSrcOpera(cSLineTable, cSQuanField, sLineGuids[k], dbSvr);

    			List<Object> updateParams = new ArrayList<Object>();
    			String updateDQuanStr = "update " + cSLineTable + " set ";
    			for (int i = 0; i < cSTotalField.length; i++) {
    				// For field i, the total becomes the old total minus the amount stored for
    				// this source and target line, plus the new signed amount. max() turns the one
    				// matching detail row into a scalar.
    				updateDQuanStr += cSTotalField[i] + "=("
    					//原单删除回冲之前数量
						+ cSTotalField[i] + "-(select "
						+ "dbo.f_getRelationValue(max(iExeValue)," + i + ") as "
						+ " iExeValue " + "from CO_RelationDetail  where "
						+ " CO_RelationDetail.cSLineID = " + cSLineTable + ".cguid "
						+" and cCreateType='" + cCreateType+"' and cDLineID = ?)+"
    					//本次修改之后的差值
    					+ doubletoString(((Map) quanMap.get(cDQuanField[i])).get(sLineGuids[k]), operaRevrese, operBySource) + ") ";
    				// One target-line parameter is added per field, in the same order as the
    				// placeholders in the SET clause. The WHERE clause's two parameters follow.
    				updateParams.add(( String ) ((currentRecorder.get("cguid") == null ? currentRecorder.get("cGUID") : currentRecorder.get("cguid"))));
    				if (i != cSTotalField.length - 1) updateDQuanStr += ",";
    			}

    			updateDQuanStr += " where exists (select 1 from CO_RelationDetail "
    				+ "where CO_RelationDetail.cSLineID = " + cSLineTable + ".cguid "
    				+ "and cDLineID=?)"
    				+ " and " + cSLineTable + ".cguid=?";
    			updateParams.add(currentRecorder.get("cguid") == null ? currentRecorder.get("cGUID") : currentRecorder.get("cguid"));
    			updateParams.add(sLineGuids[k]);

    			dbSvr.update(updateDQuanStr, updateParams.toArray());

    			/**
    			 * 超数控制
    			 */
    			if ("n".equals(cCanBeOverQty)) {
    			    // Checks every source line linked to this target line, not only the current
    			    // one, for a total above its quantity.
    			    Map errorRec = dbSvr.getOneRecorder("select 1 as exception from " + cSLineTable + " where abs(" + cSTotalField[0] + ") > abs(" + cSQuanField + ")"
    			            + " and exists (select 1 from CO_RelationDetail "
    			            + "where CO_RelationDetail.cSLineID = " + cSLineTable + ".cguid "
    			            + "and cDLineID=?)",
    			            new Object[] {currentRecorder.get("cguid") == null ? currentRecorder.get("cGUID") : currentRecorder.get("cguid") });
    			    if (errorRec != null && !errorRec.isEmpty()) {
    			        throw  new CodeException("purinvoice.canbeOverQtyEx", new String[0]);
    			    }
    			}

                updateTimeStamp(cSLineTable, sLineGuids[k], dbSvr);
                updateTimeStamp(cSMainTable, sMainGuids[k], dbSvr);
    		}
    		// The old detail rows are deleted only now, because the update above reads their
    		// stored amounts through its subqueries.
    		dbSvr.update("delete from CO_RelationDetail  where cDLineID =? and cCreateType = ?", new Object[] {
			        currentRecorder.get("cguid") == null ? currentRecorder.get("cGUID") : currentRecorder.get("cguid"), dataMsgBus.getValue("createType") });

    		// 插入更新后的关联数据
    		for (int k = 0; k < sLineGuids.length; k++) {
                // The source quantity is not changed by the update, so the sign found here matches
                // the one used for the totals.
                String operaRevrese = getSrcOpera(cSLineTable, cSQuanField, sLineGuids[k], dbSvr);

                String allTotal = "";
                for (int i = 0; i < cDQuanField.length; i++) {
                    allTotal += doubletoString(((Map) quanMap.get(cDQuanField[i])).get(sLineGuids[k]), operaRevrese, operBySource);
                    if (i != cDQuanField.length - 1) {
                        allTotal += ";";
                    }
                }
                String insertSQl = "insert into CO_RelationDetail values(?,?,?,?,?,?,?,?)";
                dbSvr.update(insertSQl, new Object[] {
                	SimpleKey.getInstance().genKey(), sLineGuids[k], allTotal
                	, currentRecorder.get("cguid") == null ? currentRecorder.get("cGUID") : currentRecorder.get("cguid")
                	, dataMsgBus.getValue("createType"), sMainGuids[k], currentRecorder.get("cMatGUID"), dataMsgBus.getValue("cGUID") });
    		}
    	}
    }

    /**
     * Reverses relation amounts on source totals and removes the detail rows. With type 1 it acts
     * on the whole target document (rs is not used); with type 0 it acts on the lines in rs only.
     */
    private void deleteRelation(AbstractForm form, DataMsgBus dataMsgBus,
                                DbSvr dbSvr, List<Map> rs, int type) {
        String relationsql = "select * from  CO_Relation where exists "
                + "(select 1 from CO_RelationDetail "
                + "where CO_RelationDetail.cCreateType = CO_Relation.cCreateType "
                + "and cDMainID=?)";
        List<Map> relationList = dbSvr.getListResult(relationsql,
                new Object[]{dataMsgBus.getValue("cGUID")});

        // If the document has no detail rows at all, there is nothing to reverse.
        if (relationList.isEmpty()) return;
        List<Map> relationList2 = null;

        // For type 0 the configuration comes from the first line's own detail rows, so rs must be
        // non-empty and its entries need a "cguid" key, as the rows built in doAfterBillSubmit
        // have.
        if(type == 0){
        	relationsql = "select * from  CO_Relation where exists "
                        + "(select 1 from CO_RelationDetail "
                        + "where CO_RelationDetail.cCreateType = CO_Relation.cCreateType "
                        + "and cdlineid=?)";
        	relationList2 = dbSvr.getListResult(relationsql,
                    new Object[]{rs.get(0).get("cguid")});

        	if (relationList2.isEmpty()) return;
        }else{
        	relationList2 = relationList;
        }

        Map relationRecorder = relationList2.get(0);
        String cTypeNote = (String) relationRecorder.get("cTypeNote"); //分录所属行类型
        String cSLineTable = (String) relationRecorder.get("cSLineTable");
        String cSMainTable = (String) relationRecorder.get("cSMainTable");
        String[] cSTotalField = ((String) relationRecorder.get("cSTotalField")).split(";");  //源单上汇总数量字段名,多个用;号隔开
        String[] cDQuanField = ((String) relationRecorder.get("cDQuanField")).split(";");  //目标单上的数量字段名
        String cCreateType = (String) relationRecorder.get("cCreateType");

        if(type == 1){
        	// 取与删除行匹配的行
			List<Object> deleteParams = new ArrayList<Object>();
			String deletesql = "update " + cSLineTable + " set ";
			for (int i = 0; i < cSTotalField.length; i++) {
			    // 源单关联的金额减去删除单据对应金额
			    deletesql += cSTotalField[i] + "=(" + cSTotalField[i]
			            + "-isnull((select sum(cast(kk.iExeValue as numeric(21,9))) "
			            + " from (select " + "dbo.f_getRelationValue(iExeValue,"
			            + i + ") as  iExeValue " + "from CO_RelationDetail  where CO_RelationDetail.cSLineID = "
			            + cSLineTable + ".cguid  and cCreateType='"
			            + cCreateType + "' and cDMainID = ? ) kk),0)) ";
			    // One document parameter is added per field for the subqueries, then one for the
			    // WHERE clause, in placeholder order.
			    deleteParams.add(dataMsgBus.getValue("cGUID"));
			    if (i != cSTotalField.length - 1)
			        deletesql += ",";
			}
			deletesql += " where exists (select 1 from  CO_RelationDetail "
			        + "where CO_RelationDetail.cSLineID = " + cSLineTable
			        + ".cguid and CO_RelationDetail.cDMainID =?)";
			deleteParams.add(dataMsgBus.getValue("cGUID"));
			dbSvr.update(deletesql, deleteParams.toArray());

			//更新时间戳
			String cSLineTableSql = "update  "+ cSLineTable +" set ctimestamp='"+ SimpleKey.getInstance().genKey()+"' where cguid in (select cslineid from co_relationdetail where cdmainid = ?)";
			String cSMainTableSql = "update  "+ cSMainTable +" set ctimestamp='"+ SimpleKey.getInstance().genKey()+"' where cguid in (select csmainid from co_relationdetail where cdmainid = ?)";
			dbSvr.update(cSLineTableSql,new Object[]{dataMsgBus.getValue("cGUID")});
			dbSvr.update(cSMainTableSql,new Object[]{dataMsgBus.getValue("cGUID")});

			dbSvr.update("delete from CO_RelationDetail  where cDMainID =? "
			        + "and cCreateType = ?", new Object[] {
			        dataMsgBus.getValue("cGUID"), cCreateType });
		}else{
			//获取目标分录.源分录.源主表
			for (Map currentRecorder : rs) {

			    //查询目标单据删除之前的源数据
			    String sql = "select cSLineID,cSMainID from CO_RelationDetail a,"
			            + cSLineTable + " b  " // 获取记录对应的源单信息
			            + "where a.cSLineID = b.cguid and cDLineID=?";
			    // The join to the source line table keeps only detail rows whose source line still
			    // exists.
			    List lineGuidList = dbSvr.getListResult(sql, new Object[] { currentRecorder
			            .get("cguid") == null ? currentRecorder.get("cGUID") : currentRecorder.get("cguid") });

			    String[] sLineGuids = new String[lineGuidList.size()];
			    String[] sMainGuids = new String[lineGuidList.size()];
			    for (int i = 0; i < lineGuidList.size(); i++) {
			        sLineGuids[i] = ((Map) lineGuidList.get(i)).get("cSLineID").toString();
			        sMainGuids[i] = ((Map) lineGuidList.get(i)).get("cSMainID").toString();
			    }
			    List<Object> deleteParams = new ArrayList<Object>();
			    String deletesql = "update " + cSLineTable + " set ";

			    // Per removed line, subtracts part i of the amount stored for that line against
			    // each source, or 0 if there is none.
			    for (int i = 0; i < cSTotalField.length; i++) {
			        // 源单关联的金额减去删除单据对应金额
			        deletesql += cSTotalField[i] + "=(" + cSTotalField[i]
			                + "-isnull((select "
			                + "dbo.f_getRelationValue(max(iExeValue),"
			                + i
			                + ") as  iExeValue "
			                + "from CO_RelationDetail  where CO_RelationDetail.cSLineID = "
			                + cSLineTable
			                + ".cguid  and cCreateType='"
			                + cCreateType
			                + "' and cDLineID = ?),0)) ";
			        deleteParams.add((String) (currentRecorder.get("cguid") == null ? currentRecorder
			                        .get("cGUID")
			                        : currentRecorder.get("cguid")));
			        if (i != cSTotalField.length - 1)
			            deletesql += ",";
			    }
			    deletesql += " where exists (select 1 from  CO_RelationDetail "
			            + "where CO_RelationDetail.cSLineID = "
			            + cSLineTable
			            + ".cguid and CO_RelationDetail.cDLineID =?)";
			    deleteParams.add(currentRecorder.get("cguid") == null ? currentRecorder
			            .get("cGUID")
			            : currentRecorder.get("cguid"));
			    dbSvr.update(deletesql, deleteParams.toArray());

			    // Each source line and head touched by this line gets a new timestamp.
			    for (int i = 0; i < sLineGuids.length; i++) {
			        updateTimeStamp(cSLineTable, sLineGuids[i], dbSvr);
			        updateTimeStamp(cSMainTable, sMainGuids[i], dbSvr);
			    }
			}

			// Detail rows are deleted in a second pass, after every line's totals have been
			// reversed.
			for (Map currentRecorder : rs) {
				//删除关联信息
				   String insertSQl = "delete from CO_RelationDetail  where cDLineID =? "
				                        + "and cCreateType = ?";
				dbSvr.update(insertSQl, new Object[] {
						currentRecorder.get("cguid") == null ? currentRecorder.get("cGUID") : currentRecorder.get("cguid")
					  , cCreateType });
			}
		}

    }

	/**
	 * The SQL maps a zero quantity to 1 and any other quantity to its sign. A quantity of -5 gives
	 * -1 and so "-"; 0 or 5 give "+".
	 */
	private String getSrcOpera(String tableName, String quanFName, String sLineGuid, DbSvr dbSvr) { //获取源记录数量 正负号，正负需要反写
		String sysFieldOapera = "cast((case when "+quanFName+"=0 then 1 else "+quanFName+"/abs("+quanFName+") end) as int)";
		String srcSysFieldSQL ="select "+sysFieldOapera+" as oper from "+tableName+" where cguid=?";
		Map sysFields = dbSvr.getOneRecorder(srcSysFieldSQL, new Object[]{sLineGuid});
		boolean oper = "-1".equals(sysFields.get("oper").toString());
		return (oper?"-":"+");
	}

    /**
     * Renders an amount as a plain decimal string for SQL text and stored values. Null or empty
     * input gives "0".
     */
    private Object doubletoString(Object quan, String operaRevrese, String operBySource) {
        Object qq = null;

        if (quan == null || "".equals(quan))
            return "0";
        qq = new Double(quan.toString());

        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMaximumFractionDigits(9);
        // US format with up to nine decimals. Grouping commas are removed so the text is a valid
        // number: 1234.5 becomes "1234.5".
        String s = nf.format(qq).replaceAll(",", "");
        // When operBySource is "n", the value keeps its own sign; otherwise its sign is forced to
        // match the source, so 1234.5 with "-" becomes "-1234.5".
        if ("n".equalsIgnoreCase(operBySource)) return s;
        if ("+".equals(operaRevrese) && s.startsWith("-")) {
            s = s.replaceFirst("-", "");
        }

        if ("-".equals(operaRevrese) && !s.startsWith("-"))
            s= "-" + s;
        return s;
    }

	@Override
	public CodeException onCodeException(AbstractForm abstractForm,
			DataMsgBus dataMsgBus, CodeException codeException_p) {

		return codeException_p;
	}

	@Override
	public void setValue(String codeKey, String value) {

	}

	/**
	 * Method   doFormat
	 * @param   value, key
	 * 金额格式化
	 */
	public static BigDecimal doFormat(BigDecimal value, String key){
		// Minimum and maximum fraction digits both come from the preference named by key, so the
		// result always has exactly that many decimals. Grouping is turned off so the text parses
		// back into a BigDecimal. With two digits, 33.3333333 becomes 33.33.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);
		nf.setMinimumFractionDigits(Integer.parseInt(Prefer.get(key)));
		nf.setMaximumFractionDigits(Integer.parseInt(Prefer.get(key)));
		BigDecimal bd = new BigDecimal(nf.format(value));
		return bd;

	}

	@Override
	public void doBeforeBillSubmit(AbstractForm arg0, DataMsgBus arg1) {

	}

	@Override
	public void setBillObject(Bill bill) {

	}
}
