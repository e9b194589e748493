/*
 * Adds the source-document lines the user picked to the outbound bill's detail grid, and fills
 * header fields from those source rows. The selected source GUIDs come from the bus. Any that
 * already sit in the grid as unsaved rows are skipped, and the rest are loaded by wrapping the
 * configured list SQL in a cGUID filter. Stale or conflicting grid rows are then dropped, and the
 * first non-empty value of each field listed in CO_Relation is copied to the header. The grid is
 * rebuilt with the source rows first and renumbered; gridid must be set through setValue before
 * any submit.
 */
package com.meltavan.a3.business.csout.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsOutNewBillGridCreatePlugin extends SqlPlugin implements ValueInf,
        SubmitListener {
    /**
     * Id of the grid widget and bus list this plugin reads and rewrites; it is set only by
     * setValue("gridid", ...).
     */
    String gridid = null;

    @SuppressWarnings({"rawtypes", "unchecked", "unused"})
    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        // The grid's current rows as maps; this list is changed in place later, when rows are
        // removed and units rewritten.
        List gridList = bus.getList(gridid);
        List relationList = new ArrayList();
        // 获得来源单据配置菜单编码,字段对应信息
        Map map = getDbService()
                .getOneRecorder(
                        "select cColUpdateToBasicW,cGridColumnDef,cUninColumn,cUnionColCondition from CO_Relation where cCreateType = ?",
                        new Object[]{bus.getValue("createType")});
        // Names of the header fields to back-fill, split from the ";"-separated setting; null when
        // the relation has no such setting, which skips all header updates.
        String[] updateFormStrings;
        if (map.get("cColUpdateToBasicW") == null) {
            updateFormStrings = null;
        } else {
            updateFormStrings = map.get("cColUpdateToBasicW")
                    .toString().split(";");
        }

        Map selectedValue = (Map) bus.getValue("guidSelectedMap");
        String fromListSqlId = (String) bus.getValue("fromListSqlId");
        String hbflag = bus.getString("hbflag");

        List rowList = new ArrayList();

        for (Object key : selectedValue.keySet()) {
            // Null and empty selections are both treated as "", so neither adds a GUID.
            if ("".equals(selectedValue.get(key) == null ? "" : selectedValue
                    .get(key))) {
                continue;
            }

            String rowGuid = (String) selectedValue.get(key);
            boolean flag = false;

            // When merging is not "on", a source line already in the grid as an unsaved row (blank
            // cGUID) is not fetched again.
            if (!"on".equals(hbflag) && gridList != null && !gridList.isEmpty()) {
                for (Object o : gridList) {
                    if (rowGuid.equals(((Map) o).get("csrcLineGUID"))
                            && (((Map) o).get("cGUID") == null || "".equals(((Map) o).get("cGUID")))) {
                        flag = true;
                    }
                }
            }
            if (flag == false) {
                // 引号转义后拼入 in 条件
                rowList.add(rowGuid.replace("'", "''"));
            }
        }

        // The configured source-list SQL becomes a subquery, and only the selected cGUIDs are
        // kept. For example, selections A and B give the filter in ('A','B').
        String sql = SqlInfo.createWithId(fromListSqlId).getSql();

        if (!StUtil.isNaN(rowList)) {
            DataMsgBus dbus = new DataMsgBus();
            dbus.send("iPriceType", bus.get("CsiPriceType"));
            dbus.send("createType", bus.get("createType"));
            String cGuids = StUtil.join(rowList, ",", "\'", "\'");
            String sql2 = "select top 999999999 t.* from (" + sql
                    + ") t where t.cGUID in (" + cGuids + ")";
            relationList = getDbService().executeQuery(
                    new SqlInfo(sql2).getEso(dbus));
        }

        // With no source rows fetched, the grid and header are left untouched.
        if (StUtil.isNaN(relationList)) {
            return;
        }

        List removeList = new ArrayList();

        if (!StUtil.isNaN(gridList)) {

            for (Object o1 : gridList) {
                // Only unsaved grid rows (blank cGUID) that came from a source line are checked
                // for removal.
                if (StringUtil.isBlank(CollectionUtil.getStringFromMap(
                        (Map) o1, "cGUID"))) {
                    String rowGuid = CollectionUtil.getStringFromMap((Map) o1,
                            "csrcLineGUID");
                    if (StringUtil.isNotBlank(rowGuid)) {
                        String key = bus.getString("cCustGUID") == null ? ""
                                : bus.getString("cCustGUID");
                        String relationCutomerGuid = (String) ((Map) relationList
                                .get(0)).get("cCustGUID").toString();

                        // The row is dropped when the header has a customer that differs from the
                        // first fetched row's customer, and the row's source line is not among the
                        // current selections or is a comma-joined list.
                        if (StringUtil.isNotBlank(key)
                                && StringUtil
                                .isNotBlank(relationCutomerGuid)
                                && !key.equals(relationCutomerGuid)
                                && (selectedValue.isEmpty()
                                || !selectedValue
                                .containsValue(rowGuid) || rowGuid
                                .toString().indexOf(",") != -1)) {
                            removeList.add(o1);
                        }
                        for (Object o2 : relationList) {
                            // This is a substring match, so a grid row whose source GUID appears
                            // anywhere in a fetched row's csrcLineGUID is replaced by the fetched
                            // row.
                            if (((Map) o2).get("csrcLineGUID")
                                    .toString()
                                    .indexOf(rowGuid.toString()) != -1) {
                                removeList.add(o1);
                            }

                        }
                    }
                }
                // Rows with no material are always dropped, whether saved or not. A row can be
                // queued more than once, and removeAll still removes it.
                if (StringUtil.isBlank(CollectionUtil.getStringFromMap(
                        (Map) o1, "cMatGUID"))) {
                    removeList.add(o1);
                }

            }

            if (!StUtil.isNaN(removeList)) {
                gridList.removeAll(removeList);
            }
        }
        // 按来源行排序
        if (!StUtil.isNaN(relationList)) {
            // Fetched rows are ordered by their source-line GUID, compared as strings.
            Collections.sort(relationList, new Comparator() {
                public int compare(Object a, Object b) {
                    return ((Map) a).get("csrcLineGUID").toString().compareTo(
                            (((Map) b).get("csrcLineGUID")).toString());
                }
            });
            // Clearing both spellings of the key makes the fetched rows new lines, not copies of
            // the source records.
            for (Object o1 : relationList) {
                ((Map) o1).put("cguid", null);
                ((Map) o1).put("cGUID", null);
            }
        }

        // Across the fetched rows, each header field keeps the first non-empty value found.
        if (relationList != null && !relationList.isEmpty() && updateFormStrings != null) {
            Map backFillMap = new HashMap();

            for (int i = 0; i < relationList.size(); i++) {
                Map relationRow = (Map) relationList.get(i);
                for (String updateFormString : updateFormStrings) {

                    if ("cDeptGUID".equals(updateFormString) || "cEmpGUID".equals(updateFormString)
                            || "cMobile".equals(updateFormString)) {
                        // Department, employee and mobile are filled together from each row until
                        // a department is found. For example, if row 1 has only employee E1 and
                        // row 2 has department D2 and employee E2, the result is D2 and E2.
                        if (backFillMap.get("cDeptGUID") == null || "".equals(backFillMap.get("cDeptGUID"))) {
                            if (relationRow.get("cDeptGUID") != null && !"".equals(relationRow.get("cDeptGUID")))
                                backFillMap.put("cDeptGUID", relationRow.get("cDeptGUID").toString());
                            if (relationRow.get("cEmpGUID") != null && !"".equals(relationRow.get("cEmpGUID")))
                                backFillMap.put("cEmpGUID", relationRow.get("cEmpGUID").toString());
                            if (relationRow.get("cMobile") != null && !"".equals(relationRow.get("cMobile")))
                                backFillMap.put("cMobile", relationRow.get("cMobile").toString());
                        }
                    } else {
                        if (backFillMap.get(updateFormString) == null || "".equals(backFillMap.get(updateFormString))) {
                            // A null value is stored as "", so a later row can still fill this
                            // field.
                            backFillMap.put(updateFormString, relationRow.get(updateFormString) == null ? "" : relationRow.get(updateFormString).toString());
                        }
                    }

                }
            }

            //客户改变更新付款帐期
            String cCustGUID = CollectionUtil.getStringFromMap(backFillMap, "cCustGUID");
            // A back-filled customer also refreshes the two payment amounts on the header.
            if (StringUtil.isNotBlank(cCustGUID)) {
                Map mate = getDbService().queryFirstRow("business_a3scm_csoututil.getCustiPayMentMate", new Object[]{cCustGUID});
                Object amtprecision = SessUtil.getAttribute("amtprecision");
                // The session precision is the one that CsOutOnFormCreatePlugin stores; when it is
                // absent, the preference is parsed here instead.
                if (amtprecision == null) {
                    amtprecision = Integer.parseInt(Prefer.get("U3_ST_AMTPrecision"));//保证金额精度
                }
                int amountprecision = MathUtil.getInt(amtprecision);
                String iPayMentMate = CollectionUtil.getStringFromMap(mate, "iPayMentMate");
                String iLimitMate = CollectionUtil.getStringFromMap(mate, "iLimitMate");
                if (StringUtil.isNotBlank(iPayMentMate)) {
                    iPayMentMate = OutputFormatPlugin.getFmStringWithScale(iPayMentMate, amountprecision);
                }
                if (StringUtil.isNotBlank(iLimitMate)) {
                    iLimitMate = OutputFormatPlugin.getFmStringWithScale(iLimitMate, amountprecision);
                }
                form.updateWidgetValue("iPayMentMate", iPayMentMate, bus);
                form.updateWidgetValue("iLimitMate", iLimitMate, bus);
            }
            for (String updateFormString : updateFormStrings) {

                // 执行单头赋值
                if (!("".equals(backFillMap.get(updateFormString))) && backFillMap.get(updateFormString) != null) {

                    // The store is copied only when the bus has no store yet, so a store the user
                    // already chose is kept.
                    if (!"cStoreGUID".equals(updateFormString)) {
                        form.updateWidgetValue(updateFormString,
                                backFillMap.get(updateFormString));
                    } else if ("cStoreGUID".equals(updateFormString)
                            && ("".equals(bus.getString("cStoreGUID")) || bus
                            .getString("cStoreGUID") == null)) {
                        form.updateWidgetValue(updateFormString,
                                backFillMap.get(updateFormString));
                    }

                }

            }
        }

        List newList = new ArrayList();
        if (!StUtil.isNaN(relationList)) {
            newList.addAll(relationList);
        }

        if (!StUtil.isNaN(gridList)) {

            // Unit GUID to name lookup from CM_Unit, used to turn each remaining grid row's unit
            // into a "guid,name" pair.
            List countList = StUtil.getTableInfo(
                    getDbService(), "CM_Unit", new String[]{"cGUID", "cName"});
            Map countMap = StUtil.listToMap1(countList, "cGUID,cName");

            for (Object o: gridList) {
                String cUnitGUID = CollectionUtil.getStringFromMap(((Map) o),
                        "cUnitGUID");
                ((Map) o).put("cUnitGUID", cUnitGUID + ","
                        + (String) countMap.get(cUnitGUID));
            }

            newList.addAll(gridList);
        }

        // 按新顺序增添序号
        if (!StUtil.isNaN(newList)) {
            // Numbering starts at 1 over the combined list, so the fetched rows come before the
            // kept grid rows.
            int i = 1;
            for (Object o: newList) {
                ((Map) o).put("GRID_COLUMNNUM", i);
                i++;
            }
        }

        form.updateWidgetValue(gridid, newList, bus);
    }

    @Override
    public void setValue(String key, String value) {
        // The key match is case-sensitive, and other keys are ignored.
        if (key.equals("gridid")) {
            gridid = value;
        }
    }
}
