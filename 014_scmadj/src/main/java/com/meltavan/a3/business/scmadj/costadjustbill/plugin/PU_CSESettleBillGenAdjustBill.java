/*
 * When a consignment settlement bill is audited, this code groups the bill's adjusted lines by
 * warehouse and creates one cost adjustment bill per warehouse. The head and lines go into the
 * IA_Adjust tables named in StockAdjAccount. If the auto-audit preference is "y", each new bill is
 * saved as audited and posted at once, first through IaAccount and then to current stock cost
 * through StockAdjAccount. Each bill is linked back to the settlement bill with a
 * CO_RelationDetail row of type "1009". On un-audit, those rows drive the check that no linked
 * bill is audited, and then the removal of the bills, their lines and the links.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.a3.business.scmia.process.IaAccount;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p/>
 * 受托代销结算单审核时按仓库自动生成相应的成本调整单
 *
 */

public class PU_CSESettleBillGenAdjustBill {
    /**
     * 受托代销结算单审核时,按仓库生成出/入库调整单
     *
     * @param puCSESettleBillCode
     * @param db
     */
    public void genAdjustBill(String puCSESettleBillCode, DbSvr db) {
        if (!(puCSESettleBillCode == null && "".equals(puCSESettleBillCode))) {
            //PU_CSESettleBill单据的guid
            String PUCSESettleBillGUID = puCSESettleBillCode;

            //每个仓库生成的调整单guid
            List billGuidList = new ArrayList();

            // The head row supplies department, employee, creator and bill code to every generated
            // bill. The line rows feed both the grouping below and the per-line lookups, which
            // search this same list.
            Map mainRow = db.queryFirstRow("business_iaadj_costAdjust.getPU_CSESettleBill", new Object[]{PUCSESettleBillGUID});
            List lineRows = db.queryForList("business_iaadj_costAdjust.getPU_CSESettleBillAdjustedData", new Object[]{PUCSESettleBillGUID});


            // Lines are bucketed by cStoreGUID, and a null store falls under the empty-string key.
            // For example, lines in stores A, A, B give two buckets and so two bills, with A
            // having two lines. A HashMap is used, so the bills are produced in no fixed store
            // order.
            Map storeRowMap = new HashMap();//提供一个仓库流水号对应值的映射

            for (Object o : lineRows) {
                Map lineRow = (Map) o;
                String currentStoreGUID = lineRow.get("cStoreGUID") != null ? lineRow.get("cStoreGUID").toString() : "";
                List currentStoreList = (List) storeRowMap.get(currentStoreGUID);
                if (currentStoreList == null) {
                    currentStoreList = new ArrayList();
                    currentStoreList.add(lineRow);
                    storeRowMap.put(currentStoreGUID, currentStoreList);
                } else {
                    currentStoreList.add(lineRow);
                }
            }

            Set storeKeySet = storeRowMap.keySet();
            for (Object storeKey : storeKeySet) {
                Map interMainMap = new HashMap();
                // Each store gets its own head guid and bill code, and the lines below point to
                // the head through cHeadGUID.
                interMainMap.put("cguid", SimpleKey.getInstance().genKey());
                interMainMap.put("cBillCode", BusinessKey.initAsStaticAndDatePrefixKey("IAADJ", "yyyyMM", 5).genKey(null));
                interMainMap.put("cBillType", "092");
                interMainMap.put("iRSFlag", 1);
                interMainMap.put("dDate", DateUtil.now());
                interMainMap.put("cDeptGUID", mainRow.get("cDeptGUID"));
                interMainMap.put("cEmpGUID", mainRow.get("cEmpGUID"));
                interMainMap.put("cStoreGUID", storeKey);
                interMainMap.put("iAuto", 1);
                // Only the exact value "y" turns on auto-audit: the status is then 1 and the
                // settlement bill's creator is recorded as auditor. Any other value leaves status
                // 0 and an empty auditor. The preference is reloaded and read once per store.
                Prefer.reLoad("A3_SC_AutoCheck_costAdjust");
                String preference = Prefer.get("A3_SC_AutoCheck_costAdjust");
                interMainMap.put("iAuditStatus", "y".equals(preference) ? 1 : 0);
                interMainMap.put("cAuditorGUID", "y".equals(preference) ? mainRow.get("cCreatorGUID") : "");
                interMainMap.put("cCreator", mainRow.get("cCreatorGUID"));
                interMainMap.put("cRemark", "受托代销结算成本调整 " + mainRow.get("cBillCode"));

                // Timestamps are the nanosecond clock as a string, taken separately for the head
                // and for each line.
                interMainMap.put("cTimeStamp", String.valueOf(System.nanoTime()));


                List lines = new ArrayList();
                List interStoreList = (List) storeRowMap.get(storeKey);
                // Every field below is found by the settlement line's cguid through the helpers,
                // which scan lineRows for the first row that holds this guid among its values.
                for (Object aInterStoreList : interStoreList) {
                    Map linesMap = new HashMap();

                    linesMap.put("cguid", SimpleKey.getInstance().genKey());
                    linesMap.put("cHeadGUID", interMainMap.get("cguid"));
                    linesMap.put("cMatGUID", ((Map) aInterStoreList).get("cMatGUID"));
                    // The settlement object guid names an ST_StkRecord row. That row's cBillType
                    // decides, together with the material's cost method, whether the source
                    // voucher is referenced.
                    String billType = getBillTypeBycGuid(getSettleObjectGUID(lineRows, ((Map) aInterStoreList).get("cguid").toString()), db);

                    // Only when CM_Material.iCalWay is 3 and the source record's type is not "014"
                    // are the source bill code and source line id filled in. Otherwise both keys
                    // stay absent and are saved as null.
                    if (getMatCalWay(((Map) aInterStoreList).get("cMatGUID").toString(), db) == 3) {
                        if (!"014".equals(billType)) {

                            linesMap.put("cInVouchCode", getBillCodeBycGuid(getSettleObjectGUID(lineRows, ((Map) aInterStoreList).get("cguid").toString()), db));
                            linesMap.put("cJustInId", getSettleObjectLineGUID(lineRows, ((Map) aInterStoreList).get("cguid").toString()));
                        }
                    }
                    // The amount is the settlement line's iAMT, or 0 when no row matches.
                    linesMap.put("iAMT", getiAMT(lineRows, ((Map) aInterStoreList).get("cguid").toString()));
                    // The batch comes from the ST_StkRecordLine row of the settled source line, so
                    // posting can reach the matching batch balance.
                    linesMap.put("cBatchGUID", getAdjustLineBatchGUID(getSettleObjectLineGUID(lineRows, ((Map) aInterStoreList).get("cguid").toString()), db)); //批次号


                    linesMap.put("cTimeStamp", String.valueOf(System.nanoTime()));

                    lines.add(linesMap);
                }
                // The bill must be inserted before posting, because both posting steps reload the
                // head and lines from the database by guid.
                saveAdjustBill(interMainMap, lines, db);

                // Only auto-audited bills are posted. iAuditStatus was stored as the Integer 1 or
                // 0 above, so equals(1) matches the audited case.
                if (interMainMap.get("iAuditStatus").equals(1)) {
                    doAccount(interMainMap.get("cguid").toString(), db);
                    doCurAccount(interMainMap.get("cguid").toString(), db);
                }
                billGuidList.add(interMainMap.get("cguid").toString());
            }
            // Relations are written once, after every store is processed, with one row per
            // generated bill.
            saveBillRelation(PUCSESettleBillGUID, billGuidList, db);
        }
    }

