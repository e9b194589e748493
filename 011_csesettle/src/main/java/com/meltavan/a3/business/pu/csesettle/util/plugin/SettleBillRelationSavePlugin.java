/*
 * Keeps the linked quantities on source-bill lines and the CO_RelationDetail link rows in step
 * with a settlement bill after it is submitted. doAfterBillSubmit runs one or two passes, each
 * under a createType written back into the message. On each pass it picks the rows and sends them
 * to saveNewRelation, updateRelation or deleteRelation, depending on the action and the form
 * state. Each helper loads the CO_Relation configuration row for the type, which names the source
 * line and head tables, the quantity, total and split fields and the over-link rule, and builds
 * its SQL from those names. A target row's per-field amounts are split over its source lines,
 * stored as a ';'-joined string per detail row and added to or subtracted from the source totals.
 * Every source line and head touched this way gets a new cTimeStamp.
 */
package com.meltavan.a3.business.pu.csesettle.util.plugin;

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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p/>
 * 存储关联数量到指定行的插件
 */
public class SettleBillRelationSavePlugin extends Plugin implements BillConductor {

    /**
     * The bill object is ignored; all work here reads its input from the DataMsgBus passed to the
     * submit callbacks.
     */
    @Override
    public void setBillObject(Bill bill) {
    }

    /**
     * 提交事务后执行保存或修改关联单据信息操作完成效果
     *
     * @param frm 获取界面数据信息
     * @param msg 获取数据参数信息
     */
    @Override
    public void doAfterBillSubmit(AbstractForm frm, DataMsgBus msg) {
        // The submitted createType picks the passes: "1007" gives a single "1007" pass, and any
        // other value gives a "1008" pass followed by a "1007" pass.
        String billCreateType = msg.getString("createType");
        String[] excuteTypes = new String[2];
        // With "1007" the second slot stays null, so the loop still makes a second pass with a
        // null createType, on which saveNewRelation and updateRelation return at once.
        if ("1007".equals(billCreateType)) {//选单单据类型为结算单时只执行第一个
            excuteTypes[0] = "1007";
        } else {
            excuteTypes[0] = "1008";
            excuteTypes[1] = "1007";
        }

        // Each pass overwrites "createType" in the message, and the helpers read it from there for
        // both the configuration lookup and their SQL parameters, so the pass order decides which
        // relation type is handled first.
        for (int excuteType = 0; excuteType < excuteTypes.length; excuteType++) {
            String createType = excuteTypes[excuteType];
            msg.send("createType", createType);
            DbSvr svr = (DbSvr) Context.getBean("dbsvr");
            List<Map> lst = new ArrayList<Map>();
            // For a "1007" bill, and on the "1008" pass of any other bill, the submitted "list" is
            // used as is; only the "1007" pass of another bill loads its rows through the named
            // query searchInfoForSaveRelation, with the message as parameters.
            if ("1007".equals(billCreateType)) {//忽略传参询根
                lst = (List<Map>) msg.getValue("list");
            } else {
                if ("1008".equals(createType)) {//忽略还可以结算数
                    lst = (List<Map>) msg.getValue("list");
                } else {
                    lst = svr.queryForList("business_a3scm_CSESettle.searchInfoForSaveRelation", msg);
                }
            }
            String cSGuid = msg.getString("cGUID");//返货结算单主单guid

            // On delete, isDirec 1 reverses and removes every detail of this bill's main guid for
            // the configured type; the check is repeated on each pass.
            if (msg.isAction("delete")) {//操作类型是删除
                deleteRelation(frm, msg, svr, lst, 1);
            }
            // A new bill has no earlier links, so every row goes to saveNewRelation.
            if (msg.isAction("save") && BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(msg.getCurrentFormState())) {//保存新单据
                saveNewRelation(frm, msg, svr, lst);
            } else if (msg.isAction("save") && BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(msg.getCurrentFormState())) {//修改单据
                List<Map> newList = new ArrayList<Map>();//保存新数据
                List<Map> updatelist = new ArrayList<Map>();//修改数据
                List<Map> delelist = new ArrayList<Map>();//删除的数据

                Map tempmap = null;
                for (Iterator<Map> it = lst.iterator(); it.hasNext(); ) {//判断哪些是新的行
                    tempmap = it.next();

                    // A row counts as already linked if any detail row has its guid as target line
                    // for the current type. The guid is read under "cguid" and falls back to
                    // "cGUID" because rows may carry either key.
                    List lt = svr.getListResult("select 1 as flag from CO_RelationDetail  where cDLineID =? and cCreateType = ?"
                            , new Object[]{tempmap.get("cguid") == null ? tempmap.get("cGUID") : tempmap.get("cguid"), msg.getString("createType")});
                    if (lt.isEmpty()) {
                        newList.add(tempmap);
                    } else {
                        updatelist.add(tempmap);
                    }
                }
                Map edItem = null;
                // The target line guids linked before this save are aliased to "cguid", so they
                // can be compared with the rows and passed straight to deleteRelation.
                List<Map> dlList = svr.getListResult("select distinct cDlineid as cguid from CO_RelationDetail where cdmainid=? and cCreateType = ?"
                        , new Object[]{msg.getValue("cGUID"), msg.getString("createType")});//之前的关联guid
                for (int c = 0; c < dlList.size(); c++) {
                    edItem = dlList.get(c);

                    boolean isHave = false;
                    for (Iterator it = lst.iterator(); it.hasNext(); ) {
                        Map mm = (Map) it.next();
                        // A previously linked line that no longer appears among the submitted rows
                        // was dropped from the bill while editing, so its link must be reversed.
                        if (edItem.get("cguid").equals(mm.get("cguid") == null ? mm.get("cGUID") : mm.get("cguid"))) {//中途行删除,不包含在内的
                            isHave = true;
                        }
                    }
                    if (!isHave) {
                        delelist.add(edItem);
                    }
                }

                // New links are written first, then updates, then deletions; each helper is called
                // only with a non-empty list.
                if (!newList.isEmpty()) {
                    saveNewRelation(frm, msg, svr, newList);
                }
                if (!updatelist.isEmpty()) {
                    updateRelation(frm, msg, svr, updatelist);
                }
                if (!delelist.isEmpty()) {
                    deleteRelation(frm, msg, svr, delelist, 0);
                }
            }

        }
    }

