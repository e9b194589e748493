/*
 * Fills a settlement grid row from a material code. setValue collects the query id, the
 * autocomplete SQL or its id, and related columns. getAcSql gives the autocomplete SQL.
 * getSingleReferContent queries sqlId with the typed value and copies every column of the first
 * match into same-named cells, forcing tax rate to 0 for note type "0". It then sets quantity
 * precision and unit and batch editability. When nothing matches, it blanks the configured related
 * columns instead.
 */
package com.meltavan.a3.business.scmcssettle.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.List;
import java.util.Map;

public class CsSettleMatRef extends MultipleGridReferGetter {

	private String sqlId;
	private String vagSqlId;
	private String sql;
    private String[] relaCols;
    /**
     * Inputs longer than this many characters are rejected before any query runs.
     */
    private final static int INPUTCODE_LENGTH=50;
    
	public void setValue(String tag, String val) {
		// Blank values are ignored, so they never reset a value set earlier; others are trimmed.
		if (StringUtil.isBlank(val))
			return;
		val=val.trim();
		if("sqlid".equalsIgnoreCase(tag)){
			sqlId=val;
		}else if("sql".equalsIgnoreCase(tag)){
			sql=val;
		}else if("vagsqlid".equalsIgnoreCase(tag)){
			vagSqlId=val;
	    } else if ("relaCols".equalsIgnoreCase(tag)) {
	        String tempCols = val;
	        tempCols = tempCols.replaceAll(";", ",");
	        relaCols = tempCols.split(",");
	    }
	}

	public String getAcSql(DataMsgBus bus) {
		// A configured vagSqlId takes precedence over the literal sql.
		if (StringUtil.isBlank(vagSqlId)) {
			return sql;
		} 
        else {
			return SqlInfo.createWithId(vagSqlId).getSql();
		}
	}

	public String getSingleReferContent(GridCommand grid, DataMsgBus bus, String row, String val) {
		// Returns null rather than script for null or over-long input.
		if (val==null||val.length()>INPUTCODE_LENGTH)
            return null;
        // The typed value is bound as the query's only positional parameter.
        List mat = DbSvr.getDbService(null).queryForList(sqlId, new Object[] { val });
         if (mat == null || mat.isEmpty()) {
         }else{
             Map matHashtable = (Map) mat.get(0);
             for (Object key : matHashtable.keySet()) {
                 // iNoteType is compared as the string "0", so the rate is replaced with 0 before
                 // its cell is written.
                 if("iTaxRate".equals(key.toString())&& 
                 		"0".equals(bus.getString("iNoteType"))){
                	 matHashtable.put(key, 0);
                 }                
                 grid.setCellValue(row, key.toString(),  matHashtable.get(key)==null ? "" : matHashtable.get(key).toString() );
             }
    		// Both quantity columns take the material's precision, "0" when absent.
    		grid.setCellAccuracy(row, "iQTY", 
        			matHashtable.get("iPrecision")==null ? "0" : matHashtable.get("iPrecision").toString());
    		grid.setCellAccuracy(row, "iUnitQTY",   
        			matHashtable.get("iPrecision")==null ? "0" : matHashtable.get("iPrecision").toString()); 
		
        	 // Unlike the batch refer, only cUnitGUID editability follows the sub-unit flag here.
        	 String iSubUnit= matHashtable.get("iSubUnit")==null ? "0"  : matHashtable.get("iSubUnit").toString(); 
        	 if("0".equals(iSubUnit)){
        		 grid.setCellEditable(row, "cUnitGUID", false); 
        	 }else{
        		 grid.setCellEditable(row, "cUnitGUID", true);
        	 } 
        	 String batchFlag = matHashtable.get("iBatchFlag")==null ? "0"  : matHashtable.get("iBatchFlag").toString(); 
        	 // Without batch control, the batch cell is locked and cleared.
        	 if("0".equals(batchFlag)){
        		 grid.setCellEditable(row, "cBatchGUID", false); 
        		 grid.setCellValue(row, "cBatchGUID", ""); 
        	 }else{
        		 grid.setCellEditable(row, "cBatchGUID", true); 
        	 }     
         }
         
        // With no match, each configured related column is blanked, skipping empty names, so cells
        // from an earlier pick don't stay.
        if (mat == null || mat.isEmpty()) {
            if (this.relaCols != null && this.relaCols.length > 0) {
                for (String rc : relaCols) {
                    rc = rc.trim();
                    if (rc == null || "".equalsIgnoreCase(rc))
                        continue;
                    grid.setCellValue(row, rc, "");
                }
            }
        }
        return grid.getScriptContent();
	}
}