    /**
     * Looks up the batch guid stored on the given ST_StkRecordLine row.
     */
    private String getAdjustLineBatchGUID(String PUCSSettleBillLineGUID, DbSvr db) {
        String batchGUID = "";
        String adjustLineBatchGUID = "select cBatchGUID from ST_StkRecordLine where cguid=?";
        batchGUID = db.getStringResult(adjustLineBatchGUID, new Object[]{PUCSSettleBillLineGUID});
        return batchGUID;
    }

    private int getMatCalWay(String cMatGUID, DbSvr db) {
        int cal = 0;
        String estimateMatCalWay = "select iCalWay from CM_Material where cguid=?";
        cal = db.getNumberResult(estimateMatCalWay, new Object[]{cMatGUID}).intValue();
        return cal;
    }

    /**
     * 为受托代销结算单与出入库调整单建立关联关系
     *
     * @param PUCSESettleBillGUID
     * @param billGuidList
     * @param db
     */
    private void saveBillRelation(String PUCSESettleBillGUID, List billGuidList, DbSvr db) {
        // Each row gets a fresh guid, create type "1009", the settlement bill as source (cSMainID)
        // and one adjust bill as destination (cDMainID). The un-audit methods query by exactly
        // these source and type fields.
        for (Object aBillGuidList : billGuidList) {
            String relationGUID = SimpleKey.getInstance().genKey();
            String saveRelation = "CO_RelationDetail";
            String relationKeys = "cguid,cCreateType,cSMainID,cDMainID";
            db.insertRow(saveRelation, relationKeys, new Object[]{relationGUID, "1009", PUCSESettleBillGUID, aBillGuidList});

        }
    }

