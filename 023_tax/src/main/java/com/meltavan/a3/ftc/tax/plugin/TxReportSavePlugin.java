/*
 * Saves an edited tax report sheet and its settings inside one transaction. doSave copies request
 * parameters onto the DataMsgBus and stamps the user and dates. It looks up an existing report
 * record and stops if that record is audited. It then turns the sheet into cell and formula rows
 * and builds a report record, so the bus is the shared state every helper reads from and writes
 * to. Next it runs mounted before-hooks, replaces the stored cells and formulas, writes the
 * template and report rows, and rewrites the cell history. Mounted after-listeners run last.
 * Tables, field lists and SQL come from setValue and must be configured before the first save.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.a6.ftc.tr.util.DbUtil;
import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SQLTypeMapping;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.db.TableInfo;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.re.Cell;
import com.meltavan.u3.finance.re.FormulaUnit;
import com.meltavan.u3.finance.re.Report;
import com.meltavan.u3.finance.re.util.ReportUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.BadSqlGrammarException;

/** 
 * <p>报表保存类</p>
 */
public class TxReportSavePlugin extends AbstractTransactionPlugin implements ExtendPoint {
    /**
     * Hooks added by mountPlugin, in mount order; both lists stay null until something is mounted.
     */
    protected List<IBeforeAction> beforesave=null;
    protected List<SubmitListener> aftersave=null;
    /**
     * Template row settings: the table, the bus keys written on insert, the keys written on
     * update, and the keys that form the update condition.
     */
    private String templateTable;
    private String[] templateInsFields;
    private String[] templateUpdFields;
    private String[] templateKeyFields;
    /**
     * Cell and formula tables with the row-map keys that become their columns for batch inserts.
     */
    private String cellTable;
    private String[] cellFields;
    private String formulaTable;
    private String[] formulaFields;
    /**
     * Delete and match statements are evaluated against the bus at save time; matchSql must return
     * at most the one record whose bChecked and cGUID are read.
     */
    private SqlInfo deleteCellSql;
    private SqlInfo deleteFormulaSql;
    private SqlInfo matchSql;
    /**
     * Settings for the report record, built from the reportvalue map rather than from the bus
     * itself.
     */
    private String reportTable;
    private String[] reportUpdFields;
    private String[] reportInsFields;
    private String[] reportKeyFields;
    

    public TxReportSavePlugin() {
    }

    /** 
     * @see com.meltavan.platform.db.AbstractTransactionPlugin#doSubmitInTransaction(com.meltavan.platform.view.AbstractForm, com.meltavan.platform.view.DataMsgBus)
     */
    public void doSubmitInTransaction(AbstractForm form, DataMsgBus bus) {
        // getBytes() uses the platform default charset, so the limit counts bytes, not characters:
        // with UTF-8, 27 Chinese characters are 81 bytes and are rejected.
        if(bus.getString("cReportName").getBytes().length > 80){
            throw new CodeException("re.reportname", new String[0]);
        }
        
        try{
            doSave(form, bus);
        }catch (BadSqlGrammarException e) {
            e.printStackTrace();
            throw new BusinessException("登陆超时，保存失败!");
        } catch(BusinessException e){
        	// 业务异常直接抛出
        	throw e;
        } catch(Exception e){
            throw new BusinessException("报表内容设置过多，保存失败！");
        }
    }