    /**
     * //保存未做选单关联的单据
     *
     * @param frm
     * @param msg
     * @param svr
     * @param lst 保存需要修改关联关系的单据行数据
     */
    private void saveNewRelation(AbstractForm frm, DataMsgBus msg, DbSvr svr, List<Map> lst) {
        // Without a createType there is no configuration to look up, so nothing is written.
        if (msg.getValue("createType") == null || "".equals(msg.getValue("createType"))) {
            return;
        }
        // Only the first CO_Relation row for the type is used, and a type without configuration is
        // skipped silently.
        List result = svr.getListResult("select * from CO_Relation where cCreateType = ?", new Object[]{msg.getValue("createType")});//关联表种单据类型信息
        if (result.isEmpty()) {
            return;
        }
        Map rmp = (Map) result.get(0);//此单据类型的关联表信息

        String strtype = (String) rmp.get("cTypeNote");//原始单据类型备注
        String sTable = (String) rmp.get("cSLineTable");//原始单据表名称
        String sMainTable = (String) rmp.get("cSMainTable");//原始单据表头名称
        String huiXieFeild = (String) rmp.get("cSQuanField");//回写字段名称
        // cSTotalField and cDQuanField are ';'-separated lists paired by position: the e-th total
        // field on the source line receives the e-th split field's amount. The first cDQuanField
        // entry is the base quantity that the split is computed from.
        String[] sToths = ((String) rmp.get("cSTotalField")).split(";");//原始单据关联汇总字段
        String dTable = (String) rmp.get("cDLineTable");//目标单据表名称
        String[] fenDFs = ((String) rmp.get("cDQuanField")).split(";");//目标单据分摊字段
        String canBeOver = (String) rmp.get("cCanBeOverQty");//允许超关联数量
        String uis = (String) rmp.get("operBySource");//回写数量按源单可出字段进行操作
        // cCanBeOverQty holds either the value itself or a preference name; when Prefer returns a
        // value for it, that value is used, and only "n" turns on the over-link check further
        // down.
        if (Prefer.get(canBeOver) != null) {
            canBeOver = Prefer.get(canBeOver);//读取偏好设置信息
        }
        strtype = (String) rmp.get("cTypeNote");//原始单据类型
        getSToDQuanField(rmp);

        Map edItem = null;
        // This first loop only validates, so a failing row stops the method with a CodeException
        // before it has inserted or updated anything.
        for (Iterator it = lst.iterator(); it.hasNext(); ) {
            edItem = (Map) it.next();
            // Rows without a source head guid were not drawn from a source bill and take no part
            // in linking.
            if (edItem.get("csrcHeadGUID") == null || "".equals(edItem.get("csrcHeadGUID").toString())) {
                continue;
            } else {//保存之前验证单据信息
                String slineguidstr = edItem.get("csrcLineGUID").toString();
                // csrcLineGUID may hold several source line guids joined by commas, because one
                // target row can be drawn from several source lines.
                String[] slineguids = slineguidstr.split(",");

                for (int s = 0; s < slineguids.length; s++) {//判断不允许存在多次关联(退货结算已经做过例外处理)
                    // Any source line that isHaveRelation reports as already related for this type
                    // and target table aborts the save, with the configured type note as the
                    // message argument.
                    if (SettleBillSelectFormCheckPlugin.isHaveRelation(msg.getString("createType"), slineguids[s], dTable)) {
                        throw new CodeException("co_relation.cheackishaverelation", new String[]{strtype});
                    }
                }

                String timeStampstr = edItem.get("srcTimeStamp").toString();
                String headguidstr = edItem.get("csrcHeadGUID").toString();
                String[] timeStamps = timeStampstr.split(",");
                String[] headguids = headguidstr.split(",");
                String sql = "select 1 as flag from " + sMainTable + " where cTimeStamp = ? and cguid=?";
                // srcTimeStamp and csrcHeadGUID are parallel comma lists, paired by index. Each
                // head must still carry the timestamp read when the bill was filled; otherwise the
                // source changed in the meantime and "purinvoice.srcolddata" is thrown.
                for (int t = 0; t < headguids.length; t++) {//判断修改标志是否存在
                    if (!svr.isHasResult(sql, new Object[]{timeStamps[t], headguids[t]})) {
                        throw new CodeException("purinvoice.srcolddata", new String[]{});
                    }
                }

            }
        }

        // mt is shared by all rows of this call and serves as the base-quantity map for every
        // row's split.
        Map mt = new HashMap();
        // selectUnitQtyMap carries per-source-line quantities as "guid=qty&guid=qty". The literal
        // text "null" counts as absent, and every pair needs an '=' for cs[1] to exist.
        if (msg.getString("selectUnitQtyMap") != null && !"null".equals(msg.getString("selectUnitQtyMap"))) {
            //snMap=csrclineguid=xxxx&csrclineguid=xxxx&csrclineguid=xxxx   选择更新的单据行guid和单据行数量
            String[] otherinfo = msg.getString("selectUnitQtyMap").split("&");
            for (int n = 0; n < otherinfo.length; n++) {
                String[] cs = otherinfo[n].split("=");
                mt.put(cs[0], cs[1]);
            }
        }

        for (Iterator it = lst.iterator(); it.hasNext(); ) {//判断是否可以进行关联
            edItem = (Map) it.next();
            if (edItem.get("csrcLineGUID") == null || "".equals(edItem.get("csrcLineGUID").toString())) {
                continue;
            } else {

                // The row's own base quantity is stored under its whole csrcLineGUID text. With
                // one source line that key equals the line guid, so the row's quantity is used;
                // with several lines the per-line quantities must come from selectUnitQtyMap.
                mt.put(edItem.get("csrcLineGUID"), edItem.get(fenDFs[0]).toString());//开发票数量
                String slineguidstr = edItem.get("csrcLineGUID").toString();
                String[] slineguids = slineguidstr.split(",");

                String timeStampstr = edItem.get("srcTimeStamp").toString();
                String headguidstr = edItem.get("csrcHeadGUID").toString();
                String[] timeStamps = timeStampstr.split(",");
                String[] headguids = headguidstr.split(",");
                Map map = new HashMap();
                map.put(fenDFs[0], mt);
                // unitall is the row's total base quantity; a zero value makes the divide below
                // throw ArithmeticException.
                BigDecimal unitall = new BigDecimal(edItem.get(fenDFs[0]).toString());
                if (fenDFs.length > 1) {
                    // Each further field is split over the source lines in proportion to their
                    // base quantities.
                    for (int fs = 1; fs < fenDFs.length; fs++) {//开始分摊
                        Map fMap = new HashMap();
                        Object fd = edItem.get(fenDFs[fs]);
                        // A missing amount counts as zero, so every share of that field becomes
                        // zero.
                        if (fd == null || "".equals(fd)) {
                            fd = "0";
                        }
                        BigDecimal t = new BigDecimal(fd.toString());//此关联字段的总数量
                        for (int f = 0; f < slineguids.length; f++) {
                            // Every line but the last gets total × (lineQty / unitall), with the
                            // ratio rounded to 9 places and the result rounded to the
                            // U3_ST_AMTPrecision preference. The last line takes the remainder, so
                            // the shares always add up to the row's total. Example: total 100,
                            // unitall 3, lines of 1 and 2 give 33.3333333 → 33.33 at precision 2,
                            // and 66.67 for the last line.
                            if (f != slineguids.length - 1) {//不是最后一个
                                //先取整再进行计算
                                BigDecimal bg = t.multiply(new BigDecimal(mt.get(slineguids[f]).toString()).
                                        divide(unitall, 9, RoundingMode.HALF_UP));
                                bg = doFormat(bg, "U3_ST_AMTPrecision");
                                fMap.put(slineguids[f], bg);
                                t = t.subtract(bg);//总数进行减
                            } else {
                                fMap.put(slineguids[f], t);//最后一笔直接等于差即可
                            }
                        }
                        map.put(fenDFs[fs], fMap);//最终获取到每一个字段的
                    }
                }

                for (int t = 0; t < slineguids.length; t++) {

                    // The sign of the source line's quantity; doubletoString forces every stored
                    // and added amount to this sign unless operBySource is "n".
                    String operaion = getSrcOpera(sTable, huiXieFeild, slineguids[t], svr);//获取操作类型 + -
                    String toStr = "";
                    // toStr joins the per-field amounts with ';' in cDQuanField order;
                    // updateRelation and deleteRelation read it back per index through
                    // dbo.f_getRelationValue(iExeValue, index).
                    for (int d = 0; d < fenDFs.length; d++) {
                        toStr += doubletoString(((Map) map.get(fenDFs[d])).get(slineguids[t]), operaion, uis);
                        if (d != (fenDFs.length - 1)) {
                            toStr += ";";
                        }
                    }
                    // Positional insert of eight values: new key, source line, amount string,
                    // target line, type, source head, material guid and target main guid. Their
                    // order must match the table's column order.
                    svr.update("insert into CO_RelationDetail values(?,?,?,?,?,?,?,?)"
                            , new Object[]{SimpleKey.getInstance().genKey(), slineguids[t],
                                    toStr, edItem.get("cguid") == null ? edItem.get("cGUID") : edItem.get("cguid")
                                    , msg.getValue("createType"), headguids[t], edItem.get("cMatGUID"), msg.getValue("cGUID")});

                    //直接进行累加汇总,获得真实的累计操作
                    String updatestr = "update " + sTable + " set ";
                    // Each total field is raised by its paired, already signed amount, written
                    // into the SQL as a literal; isnull treats an empty total as 0.
                    for (int e = 0; e < sToths.length; e++) {
                        updatestr += sToths[e] + "=(isnull(" + sToths[e] + ",0) + " + doubletoString(((Map) map.get(fenDFs[e])).get(slineguids[t]), operaion, uis) + ")" + " ";
                        if (e != sToths.length - 1) {
                            updatestr += ",";
                        }
                    }
                    updatestr += " where cguid=?";
                    svr.update(updatestr, new Object[]{slineguids[t]});//更新上层单据的关联数值
                    // After the addition, the save fails if abs of the first total exceeds abs of
                    // the quantity field, e.g. a total of 12 against a quantity of 10.
                    if ("n".equals(canBeOver)) {//不允许超关联数量
                        Map userMap = svr.getOneRecorder("select 1 as exception from " + sTable + " where cguid=? and abs(" + sToths[0] + ") > abs(" + huiXieFeild + ")",
                                new Object[]{slineguids[t]});
                        if (userMap != null && !userMap.isEmpty()) {
                            throw new CodeException("purinvoice.canbeOverQtyEx", new String[]{});
                        }
                    }
                    // New timestamps on the line and the head make the timestamp check fail for
                    // any other bill that read these source rows earlier.
                    updateTimeStamp(sTable, slineguids[t], svr);//更新时间签
                    updateTimeStamp(sMainTable, headguids[t], svr);//更新时间签
                }

            } //else end
        }
    }