    /**
     * 登账当前账表
     *
     * @param cguid
     * @param u3Db
     */
    private void doCurAccount(String cguid, DbSvr u3Db) {
        //执行登账
        StockAdjAccount a = new StockAdjAccount(u3Db);
        // Passing false makes this a forward posting, which adds each line's amount to the current
        // cost balance.
        a.doAccount(cguid, false);
    }

    /**
     * 记账数量与金额账
     *
     * @param injOutId
     * @param simpleDb
     */
    private void doAccount(String injOutId, DbSvr simpleDb) {
        //执行登账
        IaAccount ia = new IaAccount(simpleDb);
        ia.doAccount(injOutId);
    }

    /**
     * 保存调整出入库单
     *
     * @param intMainMap
     * @param intLines
     * @param db
     */
    private void saveAdjustBill(Map<String, Object> intMainMap, List<Map<String, Object>> intLines, DbSvr db) {
        // Head and lines are written with explicit column lists whose order must match the value
        // arrays, so a new column has to be added to both.
        if (!(intMainMap == null | intMainMap.isEmpty() | (intLines == null) | intLines.isEmpty())) {
            String mainKeys = "cguid,cBillCode,cBillType,iRSFlag,dDate,cDeptGUID,cEmpGUID,cStoreGUID,iAuto,iAuditStatus,cAuditorGUID,cCreator,cRemark,cTimeStamp";
            db.insertRow(StockAdjAccount.Bill_Main_Table, mainKeys, new Object[]{intMainMap.get("cguid"), intMainMap.get("cBillCode"), intMainMap.get("cBillType"), intMainMap.get("iRSFlag"), intMainMap.get("dDate"), intMainMap.get("cDeptGUID"), intMainMap.get("cEmpGUID"), intMainMap.get("cStoreGUID"), intMainMap.get("iAuto"), intMainMap.get("iAuditStatus"), intMainMap.get("cAuditorGUID"), intMainMap.get("cCreator"), intMainMap.get("cRemark"), intMainMap.get("cTimeStamp")});

            // cInVouchCode and cJustInId may be absent from a line map, and then go in as null.
            String lineKeys = "cguid,cHeadGUID,cMatGUID,iAMT,cInVouchCode,cJustInId,cBatchGUID,cTimeStamp";
            for (Map<String, Object> line : intLines) {
                db.insertRow(StockAdjAccount.Bill_Line_Table, lineKeys, new Object[]{line.get("cguid"), line.get("cHeadGUID"), line.get("cMatGUID"), line.get("iAMT"), line.get("cInVouchCode"), line.get("cJustInId"), line.get("cBatchGUID"), line.get("cTimeStamp")});
            }
        }
    }

    /**
     * 根据审核完成的受托代销结算单明细找出相关联的存货cGUID的某一行的金额
     *
     * @param List
     * @param PUCSSettleBillLineGUID
     * @return
     */
    private double getiAMT(List<Map> List, String PUCSSettleBillLineGUID) {
        double iAMT = 0;
        for (Map aList : List) {
            // containsValue matches the guid against every column of the row, not only cguid. The
            // first matching row wins and later ones are ignored.
            if (aList.containsValue(PUCSSettleBillLineGUID)) {
                // The amount is parsed from its string form, so any numeric type stored in the row
                // is accepted.
                iAMT = Double.valueOf(aList.get("iAMT").toString());
                break;
            }
        }
        return iAMT;
    }

    /**
     * 根据PUCSSettleBillLineGUID在结算单明细找到结算对象的guid(实际上为：入库单的GUID)
     *
     * @param List
     * @param PUCSSettleBillGUID
     * @return
     */
    private String getSettleObjectGUID(List<Map> List, String PUCSSettleBillGUID) {
        // Returns the empty string when no row holds the guid.
        String settleObjectGUID = "";
        for (Map aList : List) {
            if (aList.containsValue(PUCSSettleBillGUID)) {
                settleObjectGUID = aList.get("cSettleObjectGUID").toString();
                break;
            }
        }
        return settleObjectGUID;
    }

    /**
     * 根据PUCSSettleBillLineGUID在结算单明细找到结算对象的原始单据的明细表ID(实际上为：入库单明细表ID)
     *
     * @param List
     * @param PUCSSettleBillLineGUID
     * @return
     */
    private String getSettleObjectLineGUID(List<Map> List, String PUCSSettleBillLineGUID) {
        // Returns the empty string when no row holds the guid; the same first-match rule applies.
        String settleObjectLineGUID = "";
        for (Map aList : List) {
            if (aList.containsValue(PUCSSettleBillLineGUID)) {
                settleObjectLineGUID = aList.get("cSettleObjectLineGUID").toString();
                break;
            }
        }
        return settleObjectLineGUID;
    }

