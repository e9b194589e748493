/*
 * Builds new body-grid rows for a target bill from source lines picked in a selection list, and
 * merges them into the grid on submit. The CO_Relation row chosen by createType supplies the
 * column definitions, the merge column and the header columns to fill. Each selected source line
 * is fetched through the SQL whose id arrives as fromListSqlId. Unsaved rows that the new
 * selection replaces, or whose partner differs, are deleted, and new rows are added in source-line
 * order. Header widgets are then filled from the new rows, and the grid and script commands are
 * sent only at the end, so a thrown check leaves no grid command sent.
 */
package com.meltavan.a3.business.billrelation;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: <b>生单字表创建插件</b>
 */
public class NewBillGridCreatePlugin extends SqlPlugin implements ValueInf, SubmitListener {
    /**表格id*/
    String gridid = null;

    /**
     * 提交时候绑定数据与合并
     */
    @SuppressWarnings("rawtypes")
    public void doSubmitAction(AbstractForm form, DataMsgBus abstractMsgBus) {
        // Rows currently in the body grid, read from the bus under the configured grid id; the
        // code below allows for this to be null or empty.
        @SuppressWarnings("unchecked")
        // 表体Grid
        List oldBodyList = abstractMsgBus.getList(this.gridid);
        //新增的单据表头
        List formheadmaplist = new ArrayList();

        // The relation row for this create type drives the column parsing, the merge column and
        // the header update list below; a missing row or a missing cGridColumnDef makes the split
        // below throw.
        Map buildRelationMap = this.getDbService()
            .getOneRecorder("select cColUpdateToBasicW,cGridColumnDef,cUninColumn,cUnionColCondition from CO_Relation where cCreateType = ?",
                new Object[] { abstractMsgBus.getValue("createType") });

        //转单抬头要更新到单据上的字段
        String[] columupdates = buildRelationMap.get("cColUpdateToBasicW") == null ? null
                : buildRelationMap.get("cColUpdateToBasicW").toString().split(";");
        String[] newCol;
        // Maps each quantity column to its precision field. A definition qualifies only when its
        // fifth colon part is exactly "q", and the sixth part names the precision field or it
        // defaults to iPrecision. Example: "iQTY:a:b:c:q:iQtyPrec" gives iQTY mapped to iQtyPrec,
        // and a four-part definition is skipped.
        Map<String, String> qColSet = new HashMap<String, String>();
        //字表字段定义数据
        String[] gridColDef = buildRelationMap.get("cGridColumnDef").toString().split(";");
        //分解字表字段定义数据
        for (int i = 0; i < gridColDef.length; i++) {
            newCol = gridColDef[i].split(":");
            if (newCol == null || newCol.length < 5 || !"q".equals(newCol[4])) {
                continue;
            }
            if (newCol.length > 5) {
                qColSet.put(newCol[0], newCol[5]);
            } else {
                qColSet.put(newCol[0], "iPrecision");
            }

        }

        // guidSelectedMap values are the source line GUIDs of the ticked rows, and timeGuidMap
        // maps those same GUIDs to source timestamps.
        Map selectedItemMap = (Map) abstractMsgBus.getValue("guidSelectedMap");
        Map srcTimeStampCheckMap = (Map) abstractMsgBus.getValue("timeGuidMap");
        //<单据cguid，选中数量的json数据>
        Map selectUnitQtyMap = null;
        // The selected-quantity map is used only when present; the text "null" is treated the same
        // as an absent value.
        if (abstractMsgBus.getValue("selectUnitQtyMap1") != null
            && !"null".equals(abstractMsgBus.getValue("selectUnitQtyMap1").toString())) {
            selectUnitQtyMap = (Map) abstractMsgBus.getValue("selectUnitQtyMap1");
        }
        String id = (String) abstractMsgBus.getValue("fromListSqlId");
        // 合并标识
        String isHB = abstractMsgBus.getString("hbflag");

        // Each non-empty selected value yields at most one new record.
        for (Object key : selectedItemMap.keySet()) {
            // 已生成的来源单据cguid
            if (!"".equals(selectedItemMap.get(key) == null ? "" : selectedItemMap.get(key))) {
                String srcTermList = (String) selectedItemMap.get(key);
                boolean flag = false;
                // Without merging, a source line already present as an unsaved body row (empty
                // cGUID) is skipped so it is not imported twice; with merging every selection is
                // fetched again.
                if (!"on".equals(isHB)) {
                    if (oldBodyList != null && !oldBodyList.isEmpty()) {
                        for (Object bodyList : oldBodyList) {
                            if (srcTermList.equals(((Map) bodyList).get("csrcLineGUID"))
                                && (((Map) bodyList).get("cGUID") == null
                                    || "".equals(((Map) bodyList).get("cGUID")))) {
                                flag = true;
                            }
                        }
                    }

                }
                if (flag) {
                    continue;
                }
                // Runs the list SQL for one source line, adding the bill type, red flag and price
                // type filters from the bus only when they are non-empty.
                SqlInfo sqlInfo = SqlInfo.createWithId(id);
                Map mapParamValues = new HashMap();
                mapParamValues.put("cGUID", srcTermList);
                // 单据类型赋值
                if (abstractMsgBus.getValue("cInvType") != null
                    && !"".equals(abstractMsgBus.getValue("cInvType"))) {
                    mapParamValues.put("cInvType", abstractMsgBus.getValue("cInvType"));
                }
                // 红字标识赋值
                if (abstractMsgBus.getValue("iRedFlag") != null
                    && !"".equals(abstractMsgBus.getValue("iRedFlag"))) {
                    mapParamValues.put("iRedFlag", abstractMsgBus.getValue("iRedFlag"));
                }
                // 价格类型赋值
                if (abstractMsgBus.getValue("iPriceType") != null
                    && !"".equals(abstractMsgBus.getValue("iPriceType"))) {
                    mapParamValues.put("iPriceType", abstractMsgBus.getValue("iPriceType"));
                }

                Eso esoDTLS = sqlInfo.getEso(mapParamValues);
                List listMap = this.getDbService().executeQuery(esoDTLS);
                // An empty result aborts the whole submit before any grid command is sent.
                if (listMap == null || listMap.isEmpty()) {
                    throw new CodeException("purinvoice.srcolddata2", new String[0]);// 无匹配的单据信息
                }
                // Only the first returned record is used for this source line.
                Map<String, Object> listMapmap = (Map<String, Object>) listMap.get(0);
                if (listMapmap != null && !listMapmap.isEmpty()) {
                    // When merging, the column named by cUninColumn receives the quantity the user
                    // chose for this record, looked up by the record's cGUID.
                    if (selectUnitQtyMap != null && selectUnitQtyMap.containsKey(listMapmap.get("cGUID"))
                        && "on".equals(isHB)) {
                        listMapmap.put(buildRelationMap.get("cUninColumn").toString(),
                            selectUnitQtyMap.get(listMapmap.get("cGUID")));
                    }
                    formheadmaplist.add(listMapmap);
                }
                // 回填来源单据的时间戳
                if (srcTimeStampCheckMap != null && srcTimeStampCheckMap.get(srcTermList) != null
                    && !"".equals(srcTimeStampCheckMap.get(srcTermList))) {
                    listMapmap.put("srcTimeStamp", srcTimeStampCheckMap.get(srcTermList));
                }
            }
        }
        // The row limit counts existing rows plus new ones: 95 existing and 6 new gives 101, which
        // throws before anything reaches the grid.
        int i2 = (oldBodyList == null ? 0 : oldBodyList.size())
                + (formheadmaplist == null ? 0 : formheadmaplist.size());
        if (i2 > 100) {
            throw new BusinessException("生单最大行数不能超过100，请重新选择。");
        }

        GridCommand gridCMD = new GridCommand(this.gridid);
        JsCommand jcmd = new JsCommand();

        // Only existing rows that are unsaved (empty cGUID) and came from a source line are
        // candidates for removal; saved rows and rows without a source line stay.
        if (oldBodyList != null && !oldBodyList.isEmpty()) {
            for (Object value : oldBodyList) {
                if (((Map) value).get("cGUID") != null
                    && !"".equals(((Map) value).get("cGUID").toString())) {
                    continue;
                }
                Object obj = ((Map) value).get("csrcLineGUID");
                if (obj == null || "".equals(obj)) {
                    continue;
                }
                String objSupMap = "";
                String objSupNew = "";

                // Bill types 022 and 026 compare the customer, and all other types compare the
                // supplier, between the form header and the first new record.
                if ("022".equals(abstractMsgBus.getString("cBillType"))
                    || "026".equals(abstractMsgBus.getString("cBillType"))) {
                    objSupMap = abstractMsgBus.getString("cCustGUID") == null ? ""
                            : abstractMsgBus.getString("cCustGUID");
                    if (formheadmaplist.size() != 0) {
                        objSupNew = ((Map) formheadmaplist.get(0)).get("cCustGUID").toString();
                    }
                } else {
                    objSupMap = abstractMsgBus.getString("cSupGUID") == null ? ""
                            : abstractMsgBus.getString("cSupGUID");
                    if (formheadmaplist.size() != 0) {
                        objSupNew = ((Map) formheadmaplist.get(0)).get("cSupGUID").toString();
                    }
                }
                // An old row is dropped when the new records bring a different non-empty partner,
                // unless its source GUID is in the current selection and contains no comma.
                // Example: header supplier A, new supplier B, and an old row from an unselected
                // line is deleted.
                if (!objSupMap.equals(objSupNew) && !"".equals(objSupNew)
                    && (selectedItemMap.isEmpty() || !selectedItemMap.containsValue(obj)
                        || obj.toString().indexOf(",") != -1)) {
                    gridCMD.deleteRow(((Map) value).get("myrowid") == null
                            ? ((Map) value).get("GRID_ROWID").toString()
                            : ((Map) value).get("GRID_ROWID").toString());
                }
                // An old row is also dropped when any new record's source GUID contains its source
                // GUID as a substring, so re-imported lines replace the old rows rather than
                // duplicate them.
                for (Object map : formheadmaplist) {
                    if (((Map) map).get("csrcLineGUID").toString()
                        .indexOf(obj.toString()) != -1) {
                        gridCMD.deleteRow(((Map) value).get("myrowid") == null
                                ? ((Map) value).get("GRID_ROWID").toString()
                                : ((Map) value).get("GRID_ROWID").toString());
                    }
                }
            }
        }

        // 按来源行排序
        if (formheadmaplist != null) {
            // Sorting by source line GUID fixes the insertion order and keeps lines of one source
            // together. Every new record needs a csrcLineGUID here, or the comparison throws.
            Collections.sort(formheadmaplist, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((Map) o1).get("csrcLineGUID").toString()
                        .compareTo(((Map) o2).get("csrcLineGUID").toString());
                }
            });
            String fieldName = null;
            // 增添字表数据
            int index = 0;
            // Each record becomes a grid row of string values: null fields are dropped, and both
            // GUID keys are cleared so the grid treats the row as new.
            for (Object objectList : formheadmaplist) {
                Map oneGridRowMap = new HashMap();
                for (Object j1 : ((Map) objectList).keySet()) {
                    fieldName = j1.toString();
                    if (((Map) objectList).get(fieldName) == null) {
                        continue;
                    }
                    oneGridRowMap.put(fieldName, ((Map) objectList).get(fieldName).toString());
                    oneGridRowMap.put("cguid", null); // 清空cguid，作为新增行
                    oneGridRowMap.put("cGUID", null); // 清空单据cGUID

                }
                // Rows are inserted at indexes 0, 1, 2 and so on. The script then applies the
                // row's iPrecision value to the quantity, unit quantity, stock and available
                // columns of the row at the same index.
                gridCMD.addRow(index, oneGridRowMap);
                jcmd.addCommandPiece("PT.wid('" + this.gridid
                    + "').setCellAccuracy(PT.wid('" + this.gridid + "').getRowId("
                    + String.valueOf(index) + "),'iUnitQTY'," + oneGridRowMap.get("iPrecision")
                    + ");");
                jcmd.addCommandPiece("PT.wid('" + this.gridid
                    + "').setCellAccuracy(PT.wid('" + this.gridid + "').getRowId("
                    + String.valueOf(index) + "),'iQTY'," + oneGridRowMap.get("iPrecision") + ");");
                jcmd.addCommandPiece("PT.wid('" + this.gridid
                    + "').setCellAccuracy(PT.wid('" + this.gridid + "').getRowId("
                    + String.valueOf(index) + "),'kucunshuliang'," + oneGridRowMap.get("iPrecision")
                    + ");");
                jcmd.addCommandPiece("PT.wid('" + this.gridid
                    + "').setCellAccuracy(PT.wid('" + this.gridid + "').getRowId("
                    + String.valueOf(index) + "),'keyongshuliang'," + oneGridRowMap.get("iPrecision")
                    + ");");
                index++;
            }
        }


        // Rows of the "list" collection that have no material GUID are deleted as blank rows.
        List listshow = abstractMsgBus.getList("list");
        if (listshow != null && !listshow.isEmpty()) {
            for (Object value : listshow) {
                if (((Map) value).get("cMatGUID") == null
                    || "".equals(((Map) value).get("cMatGUID"))) {
                    gridCMD.deleteRow(((Map) value).get("myrowid") == null
                            ? ((Map) value).get("GRID_ROWID").toString()
                            : ((Map) value).get("GRID_ROWID").toString());
                }
            }
        }
        Map columnMap;
        // Header values are gathered from the sorted new records, and an ordinary column keeps the
        // first non-empty value it finds. Example: two rows with cSupGUID "" and then "S1" give
        // S1.
        if (formheadmaplist != null && !formheadmaplist.isEmpty() && columupdates != null) {
            columnMap = new HashMap();
            for (int q = 0; q < formheadmaplist.size(); q++) {
                for (String column : columupdates) {
                    if (!"cDeptGUID".equals(column) && !"cEmpGUID".equals(column)
                        && !"cMobile".equals(column)) {
                        if (columnMap.get(column) == null || "".equals(columnMap.get(column))) {
                            columnMap.put(column,
                                    ((Map) formheadmaplist.get(q)).get(column) == null ? ""
                                            : ((Map) formheadmaplist.get(q)).get(column).toString());
                        }
                    } else {
                        // Department, employee and mobile are filled as a group. While cDeptGUID
                        // is still empty, each row's non-empty values overwrite all three, so they
                        // stop changing after the first row that has a department.
                        if (columnMap.get("cDeptGUID") == null
                            || "".equals(columnMap.get("cDeptGUID"))) {

                            if (((Map) formheadmaplist.get(q)).get("cDeptGUID") != null
                                && !"".equals(((Map) formheadmaplist.get(q)).get("cDeptGUID"))) {
                                columnMap.put("cDeptGUID",
                                    ((Map) formheadmaplist.get(q)).get("cDeptGUID").toString());
                            }
                            if (((Map) formheadmaplist.get(q)).get("cEmpGUID") != null
                                && !"".equals(((Map) formheadmaplist.get(q)).get("cEmpGUID"))) {
                                columnMap.put("cEmpGUID",
                                    ((Map) formheadmaplist.get(q)).get("cEmpGUID").toString());
                            }
                            if (((Map) formheadmaplist.get(q)).get("cMobile") != null
                                && !"".equals(((Map) formheadmaplist.get(q)).get("cMobile"))) {
                                columnMap.put("cMobile",
                                    ((Map) formheadmaplist.get(q)).get("cMobile").toString());
                            }
                        }

                    }
                }
            }
            // Only non-empty gathered values are written to the form. cStoreGUID is written only
            // when the bus holds no warehouse yet, so an existing value is kept.
            for (String column : columupdates) {
                if (!"".equals(columnMap.get(column)) && columnMap.get(column) != null) {
                    if (!"cStoreGUID".equals(column)) {
                        form.updateWidgetValue(column, columnMap.get(column));
                    } else if ("cStoreGUID".equals(column)
                        && ("".equals(abstractMsgBus.getString("cStoreGUID"))
                            || abstractMsgBus.getString("cStoreGUID") == null)) {
                        form.updateWidgetValue(column, columnMap.get(column));
                    }
                }
            }
        }
        // crInflag is set to 1 in the page bus. The grid command is sent before the script that
        // addresses the rows it adds.
        form.storeIntoPageBus("crInflag", "1");
        form.sendCommand(gridCMD);
        form.sendCommand(jcmd);

    }

    /**
     * 取字表中定义为数量(q)的列
     */
    private List getQtyCols(DataMsgBus abstractMsgBus) {

        // Collects quantity column names, matching "q" in any case but only in definitions of
        // exactly five parts. This differs from the stricter check in doSubmitAction.
        List columns = new ArrayList();
        Map buildRelationMap = this.getDbService()
            .getOneRecorder("select cGridColumnDef,cTypeNote,csql,cFilterFormId from CO_Relation where cCreateType = ?",
                new Object[] { abstractMsgBus.getValue("createType") });

        //字表字段定义数据
        String[] gridColDef = buildRelationMap.get("cGridColumnDef").toString().split(";");
        //分解字表字段定义数据
        for (int i = 0; i < gridColDef.length; i++) {
            String[] newCol = gridColDef[i].split(":");
            if (newCol.length == 5 && "q".equalsIgnoreCase(newCol[4])) {
                columns.add(newCol[0]);
            }
        }
        return columns;
    }

    public void setValue(String name, String value) {
        // Of the plugin parameters, only gridid is kept; it names the body grid that is read and
        // written on submit.
        if (name.equals("gridid")) {
            gridid = value;
        }

    }
}