    /**
     * 单据保存好回写上一层字段
     *
     * @param msg
     * @param svr
     * @param mainTable
     * @param cguid
     * @param mp
     * @param hxFields
     * @param rmp2
     */
    private void sToDWrite(DataMsgBus msg, DbSvr svr, String mainTable, String cguid, Map mp, String[] hxFields, Map rmp2) {

        // Sets, rather than adds, each total field of mainTable to the row's paired split value.
        // It uses a second CO_Relation row whose type is the second element of the array mapped to
        // cguid in rmp2, which is the shape getSToDQuanField builds. It returns early when rmp2 or
        // that entry is missing.
        if (rmp2 == null) {
            return;
        }
        String[] rmps = (String[]) rmp2.get(cguid);
        if (rmps == null) {
            return;
        }
        Map nmp = svr.getOneRecorder("select * from co_relation where ccreatetype=?", new Object[]{rmps[1]});
        String sToths[] = ((String) nmp.get("cSTotalField")).split(";");//原始单据关联汇总字段
        String fenDFs[] = ((String) nmp.get("cDQuanField")).split(";");//目标单据分摊字段
        String uis = (String) nmp.get("operBySource");//回写数量按源单可出字段进行操作
        String kk = "update " + mainTable + " set ";

        String ss = "";
        for (int i = 0; i < sToths.length; i++) {
            // A null sign makes doubletoString keep each value's own sign.
            ss += sToths[i] + " = " + doubletoString(mp.get(fenDFs[i]), null, uis);
            if (i != sToths.length - 1) {
                ss += " , ";
            }
        }
        svr.update(kk + ss + " where cguid=?", new Object[]{mp.get("cGUID")});

    }

