/*
 * Fills a purchase-inbound grid row when a material code is picked. getSingleReferContent looks
 * the material up, copies every returned field into the row, then zeroes the amounts, prices the
 * row from the supplier price list, attaches the first batch and the stock quantities, and returns
 * the grid script. It returns null instead when any code in the bus "code" field lacks entrust
 * flag 1, or when the lookup finds nothing. setValue must run first to supply sqlid and querysql,
 * which the lookup and getAcSql read.
 */
package com.meltavan.a3.business.csepu.plugin;

import com.meltavan.a3.business.retail.fetcher.ColBatchGetFetcher;
import com.meltavan.a3.business.retail.fetcher.ColKCSLGetFetcher;
import com.meltavan.a3.business.sa.util.fetcher.SaMaterialFetcher;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.metadata.service.MetaGridReferUtil;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * 采购入库单存货回写
 */
public class PuInMaterialGridRefer extends MultipleGridReferGetter {
    /**
     * Query id used by the lookup in getSingleReferContent; set only through setValue with key
     * "sqlid".
     */
    private String sqlid;
    private SqlInfo unitSql;
    /**
     * Read by getAcSql, so setValue must have received "querysql" before getAcSql is called, or
     * getSql is invoked on null.
     */
    private SqlInfo querysql;

    @Override
    public String getSingleReferContent(GridCommand command, DataMsgBus bus, String rowIndex, String code) {// 点击代码带出字段具体实现
        DbSvr bean = (DbSvr) Context.getBean("dbsvr");
        String storeQty = (bus.getValue("iUnitQTY") == null ? "0" : bus.getValue("iUnitQTY").toString());
        DataMsgBus bus2 = new DataMsgBus();
        bus2.send("code", code);
        // 判断物料委外标志，任一物料不为1时不带出数据，返回null
        String codes = bus.getString("code");
        // The bus must carry "code"; several codes are separated by semicolons, e.g. "A01;A02" is
        // checked as two materials.
        String[] codelist = codes.split(";");
        for (int i = 0; i < codelist.length; i++) {
            // isnull maps a missing entrust flag to 2, so a material with no flag also stops the
            // fill, the same as flag 0.
            if (bean.getNumberResult("select isnull(iEntrust, 2) from CM_Material where cMatCode=?", new Object[]{codelist[i]}).intValue() != 1) {
                return null;
            }
        }

        // The lookup receives only the single picked code in bus2, and only its first row is used
        // below.
        List infoList = bean.queryForList(sqlid, bus2);
        if (infoList == null || infoList.isEmpty()) {
            return null;
        }
        Map info = (Map) infoList.get(0);
        // Extra material fields are merged over the lookup row, so equal keys take the values from
        // getMaterialInfo.
        Map moreInfo = getDbService().queryFirstRow("business_a3scm_sautil.getMaterialInfo", new DataMsgBus().send("cGUID", info.get("cMatGUID")));
        info.putAll(moreInfo);

        String oldCode = bus.getValue("cMatGUID") == null ? "" : bus.getValue("cMatGUID").toString();// 判断是否累积参照物料编码
        // A missing tax rate falls back to the U3_ST_TaxPrecision preference so taxRate below is
        // never built from null.
        if (info.get("iTaxRate") == null) {
            info.remove("iTaxRate");
            info.put("iTaxRate", Prefer.get("U3_ST_TaxPrecision").toString());
        }
        MetaGridReferUtil metaTool = new MetaGridReferUtil(command, bus, "grid", true);
        metaTool.setReferedMeta(rowIndex, info);//将所有查询到的值都覆盖原单据的列
        String taxRate = (String) info.get("iTaxRate").toString();

        String noteType = bus.getString("iNoteType");
        // note types 0 and 1 price at rate 0, as their iTaxRate cell below
        if (noteType != null && ("0".equals(noteType) || "1".equals(noteType))) taxRate = "0";
        // Every key is written to the row, with null as an empty string. iPrecision also sets the
        // decimal places of the four quantity columns, and iGuaranteeFlag "0" locks the three
        // shelf-life cells.
        for (Object key : info.keySet()) {
            if ("iPrecision".equals(key)) {//保存小数点位数
                command.setCellAccuracy(rowIndex, "iQTY", info.get(key) == null ? "0" : info.get(key).toString());
                command.setCellAccuracy(rowIndex, "iUnitQTY", info.get(key) == null ? "0" : info.get(key).toString());
                command.setCellAccuracy(rowIndex, "iReturnTotal", info.get(key) == null ? "0" : info.get(key).toString());
                command.setCellAccuracy(rowIndex, "kucunshuliang", info.get(key) == null ? "0" : info.get(key).toString());
            } else if ("iGuaranteeFlag".equals(key)) {//保质期时使用
                if ("0".equalsIgnoreCase(info.get(key).toString())) {
                    command.setCellEditable(rowIndex, "dOverDate", false);
                    command.setCellEditable(rowIndex, "dProduction", false);
                    command.setCellEditable(rowIndex, "iGuaranteeDays", false);
                } else {
                    command.setCellEditable(rowIndex, "dOverDate", true);
                    command.setCellEditable(rowIndex, "dProduction", true);
                    command.setCellEditable(rowIndex, "iGuaranteeDays", true);
                }
            }
            command.setCellValue(rowIndex, key.toString(), info.get(key) == null ? "" : info.get(key).toString());
        }
        // 数据量单价单价含税单价原币单价原币含税单价原币金额金额折扣率折扣额税率税金税额价税合计原无税净价
        command.setCellValue(rowIndex, "iQTY", "0");
        command.setCellValue(rowIndex, "iQuotedPrice", "0");
        command.setCellValue(rowIndex, "iQuotedAMT", "0");
        command.setCellValue(rowIndex, "iDisRate", "100");
        command.setCellValue(rowIndex, "iDisAMT", "0");
        command.setCellValue(rowIndex, "iUnitQTY", "0");
        command.setCellValue(rowIndex, "iUnitPrice", "0");
        command.setCellValue(rowIndex, "iAMT", "0");
        command.setCellValue(rowIndex, "iTaxPrice", "0");
        // iNoteType 为 0 或 1 时税率置 0，否则取物料税率
        if (noteType != null && ("0".equals(noteType) || "1".equals(noteType))) {
            command.setCellValue(rowIndex, "iTaxRate", "0");
        } else {
            command.setCellValue(rowIndex, "iTaxRate", taxRate);
        }
        command.setCellValue(rowIndex, "iTax", "0");
        command.setCellValue(rowIndex, "iTotal", "0");
        command.setCellValue(rowIndex, "iReturnTotal", "0");
        // 采购入库默认批号为空
        command.setCellValue(rowIndex, "cBatchGUID", "");
        command.setCellValue(rowIndex, "dProduction", "");
        command.setCellValue(rowIndex, "dOverDate", "");

        // 明细报价
        boolean batchFlag = CollectionUtil.getBoolean(info, "iBatchFlag", false);// 是否启用批次
        String cSupGUID = bus.getValue("cSupGUID") == null ? "" : bus.getValue("cSupGUID").toString();
        String cBillType = bus.getString("cBillType");
        String cMatGUID = info.get("cMatGUID") == null ? "" : info.get("cMatGUID").toString();
        // A missing conversion rate counts as 1, so getBPrice receives the price without scaling.
        BigDecimal dChangeRate = new BigDecimal(info.get("iChangeRate") == null ? "1" : info.get("iChangeRate").toString());

        // 取物料价格
        UpdatePricePlugin updatePricePlugin = new UpdatePricePlugin();
        List priceList = updatePricePlugin.getPriceList(bean, cMatGUID, cSupGUID, BigDecimal.ZERO, cBillType);
        String iQuotedPrice = updatePricePlugin.getBPrice(priceList, dChangeRate);

        // 设置双价精度U3_ST_PricePrecision
        String priceRule = Prefer.get("A3_SC_PriceRule_CSEPUIn");
        // Integer.valueOf throws NumberFormatException if this preference is not a whole number.
        int pricePrecision = Integer.valueOf(OutputFormatPlugin.getPreferValue("U3_ST_PricePrecision"));
        if (!"".equals(iQuotedPrice)) {// 有中标单价
            iQuotedPrice = OutputFormatPlugin.getFmStringWithScale(iQuotedPrice, pricePrecision);
            BigDecimal bigQuotedPrice = new BigDecimal(iQuotedPrice);
            command.setCellValue(rowIndex, "iQuotedPrice", iQuotedPrice);// 报价币种,报价原币单价
            // Rule "1" treats quotes as tax-inclusive: at precision 2, "113.00" with rate 13 gives
            // the divisor 1.13, and 113.00 / 1.13 = 100.00 as the net price, keeping the quoted
            // price's scale.
            if ("1".equalsIgnoreCase(priceRule)) {// 采购报价均含税
                command.setCellValue(rowIndex, "iTaxPrice", iQuotedPrice);// 报价币种原币含税单价
                command.setCellValue(rowIndex, "iUnitPrice", bigQuotedPrice.divide((new BigDecimal(taxRate)
                        .multiply(new BigDecimal("0.01")).add(BigDecimal.ONE)), RoundingMode.HALF_UP).toString());// 报价币种原币无税单价
            } else {
                // The quote is net here: 100.00 × 1.13 = 113.0000 as the gross price, unrounded at
                // scale 4.
                command.setCellValue(rowIndex, "iUnitPrice", iQuotedPrice);// 原币无税单价
                command.setCellValue(rowIndex, "iTaxPrice", bigQuotedPrice.multiply((new BigDecimal(taxRate).multiply(new BigDecimal("0.01"))
                        .add(BigDecimal.ONE))).toString());// 原币含税单价
            }
        } else {
            iQuotedPrice = OutputFormatPlugin.getFmStringWithScale("0", pricePrecision);
            command.setCellValue(rowIndex, "iQuotedPrice", iQuotedPrice);
            command.setCellValue(rowIndex, "iTaxPrice", iQuotedPrice);
            command.setCellValue(rowIndex, "iUnitPrice", iQuotedPrice);
        }
        // 明细批号处理
        if (batchFlag) {// 启用批号管理,设置物料关联批号数据
            ColBatchGetFetcher batchFetcher = new ColBatchGetFetcher(getDbService(), bus.getString("inflag"),
                    bus.getString("cStoreGUID"), info.get("cMatGUID"));
            List batchInfoList = batchFetcher.getBatchInfo();
            if (batchInfoList != null) {// 有对应批号
                // Only the first batch is used, read by position from the map's values: 0 is the
                // batch, 1 the production date, 2 the guarantee days and 3 the expiry date. The
                // values are also put into info so the stock lookup below sees the chosen batch.
                Object[] batchInfo = ((Map) batchInfoList.get(0)).values().toArray();
                command.setCellValue(rowIndex, "cBatchGUID", batchInfo[0] == null ? "" : batchInfo[0].toString());// 批号
                info.put("cBatchGUID", batchInfo[0] == null ? "" : batchInfo[0].toString());// 批号
                command.setCellValue(rowIndex, "dProduction", batchInfo[1] == null ? "" : batchInfo[1].toString());// 批号生产日期
                info.put("dProduction", batchInfo[1] == null ? "" : batchInfo[1].toString());// 批号生产日期
                command.setCellValue(rowIndex, "iGuaranteeDays", batchInfo[2] == null ? "" : batchInfo[2].toString());// 保质期天数
                info.put("iGuaranteeDays", batchInfo[2] == null ? "" : batchInfo[2].toString());// 保质期天数
                command.setCellValue(rowIndex, "dOverDate", batchInfo[3] == null ? "" : batchInfo[3].toString());// 失效日期
                info.put("dOverDate", batchInfo[3] == null ? "" : batchInfo[3].toString());// 失效日期
                // For bill type "013" with a real batch, the dates come from the batch and are
                // locked.
                if (!info.get("cBatchGUID").equals("") && "013".equals(cBillType)) {// 单据类型“013”且有批号时
                    command.setCellEditable(rowIndex, "dProduction", false);// 生产日期
                    command.setCellEditable(rowIndex, "dOverDate", false);// 失效日期
                }
            }
        }

        // 可用库存数量
        ColKCSLGetFetcher getKCSLFetcher = new ColKCSLGetFetcher(getDbService(), bus.getString("cStoreGUID"),
                info.get("cMatGUID"), info.get("cBatchGUID"), info.get("dOverDate"), info.get("iChangeRate"), info.get("iPrecision"));
        // The fetcher's result is split on '$': "120$80" fills the on-hand cell with 120 and the
        // available cell with 80. With no '$', available is left empty.
        String[] KCSLs = getKCSLFetcher.getKCSLInfo().split("\\$");
        // split yields an empty array only when the string consists solely of '$' characters; an
        // empty string still gives one element.
        if (KCSLs.length != 0) {
            command.setCellValue(rowIndex, "kucunshuliang", KCSLs[0]);
            command.setCellValue(rowIndex, "keyongshuliang", KCSLs.length > 1 ? KCSLs[1] : "");
        }

        //赠品处理
        SaMaterialFetcher.setFreeEditAble((String) info.get("cMatGUID"), command, rowIndex);

        // Client script calls for this row are appended to the command, and their accumulated
        // script is what the caller receives.
        command.setOtherScript("setDiabledCols(" + rowIndex + ");setMatcStoreInfo(" + rowIndex + ");");
        command.getScriptContent();
        return command.getScriptContent();
    }

    @Override
    public void setValue(String key, String value) {// 设置参数
        // Keys match without regard to case; unrecognised keys are ignored.
        if ("sqlid".equalsIgnoreCase(key)) {
            sqlid = value;
        } else if ("unitSql".equalsIgnoreCase(key)) {
            unitSql = new SqlInfo(value);
        } else if ("querysql".equalsIgnoreCase(key)) {
            querysql = SqlInfo.createWithId(value);
        }
    }

    @Override
    public String getAcSql(DataMsgBus bus) {// 累计引用的sql代码
        // The bus is not used; the same stored SQL is returned for every call.
        return querysql.getSql();
    }

}