    public void doSave(AbstractForm form, DataMsgBus bus) {
        // The order matters: setParams must run first so the dates and periods exist for the log
        // lines in setDateAndUser, and setDateAndUser fixes cGUID, which every later row uses as
        // cReportId.
        setParams(bus);

        setDateAndUser(bus);

        Eso mSql = this.matchSql.getEso(bus);
        // getOneRecorder returns null when nothing matches; in that case cReportGUID is left as it
        // was and the report record is inserted later if it stays null.
        Map rpts = getDbService().getOneRecorder(mSql.getSql(), mSql.getParams());

        if (rpts != null) {
            Number bchecked = (Number)rpts.get("bChecked");
            // An audited report (bChecked = 1) only gets a message on the form and nothing is
            // written; the method returns normally, so the transaction is not rolled back by an
            // exception.
            if ((bchecked != null) && (bchecked.intValue() == 1)) {
                form.sendMessage("报表已审核，不能保存！");
                return;
            }

            // Carrying the matched record's id into cReportGUID makes setReport and
            // createReportDvo update that record instead of inserting a new one.
            bus.send("cReportGUID", rpts.get("cGUID").toString());
        }

        setLabels(bus);

        // Must run after setLabels and before setReport and the DVO builders: it reads the raw
        // cells map and replaces the bus "cells" with a list of row maps, and that list is what
        // createCellDvos and saveHistoryCell expect.
        setCellsAndFormulas(bus);

        setReport(bus);
        
        // 调用保存前的操作
        if(beforesave != null && !beforesave.isEmpty()) {
        	for( IBeforeAction action : beforesave) {
        		// A hook returning false ends the save quietly before any delete or write, so the
        		// stored report stays as it was.
        		if( ! action.doBeforeAction(bus)){
        			return;
        		}
        	}
        }    	
        // 删除以前保存的单元信息和公式信息
        Eso deleteCellEso = deleteCellSql.getEso(bus);
        // Cells and formulas are replaced wholesale: old rows are deleted and every row is
        // inserted again with a fresh GUID, so row ids do not stay the same from one save to the
        // next.
        getDbService().update(deleteCellEso.getSql(), deleteCellEso.getParams());
        
        Eso deleteFormulaEso = deleteFormulaSql.getEso(bus);
        getDbService().update(deleteFormulaEso.getSql(), deleteFormulaEso.getParams());

        Eso maindvo = null;

        // A non-blank cCreator is set by setDateAndUser only when the template had no cGUID, so a
        // new template is inserted and an existing one is updated.
        if (StringUtils.isNotBlank(bus.getString("cCreator")))
            maindvo = insertMainDvo(bus);
        else
            maindvo = updateMainDvo(bus);

        List cellddos = createCellDvos(bus);

        List formulados = createFormulaDvos(bus);
        // Besides building the statement, this writes a generated cGUID into the reportvalue map
        // when the report is new, and saveHistoryCell relies on that id.
        Eso reportes = createReportDvo(bus);
        
        // 保存报表
        if (maindvo != null) {
            getDbService().execute(maindvo);
        }

        if(reportes != null) {
            getDbService().execute(reportes);
        }
        
        // 保存单元数据
        if ((cellddos != null) && (!cellddos.isEmpty())) {
            getDbService().batchExecute(cellddos);
        }

        // 保存公式
        if ((formulados != null) && (!formulados.isEmpty())) {
            getDbService().batchExecute(formulados);
        }
        
        // Runs after createReportDvo, because the history rows are keyed by the report record's
        // cGUID.
        saveHistoryCell(bus);
        
        // Gives after-save listeners the current user id under cCreator, whichever branch was
        // taken above.
        bus.send("cCreator", SecurityService.getUserId());
        
        // 执行后续操作
        if(aftersave != null && !aftersave.isEmpty()) {
        	for( SubmitListener listener : aftersave) {
        		listener.doSubmitAction(form, bus);
        	}
        }
    }