    //解析cSToDQuanField配置，按冒号前的字段名存放拆分结果
    private Map getSToDQuanField(Map rmp) {
        // Parses "a:b;c:d" into a map from the part before the first ':' to the whole split array,
        // e.g. "x:y" gives x → [x, y]. Returns null when the setting is empty.
        String stod = (String) rmp.get("cSToDQuanField");
        if (stod == null || "".equals(stod)) {
            return null;
        }
        String[] rstod = stod.split(";");
        Map mm = new HashMap();
        for (int i = 0; i < rstod.length; i++) {
            String[] r = rstod[i].split(":");
            mm.put(r[0], r);
        }
        return mm;
    }

    /***
     * 按目标单据的行guid查询关联明细
     * @param tlineguid：目标单据的行guid
     */
    private void StoSWrite(String tlineguid) {
        DbSvr svr = (DbSvr) Context.getBean("dbsvr");

        Map part = svr.getOneRecorder("select * from co_relationdetail a where a.cDLineID = ?", new Object[]{tlineguid});//取出此次修改的目标单据的行guid

        if (part != null && !part.isEmpty()) {
            return;
        }

    }

    /**
     * 更新时间戳信息
     *
     * @param table
     * @param cguid
     * @param svr
     */
    private void updateTimeStamp(String table, Object cguid, DbSvr svr) {
        // The generated key is written into the SQL as a literal next to the configured table
        // name; only cguid is bound as a parameter.
        String update = "update " + table + " set cTimeStamp = '" + SimpleKey.getInstance().genKey() + "' where cguid=?";
        svr.update(update, new Object[]{cguid});

    }

