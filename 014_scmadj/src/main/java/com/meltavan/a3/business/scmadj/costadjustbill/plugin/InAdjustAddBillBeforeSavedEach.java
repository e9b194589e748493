/*
 * Prepares the body rows of an inbound cost-adjustment bill and posts each row's amount to the
 * inventory ledgers. doBeforeEach screens a row: it skips blank rows, rejects rows without a
 * material or amount, fills the head and row keys, and turns blank link fields into nulls. For a
 * row linked through cJustInId, updateOrInsertData adds the amount to that IA_SubsidiaryLedger row
 * and then to the general ledger. It then rewrites the stock record line and, for calculation ways
 * 3 and 4, the assistant ledger. An unlinked row gets a new subsidiary ledger row instead.
 * updateGeneralLedger adds to, or creates, the IA_GeneralLedger row for the bill's store and the
 * material. Each new price is amount divided by quantity, and a negative price throws a
 * CodeException.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.a3.business.scmst.plugin.CommonUtility;
import com.meltavan.platform.bill.IBeforeEach;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class InAdjustAddBillBeforeSavedEach extends SqlPlugin implements IBeforeEach {

    /**
     * The body is empty, so named settings are ignored.
     */
    public void setValue(String name, String value) {
    }

    /**
     * 保存前校验表体行并补全字段；空行返回false，不参与保存。
     */
    public boolean doBeforeEach(DataMsgBus dataMsgBus, Map map) {

        // 验证的行
        String cGRID_COLUMNNUM = "GRID_COLUMNNUM";
        // GRID_COLUMNNUM is used only as the row reference in error messages, and is "" when
        // absent.
        String sGRID_COLUMNNUM = map.get(cGRID_COLUMNNUM) == null ? "" : map.get(cGRID_COLUMNNUM).toString();
        String cMatGUID = map.get("cMatGUID") == null ? "" : map.get("cMatGUID").toString().trim();
        String cJustInId = map.get("cJustInId") == null ? "" : map.get("cJustInId").toString().trim();
        String iAMT = map.get("iAMT") == null ? "" : map.get("iAMT").toString().trim();
        // A row is skipped only when material, ledger link and amount are all blank after
        // trimming. Returning false leaves the row out of the save.
        if ("".equalsIgnoreCase(cMatGUID) && "".equalsIgnoreCase(cJustInId) && "".equalsIgnoreCase(iAMT)) {
            return false;
        }
        else if (map.get("cMatGUID") == null || map.get("cMatGUID").equals("")) {
            throw new CodeException("business_iaadj_costadjust.matcodeCannotBeNull", new String[] {sGRID_COLUMNNUM});
        }
        else if (map.get("iAMT") == null || map.get("iAMT").equals("") || map.get("iAMT").equals("0")) {
            throw new CodeException("business_iaadj_costadjust.iAMTCannotBeNull", new String[] {sGRID_COLUMNNUM});
        }
        else {
            // The row points to its header through the bill's cGUID. A non-blank row cGUID is
            // kept, so saving again keeps the same row key.
            map.put("cHeadGUID", dataMsgBus.getValue("cGUID"));
            // 在保存时 生成表体GUID字段并且赋值
            if (!map.containsKey("cGUID") || StringUtils.isBlank((String) map.get("cGUID"))) {
                map.put("cGUID", SimpleKey.getInstance().genKey());
            }
            // Blank strings in these four optional fields are replaced with null, so they are
            // saved as nulls and not as empty text.
            if (map.get("cJustInId") != null && map.get("cJustInId").equals("")) {
                map.put("cJustInId", null);
            }
            if (map.get("cInVouchCode") != null && map.get("cInVouchCode").equals("")) {
                map.put("cInVouchCode", null);
            }
            if (map.get("cItemClassGUID") != null && map.get("cItemClassGUID").equals("")) {
                map.put("cItemClassGUID", null);
            }
            if (map.get("cItemGUID") != null && map.get("cItemGUID").equals("")) {
                map.put("cItemGUID", null);
            }
            // Only rows that pass every check reach this point and take part in the save.
            return true;

        }
    }

    /**
     * 按表体行更新相关账簿：关联了收发明细账时更新收发明细账、各仓库存账、出入库单行及辅助账；
     * 否则新增收发明细账并更新各仓库存账。
     */
    public void updateOrInsertData(DataMsgBus dataMsgBus, Map map) {
        // cMatName is used only as the argument of error messages, here and in
        // updateGeneralLedger.
        String cMatName = "";
        if (map.containsKey("cMatName") && !StringUtils.isBlank((String) map.get("cMatName"))) {
            cMatName = map.get("cMatName").toString();
        }
        // cMatGUID stays null when blank, and updateGeneralLedger then does nothing.
        String cMatGUID = null;
        if (map.containsKey("cMatGUID") && !StringUtils.isBlank((String) map.get("cMatGUID"))) {
            cMatGUID = map.get("cMatGUID").toString();
        }
        // 表体关联了收发明细账时，更新已有账簿
        if (map.containsKey("cJustInId") && !StringUtils.isBlank((String) map.get("cJustInId"))) {
            String cJustInId = map.get("cJustInId").toString();

            // The linked ledger row is read again here. If it is gone, or the row's amount is
            // blank, the linked branch changes nothing.
            Map<?, ?> busi_I_SubsidiaryLedger = (Map<?, ?>) this.getDbService().queryFirstRow(
                    "business_iaadj_costAdjust.selectSubsidiaryLedgerByID", new Object[] {cJustInId});
            if (busi_I_SubsidiaryLedger != null && map.containsKey("iAMT")
                    && !StringUtils.isBlank(map.get("iAMT").toString())) {
                BigDecimal iAMT = OutputFormatPlugin.getFmBdAMT(map.get("iAMT"));
                // A zero adjustment leaves every ledger untouched.
                if (OutputFormatPlugin.compare(iAMT, Integer.valueOf(0), "curr") != 0) {
                    // 1) IA收发明细账（IA_SubsidiaryLedger），调整金额不为0时才更新
                    BigDecimal iInPriceNew = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,
                            RoundingMode.HALF_UP);
                    BigDecimal iInAMTNew = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,
                            RoundingMode.HALF_UP);
                    if (busi_I_SubsidiaryLedger.get("iInAMT") != null) {
                        // Worked example: stored iInAMT 100 plus an adjustment of 20 gives 120,
                        // and with iInQTY 4 the new price is 30. An adjustment of -150 gives -50 /
                        // 4, a negative price, so the save is refused. divide with only a rounding
                        // mode keeps the dividend's scale.
                        iInAMTNew = OutputFormatPlugin.getFmBdAMT(busi_I_SubsidiaryLedger.get("iInAMT")).add(iAMT);
                    }
                    else {
                        iInAMTNew = iAMT;
                    }
                    // With a missing or zero in-quantity the price stays 0, and no division is
                    // attempted.
                    if (busi_I_SubsidiaryLedger.get("iInQTY") != null
                            && OutputFormatPlugin.compare(
                                    OutputFormatPlugin.getFmBdQTY(busi_I_SubsidiaryLedger.get("iInQTY")),
                                    Integer.valueOf(0), "qty") != 0) {
                        iInPriceNew = iInAMTNew.divide(
                                OutputFormatPlugin.getFmBdQTY(busi_I_SubsidiaryLedger.get("iInQTY")),
                                RoundingMode.HALF_UP);
                        if (OutputFormatPlugin.compare(iInPriceNew, 0, "curr") < 0) {
                            throw new CodeException("business_iaadj_costadjust.negiInUnitPrice",
                                    new String[] {cMatName});
                        }
                    }
                    // Both values are reformatted to price and amount precision before they are
                    // written.
                    iInPriceNew = OutputFormatPlugin.getFmBdPrice(iInPriceNew);
                    iInAMTNew = OutputFormatPlugin.getFmBdAMT(iInAMTNew);
                    String cTimeStamp = String.valueOf(System.nanoTime());
                    // A fresh timestamp from System.nanoTime is written with the update. The
                    // parameter order (row GUID, price, amount, timestamp, ledger id) must match
                    // the named statement.
                    Object[] params = new Object[] {map.get("cGUID"), // 成本调整单表体GUID
                            iInPriceNew, iInAMTNew, cTimeStamp, cJustInId};
                    this.getDbService().execute(
                            "business_iaadj_costAdjust.updateSubsidiaryLedgerByID", params);

                    // 2) IA各仓库存账簿（GeneralLedger）
                    this.updateGeneralLedger(dataMsgBus, cMatGUID, cMatName, iAMT);
                    // 3) 出入库单行ST_StkRecordLine：先备份iTempPrice、iTempAMT，更新后再还原
                    if (busi_I_SubsidiaryLedger.get("cStkLineGUID") != null) {
                        StringBuilder sqlSelectStkRecord = new StringBuilder();
                        // Only the first row of the result is read, for the line whose GUID the
                        // ledger row stores in cStkLineGUID.
                        sqlSelectStkRecord.append("select iTempPrice,iTempAMT from ST_StkRecordLine where cGUID ='" + busi_I_SubsidiaryLedger.get("cStkLineGUID").toString() + "'");
                        Eso esoSelectStkRecord = this.createSql(sqlSelectStkRecord.toString()).getEso(dataMsgBus);
                        List<?> listsqlSelectStkRecord = this.getDbService().executeQuery(esoSelectStkRecord);
                        Object iTempPrice = null;
                        Object iTempAMT = null;
                        if (listsqlSelectStkRecord != null) {
                            Map<?, ?> mapTempPriceAMT = (Map<?, ?>) listsqlSelectStkRecord.get(0);
                            if (mapTempPriceAMT != null) {
                                iTempPrice = mapTempPriceAMT.get("iTempPrice");
                                iTempAMT = mapTempPriceAMT.get("iTempAMT");
                            }
                        }
                        // 通过CommonUtility更新单价和金额
                        StringBuilder sqlUpdateStkRecord = new StringBuilder();
                        // The line gets the new ledger price and amount. The backup before this
                        // call and the restore after it keep iTempPrice and iTempAMT at their
                        // earlier values, whatever this update writes to them.
                        CommonUtility.update(
                                busi_I_SubsidiaryLedger.get("cStkLineGUID").toString(),
                                iInPriceNew,
                                iInAMTNew,
                                true);
                        // 更新时间戳
                        sqlUpdateStkRecord
                                .append("update ST_StkRecordLine set cTimeStamp = '"
                                        + String.valueOf(System.nanoTime()) + "' where cGUID ='"
                                        + busi_I_SubsidiaryLedger.get("cStkLineGUID").toString() + "'");
                        Eso eSoUpdateStkRecord = this.createSql(sqlUpdateStkRecord.toString()).getEso(
                                dataMsgBus);
                        this.getDbService().execute(eSoUpdateStkRecord);
                        // 还原之前备份的iTempPrice和iTempAMT
                        StringBuilder sqlUpdateStkRecordTemp = new StringBuilder();
                        // The backed-up values are joined into the SQL text, so a null backup is
                        // written as SQL null.
                        sqlUpdateStkRecordTemp.append("update ST_StkRecordLine set iTempPrice = "
                                + iTempPrice + ",iTempAMT = " + iTempAMT + " where cGUID ='"
                                + busi_I_SubsidiaryLedger.get("cStkLineGUID").toString() + "'");
                        Eso eSoUpdateStkRecordTemp = this.createSql(
                                sqlUpdateStkRecordTemp.toString()).getEso(dataMsgBus);
                        this.getDbService().execute(eSoUpdateStkRecordTemp);
                    }

                    // 4) 计价方式为3或4时更新辅助账(SA_AssistantLedger)
                    if (busi_I_SubsidiaryLedger.get("cStkLineGUID") != null
                            && map.containsKey("iCalWay")
                            && !StringUtils.isBlank((String) map.get("iCalWay"))
                            && (map.get("iCalWay").equals("3") || map.get("iCalWay").equals("4"))) {
                        // 入库数量大于0时更新辅助账入库价格
                        if (busi_I_SubsidiaryLedger.get("iInQTY") != null
                                && Double.valueOf(busi_I_SubsidiaryLedger.get("iInQTY").toString()) > 0) {
                            Map<?, ?> busi_SA_AssistantLedgerIn = (Map<?, ?>) this.getDbService()
                                    .queryFirstRow(
                                            "business_iaadj_costAdjust.selectAssistantLedgerByInGUID",
                                            new Object[] {busi_I_SubsidiaryLedger.get("cStkLineGUID")});
                            // The in entry is changed only when it has no cOutGUID.
                            if (busi_SA_AssistantLedgerIn != null
                                    && (busi_SA_AssistantLedgerIn.get("cOutGUID") == null || busi_SA_AssistantLedgerIn
                                            .get("cOutGUID").toString().equals(""))) {
                                BigDecimal iInPrice = new BigDecimal(0).setScale(
                                        OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                                BigDecimal iInAMT = new BigDecimal(0).setScale(
                                        OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                                if (busi_SA_AssistantLedgerIn.get("iInAMT") != null) {
                                    // Same arithmetic as the subsidiary ledger: for example,
                                    // in-amount 60 plus 20 gives 80, and in-quantity 2 gives a
                                    // price of 40.
                                    iInAMT = iAMT.add(OutputFormatPlugin.getFmBdAMT(busi_SA_AssistantLedgerIn
                                            .get("iInAMT")));
                                }
                                else {
                                    iInAMT = iAMT;
                                }
                                if (busi_SA_AssistantLedgerIn.get("iInQTY") != null
                                        && OutputFormatPlugin.compare(
                                                OutputFormatPlugin.getFmBdQTY(busi_SA_AssistantLedgerIn
                                                        .get("iInQTY")), Integer.valueOf(0), "qty") != 0) {
                                    iInPrice = iInAMT.divide(OutputFormatPlugin
                                            .getFmBdQTY(busi_SA_AssistantLedgerIn.get("iInQTY")),
                                            RoundingMode.HALF_UP);
                                    if (OutputFormatPlugin.compare(iInPrice, 0, "curr") < 0) {
                                        throw new CodeException("business_iaadj_costadjust.negAssiInUnitPrice",
                                                new String[] {cMatName});
                                    }
                                }
                                iInPrice = OutputFormatPlugin.getFmBdPrice(iInPrice);
                                iInAMT = OutputFormatPlugin.getFmBdAMT(iInAMT);
                                // The parameter order (price, amount, entry GUID) must match the
                                // named update.
                                Object[] paramsAssistantLedgerIn = new Object[] {iInPrice, iInAMT,
                                    busi_SA_AssistantLedgerIn.get("cGUID")};
                                this.getDbService().execute(
                                        "business_iaadj_costAdjust.updateAssistantLedgerInByID",
                                        paramsAssistantLedgerIn);
                            }
                        }
                        else {
                            // 否则更新辅助账出库价格
                            Map<?, ?> busi_SA_AssistantLedgerOut = (Map<?, ?>) this.getDbService()
                                    .queryFirstRow(
                                            "business_iaadj_costAdjust.selectAssistantLedgerByOutGUID",
                                            new Object[] {busi_I_SubsidiaryLedger.get("cStkLineGUID")});
                            // The out entry is changed only when it has no cInGUID; its out-amount
                            // and out-quantity give the new out price.
                            if (busi_SA_AssistantLedgerOut != null
                                    && (busi_SA_AssistantLedgerOut.get("cInGUID") == null || busi_SA_AssistantLedgerOut
                                            .get("cInGUID").toString().equals(""))) {
                                BigDecimal iOutPrice = new BigDecimal(0).setScale(
                                        OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                                BigDecimal iOutAMT = new BigDecimal(0);
                                iOutAMT.setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                                if (busi_SA_AssistantLedgerOut.get("iOutAMT") != null) {
                                    iOutAMT = iAMT.add(OutputFormatPlugin
                                            .getFmBdAMT(busi_SA_AssistantLedgerOut.get("iOutAMT")));
                                }
                                else {
                                    iOutAMT = iAMT;
                                }
                                if (busi_SA_AssistantLedgerOut.get("iOutQTY") != null
                                        && OutputFormatPlugin.compare(
                                                OutputFormatPlugin.getFmBdQTY(busi_SA_AssistantLedgerOut
                                                        .get("iOutQTY")), Integer.valueOf(0), "qty") != 0) {
                                    iOutPrice = iOutAMT.divide(OutputFormatPlugin
                                            .getFmBdQTY(busi_SA_AssistantLedgerOut.get("iOutQTY")),
                                            RoundingMode.HALF_UP);
                                    if (OutputFormatPlugin.compare(iOutPrice, 0, "curr") < 0) {
                                        throw new CodeException("business_iaadj_costadjust.negAssiOutUnitPrice",
                                                new String[] {cMatName});
                                    }
                                }
                                iOutPrice = OutputFormatPlugin.getFmBdPrice(iOutPrice);
                                iOutAMT = OutputFormatPlugin.getFmBdAMT(iOutAMT);
                                // The parameter order (price, amount, entry GUID) must match the
                                // named update.
                                Object[] paramsAssistantLedgerOut = new Object[] {iOutPrice, iOutAMT,
                                    busi_SA_AssistantLedgerOut.get("cGUID")};
                                this.getDbService().execute(
                                        "business_iaadj_costAdjust.updateAssistantLedgerOutByID",
                                        paramsAssistantLedgerOut);
                            }
                        }
                    }
                }
            }

        }
        else {
            // 未关联收发明细账时，新增收发明细账（IA_SubsidiaryLedger）并更新各仓库存账簿（GeneralLedger）
            List<Object> objectlist = new ArrayList<Object>();
            // 1、 GUID
            objectlist.add(SimpleKey.getInstance().genKey());
            // 2、 IA收发标志
            objectlist.add(dataMsgBus.getValue("iRSFlag"));
            // 3、 IA业务类型
            objectlist.add(dataMsgBus.getValue("cBusType"));
            // 4、 单据编码
            objectlist.add(dataMsgBus.getValue("cBillCode"));
            // 5、 成本调整单表体GUID
            objectlist.add(map.get("cGUID"));
            // 6、 业务日期
            objectlist.add(SecurityService.getLoginDate());
            // 7、 账务日期
            objectlist.add(SecurityService.getLoginDate());
            // 8、 年
            objectlist.add("");
            // 9、 月
            objectlist.add("");
            // 10、 单据类型
            objectlist.add(dataMsgBus.getValue("cBillType"));
            // 11、 仓库GUID
            objectlist.add(dataMsgBus.getValue("cStoreGUID"));
            // 12、 物料GUID
            objectlist.add(map.get("cMatGUID"));
            // 13、 出入库类别GUID
            objectlist.add(dataMsgBus.getValue("cIOTypeID"));
            // 14、 供应商GUID
            objectlist.add(dataMsgBus.getValue("cSupGUID"));
            // 15、 业务员GUID
            objectlist.add(dataMsgBus.getValue("cEmpGUID"));
            // 16、 金额
            objectlist.add(map.get("iAMT"));
            // 17、 部门GUID
            objectlist.add(dataMsgBus.getValue("cDeptGUID"));
            // 18、 登入用户
            objectlist.add(SecurityService.getId());
            // 19、 登入用户
            objectlist.add(SecurityService.getId());
            // 20、 自估价标志
            objectlist.add("1");
            // 21、 备注
            objectlist.add(dataMsgBus.getValue("cRemark"));
            // 22、 项目分类GUID
            objectlist.add(map.get("cItemClassGUID"));
            // 23、 项目GUID
            objectlist.add(map.get("cItemGUID"));
            // insert IA_SubsidiaryLedger账簿
            Crud subsidiaryLdgesc = new Crud("IA_SubsidiaryLedger");
            // The 23 values in objectlist are matched by position to the 23 semicolon-separated
            // columns, so the two must change together. The row's own cGUID goes into cJustGUID,
            // the bus value cIOTypeID into cIOTypeGUID and the row amount into iInAMT. Both dates
            // are the login date, year and month are empty strings, and iSelfPriceFlag is "1".
            subsidiaryLdgesc
                    .define(
                            "cGUID;iRSFlag;cBusType;cBillCode;cJustGUID;dDate;dAccountDate;iYear;iMonth;cBillType;cStoreGUID;cMatGUID;cIOTypeGUID;cSupGUID;cEmpGUID;iInAMT;cDeptGUID;cPosterGUID;cCreatorGUID;iSelfPriceFlag;cRemark;cItemClassGUID;cItemGUID",
                            objectlist.toArray());
            Eso esoSubsidiaryLdge = subsidiaryLdgesc.getInsertEso();
            // No quantity or price is set on the new ledger row; only the amount is posted.
            this.getDbService().execute(esoSubsidiaryLdge);
            // 更新IA各仓库存账簿（GeneralLedger）
            if (map.containsKey("iAMT") && !StringUtils.isBlank(map.get("iAMT").toString())) {
                this.updateGeneralLedger(dataMsgBus, cMatGUID, cMatName,
                        OutputFormatPlugin.getFmBdAMT(map.get("iAMT")));
            }
        }
    }

    /**
     * Does nothing unless the bus has cStoreGUID and cMatGUID is not null. For an existing
     * store-and-material row, iAMT is added to both its in-amount and its balance amount, and the
     * price is the new balance divided by iQTY. Example: balance 500 plus 50 gives 550, and iQTY
     * 10 gives a price of 55. A negative price throws. When no row exists, one is inserted with
     * iAMT as both amounts.
     */
    public void updateGeneralLedger(DataMsgBus dataMsgBus, String cMatGUID, String cMatName,
            BigDecimal iAMT) {

        Map<?, ?> busi_IA_GeneralLedger = null;
        if (dataMsgBus.getValue("cStoreGUID") != null && cMatGUID != null) {
            Object[] params = new Object[] {dataMsgBus.getValue("cStoreGUID"), cMatGUID.trim()};
            busi_IA_GeneralLedger = (Map<?, ?>) this.getDbService().queryFirstRow(
                    "business_iaadj_costAdjust.selectGeneralLedgerByStoreAndMatGUID", params);
            if (busi_IA_GeneralLedger != null) {
                BigDecimal iNWPrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,
                        RoundingMode.HALF_UP);
                BigDecimal iNWInAMT = new BigDecimal(0);
                iNWInAMT.setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
                BigDecimal iNWAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,
                        RoundingMode.HALF_UP);
                if (busi_IA_GeneralLedger.get("iInAMT") != null) {
                    iNWInAMT = iAMT.add(OutputFormatPlugin.getFmBdAMT(busi_IA_GeneralLedger.get("iInAMT")));
                }
                else {
                    iNWInAMT = iAMT;
                }
                if (busi_IA_GeneralLedger.get("iAMT") != null) {
                    iNWAMT = iAMT.add(OutputFormatPlugin.getFmBdAMT(busi_IA_GeneralLedger.get("iAMT")));
                }
                else {
                    iNWAMT = iAMT;
                }
                // With a missing or zero iQTY the price written is 0.
                if (busi_IA_GeneralLedger.get("iQTY") != null
                        && OutputFormatPlugin.compare(
                                OutputFormatPlugin.getFmBdQTY(busi_IA_GeneralLedger.get("iQTY")), Integer.valueOf(0), "qty") != 0) {
                    iNWPrice = iNWAMT.divide(OutputFormatPlugin.getFmBdQTY(busi_IA_GeneralLedger
                            .get("iQTY")), RoundingMode.HALF_UP);
                    if (OutputFormatPlugin.compare(iNWPrice, 0, "curr") < 0) {
                        throw new CodeException("business_iaadj_costadjust.negiUnitPrice",
                                new String[] {cMatName});
                    }
                }
                iNWPrice = OutputFormatPlugin.getFmBdPrice(iNWPrice);
                iNWInAMT = OutputFormatPlugin.getFmBdAMT(iNWInAMT);
                iNWAMT = OutputFormatPlugin.getFmBdAMT(iNWAMT);
                // The parameter order (in-amount, balance, price, row GUID) must match the named
                // update.
                Object[] paramsIGL = new Object[] {iNWInAMT, iNWAMT, iNWPrice,
                    busi_IA_GeneralLedger.get("cGUID")};
                this.getDbService().execute(
                        "business_iaadj_costAdjust.updateGeneralLedgerByID", paramsIGL);
            }
            else {
                List<Object> list = new ArrayList<Object>();
                // 1、 主键
                list.add(SimpleKey.getInstance().genKey());
                // 2、 仓库GUID
                list.add(dataMsgBus.getValue("cStoreGUID"));
                // 3、 物料GUID
                list.add(cMatGUID);
                // 4、 年
                list.add("");
                // 5、 月
                list.add("");
                // 6、 入库金额
                list.add(iAMT);
                // 7、 结存金额
                list.add(iAMT);
                // 8、 时间戳
                list.add(String.valueOf(System.nanoTime()));
                // insert IA各仓库存账簿（GeneralLedger）账簿
                Crud generalLdgerCrud = new Crud("IA_GeneralLedger");
                // The eight values are matched by position to the eight columns. The year and
                // month are left as empty strings.
                generalLdgerCrud.define("cGUID;cStoreGUID;cMatGUID;iYear;iMonth;iInAMT;iAMT;cTimeStamp",
                        list.toArray());
                Eso esoGeneralLdger = generalLdgerCrud.getInsertEso();
                this.getDbService().execute(esoGeneralLdger);
            }
        }
    }
}
