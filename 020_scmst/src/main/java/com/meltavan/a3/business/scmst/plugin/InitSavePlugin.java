/*
 * Saves opening-stock rows from the st_StInitLine grid as stock records, with one ST_StkRecord
 * head and one ST_StkRecordLine per row. doSubmitAction makes two passes over the same row list.
 * The first pass only validates, throwing a CodeException at the first bad row, so a failing
 * submit writes nothing. The second pass inserts a new head and line for a row without cGUID, or
 * updates the existing head and its lines for a row that has one. The current user and the native
 * currency GUID are read once and shared by every row.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 库存期初单保存插件实现
 */
public class InitSavePlugin extends SqlPlugin implements SubmitListener {
    public InitSavePlugin() {
    }
    
    /**
     * Takes no configuration; any key and value passed in are ignored.
     */
    public void setValue(String key, String value) {
    }

    /**
     * 校验并保存库存期初单（新增或修改）。
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        // Each grid row arrives as a map keyed by column name; a missing or empty grid is reported
        // as a successful save with no database work.
        List<Map> list = (List) bus.getValue("st_StInitLine");
        if (list == null || list.size() == 0) {
            form.sendMessage("保存成功！");
            return;
        }
        String UserID = SecurityService.getId();
        // The native currency is the GL_Currency row whose iNative is 1; its GUID is stamped on
        // every new head, together with an exchange rate of 1.
        String cCurGUID = getDbService().getStringResult("select cGUID from GL_Currency where iNative=?", new Object[]{1});
        
        // First pass, validation only: because nothing is written until every row passes, a
        // failure in a later row leaves the database untouched.
        for (Map map : list) {
            if (map.get("cMatGUID") == null 
                    || map.get("cMatGUID").toString().trim().equals("")) {
                throw new CodeException("st_init.cMatGUID", new String[]{});
            }
            // Quantity must be present, numeric and non-zero; a negative value is allowed and
            // later marks the record as red. Non-numeric text throws NumberFormatException from
            // Double.valueOf rather than a CodeException.
            if (map.get("iQTY") == null || map.get("iQTY").toString().trim().equals("") || Double.valueOf(map.get("iQTY").toString()) == 0) {
                throw new CodeException("st_init.iQTYNotNullAndZero", new String[]{});
            }
            if (map.get("dDate") == null 
                    || map.get("dDate").toString().trim().equals("")) {
                throw new CodeException("st_init.dDate", new String[]{});
            }
             // The period start comes from the SC module's initial period and is looked up again
             // for each row.
             Date initDay = (Date) ApUtil.getInitPeriodDate("SC").get("begin");
            //期初单日期必须早于启用日期
            if (DateUtil.is1After2(DateUtil.str2Date(map.get("dDate").toString()), initDay) ||
                    DateUtil.isSameDay(DateUtil.str2Date(map.get("dDate").toString()), initDay)) {
                // A row must be dated strictly before the start date, so a row dated on the start
                // day itself is rejected. The message gets the material name and the first ten
                // characters of the start date's string form.
                throw new CodeException("st_init.dateWrong", new String[]{map.get("cMatName").toString(), 
                initDay.toString().substring(0, 10)});
            }
            //是否批次管理和保质期管理
            Number iBatchFlag = getDbService().getNumberResult("select iBatchFlag from CM_Material where cGUID =?",
                    new Object[]{map.get("cMatGUID")});
            Number iGuaranteeFlag = getDbService().getNumberResult("select iGuaranteeFlag from CM_Material where cGUID =?",
                    new Object[]{map.get("cMatGUID")});
            // Only a flag value of exactly 1 enforces the extra fields; a null result, as when no
            // CM_Material row matches, skips the check.
            if (iBatchFlag != null && iBatchFlag.intValue() == 1) {
                if (map.get("cBatchGUID") == null || map.get("cBatchGUID").toString().trim().equals("")) {
                    throw new CodeException("st_init.cBatchGUID", new String[]{map.get("cMatName").toString()});
                }
            }
            if (iGuaranteeFlag != null && iGuaranteeFlag.intValue() == 1) {
                // Shelf-life materials need both an expiry date and a production date.
                if (map.get("dOverDate") == null || map.get("dOverDate").toString().trim().equals("") ||
                        map.get("dProduction") == null || map.get("dProduction").toString().trim().equals("")) {
                    throw new CodeException("st_init.dOverDate", new String[]{map.get("cMatName").toString()});
                }
            }
            //是否是委托代销的情况下不允许为空
            String iEntrust = CollectionUtil.getStringFromMap(map, "iStEntrust");
            // For consignment rows, where iStEntrust is "1", a supplier is required, and the error
            // names the row number taken from GRID_COLUMNNUM.
            if(StringUtil.isNotBlank(iEntrust)  && "1".equals(iEntrust)){
            	String cCusGUID = CollectionUtil.getStringFromMap(map, "cSupGUID");
            	if(StringUtil.isBlank(cCusGUID)){
            		String GRID_COLUMNNUM  = (String) map.get("GRID_COLUMNNUM");
            		throw new CodeException("st_init.iEntrust", new String[]{GRID_COLUMNNUM});
            	}
            }
        }
        for (Map map : list) {
            int iRedFlag = 0;
            // The sign of the quantity sets iRedFlag: an iQTY of -5 gives 1, while 5 leaves 0.
            // Zero cannot reach this point after validation.
            if (Double.valueOf(map.get("iQTY").toString()) < 0) {
                iRedFlag = 1;
            } 
            // A blank cGUID marks a new row, so a head and a line are inserted; otherwise cGUID is
            // the existing head's key.
            if (map.get("cGUID") == null || map.get("cGUID").toString().trim().equals("")) {
                String cGUID = SimpleKey.getInstance().genKey();
                String cTimeStamp = SimpleKey.getInstance().genKey();
                
                String cPreBillCode = "QCST";
                // Bill codes combine the fixed QCST prefix with a yyyyMM date part; one code is
                // generated per row, so each grid row becomes its own bill.
                BusinessKey businessKey = BusinessKey.initAsStaticAndDatePrefixKey(cPreBillCode, "yyyyMM", 5);
                String cBillCode = businessKey.genKey(null);
                
                // Values are positional and must stay in the order of the column list given to
                // define below. For an absent supplier, department or employee, the remove call
                // yields null and also drops that key from the row map. The fixed entries set
                // audit status 0, iRSFlag 1, bill type 030, business type 03001, account flag 0,
                // system type SC, initial flag 1 and currency rate 1.
                Object[] headValues = 
                    {cGUID, 
                    cBillCode, 
                    map.get("dDate"), 
                    map.get("cSupGUID") == null ? map.remove("cSupGUID") : map.get("cSupGUID"), 
                    bus.getValue("cStoreGUID"), 
                    map.get("cDeptGUID") == null ? map.remove("cDeptGUID") : map.get("cDeptGUID"), 
                    map.get("cEmpGUID") == null ? map.remove("cEmpGUID") : map.get("cEmpGUID"), 
                    UserID, 
                    0,
                    1,
                    iRedFlag,
                    "030",
                    "03001",
                    0,
                    "SC",
                    1,
                    cCurGUID,
                    1,
                    cTimeStamp};
                Crud headCrud = new Crud("ST_StkRecord");
                headCrud.define("cGUID;cBillCode;dDate;cSupGUID;cStoreGUID;cDeptGUID;" +
                		"cEmpGUID;cCreatorGUID;iAuditStatus;iRSFlag;iRedFlag;cBillType;" +
                		"cBusType;iAccountflag;cSysType;iInitFlag;cCurGUID;iCurRate;cTimeStamp", headValues);
                Eso eso = headCrud.getInsertEso();
                DbSvr.getDbService(null).execute(eso);
                
                String cLineGUID = SimpleKey.getInstance().genKey();
                
                // Line values follow the column order of their define call. The entered unit fills
                // both cUnitGUID and cMUnitGUID, the quantity fills both iQTY and iUnitQTY, and
                // iChangeRate and iNumber are both 1, since each head gets a single line.
                Object[] lineValues = 
                   {cLineGUID,
                    cGUID,
                    1,
                    map.get("cMatGUID"),
                    map.get("cUnitGUID"),
                    map.get("cUnitGUID"),
                    map.get("cBatchGUID") == null ? map.remove("cBatchGUID") : map.get("cBatchGUID"),
                    map.get("iQTY"),
                    map.get("iQTY"),
                    map.get("iUnitPrice"),
                    map.get("iAMT"),
                    map.get("dOverDate") == null ? map.remove("dOverDate") : map.get("dOverDate"),
                    1,
                    map.get("dProduction"),
                    map.get("iGuaranteeDays"),
                    map.get("cDefine1"), 
                    map.get("cDefine2"),
                    map.get("cDefine3"), 
                    map.get("cDefine4"),
                    map.get("cDefine5"), 
                    map.get("cDefine6"),
                    map.get("cDefine7"), 
                    map.get("cDefine8"),
                    map.get("cDefine9"), 
                    map.get("cDefine10"),
                    map.get("cDefine11"), 
                    map.get("cDefine12"),
                    map.get("cDefine13"), 
                    map.get("cDefine14"),
                    map.get("cDefine15"), 
                    map.get("cDefine16"),
                    map.get("cDefine17"), 
                    map.get("cDefine18"),
                    map.get("cDefine19"), 
                    map.get("cDefine20")
                    };
                Crud lineCrud = new Crud("ST_StkRecordLine");
                lineCrud.define("cGUID;cHeadGUID;iNumber;cMatGUID;cUnitGUID;cMUnitGUID;cBatchGUID;" +
                		"iQTY;iUnitQTY;iUnitPrice;iAMT;dOverDate;iChangeRate;dProduction;iGuaranteeDays;" +
                    	"cDefine1;cDefine2;cDefine3;cDefine4;cDefine5;cDefine6;cDefine7;cDefine8;cDefine9;" +
                    	"cDefine10;cDefine11;cDefine12;cDefine13;cDefine14;cDefine15;cDefine16;cDefine17;" +
                    	"cDefine18;cDefine19;cDefine20;", lineValues);
                eso = lineCrud.getInsertEso();
                DbSvr.getDbService(null).execute(eso);
                // The log entry names the newly generated bill code.
                bus.log("操作：新增库存期初单" + cBillCode);

            } else {
                String cGUID = getDbService().getStringResult("select cGUID from ST_StkRecordLine where cHeadGUID=?", 
                        new Object[]{map.get("cGUID")});
                // Every update also refreshes cTimeStamp with a new key.
                String cTimeStamp = SimpleKey.getInstance().genKey();
                // On update, blank strings for supplier, department, employee, batch and expiry
                // are written as null rather than as empty text; dDate and iRedFlag are rewritten
                // as well.
                Object[] headValues = 
                    {map.get("dDate"),
                    (map.get("cSupGUID") == null || map.get("cSupGUID").toString().trim().equals("")) ? null : map.get("cSupGUID"),
                    (map.get("cDeptGUID") == null  || map.get("cDeptGUID").toString().trim().equals("")) ? null : map.get("cDeptGUID"),
                    (map.get("cEmpGUID") == null  || map.get("cEmpGUID").toString().trim().equals("")) ? null : map.get("cEmpGUID"),
                    cTimeStamp, 
                    iRedFlag};
                Crud headCrud = new Crud("ST_StkRecord");
                headCrud.define("dDate;cSupGUID;cDeptGUID;cEmpGUID;cTimeStamp;iRedFlag;", headValues);
                headCrud.defineCondition("cGUID", new Object[]{map.get("cGUID")});
                Eso eso = headCrud.getUpdateEso();
                DbSvr.getDbService(null).execute(eso);
                Object[] lineValues = 
                   {map.get("cMatGUID"),
                    map.get("cUnitGUID"),
                    map.get("cUnitGUID"),
                    (map.get("cBatchGUID") == null || map.get("cBatchGUID").toString().trim().equals("")) ? null : map.get("cBatchGUID"),
                    map.get("iQTY"),
                    map.get("iQTY"),
                    map.get("iUnitPrice"),
                    map.get("iAMT"),
                    map.get("dProduction"),
                    (map.get("dOverDate") == null || map.get("dOverDate").toString().trim().equals("")) ? null : map.get("dOverDate"),
                    map.get("cDefine1"), 
                    map.get("cDefine2"),
                    map.get("cDefine3"), 
                    map.get("cDefine4"),
                    map.get("cDefine5"), 
                    map.get("cDefine6"),
                    map.get("cDefine7"), 
                    map.get("cDefine8"),
                    map.get("cDefine9"), 
                    map.get("cDefine10"),
                    map.get("cDefine11"), 
                    map.get("cDefine12"),
                    map.get("cDefine13"), 
                    map.get("cDefine14"),
                    map.get("cDefine15"), 
                    map.get("cDefine16"),
                    map.get("cDefine17"), 
                    map.get("cDefine18"),
                    map.get("cDefine19"), 
                    map.get("cDefine20")
                    };
                Crud lineCrud = new Crud("ST_StkRecordLine");
                lineCrud.define("cMatGUID;cUnitGUID;cMUnitGUID;cBatchGUID;iQTY;iUnitQTY;iUnitPrice;" +
                		"iAMT;dProduction;dOverDate;cDefine1;cDefine2;cDefine3;cDefine4;cDefine5;cDefine6;" +
                		"cDefine7;cDefine8;cDefine9;cDefine10;cDefine11;cDefine12;cDefine13;cDefine14;" +
                		"cDefine15;cDefine16;cDefine17;cDefine18;cDefine19;cDefine20;", lineValues);
                // Lines are matched by cHeadGUID, so every line under this head receives the same
                // values.
                lineCrud.defineCondition("cHeadGUID", new Object[]{map.get("cGUID")});
                eso = lineCrud.getUpdateEso();
                DbSvr.getDbService(null).execute(eso);
                // The update log reads cBillCode from the row, so edited rows must carry that key.
                bus.log("操作:修改库存期初单" + map.get("cBillCode").toString());
            }
        }
        // Success is reported only after both passes finish without an exception.
        form.sendMessage("保存成功！");
    }
}