    /**
     * 修改相应的关联关系
     *
     * @param frm
     * @param msg
     * @param svr
     * @param lst 修改的行guid
     */
    private void updateRelation(AbstractForm frm, DataMsgBus msg, DbSvr svr, List<Map> lst) {
        // Without a createType nothing is updated.
        if (msg.getValue("createType") == null || "".equals(msg.getValue("createType"))) {
            return;
        }
        // The configuration is found through an existing detail row for this bill's main guid and
        // the current type; without such a row nothing is updated.
        List result = svr.getListResult("select * from CO_Relation where exists (select 1 from CO_RelationDetail where CO_RelationDetail.cCreateType = CO_Relation.cCreateType and cDMainID=? and cCreateType = ?)"
                , new Object[]{msg.getValue("cguid"), msg.getValue("createType")});//关联表种单据类型信息
        if (result.isEmpty()) {
            return;
        }
        Map rmp = (Map) result.get(0);//此单据类型的关联表信息

        String strtype = (String) rmp.get("cTypeNote");//原始单据类型备注
        String sTable = (String) rmp.get("cSLineTable");//原始单据表名称
        String sMainTable = (String) rmp.get("cSMainTable");//原始单据表头名称
        String huiXieFeild = (String) rmp.get("cSQuanField");//回写字段名称
        String[] sToths = ((String) rmp.get("cSTotalField")).split(";");//原始单据关联汇总字段
        String uis = (String) rmp.get("operBySource");//回写数量按源单可出字段进行操作
        String fenDFs[] = ((String) rmp.get("cDQuanField")).split(";");//目标单据分摊字段
        String createType = (String) rmp.get("cCreateType");//此单据的单据类型
        String canBeOver = (String) rmp.get("cCanBeOverQty");//允许超关联数量
        if (Prefer.get(canBeOver) != null) {
            canBeOver = Prefer.get(canBeOver);//读取偏好设置信息
        }
        Map edItem = null;
        for (Iterator it = lst.iterator(); it.hasNext(); ) {//判断是否可以进行关联
            edItem = (Map) it.next();

            // Fetches the existing details for this target line and type, with the first stored
            // component aliased to the quantity field's name so it can be read under that key.
            List roList = svr.getListResult("select cSLineID,cSMainID,dbo.f_getRelationValue(iExeValue,0) " + huiXieFeild + " from CO_RelationDetail a  "
                            + "where  cDLineID=? and cCreateType = ?"
                    , new Object[]{edItem.get("cguid") == null ? edItem.get("cGUID") : edItem.get("cguid"), msg.getValue("createType")});
            //得到了原行的guid
            String[] sLineIDs = new String[roList.size()];//原始行guid
            String[] ssMainIDs = new String[roList.size()];//原始行主表guid
            Map map = new HashMap();//分摊数字map
            for (int i = 0; i < roList.size(); i++) {
                sLineIDs[i] = ((Map) roList.get(i)).get("cSLineID").toString();
                ssMainIDs[i] = ((Map) roList.get(i)).get("cSMainID").toString();
                // With several source lines, each keeps the base quantity stored for it earlier.
                // With a single line, the row's current value under the quantity field name
                // becomes the new base.
                if (roList.size() > 1) {//分摊
                    map.put(sLineIDs[i], new BigDecimal(((Map) roList.get(i)).get(huiXieFeild).toString()));//原来存储的关联数量
                } else {
                    map.put(sLineIDs[i], new BigDecimal(edItem.get(huiXieFeild).toString()));//开票行可用数量
                }
            }

            Map ms = new HashMap();
            ms.put(fenDFs[0], map);
            BigDecimal unitall = new BigDecimal(edItem.get(fenDFs[0]).toString());
            if (fenDFs.length > 1) {
                // The same remainder split as in saveNewRelation, applied to the source lines
                // found in the existing details.
                for (int fs = 1; fs < fenDFs.length; fs++) {//开始分摊
                    Map fMap = new HashMap();
                    Object fd = edItem.get(fenDFs[fs]);
                    if (fd == null || "".equals(fd)) {
                        fd = "0";
                    }
                    BigDecimal t = new BigDecimal(fd.toString());
                    for (int f = 0; f < sLineIDs.length; f++) {
                        if (f != sLineIDs.length - 1) {//不是最后一个
                            BigDecimal bg = t.multiply(new BigDecimal(map.get(sLineIDs[f]).toString()).
                                    divide(unitall, 9, RoundingMode.HALF_UP));
                            bg = doFormat(bg, "U3_ST_AMTPrecision");
                            fMap.put(sLineIDs[f], bg);
                            t = t.subtract(bg);//总数进行减
                        } else {
                            fMap.put(sLineIDs[f], t);//最后一笔直接等于差即可
                        }
                    }
                    ms.put(fenDFs[fs], fMap);
                }
            }

            for (int t = 0; t < sLineIDs.length; t++) {

                String oprea = getSrcOpera(sTable, huiXieFeild, sLineIDs[t], svr);//取正反操作
                List<Object> params = new ArrayList<Object>();
                String updatestr = "update " + sTable + " set ";
                for (int s = 0; s < sToths.length; s++) {
                    // Each total becomes total − the component s stored in this target line's
                    // detail + the new amount, so the source line ends up changed only by the
                    // difference. Example: stored 4, new 6, total 10 gives 12. This must run
                    // before the old details are deleted below.
                    updatestr += sToths[s] + "=(" + sToths[s] + "-(select "
                            + "dbo.f_getRelationValue(max(iExeValue)," + s + ") as  iExeValue " //关联汇总数是取出最大行号的exe进行加减
                            + "from CO_RelationDetail  where CO_RelationDetail.cSLineID = " + sTable + ".cguid "
                            + " and cCreateType='" + createType + "' and cDLineID = ?" + ")+" +
                            doubletoString(((Map) ms.get(fenDFs[s])).get(sLineIDs[t]), oprea, uis) + ") ";
                    // One bound target guid is added per total field for its subquery, then the
                    // guid, the type and the source line are added for the where clause, matching
                    // the order of the '?' marks.
                    params.add(edItem.get("cguid") == null ? edItem.get("cGUID") : edItem.get("cguid"));
                    if (s != sToths.length - 1) {
                        updatestr += ",";
                    }
                }
                updatestr += " where exists (select 1 from CO_RelationDetail where CO_RelationDetail.cSLineID = " + sTable + ".cguid and cDLineID=? and cCreateType = ?) and " + sTable + ".cguid=?";
                params.add(edItem.get("cguid") == null ? edItem.get("cGUID") : edItem.get("cguid"));
                params.add(msg.getValue("createType"));
                params.add(sLineIDs[t]);
                svr.update(updatestr, params.toArray());
                // The over-link check covers every source line linked to this target line, not
                // only the one just updated.
                if ("n".equals(canBeOver)) {//不允许超关联数量
                    Map userMap = svr.getOneRecorder("select 1 as exception from " + sTable + " where abs(" + sToths[0] + ") > abs(" + huiXieFeild + ")" +
                                    " and exists (select 1 from CO_RelationDetail where CO_RelationDetail.cSLineID = " + sTable + ".cguid" +
                                    " and cDLineID=?" + ")"
                            , new Object[]{edItem.get("cguid") == null ? edItem.get("cGUID") : edItem.get("cguid")});
                    if (userMap != null && !userMap.isEmpty()) {
                        throw new CodeException("purinvoice.canbeOverQtyEx", new String[]{});
                    }
                }
                updateTimeStamp(sTable, sLineIDs[t], svr);
                updateTimeStamp(sMainTable, ssMainIDs[t], svr);

            }
            //交互新的生成分摊关联数据
            String delete = "delete from CO_RelationDetail  where cDLineID =? and cCreateType = ?";
            svr.update(delete, new Object[]{edItem.get("cguid") == null ? edItem.get("cGUID") : edItem.get("cguid"), msg.getValue("createType")});

            for (int t = 0; t < sLineIDs.length; t++) {

                String operaion = getSrcOpera(sTable, huiXieFeild, sLineIDs[t], svr);//取正反操作
                String toStr = "";
                for (int val = 0; val < fenDFs.length; val++) {//需要转成字符串
                    toStr += doubletoString(((Map) ms.get(fenDFs[val])).get(sLineIDs[t]), operaion, uis);
                    if (val != (fenDFs.length - 1)) {
                        toStr += ";";
                    }
                }
                svr.update("insert into CO_RelationDetail values(?,?,?,?,?,?,?,?)"
                        , new Object[]{SimpleKey.getInstance().genKey(), sLineIDs[t],
                                toStr, edItem.get("cguid") == null ? edItem.get("cGUID") : edItem.get("cguid")
                                , msg.getValue("createType"), ssMainIDs[t], edItem.get("cMatGUID"), msg.getValue("cGUID")});

            }

        }

    }