    /**
     * 根据出入库单guid获取出入库的单据号
     *
     * @param stkMacCode
     * @param db
     * @return
     */
    private String getBillCodeBycGuid(String stkMacCode, DbSvr db) {
        String getBillCodeBymCGuid = "";
        //入库单的单据号
        String getBillCodeSQL = "select cBillCode from ST_StkRecord where cguid=?";
        getBillCodeBymCGuid = db.getStringResult(getBillCodeSQL, new Object[]{stkMacCode});
        return getBillCodeBymCGuid;
    }

    /**
     * 根据出入库单guid获取出入库的单据类型
     *
     * @param stkMacCode
     * @param db
     * @return
     */
    private String getBillTypeBycGuid(String stkMacCode, DbSvr db) {
        String getBillTypeBymCGuid = "";
        //入库单的单据类型
        String getBillTypeSQL = "select cBillType from ST_StkRecord where cguid=?";
        getBillTypeBymCGuid = db.getStringResult(getBillTypeSQL, new Object[]{stkMacCode});
        return getBillTypeBymCGuid;
    }

    /**
     * 受托代销结算单反审核时,验证相关联的调整出入库单是否已审核,已审核则不能进行反审核操作
     *
     * @param settleBillGuid
     * @param db
     */
    public void costAdjustBillAuditValidation(String settleBillGuid, DbSvr db) {
        if (!(settleBillGuid == null && "".equals(settleBillGuid))) {
            // Finds every adjust bill linked to this settlement bill by the type "1009" relation
            // rows that genAdjustBill wrote. A null list means there is nothing to check or
            // delete.
            List costAdjustBills = db.getListResult("select cDMainID from CO_RelationDetail where cSMainID=? and cCreateType=?", new Object[]{settleBillGuid, "1009"});
            if (costAdjustBills == null) {
                return;
            }
            for (Object costAdjustBill : costAdjustBills) {
                // Each linked bill's status is read from IA_Adjust. A missing row and an audited
                // bill (status 1) both abort the un-audit with a BusinessException before anything
                // is deleted. Any other status passes.
                Number costAdjustBillStatus = db.getNumberResult("select iAuditStatus from IA_Adjust where cguid=?", new Object[]{((Map) costAdjustBill).get("cDMainID")});
                if (costAdjustBillStatus == null) {
                    throw new BusinessException("该结算单的成本调整单已经被删除, 数据出现异常, 不能完成反审核！");
                } else if (costAdjustBillStatus.intValue() == 1) {
                    throw new BusinessException("该受托代销结算单关联的成本调整单已进行了审核, 此受托代销结算单无法进行反审核!");
                }
            }
            // Deletion runs only after every linked bill has passed the check, so a rejected
            // un-audit leaves all bills and links in place.
            deleteTheRelatedCostAdjustBill(settleBillGuid, db);
        }
    }

    /**
     * 受托代销结算单反审核时,相关联的调整出入库单将删除
     *
     * @param settleBillGuid
     * @param db
     */
    public void deleteTheRelatedCostAdjustBill(String settleBillGuid, DbSvr db) {
        if (!(settleBillGuid == null && "".equals(settleBillGuid))) {
            List costAdjustBils = db.getListResult("select cDMainID from CO_RelationDetail where cSMainID=? and cCreateType=?", new Object[]{settleBillGuid, "1009"});
            if (costAdjustBils == null) {
                return;
            }
            for (Object costAdjustBil : costAdjustBils) {
                // Lines are deleted one by one before their head, so no IA_AdjustLine row is left
                // pointing at a removed IA_Adjust row.
                List costAdjustBilLines = db.getListResult("select cGUID from IA_AdjustLine where cHeadGUID=?", new Object[]{((Map) costAdjustBil).get("cDMainID")});
                if (costAdjustBilLines != null) {
                    for (Object costAdjustBilLine : costAdjustBilLines) {
                        db.deleteRow("IA_AdjustLine", "cguid", new Object[]{((Map) costAdjustBilLine).get("cGUID")});
                    }
                }
                db.deleteRow("IA_Adjust", "cguid", new Object[]{((Map) costAdjustBil).get("cDMainID")});
            }
            // The relation rows are removed last, matching on source guid and type "1009", after
            // the bills they point to are gone.
            Crud crud = new Crud("CO_RelationDetail");
            crud.defineCondition("cSMainID;cCreateType", new Object[]{settleBillGuid, "1009"});
            Eso deleteEso = crud.getDeleteEso();
            DbSvr.getDbService(null).execute(deleteEso);
        }
    }
}