    /**
     * Rewrites the history rows for one report record: it deletes every tx_cellhistory row with
     * its cReportHisId, then inserts one row per cell with a new cGUID. A failed delete is only
     * printed, and the inserts still run. A single params map is reused, so each insert overwrites
     * cGUID, cCellId and cData while cReportHisId stays the same.
     */
    private void saveHistoryCell(DataMsgBus bus) {
        Map report = (Map)bus.getValue("reportvalue");
        
        String[] fields = {"cReportHisId"};
        String cReportHisId = (String)report.get("cGUID");

        Map params = new HashMap();
        params.put("cReportHisId", cReportHisId);
        try {
            DbUtil.delete("tx_cellhistory", fields, params);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        
        String[] definedFileds = {"cGUID","cReportHisId","cCellId","cData"};
        List<Map<String,Object>> cells = (List)bus.getList("cells");
        for(Map<String,Object> cell : cells){
            String cellsGuid = SimpleKey.getInstance().genKey();
            params.put("cGUID", cellsGuid);
            params.put("cCellId", cell.get("cCellId"));
            params.put("cData", cell.get("cData"));
            DbUtil.insert("tx_cellhistory", definedFileds, params);
        }
    }

    /**
     * Builds the report record statement from the reportvalue map. When there is no cGUID, a key
     * is generated and put into the map, and an insert over reportInsFields is returned. Otherwise
     * an update over reportUpdFields is returned, limited by reportKeyFields.
     * SQLTypeMapping.defineParams returns a pair: index 0 holds the values and index 1 holds the
     * matching SQL types. Table metadata errors on insert are printed and rethrown unchecked.
     */
    private Eso createReportDvo(DataMsgBus bus) {
        Map map = (Map)bus.getValue("reportvalue");
        String guid = (String)map.get("cGUID");
        if (guid == null) {
            guid = SimpleKey.getInstance().genKey();
            map.put("cGUID", guid);
            
            Crud crud = new Crud(this.reportTable);
            try {
                TableInfo tableinfo = TableInfo.getTableInfo(this.reportTable, getDbService());
                Object[] params = SQLTypeMapping.defineParams(tableinfo, this.reportInsFields, map);
                
                crud.define(this.reportInsFields, (Object[])params[0], (int[])params[1]);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            
            return crud.getInsertEso();
        }
        else{
            map.put("cGUID", guid);
            
            Crud crud = new Crud(this.reportTable);
            Object[] condparams = SQLTypeMapping.defineParams(TableInfo.getTableInfo(this.reportTable, getDbService()), this.reportKeyFields, map);
            crud.defineCondition(this.reportKeyFields, (Object[])condparams[0], (int[])condparams[1]);
            
            Object[] updparams = SQLTypeMapping.defineParams(TableInfo.getTableInfo(this.reportTable, getDbService()), this.reportUpdFields, map);
            crud.define(this.reportUpdFields, (Object[])updparams[0], (int[])updparams[1]);
            
            return crud.getUpdateEso();
        }
    }

    /**
     * Turns the formula row maps made by setCellsAndFormulas into one insert statement each.
     * batchDefine yields one value/type pair per row, and the type array lines up with
     * formulaFields. With no formulas the list is empty, and doSave skips the batch.
     */
    private List<Eso> createFormulaDvos(DataMsgBus bus) {
        List datalist = new ArrayList();
        List formulas = (List)bus.getValue("formulas");
        if ((formulas != null) && (!formulas.isEmpty())) {
            List list = SQLTypeMapping.batchDefine(this.formulaTable, this.formulaFields, formulas, getDbService());
            
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Object[] values = (Object[])iterator.next();
                Crud crud = new Crud(this.formulaTable);
                crud.define(this.formulaFields, (Object[])values[0], (int[])values[1]);
                datalist.add(crud.getInsertEso(false));
            }            
        }
        return datalist;
    }

    /**
     * Same as createFormulaDvos, but for the cell row maps, cellTable and cellFields; an empty or
     * absent cell list gives an empty list.
     */
    private List<Eso> createCellDvos(DataMsgBus bus) {
        List datalist = new ArrayList();
        List cells = (List)bus.getValue("cells");
        if ((cells != null) && (!cells.isEmpty())) {
            List list = SQLTypeMapping.batchDefine(this.cellTable, this.cellFields, cells, getDbService());

            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Object[] values = (Object[])iterator.next();
                Crud crud = new Crud(this.cellTable);
                crud.define(this.cellFields, (Object[])values[0], (int[])values[1]);
                datalist.add(crud.getInsertEso(false));
            }            
        }
        return datalist;
    }

    /**
     * The insert values are read straight from the bus under the names in templateInsFields, so
     * those keys must have been set by the steps before it.
     */
    private Eso insertMainDvo(DataMsgBus bus) {
        Crud crud = new Crud(this.templateTable);
        Object[] definedparams = SQLTypeMapping.defineParams(this.templateTable, this.templateInsFields, bus, getDbService());

        crud.define(this.templateInsFields, (Object[])definedparams[0], (int[])definedparams[1]);
        return crud.getInsertEso();
    }