    /**
     * 删除相应的关联信息和回应上层单据上累加的数量
     *
     * @param frm
     * @param msg
     * @param svr
     * @param lst     需要删除的关联信息
     * @param isDirec 1：按主表guid删除
     *                0：按照删除的行数据删除
     */
    private void deleteRelation(AbstractForm frm, DataMsgBus msg, DbSvr svr, List<Map> lst, int isDirec) {
        // The configuration comes from any detail of this main guid, whatever its type, and only
        // the first row is used.
        List result = svr.getListResult("select * from  CO_Relation where exists (select 1 from CO_RelationDetail where CO_RelationDetail.cCreateType = CO_Relation.cCreateType and cDMainID=?)"
                , new Object[]{msg.getValue("cGUID")});//关联表种单据类型信息,主表信息
        if (result.isEmpty()) {
            return;
        }
        // For row-level deletion the configuration is looked up again, this time from the first
        // row's "cguid" target line.
        if (isDirec == 0) {
            result = svr.getListResult("select * from  CO_Relation where exists (select 1 from CO_RelationDetail where CO_RelationDetail.cCreateType = CO_Relation.cCreateType and cdlineid=?)"
                    , new Object[]{lst.get(0).get("cguid")});//关联表种单据类型信息,根据单据行信息
            if (result.isEmpty()) {
                return;
            }
        }
        Map rmp = (Map) result.get(0);//此单据类型的关联表信息

        String strtype = (String) rmp.get("cTypeNote");//原始单据类型备注
        String sTable = (String) rmp.get("cSLineTable");//原始单据表名称
        String sMainTable = (String) rmp.get("cSMainTable");//原始单据主表名称
        String sToths[] = ((String) rmp.get("cSTotalField")).split(";");//原始单据关联汇总字段
        String fenDFs[] = ((String) rmp.get("cDQuanField")).split(";");//目标单据分摊字段
        String createType = (String) rmp.get("cCreateType");//此单据的单据类型

        // Whole-bill deletion reverses every detail of this bill in one statement per table.
        if (isDirec == 1) {//删除单据传入的删除标识

            List<Object> params = new ArrayList<Object>();
            String updatestr = "update " + sTable + " set ";
            // Each total is reduced by the sum of its component over all details of this type for
            // the bill; isnull makes a line without details subtract 0. Example: two details of 3
            // and 5 lower the total by 8.
            for (int e = 0; e < sToths.length; e++) {
                updatestr += sToths[e] + "=(" + sToths[e] + "-isnull((select sum(cast(kk.iExeValue as numeric(21,9)))  from (select "
                        + "dbo.f_getRelationValue(iExeValue," + e + ") as  iExeValue " //关联汇总数是所有关联明细之和
                        + "from CO_RelationDetail  where CO_RelationDetail.cSLineID = " + sTable + ".cguid" +
                        " and cCreateType='" + createType + "' and cDMainID" + " = ?" + " ) kk),0)) ";
                params.add(msg.getValue("cGUID"));
                if (e != sToths.length - 1) {
                    updatestr += ",";
                }
            }
            updatestr += " where exists (select 1 from  CO_RelationDetail where CO_RelationDetail.cSLineID = " + sTable + ".cguid and CO_RelationDetail.cDMainID =?)";
            params.add(msg.getValue("cGUID"));
            svr.update(updatestr, params.toArray());

            // One key per statement, so all affected lines share one new timestamp and all heads
            // share another. Both updates find their rows through the details, so they must run
            // before the delete.
            String updata = "update  " + sTable + " set ctimestamp='" + SimpleKey.getInstance().genKey() + "' where cguid in (select cslineid from co_relationdetail where cdmainid = ?)";
            String updateh = "update  " + sMainTable + " set ctimestamp='" + SimpleKey.getInstance().genKey() + "' where cguid in (select csmainid from co_relationdetail where cdmainid = ?)";

            svr.update(updata, new Object[]{msg.getValue("cGUID")});
            svr.update(updateh, new Object[]{msg.getValue("cGUID")});

            // The details are removed last, once the totals and timestamps no longer need them.
            String delete = "delete from CO_RelationDetail  where cDMainID =? and cCreateType = ?";
            svr.update(delete, new Object[]{msg.getValue("cGUID"), createType});


        } else {//修改单据删除了中途行时传入的显示
            // Row-level deletion, for lines removed while editing a bill.
            Map edItem = null;
            for (Iterator it = lst.iterator(); it.hasNext(); ) {//判断是否可以进行关联
                edItem = (Map) it.next();


                // Source lines are found by a join, so only details whose source line still exists
                // in sTable are reversed; the lookup key is read as "cGUID".
                List roList = svr.getListResult("select cSLineID,cSMainID from CO_RelationDetail a," + sTable + " b  "
                                + "where a.cSLineID = b.cguid and cDLineID=?"
                        , new Object[]{edItem.get("cGUID")});
                //得到了原行的guid
                String[] sLineIDs = new String[roList.size()];//原始行guid
                String[] ssMainIDs = new String[roList.size()];//原始行主表guid
                for (int i = 0; i < roList.size(); i++) {
                    sLineIDs[i] = ((Map) roList.get(i)).get("cSLineID").toString();
                    ssMainIDs[i] = ((Map) roList.get(i)).get("cSMainID").toString();
                }

                List<Object> params = new ArrayList<Object>();
                String updatestr = "update " + sTable + " set ";//直接进行累加汇总,获得真实的累计操作
                for (int e = 0; e < sToths.length; e++) {
                    // Subtracts the component stored in this target line's detail for the type;
                    // isnull gives 0 when there is none.
                    updatestr += sToths[e] + "=(" + sToths[e] + "-isnull((select "
                            + "dbo.f_getRelationValue(max(iExeValue)," + e + ") as  iExeValue " //关联汇总数是取出最大行号的exe进行加减
                            + "from CO_RelationDetail  where CO_RelationDetail.cSLineID = " + sTable + ".cguid" +
                            " and cCreateType='" + createType + "' and cDLineID = ?" + ")," +
                            "0)) ";
                    params.add(edItem.get("cguid") == null ? edItem.get("cGUID") : edItem.get("cguid"));
                    if (e != sToths.length - 1) {
                        updatestr += ",";
                    }
                }
                updatestr += " where exists (select 1 from  CO_RelationDetail where CO_RelationDetail.cSLineID = " + sTable
                        + ".cguid and CO_RelationDetail.cDLineID =? and CO_RelationDetail.cCreateType = ?)";
                params.add(edItem.get("cguid") == null ? edItem.get("cGUID") : edItem.get("cguid"));
                params.add(msg.getValue("createType"));

                svr.update(updatestr, params.toArray());
                for (int t = 0; t < sLineIDs.length; t++) {
                    updateTimeStamp(sTable, sLineIDs[t], svr);
                    updateTimeStamp(sMainTable, ssMainIDs[t], svr);
                }
            }
            // The details are deleted in a separate loop, only after every row's totals have been
            // reversed, because the reversal reads them.
            for (Iterator it = lst.iterator(); it.hasNext(); ) {//删除关联明细
                Map mp = (Map) it.next();
                String delete = "delete from CO_RelationDetail  where cDLineID =? and cCreateType = ?";
                svr.update(delete, new Object[]{mp.get("cguid") == null ? mp.get("cGUID") : mp.get("cguid"), createType});
            }


        }


    }

