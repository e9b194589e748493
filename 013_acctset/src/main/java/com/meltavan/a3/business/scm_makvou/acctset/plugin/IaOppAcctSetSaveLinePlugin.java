/*
 * Saves the rows of a grid into the IA_OppositeAccount table on submit, then pushes generated keys
 * and timestamps back into the grid cells. doSubmitAction reads the rows from the message bus
 * under the configured grid key and hands them to saveData. saveData runs the
 * business-type/material check, rejects duplicate condition combinations within the grid, then
 * looks each row up in the database to choose between insert and update. Each write queues a cell
 * update in a shared script buffer, which doSubmitAction sends as one command before the tip
 * message. setValue can rename the grid key before any submit.
 */
package com.meltavan.a3.business.scm_makvou.acctset.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class IaOppAcctSetSaveLinePlugin extends SqlPlugin implements SubmitListener{

	/**
	 * Serves both as the key for reading rows from the bus and as the element id in the generated
	 * script; setValue may replace it.
	 */
	private String grid = "grid";
	
	/**
	 * Row being processed by saveData; updateOppAcct takes its WHERE key from this field, so it
	 * must point at the same row that is passed in.
	 */
	private Map map;
	
	private JsCommand jc;
	/**
	 * Collects one setCellValue statement per written cell during a submit; it stays empty when
	 * nothing is written, so no command is sent.
	 */
	private StringBuffer jsBuff;
	/**
	 * Message shown after a submit; saveData overwrites it when the material check stops the save.
	 */
	private String returnTipStr;
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// Per-submit state is reset first, so script or tip text from an earlier submit on this
		// instance is not resent.
		jc = new JsCommand();
		jsBuff = new StringBuffer();
		returnTipStr = "保存成功！";
		
		List<Map> list = bus.getList(grid);
		
		try {
			if(list == null || list.isEmpty()){
				throw new CodeException("business_a3scm_makVou_acctSet.hasNoData", new String[]{"对方科目"});
			}
			
			saveData(list, form, bus);
			if(jsBuff.length() > 0){
				jc.addCommandSentence(jsBuff.toString());
				form.sendCommand(jc);
			}
			
			// The tip is sent even when saveData returned early on the material check, which is
			// how that message reaches the user.
			form.sendMessage(returnTipStr);
			
		} catch (Exception e) {
			// CodeException reaches the caller as is. Any other exception is printed and rethrown,
			// so neither the script nor the tip is sent.
			if(e instanceof CodeException){
				throw (CodeException)e;
			}
			
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * Returns the 1-based position of the first row whose business type is one of the two listed
	 * codes, that has a material, and whose material has iEntrust 0 in CM_Material; returns 0 when
	 * no row fails. For example, if only the third row fails, 3 is returned and goes into the tip
	 * text.
	 */
	private int businessAndMatValidate(List<Map> list) {
		int i = 0;
		for(Map map : list) {
			i += 1;
			
			String cBusTypeGUID = map.get("cBusTypeGUID")!=null?map.get("cBusTypeGUID").toString():"";
			// Rows with any other business type, or without a material, are not looked up.
			if(cBusTypeGUID.equals("30031") || cBusTypeGUID.equals("01002")) {
				if(map.get("cMatGUID")!=null) {
					String cMatGUID = map.get("cMatGUID").toString();
					
					int iEntrust = getDbService().getNumberResult("select iEntrust from CM_Material where cGUID=?", new Object[]{cMatGUID}).intValue();
					if(iEntrust==0) {
						return i;
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Walks the list twice: the first pass only checks for duplicates, so no row is written when
	 * any two rows clash; the second pass writes row by row.
	 */
	private void saveData(List<Map> list, AbstractForm form, DataMsgBus bus) {
		String cBusTypeGUID = "";
		String cDeptGUID = "";
		String cMatGUID = "";
		String cMatClassGUID = "";
		String cItemClassGUID = "";
		String cItemGUID = "";
		String cOppAccountGUID = "";
		String cTimeStamp = "";
		String cGUID = "";
		String GRID_ROWID = "";
		String GRID_COLUMNNUM = "";
		
		
		// On failure nothing is saved and no exception is raised; the method returns with the tip
		// replaced.
		int row1 = businessAndMatValidate(list);
		if(row1!=0) {
			this.returnTipStr = "第" + row1 + "行设置，当选择受托代销业务时，物品应为受托代销物品，请重新录入！";
			return;
		}
		
		// Template query for an existing record; it is cloned per row below, so each row's clauses
		// start from the bare template.
		SqlInfo sqlInfo = createSqlWithId("business_a3scm_makVou_oppAcctSet.getOriOppAcctData");
		
		int size = list.size();
		
		// 判断grid中或视图层是否有同样条件的数据！
		Set<String> acctCollection = new HashSet<String>();
		// Maps each row's GRID_COLUMNNUM to the timestamp the grid holds for it; the second pass
		// searches its values when a row clashes with a different record.
		Map<String, String> map1 = new HashMap<String, String>();
		String acctVal = "";
		for(int i = 0; i < size; i++){
			map = list.get(i);
			
			cMatGUID = map.get("cMatGUID") == null ? "" : map.get("cMatGUID").toString();
			cMatClassGUID = map.get("cMatClassGUID") == null ? "" : map.get("cMatClassGUID").toString();
			cBusTypeGUID = map.get("cBusTypeGUID") == null ? "" : map.get("cBusTypeGUID").toString();
			cDeptGUID = map.get("cDeptGUID") == null ? "" : map.get("cDeptGUID").toString();
			cItemClassGUID = map.get("cItemClassGUID") == null ? "" : map.get("cItemClassGUID").toString();
			cItemGUID = map.get("cItemGUID") == null ? "" : map.get("cItemGUID").toString();
			cOppAccountGUID = map.get("cOppAccountGUID") == null ? "" : map.get("cOppAccountGUID").toString();
			cTimeStamp = map.get("cTimeStamp") == null ? "" : map.get("cTimeStamp").toString();
			GRID_COLUMNNUM = map.get("GRID_COLUMNNUM") == null ? "" : map.get("GRID_COLUMNNUM").toString();
			
			// With a material the class is left out of the key, so rows M1/C1 and M1/C2 with equal
			// other fields give the same key and count as duplicates.
			if(cMatGUID != null && !"".equals(cMatGUID)) {
				acctVal = cMatGUID+cBusTypeGUID+cDeptGUID+cItemClassGUID+cItemGUID; // 有物品时不比较物品分类
			}else{
				acctVal = cMatGUID+cMatClassGUID+cBusTypeGUID+cDeptGUID+cItemClassGUID+cItemGUID;
			}
			
			// An all-empty key is never counted, so several blank rows pass; Set.add returning
			// false means an earlier row had the same key.
			if(!"".equalsIgnoreCase(acctVal) && !acctCollection.add(acctVal)){
				throw new CodeException("business_a3scm_makVou_acctSet.dupAcctData", new String[]{GRID_COLUMNNUM});
			}else{
				map1.put(GRID_COLUMNNUM, cTimeStamp);
			}
		}
		
		for (int i = 0; i < size; i++) {
			map = list.get(i);

			cMatGUID = map.get("cMatGUID") == null ? "" : map.get("cMatGUID").toString();
			cMatClassGUID = map.get("cMatClassGUID") == null ? "" : map.get("cMatClassGUID").toString();
			cBusTypeGUID = map.get("cBusTypeGUID") == null ? "" : map.get("cBusTypeGUID").toString();
			cDeptGUID = map.get("cDeptGUID") == null ? "" : map.get("cDeptGUID").toString();
			cItemClassGUID = map.get("cItemClassGUID") == null ? "" : map.get("cItemClassGUID").toString();
			cItemGUID = map.get("cItemGUID") == null ? "" : map.get("cItemGUID").toString();
			cOppAccountGUID = map.get("cOppAccountGUID") == null ? "" : map.get("cOppAccountGUID").toString();
			cTimeStamp = map.get("cTimeStamp") == null ? "" : map.get("cTimeStamp").toString();
			
			cGUID = map.get("cGUID") == null ? "" : map.get("cGUID").toString();
			GRID_COLUMNNUM = map.get("GRID_COLUMNNUM") == null ? "" : map.get("GRID_COLUMNNUM").toString();
			GRID_ROWID = map.get("GRID_ROWID") == null ? "" : map.get("GRID_ROWID").toString();
			
			// Rows with every condition field and the opposite account empty are skipped, so blank
			// grid lines can be submitted; cGUID and cTimeStamp are not checked here.
			if("".equalsIgnoreCase(cMatGUID) && "".equalsIgnoreCase(cMatClassGUID) && "".equalsIgnoreCase(cBusTypeGUID) 
					&& "".equalsIgnoreCase(cDeptGUID) && "".equalsIgnoreCase(cItemClassGUID) && "".equalsIgnoreCase(cItemGUID)
					&& "".equalsIgnoreCase(cOppAccountGUID)){
				continue;
			}
			
			// 物品分类以数据库中物品所属分类为准
			if(!"".equalsIgnoreCase(cMatGUID)) {
				// The class stored for the material replaces the grid's value in the row map too,
				// so the lookup below and the written record both use it.
				String matClassGUIDFromDB = getDbService().queryForString("business_a3scm_makVou_acctSet.getMatClassWithMat", new Object[]{cMatGUID});
				if(matClassGUIDFromDB == null) {
					String cMatName = map.get("cMatName") == null ? "" : map.get("cMatName").toString();
					throw new CodeException("business_a3scm_makVou_acctSet.noMatClass", new String[]{GRID_COLUMNNUM,cMatName});
				}else if(!cMatClassGUID.equalsIgnoreCase(matClassGUIDFromDB)){
					cMatClassGUID = matClassGUIDFromDB;
					map.put("cMatClassGUID", matClassGUIDFromDB);// 重新赋值
				}
			}
			
			// The opposite account is required for every non-blank row.
			if("".equalsIgnoreCase(cOppAccountGUID)){
				throw new CodeException("business_a3scm_makVou_acctSet.nullOppEstAcctID", new String[]{GRID_COLUMNNUM});
			}
			
			StringBuffer sb = new StringBuffer();
			List<Object> params = new ArrayList<Object>();
			// Each of the six fields adds either an equality test with a bound parameter or a test
			// for empty or null, so the query matches only the exact combination and params stays
			// in step with the ? markers.
			SqlInfo sqlInfoClone = sqlInfo.clone();
			
			if(!"".equalsIgnoreCase(cMatGUID)){
				sb.append(" and cMatGUID=? ");
				params.add(cMatGUID);
			}else{
				sb.append(" and (cMatGUID='' or cMatGUID is null) ");
			}
			
			if(!"".equalsIgnoreCase(cMatClassGUID)){
				sb.append(" and cMatClassGUID=? ");
				params.add(cMatClassGUID);
			}else{
				sb.append(" and (cMatClassGUID='' or cMatClassGUID is null) ");
			}
			
			if(!"".equalsIgnoreCase(cBusTypeGUID)) {
				sb.append(" and cBusTypeGUID=? ");
				params.add(cBusTypeGUID);
			}else{
				sb.append(" and (cBusTypeGUID='' or cBusTypeGUID is null) ");
			}
			
			if(!"".equalsIgnoreCase(cDeptGUID)){
				sb.append(" and cDeptGUID=? ");
				params.add(cDeptGUID);
			}else{
				sb.append(" and (cDeptGUID='' or cDeptGUID is null) ");
			}
			
			if(!"".equalsIgnoreCase(cItemClassGUID)){
				sb.append(" and cItemClassGUID=? ");
				params.add(cItemClassGUID);
			}else{
				sb.append(" and (cItemClassGUID='' or cItemClassGUID is null) ");
			}
			
			if(!"".equalsIgnoreCase(cItemGUID)){
				sb.append(" and cItemGUID=? ");
				params.add(cItemGUID);
			}else{
				sb.append(" and (cItemGUID='' or cItemGUID is null) ");
			}
			
			sqlInfoClone.addClause(sb.toString());
				
			// Id of an existing record with the same combination, or null/empty when there is
			// none.
			String acctDbGuid = getDbService().getStringResult(sqlInfoClone.getRawSql(), params.toArray());
			if(acctDbGuid != null && !"".equalsIgnoreCase(acctDbGuid)){ // 走update逻辑
				// The match is the row's own record. If the row carries a timestamp, the stored
				// one must still equal it; otherwise the record was changed or removed since the
				// grid loaded it.
				if(acctDbGuid.equalsIgnoreCase(cGUID)){
					if(!StringUtils.isBlank(cTimeStamp)){
						// 快照
						String hasTS = getDbService().queryForString("business_a3scm_makVou_oppAcctSet.checkTimeStamp", new Object[]{cGUID});
						if(hasTS == null || !hasTS.equalsIgnoreCase(cTimeStamp)){
							throw new CodeException("business_a3scm_makVou_acctSet.delTimeStamp", new String[]{});
						}
					}
					// A fresh timestamp from System.nanoTime is written and sent back to the grid,
					// so the next save of this row passes the check above.
					cTimeStamp = String.valueOf(System.nanoTime());
					map.put("cTimeStamp", cTimeStamp);
					updateOppAcct(map);
					appendJs(GRID_ROWID, "cTimeStamp", cTimeStamp);
				}else if(!"".equalsIgnoreCase(cGUID) && ( StringUtils.isBlank(cTimeStamp) || map1.containsValue(getDbService().queryForString("business_a3scm_makVou_oppAcctSet.checkTimeStamp", new Object[]{acctDbGuid}))) ) {
					cTimeStamp = String.valueOf(System.nanoTime());
					map.put("cTimeStamp", cTimeStamp);
					updateOppAcct(map);
					appendJs(GRID_ROWID, "cTimeStamp", cTimeStamp);
				}else{
					throw new CodeException("business_a3scm_makVou_acctSet.dupAcctData", new String[]{GRID_COLUMNNUM});
				}
			}else if("".equalsIgnoreCase(cGUID)){ // 走insert逻辑
				cGUID = SimpleKey.getInstance().genKey();
				cTimeStamp = String.valueOf(System.nanoTime());
				map.put("cGUID", cGUID);
				map.put("cTimeStamp", cTimeStamp);
				insertOppAcct(map);
				appendJs(GRID_ROWID, "cGUID", cGUID);
				appendJs(GRID_ROWID, "cTimeStamp", cTimeStamp);
			}else{ // 走update逻辑
				cTimeStamp = String.valueOf(System.nanoTime());
				map.put("cTimeStamp", cTimeStamp);
				updateOppAcct(map);
				appendJs(GRID_ROWID, "cTimeStamp", cTimeStamp);
			}
				
		}
		
		
	}
	
	/**
	 * Writes all nine columns from the row map, including the key generated in saveData.
	 */
	private void insertOppAcct(Map map){
	    Object[] dataValue = new Object[]{
	    		map.get("cGUID"), map.get("cMatGUID"), map.get("cMatClassGUID"), 
	    		map.get("cBusTypeGUID"), map.get("cDeptGUID"), map.get("cItemClassGUID"),
	    		map.get("cItemGUID"), map.get("cOppAccountGUID"), map.get("cTimeStamp")
	    };
	    
	    Crud crud = new Crud("IA_OppositeAccount");
	    crud.define("cGUID;cMatGUID;cMatClassGUID;cBusTypeGUID;cDeptGUID;cItemClassGUID;cItemGUID;cOppAccountGUID;cTimeStamp", dataValue);
	    Eso eso = crud.getInsertEso();
	    getDbService().execute(eso);
	}
	
	/**
	 * Updates the eight non-key columns from the given map.
	 */
	private void updateOppAcct(Map map){
		Object[] dataValue = new Object[]{
				map.get("cMatGUID"), map.get("cMatClassGUID"), map.get("cBusTypeGUID"), 
				map.get("cDeptGUID"), map.get("cItemClassGUID"), map.get("cItemGUID"), 
				map.get("cOppAccountGUID"),map.get("cTimeStamp")
		};
		
		// The key is read from the field map, not the parameter; saveData passes that same field,
		// so both refer to one row.
		Object[] condition = new Object[]{
			this.map.get("cGUID")	
		};
		
		Crud crud = new Crud("IA_OppositeAccount");
		crud.define("cMatGUID;cMatClassGUID;cBusTypeGUID;cDeptGUID;cItemClassGUID;cItemGUID;cOppAccountGUID;cTimeStamp", dataValue);
		crud.defineCondition("cGUID", condition);
		Eso eso = crud.getUpdateEso();
		getDbService().execute(eso);
	}
	
	/**
	 * Emits, for example, $('grid').setCellValue(3,'cTimeStamp','...'); with field and value
	 * escaped for a JavaScript string literal.
	 */
	private void appendJs(String GRID_ROWID,String field, String value) {
		jsBuff.append(" $('").append(grid).append("').setCellValue(");
		jsBuff.append(toJsRowId(GRID_ROWID)).append(",'").append(StringEscapeUtils.escapeJavaScript(field)).append("','");
		jsBuff.append(StringEscapeUtils.escapeJavaScript(value)).append("');");
	}
	
	/**
	 * Numeric ids go in bare, so "3" becomes 3; anything else is escaped and quoted, so r-1
	 * becomes 'r-1'.
	 */
	private String toJsRowId(String rowId) {
		if(StringUtils.isNumeric(rowId)){
			return rowId;
		}
		return "'" + StringEscapeUtils.escapeJavaScript(rowId) + "'";
	}
	
	/**
	 * Accepts only the "grid" setting, matched case-insensitively; a blank id is ignored and any
	 * other value is trimmed.
	 */
	@Override
	public void setValue(String var, String viewId) {
		if(StringUtils.isBlank(viewId)){
			return;
		}
		viewId = viewId.trim();
		
		if("grid".equalsIgnoreCase(var)){
			grid = viewId;
		}
    }

}