    /**
     * Key fields become the WHERE condition and update fields become the SET list, both taken from
     * the bus by name with their column types.
     */
    private Eso updateMainDvo(DataMsgBus bus)
    {
        Crud crud = new Crud(this.templateTable);
        Object[] keyparams = SQLTypeMapping.defineParams(this.templateTable, this.templateKeyFields, bus, getDbService());
        crud.defineCondition(this.templateKeyFields, (Object[])keyparams[0], (int[])keyparams[1]);

        Object[] updparams = SQLTypeMapping.defineParams(this.templateTable, this.templateUpdFields, bus, getDbService());
        crud.define(this.templateUpdFields, (Object[])updparams[0], (int[])updparams[1]);
        return crud.getUpdateEso();
    }

    /**
     * Applies one configuration entry. Blank values are ignored, so a blank entry never clears an
     * earlier setting. Keys up to deleteFormulaSql match case-insensitively, while matchSql and
     * the report keys must match case exactly. The Id and plain forms of the delete keys set the
     * same field, so whichever comes later wins. Field lists are split with CsUtil.splitString.
     */
    public void setValue(String key, String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }

        value = value.trim();

        if ("templateTable".equalsIgnoreCase(key))
            this.templateTable = value;
        else if ("templateInsFields".equalsIgnoreCase(key))
            this.templateInsFields = CsUtil.splitString(value);
        else if ("templateUpdFields".equalsIgnoreCase(key))
            this.templateUpdFields = CsUtil.splitString(value);
        else if ("templateKeyFields".equalsIgnoreCase(key))
            this.templateKeyFields = CsUtil.splitString(value);
        else if ("cellTable".equalsIgnoreCase(key))
            this.cellTable = value;
        else if ("cellFields".equalsIgnoreCase(key))
            this.cellFields = CsUtil.splitString(value);
        else if ("formulaTable".equalsIgnoreCase(key))
            this.formulaTable = value;
        else if ("formulaFields".equalsIgnoreCase(key))
            this.formulaFields = CsUtil.splitString(value);
        else if ("deleteCellSqlId".equalsIgnoreCase(key))
            this.deleteCellSql = createSqlWithId(value);
        else if ("deleteCellSql".equalsIgnoreCase(key))
            this.deleteCellSql = createSql(value);
        else if ("deleteFormulaSqlId".equalsIgnoreCase(key))
            this.deleteFormulaSql = createSqlWithId(value);
        else if ("deleteFormulaSql".equalsIgnoreCase(key))
            this.deleteFormulaSql = createSql(value);
        else if ("matchSql".equals(key))
            this.matchSql = createSql(value);
        else if ("reportUpdFields".equals(key))
            this.reportUpdFields = CsUtil.splitString(value);
        else if ("reportInsFields".equals(key))
            this.reportInsFields = CsUtil.splitString(value);
        else if ("reportTable".equals(key))
            this.reportTable = value;
        else if ("reportKeyFields".equals(key))
    		this.reportKeyFields = CsUtil.splitString(value);
    }

    /**
     * Every entry of the bus "params" map is copied to the top level of the bus, so a params map
     * must be present. In mode "M" the year and periods are turned into first and last dates; in
     * any other mode the two dates are turned back into periods. This way both forms are on the
     * bus for setReport.
     */
    private void setParams(DataMsgBus bus) {
        Map params = (Map)bus.getValue("params");
        Set keys = params.keySet();
        for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
            String key = (String)iter.next();
            bus.send(key, params.get(key));
        }

        // iType is copied from iReportType and stays on the bus under that name.
        bus.send("iType", bus.getValue("iReportType"));

        if ("M".equals(bus.getString("cInquireMode"))) {
            String iRptYear = bus.getString("iRptYear");
            String iStartPeriod = bus.getString("iStartPeriod");
            String iEndPeriod = bus.getString("iEndPeriod");
            String dStartDate = ReportUtil.getPeriodFirstDay(iRptYear, iStartPeriod);
            String dEndDate = ReportUtil.getPeriodLastDay(iRptYear, iEndPeriod);

            bus.send("dStartDate", dStartDate);
            bus.send("dEndDate", dEndDate);
        } else {
            String iRptYear = bus.getString("iRptYear");
            String dStartDate = bus.getString("dStartDate");
            String dEndDate = bus.getString("dEndDate");
            String iStartPeriod = ReportUtil.getPeriodFromDate(dStartDate);
            String iEndPeriod = ReportUtil.getPeriodFromDate(dEndDate);
            bus.send("iRptYear", iRptYear);
            bus.send("iStartPeriod", iStartPeriod);
            bus.send("iEndPeriod", iEndPeriod);
        }
    }

    /**
     * dMendDate is always set to now. A blank cGUID marks a new template: it gets a generated key
     * and the current id as cCreator, and a creation line is logged. An existing one gets cMender
     * instead. Both cases log a save line.
     */
    private void setDateAndUser(DataMsgBus bus) {
        String guid = bus.getString("cGUID");

        bus.send("dMendDate", Calendar.getInstance().getTime());
        String creator = SecurityService.getId();

        if(StringUtils.isBlank(guid)) {
            guid = SimpleKey.getInstance().genKey();
            bus.send("cGUID", guid);
            bus.send("cCreator", creator);
            bus.log("创建报表:" + bus.getString("dStartDate") + "到" + 
                bus.getString("dEndDate") + 
                bus.getString("cReportName"));
        } else {
            bus.send("cMender", creator);
        }
        bus.log("保存报表:" + bus.getString("dStartDate") + "到" + 
            bus.getString("dEndDate") + 
            bus.getString("cReportName"));
    }

    /**
     * Builds a Report from the raw cells, labels and params maps and records each cell's data as
     * text, with null stored as an empty string. That snapshot is taken before compile() and is
     * what gets stored as cData. Formulas from compile are grouped in two: program formulas get
     * iType "1" and SQL formulas get iType "0", each tied to the template cGUID. Each cell row
     * joins its dependency lists with ";", so cells A1 and B2 become "A1;B2".
     */
    private void setCellsAndFormulas(DataMsgBus bus) {
        String reportId = bus.getString("cGUID");
        
        Report report = Report.buildFromSheet((Map)bus.getValue("cells"),(Map)bus.getValue("labels"),(Map)bus.getValue("params"));
        StringBuffer labels = new StringBuffer("");

        Map repotCells = report.getCells();
        Map temp = new HashMap();
        for (Iterator iterator = repotCells.keySet().iterator(); iterator.hasNext();) {
            Cell cell = (Cell)repotCells.get(iterator.next());
            temp.put(cell.getId(), (cell.getData() == null) ? "" : cell.getData().toString());
        }

        report.compile();

        List formuladvo = new ArrayList();
        Map implFormas = report.getProgrameformula();
        for (Iterator iterator = implFormas.keySet().iterator(); iterator.hasNext();) {
            Map formula = new HashMap();
            String id = (String)iterator.next();
            formula.put("cGUID", SimpleKey.getInstance().genKey());
            formula.put("cFormulaId", id);
            formula.put("cReportId", reportId);
            formula.put("cText", ((FormulaUnit)implFormas.get(id)).getText());
            formula.put("iType", "1");
            formula.put("cType", ((FormulaUnit)implFormas.get(id)).getId());
            formuladvo.add(formula);
        }

        Map sqlFormulas = report.getSqlformula();
        for (Iterator iterator = sqlFormulas.keySet().iterator(); iterator.hasNext();) {
            Map formula = new HashMap();
            String id = (String)iterator.next();
            formula.put("cGUID", SimpleKey.getInstance().genKey());
            formula.put("cFormulaId", id);
            formula.put("cReportId", reportId);
            formula.put("cText", ((FormulaUnit)sqlFormulas.get(id)).getText());
            formula.put("iType", "0");
            formula.put("cType", ((FormulaUnit)sqlFormulas.get(id)).getId());
            formuladvo.add(formula);
        }
    
        bus.send("formulas", formuladvo);

        repotCells = report.getCells();

        List celldvo = new ArrayList();
        for (Iterator iterator = repotCells.keySet().iterator(); iterator.hasNext();) {
            String id = (String)iterator.next();
            Cell cell = (Cell)repotCells.get(id);
            Map celld = new HashMap();
            celld.put("cGUID", SimpleKey.getInstance().genKey());
            celld.put("cReportId", reportId);
            celld.put("cCellId", id);
            celld.put("cFormula", cell.getOFormula());
            celld.put("cBFormula", cell.getBFormula());
            celld.put("cBFormula", cell.getBFormula());
            celld.put("cBdcells", StringUtils.join(cell.getBdCells().iterator(), ";"));
            celld.put("cDcells", StringUtils.join(cell.getDCells().iterator(), ";"));
            celld.put("cData", temp.get(id));
            celldvo.add(celld);
        }        
        // The raw sheet map under "cells" is replaced here, so this method cannot run twice on the
        // same bus.
        bus.send("cells", celldvo);
    }
    
    private void setLabels(DataMsgBus bus) {
        Map labels = (Map)bus.getValue("labels");

        // The same byte-length rule as the report name applies here, with a 1500-byte limit on the
        // combined sheet and label text.
        if(ReportUtil.getSheetAndLabel(labels).getBytes().length > 1500){
            throw new CodeException("re.labelstoolong", new String[0]);
        }
        
        bus.send("cLabels", ReportUtil.getSheetAndLabel(labels));
    }

    /** 
     * @see com.meltavan.platform.core.ExtendPoint#mountPlugin(java.lang.Object)
     */
    public void mountPlugin(Object plugin) {
    	// A plugin that implements both interfaces is added to both lists; plugins of neither type
    	// are ignored.
    	if(plugin instanceof IBeforeAction) {
    		if(beforesave == null) {
    			beforesave = new ArrayList<IBeforeAction>();
    		}
    		beforesave.add((IBeforeAction) plugin);
    	}
    	
    	if(plugin instanceof SubmitListener) {
    		if(aftersave == null) {
    			aftersave = new ArrayList<SubmitListener>();
    		}
    		aftersave.add((SubmitListener) plugin);
    	}
    }
    
    /**
     * Gathers the report record into a new map under "reportvalue". cGUID comes from cReportGUID,
     * so it is null for a report that had no match, which leads createReportDvo to insert.
     * cReportId links the record to the template cGUID. Creator and mender are both set to the
     * current user, but only the fields listed in reportInsFields or reportUpdFields are written.
     */
    private void setReport(DataMsgBus bus) {
        Map map = new HashMap();
        map.put("cGUID", bus.getString("cReportGUID"));
        map.put("cCreator", SecurityService.getUserId());
        map.put("dMendDate", Calendar.getInstance().getTime());
        map.put("cMender", SecurityService.getUserId());
        map.put("iRptYear", bus.getString("iRptYear"));
        map.put("iStartPeriod", bus.getString("iStartPeriod"));
        map.put("iEndPeriod", bus.getString("iEndPeriod"));
        map.put("cInquireMode", bus.getString("cInquireMode"));
        map.put("dStartDate", bus.getString("dStartDate"));
        map.put("cLabels", bus.getString("cLabels"));
        map.put("dEndDate", bus.getString("dEndDate"));
        map.put("cReportName", bus.getString("cReportName"));
        map.put("cRptBuf", bus.getString("cRptBuf"));
        map.put("cReportId", bus.getString("cGUID"));
        
        map.put("cCurrencyID", bus.getString("cCurrencyID"));
        map.put("bIncludeVoucher", bus.getString("bIncludeVoucher"));
        map.put("bDataConvert", bus.getString("bDataConvert"));
        map.put("cOperSym", bus.getString("cOperSym"));
        map.put("iConvertRatio", bus.getString("iConvertRatio"));
        map.put("iDecimalDigit", bus.getString("iDecimalDigit"));
        map.put("bDecimalDigit", bus.getString("bDecimalDigit"));
        // The report content is read from cReportData on the bus and stored under cData.
        map.put("cData", bus.getString("cReportData"));
        
        map.put("cTaxCategoryGUID", bus.getString("cTaxCategoryGUID"));
        // 报表信息
        bus.send("reportvalue", map);
    }
    
}