    /**
     * 更改正负
     *
     * @param table    源单行表名
     * @param huiXieQ  源单数量字段
     * @param cguid
     * @param svr
     * @return
     */
    private String getSrcOpera(String table, String huiXieQ, String cguid, DbSvr svr) {
        // The quantity divided by its absolute value gives 1 or -1, with 0 mapped to 1. For
        // example, -5 returns "-", while 0 and 7 return "+".
        Map map = svr.getOneRecorder("select cast((case when " + huiXieQ + "=0 then 1 else " + huiXieQ + "/abs(" + huiXieQ + ") end) as int) as oper"
                + " from " + table + " where cguid=?", new Object[]{cguid});
        if ("-1".equals(map.get("oper").toString())) {
            return "-";
        } else {
            return "+";
        }
    }

    /**
     * double数据转成String形式
     *
     * @param obj       数据源
     * @param operSign  源单正负操作 + 或 -
     * @param operSign2 可出操作标识，为n时不调整正负
     * @return
     */
    private Object doubletoString(Object obj, String operSign, String operSign2) {
        Object result = null;
        if (obj == null || "".equals(obj)) {
            result = "0";
            return result;
        } else {
            // The value goes through a double, then US formatting with at most 9 fraction digits,
            // with grouping commas stripped, e.g. 1234.5 → "1,234.5" → "1234.5".
            Double db = new Double(obj.toString());
            NumberFormat nt = NumberFormat.getNumberInstance(Locale.US);
            nt.setMaximumFractionDigits(9);
            String amt = nt.format(db).replaceAll(",", "");

            // "n", in any case, keeps the value's own sign.
            if ("n".equalsIgnoreCase(operSign2)) {//其他按源单正负
                return amt;
            } else {
                //当源单为+，输出-
                if ("+".equals(operSign) && amt.startsWith("-")) {//操作为+
                    amt = amt.replaceFirst("-", "");//去掉-
                }//当源单为-，输出+
                else if ("-".equals(operSign) && !amt.startsWith("-")) {//操作为-
                    amt = "-" + amt;
                }
                return amt;
            }
        }

    }

