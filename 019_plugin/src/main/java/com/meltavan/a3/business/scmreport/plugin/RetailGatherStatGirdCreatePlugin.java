/*
 * Builds a retail summary grid made of the form's declared columns followed by one amount column
 * for each row of CA_SettleMode. getGrid copies the header and calls addNewColumn, which also
 * rebuilds sumparam, the list of columns to total. getSqlInfo passes sumparam to an
 * AddQuerySumRowPlugin and wraps the SQL text returned by dbo.f_SA_getRetailGather() with per-bill
 * line totals and form filters. getSqlAccuracyFormatFormula supplies the format, precision and
 * totals keys used by getAccuracy, getFormat and getHjCols. Because sumparam starts empty and only
 * addNewColumn fills it, the sum row covers the settlement columns only after getGrid has run.
 */
package com.meltavan.a3.business.scmreport.plugin;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.AddQuerySumRowPlugin;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.Header;
import com.meltavan.u3.business.ia.iareport.plugin.AbsManualDynamicGridPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RetailGatherStatGirdCreatePlugin extends AbsManualDynamicGridPlugin {

    /**
     * Comma-separated column names for the sum row. With two settlement modes A and B it reads
     * "iQuotedAMT,iDisAMT,iTotal,rA,rB,". Each addNewColumn call resets and rebuilds it.
     */
    private String sumparam = "";


    public void doFormCreate(AbstractForm paramAbstractForm,
                             DataMsgBus paramDataMsgBus) {

    }


    public void doFormSubmit(AbstractForm paramAbstractForm,
                             DataMsgBus paramDataMsgBus) {

    }


    public SqlInfo getSqlInfo(AbstractForm form, DataMsgBus dataMsgBus) {
        clearIdoResult();
        // The sum row is configured with sumparam as it stands at this call, meaning the columns
        // recorded by the most recent addNewColumn.
        AddQuerySumRowPlugin p = new AddQuerySumRowPlugin();
        p.setValue("sum", sumparam.toString());
        p.setRealtime(false);
        mountPlugin(p);
        //调用函数查询零售汇总
        String sql = this.getDbService().getStringResult("select dbo.f_SA_getRetailGather()",null);
        String s ="";
        s += "select top 999999999 aaa.* from ";
        s += "(select kkk.*, ";
        // Each of the three correlated subqueries sums the ST_StkRecordLine rows whose cHeadGUID
        // equals the bill's cGUID. This adds the bill's quoted, discount and total amounts to
        // every summary row.
        s += "(select sum(sl.iQuotedAMT) from ST_StkRecordLine sl where kkk.cGUID = sl.cHeadGUID) as iQuotedAMT, ";
        s += "(select sum(sl.iDisAMT) from ST_StkRecordLine sl where kkk.cGUID = sl.cHeadGUID) as iDisAMT, ";
        s += "(select sum(sl.iTotal) from ST_StkRecordLine sl where kkk.cGUID = sl.cHeadGUID) as iTotal ";
        s += "from (";
        s += sql;
        // The $between, $equal and $in arguments name the query form's filter fields, such as
        // cBillCodeLower and cBillCodeUpper, and are applied to the kkk columns.
        s += ") as kkk where $between(kkk.cBillCode,cBillCodeLower,cBillCodeUpper) ";
        s += "and $between(kkk.dDate,dDateLower,dDateUpper) ";
        s += "and $between(kkk.cCustGUID,cCustLower,cCustUpper) ";
        s += "and $between(kkk.cDeptGUID,cDeptLower,cDeptUpper) ";
        s += "and $between(kkk.cEmpGUID,cEmpLower,cEmpUpper) ";
        s += "and $equal(kkk.cBillType,cBillType) ";
        s += "and $equal(kkk.iAuditStatus,iAuditStatus) ";
        s +="and $in(kkk.cStoreGUID,right_cStorGUID)";
        // Bills whose line total iTotal is zero are dropped. The rest are sorted newest date
        // first, then by bill type, then by bill code descending.
        s += ") aaa where aaa.iTotal != '0' order by aaa.dDate desc, aaa.cBillType, aaa.cBillCode desc";
        String real_sql = "";

        Map map = getSqlAccuracyFormatFormula(dataMsgBus);
        Map formula = (Map) map.get("sql");

        // replaceFirst reads "sumpart" as a regex and the sqlsum value as a replacement pattern,
        // so a $ or backslash in that value would be interpreted rather than copied.
        real_sql = s.replaceFirst("sumpart", (String) formula.get("sqlsum"));
        SqlInfo sqlInfo = new SqlInfo(real_sql);

        return sqlInfo;
    }


    /**
     * 扩展方法，增加动态的精度
     */
    @Override
    public Map<String, String> getAccuracy(AbstractForm paramAbstractForm,
                                           DataMsgBus paramDataMsgBus) {

        // The base class may return null, in which case a new map is used. The dynamic precisions
        // overwrite any base entries with the same key.
        Map accuracy = super.getAccuracy(paramAbstractForm, paramDataMsgBus);
        if (accuracy == null) {
            accuracy = new HashMap();
        }
        Map map = getSqlAccuracyFormatFormula(paramDataMsgBus);
        Map formula = (Map) map.get("accuracy");
        accuracy.putAll(formula);
        return accuracy;
    }


    /**
     * 扩展方法，增加动态的格式
     */
    public Map<String, String> getFormat(AbstractForm paramAbstractForm,
                                         DataMsgBus paramDataMsgBus) {

        // This follows the same rule as getAccuracy: start from the base map or a new one, and let
        // the dynamic formats overwrite same-named keys.
        Map accuracy = super.getFormat(paramAbstractForm, paramDataMsgBus);
        if (accuracy == null) {
            accuracy = new HashMap();
        }
        Map map = getSqlAccuracyFormatFormula(paramDataMsgBus);
        Map formula = (Map) map.get("format");
        accuracy.putAll(formula);
        return accuracy;
    }

    /**
     * 合计列。根据getSqlAccuracyFormatFormula方法获得合计列条件
     */
    public String[] getHjCols(DataMsgBus paramDataMsgBus) {

        // The format keys are the three fixed amount columns plus one r-prefixed key per
        // settlement mode. Every one of them that passes the filter becomes a totals column.
        Map map = getSqlAccuracyFormatFormula(paramDataMsgBus);
        // all Format keys
        Object[] o = ((Map) map.get("format")).keySet().toArray();
        List<String> list = new ArrayList<String>();
        for (Object object : o) {
            String cur = object.toString();

            // Keys whose first four characters equal "rate", ignoring case, are left out of the
            // totals.
            if (!cur.substring(0, 4).equalsIgnoreCase("rate")) {
                list.add(cur);
            }
        }
        String[] hjcols = new String[list.size()];
        int t = 0;
        for (String s : list) {
            hjcols[t] = s.toString();
            t++;
        }
        return hjcols;

    }

    /**
     * 复制原有列，并在其后追加按结算方式生成的动态列
     */
    public Grid getGrid(AbstractForm paramAbstractForm,
                        DataMsgBus paramDataMsgBus) {
        Grid grid = (Grid) paramAbstractForm.getClonedWidget(this.getGridName());
        Header header = grid.getHeader();
        List<Column> list = header.getHeadRows();
        Header nheader = new Header();
        if (list != null && !list.isEmpty()) {
            int size = list.size();
            for (int i = 0; i < size; i++) {// 将原来的列不改变的添加到新列中
                Column column = list.get(i);
                // Each original column is rebuilt field by field into the new header, which keeps
                // the declared columns in their original order ahead of the dynamic ones.
                Column ncolumn = new Column(column.getName(), column.getLabel());
                ncolumn.setAccrcol(column.getAccrcol());
                ncolumn.setAccuracy(column.getAccuracy());
                ncolumn.setAlign(column.getAlign());
                ncolumn.setAttr(column.getAttr());
                ncolumn.setBlank(column.getBlank());
                ncolumn.setColor(column.getColor());
                ncolumn.setFomula(column.getFomula());
                ncolumn.setFormat(column.getFormat());
                ncolumn.setHidden(column.getHidden());
                ncolumn.setHj(column.getHj());
                ncolumn.setIgnore(column.getIgnore());
                ncolumn.setLock(column.getLock());
                ncolumn.setMinwidth(column.getMinwidth());
                ncolumn.setReferWidgets(column.getReferWidgets());
                ncolumn.setSort(column.getSort());
                ncolumn.setType(column.getType());
                ncolumn.setUrl(column.getUrl());
                ncolumn.setValidator(column.getValidator());
                ncolumn.setViid(column.getViid());
                ncolumn.setWidth(column.getWidth());
                nheader.addColumn(ncolumn);
            }
        }
        // 添加动态列
        addNewColumn(paramAbstractForm, paramDataMsgBus, nheader);
        // 设置头的其他属性
        nheader.setEvent(header.getEvent());
        // The new header takes the old header's event and grid name before it replaces the header
        // on the grid.
        nheader.setGridName(header.getGridName());
        grid.setHeader(nheader);
        return grid;
    }

    /**
     * 按结算方式追加动态列，并记录需要合计的列
     */
    public void addNewColumn(AbstractForm paramAbstractForm,
                             DataMsgBus paramDataMsgBus, Header header) {

        // Resetting here keeps repeated grid builds from appending the same settlement columns to
        // sumparam again.
        sumparam = "";
        sumparam = sumparam + "iQuotedAMT,iDisAMT,iTotal,";
        // 从settlemode中获取所有结算方式，循环生成动态列并添加到new header中
        List<Map> settlemode = getDbService().getListResult("select cGUID as cSettleTypeGUID,cName as cSettleTypeName from CA_SettleMode", null);
        // The query has no order by, so the settlement columns appear in whatever order the
        // database returns the rows.
        for(int x=0;x<settlemode.size();x++){
            String id = CollectionUtil.getStringFromMap(settlemode.get(x), "cSettleTypeGUID");
            String label = CollectionUtil.getStringFromMap(settlemode.get(x), "cSettleTypeName");
            Column column = null;
            // 生成动态列
            if(x == 0){
                // Column names are "r" followed by the mode's GUID. These must match the keys
                // built in getSqlAccuracyFormatFormula and the column names in the query result.
                column = new Column("r"+id,  "结算方式,"+label);
            }else {
                column = new Column("r"+id,  "#cspan,"+label);
            }
            column.setType("nro");
            column.setAccuracy("U3_ST_AMTPrecision");
            column.setFormat("00.00");
            column.setAlign("right");
            column.setSort("int");
            header.addColumn(column);
            sumparam = sumparam + "r" + id + ",";
        }

    }

    /**
     * 定义关联的sql部分,格式化信息及精度信息
     */
    public Map<String, Map<String, String>> getSqlAccuracyFormatFormula(
            DataMsgBus paramDataMsgBus) {

        // Returns four maps under the keys "sql", "format", "accuracy" and "formula". Each call
        // queries CA_SettleMode again, so getAccuracy, getFormat and getHjCols each make their own
        // database read.
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        Map<String, String> format = new HashMap<String, String>();
        Map<String, String> accuracy = new HashMap<String, String>();
        Map<String, String> formula = new HashMap<String, String>();
        StringBuffer sqlcolumns = new StringBuffer();
        Map<String, String> sql = new HashMap<String, String>();
        StringBuffer sqlsumcolumns = new StringBuffer();

        // 格式与精度
        format.put("iQuotedAMT", "#,##0.00");
        accuracy.put("iQuotedAMT", "U3_ST_AMTPrecision");
        format.put("iDisAMT", "#,##0.00");
        accuracy.put("iDisAMT", "U3_ST_AMTPrecision");
        format.put("iTotal", "#,##0.00");
        accuracy.put("iTotal", "U3_ST_AMTPrecision");
        // This is the same query as in addNewColumn, so the r-prefixed keys line up with the
        // dynamic columns built there.
        List<Map> settlemode = getDbService().getListResult("select cGUID as cSettleTypeGUID,cName as cSettleTypeName from CA_SettleMode", null);
        for(int x=0;x<settlemode.size();x++){
            String id = CollectionUtil.getStringFromMap(settlemode.get(x), "cSettleTypeGUID");
            format.put("r"+id, "#,##0.00");
            accuracy.put("r"+id, "U3_ST_AMTPrecision");
        }
        sql.put("sqlsum", sqlsumcolumns.toString());
        // 值框与页面显示字段条件
        result.put("sql", sql);
        // 格式
        result.put("format", format);
        // 精度
        result.put("accuracy", accuracy);
        formula.put("formulas", sqlcolumns.toString());
        // 公式
        result.put("formula", formula);
        return result;
    }
}