    /**
     * @param frm
     * @param msg
     */
    @Override
    public void doBeforeBillSubmit(AbstractForm frm, DataMsgBus msg) {
        // Nothing is checked before submit; all relation work happens after it.
        return;
    }

    /**
     * setValue
     *
     * @param field
     * @param value
     */
    @Override
    public void setValue(String field, String value) {
        // Field values are not used by this plugin.
        return;
    }

    /**
     * Passes any CodeException through unchanged.
     */
    @Override
    public CodeException onCodeException(AbstractForm abstractForm, DataMsgBus dataMsgBus, CodeException e) {
        return e;
    }

    /**
     * <p>
     * 系统内数量精度处理方法
     * </p>
     *
     * @param value the value of need deal precision
     * @param pName the name of precision paramtert.Notes:it is prefer datadata
     * @return BigDecimal the value of deal precision
     */
    public static BigDecimal doFormat(BigDecimal value, String pName) {
        // Uses a fixed number of decimals taken from preference pName, with no grouping, and
        // NumberFormat rounds half-even: 2.345 gives 2.34 and 2.355 gives 2.36 at precision 2. A
        // missing or non-numeric preference makes parseInt throw.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setGroupingUsed(false);
        nf.setMinimumFractionDigits(Integer.parseInt(Prefer.get(pName)));
        nf.setMaximumFractionDigits(Integer.parseInt(Prefer.get(pName)));
        return new BigDecimal(nf.format(value));
    }

}
