/*
 * Enforces the rules of a stock transfer bill (table ST_StkTrans) around its new, modify, save,
 * delete, check and uncheck actions. The before-hooks read the bill's stored row and throw a
 * CodeException to stop an action on a missing or audited bill. When preference
 * U3_ST_AltSelf_StkTrans is "n", they also stop a user who did not create the bill. Checking saves
 * an out-bill and an in-bill through other forms' submit services and writes their ids onto the
 * transfer. Unchecking deletes those bills and clears the ids. Results reach the page through the
 * page bus, form.setReturn and widget updates.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class StTransBillConductorPlugin extends BillActionBeforeAfterConductor implements FormCreateListener
{

    public StTransBillConductorPlugin()
    {
    }

    /**
     * Puts the session user's id into the creator widget of a new bill.
     */
    public void doBeforeNew(AbstractForm form, DataMsgBus dmb)
    {
        form.updateWidgetValue("cCreatorGUID", dmb.getInSession("id"));
    }

    public void doAfterNew(AbstractForm form, DataMsgBus dmb)
    {
    }

    /**
     * Runs only after doBeforePreparemodify has passed, and puts the current session user into the
     * creator widget of the bill being edited.
     */
    public void doAfterPreparemodify(AbstractForm form, DataMsgBus dmb)
    {
        form.updateWidgetValue("cCreatorGUID", dmb.getInSession("id"));
    }

    public void doBeforeSave(AbstractForm form, DataMsgBus dmb)
    {
        // The bill date may not fall before the start of the SC initial period. The error message
        // shows only the first ten characters of the begin date's string form.
        Date dateScBegin = (Date)ApUtil.getInitPeriodDate("SC").get("begin");
        if(DateUtil.is1After2(dateScBegin, dmb.getDate("dDate")))
            throw new CodeException("ST.BILL.DATE.NOT.IN.RANG", new String[] {
                DateUtil.date2Str(dateScBegin).substring(0, 10)
            });
        // Only a bill that already has a non-blank cGUID can be stored as audited, and an audited
        // bill (iAuditStatus '1') may not be saved again.
        if(dmb.getValue("cGUID") != null && !dmb.getValue("cGUID").toString().trim().equals(""))
        {
            Map p = getDbService().getOneRecorder("select * from ST_StkTrans where iAuditStatus=\'1\' and cGUID=?", new Object[] {
                dmb.getValue("cGUID")
            });
            if(p != null && !p.isEmpty())
                throw new CodeException("st_check.overdateRecord", new String[0]);
        }
        // The source and target stores must differ, and both must be present, because toString is
        // called on each value.
        if(dmb.getValue("cOutStoreGUID").toString().equals(dmb.getValue("cInStoreGUID").toString()))
            throw new CodeException("st_trans.st_StcStoreGUID", new String[0]);
        List<Map> lineList = (List)dmb.getValue("list");
        if(lineList == null || lineList.isEmpty())
            throw new CodeException("st_init.st_StInitLine", new String[0]);
        // The do/while with a break at the top acts as a plain while loop over each line, checking
        // the line in place.
        Iterator lineIterator = lineList.iterator();
        do
        {
            if(!lineIterator.hasNext())
                break;
            Map oldLine = (Map)lineIterator.next();
            // Each line needs a non-blank material, and iQTY must not be null; its value is not
            // checked.
            if(oldLine.get("cMatGUID") == null || oldLine.get("cMatGUID").toString().trim().equals(""))
                throw new CodeException("st_init.cMatGUID", new String[0]);
            if(oldLine.get("iQTY") == null)
                throw new CodeException("st_trans.iQTY", new String[0]);
            // Two separate CM_Material lookups per line. A flag value of 1 makes the matching line
            // fields required.
            int iGuaranteeFlag = getDbService().getNumberResult("select iGuaranteeFlag from CM_Material where cGUID =?", new Object[] {
                oldLine.get("cMatGUID")
            }).intValue();
            int bachFlag = getDbService().getNumberResult("select iBatchFlag from CM_Material where cGUID=?", new Object[] {
                oldLine.get("cMatGUID")
            }).intValue();
            // For a batch-managed material the line must carry a batch; the message names the
            // material from cMatName.
            if(bachFlag == 1 && (oldLine.get("cBatchGUID") == null || oldLine.get("cBatchGUID").toString().trim().equals("")))
                throw new CodeException("st_check.cBatchGUID", new String[] {
                    oldLine.get("cMatName").toString()
                });
            // For a guarantee-managed material, both the expiry date and the production date must
            // be non-blank.
            if(iGuaranteeFlag == 1 && (oldLine.get("dOverDate") == null || oldLine.get("dOverDate").toString().trim().equals("") || oldLine.get("dProduction") == null || oldLine.get("dProduction").toString().trim().equals("")))
                throw new CodeException("st_init.dOverDate", new String[] {
                    oldLine.get("cMatName").toString()
                });
            // A line with no iNumber, or a blank one, takes its grid row number, so every line
            // reaches the save with a sequence number.
            if(!oldLine.containsKey("iNumber") || StringUtils.isBlank((String)oldLine.get("iNumber")))
                oldLine.put("iNumber", oldLine.get("GRID_COLUMNNUM").toString());
        } while(true);
    }

    public void doAfterSave(AbstractForm form, DataMsgBus dmb)
    {
        // Applies only to the first save of a new bill. The else pairs with the inner if, so
        // billBeginState holds the current state when U3_ST_AutoNew_StkTrans is "y" and is emptied
        // otherwise. Saving an edited bill leaves billBeginState as it was.
        if(BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(dmb.getCurrentFormState()) && dmb.isAction("save"))
            if("y".equals(Prefer.get("U3_ST_AutoNew_StkTrans")))
                form.storeIntoPageBus("billBeginState", form.getCurrentState(dmb));
            else
                form.storeIntoPageBus("billBeginState", "");
        // The autocheck flag is set to "1" when the preference is "y". It is never reset here.
        if(Prefer.get("U3_ST_AutoCheck_StkTrans").equals("y"))
            form.storeIntoPageBus("autocheckflag", "1");
    }

    /**
     * Checks before a bill opens for editing: the row must exist, it must not be audited, and then
     * the creator rule applies.
     */
    public void doBeforePreparemodify(AbstractForm form, DataMsgBus dmb)
    {
        dmb.getValue("cGUID");
        Map p = getDbService().getOneRecorder("select iAuditStatus from ST_StkTrans where cGUID=?", new Object[] {
            dmb.getValue("cGUID")
        });
        // Unlike the other hooks, this one rejects only a null row, not an empty map.
        if(p == null)
            throw new CodeException("st_check.overdateRecord", new String[0]);
        int iAuditStatus = getDbService().getNumberResult("select iAuditStatus from ST_StkTrans where cGUID=?", new Object[] {
            dmb.getValue("cGUID")
        }).intValue();
        if(iAuditStatus == 1)
            throw new CodeException("st_check.updateState", new String[0]);
        // The return value is set before the creator check, so a failing check still throws after
        // setReturn(true).
        form.setReturn(true);
        String altSelf = Prefer.get("U3_ST_AltSelf_StkTrans");
        String id = SecurityService.getId();
        Map cGuidMap = getDbService().getOneRecorder("select cCreatorGUID from ST_StkTrans where cGUID=?", new Object[] {
            dmb.getValue("cGUID")
        });
        // With altSelf set to "n", only the creator may edit. A bill with no stored creator can be
        // edited by anyone.
        if(cGuidMap.get("cCreatorGUID") != null && altSelf.equals("n") && !id.equals(cGuidMap.get("cCreatorGUID").toString()))
            throw new CodeException("st_check.notAllowToUpdateTrans", new String[0]);
    }

    /**
     * Here the creator check runs before the audit check. A user who is not the creator gets
     * notAllowToDeleteTrans even for an audited bill.
     */
    public void doBeforeDelete(AbstractForm form, DataMsgBus dmb)
    {
        Map p = getDbService().getOneRecorder("select * from ST_StkTrans where cGUID=?", new Object[] {
            dmb.getValue("cGUID")
        });
        if(p == null || p.isEmpty())
            throw new CodeException("st_check.overdateRecord", new String[0]);
        String altSelf = Prefer.get("U3_ST_AltSelf_StkTrans");
        String id = SecurityService.getId();
        Map cGuidMap = getDbService().getOneRecorder("select cCreatorGUID from ST_StkTrans where cGUID=?", new Object[] {
            dmb.getValue("cGUID")
        });
        if(cGuidMap.get("cCreatorGUID") != null && altSelf.equals("n") && !id.equals(cGuidMap.get("cCreatorGUID").toString()))
            throw new CodeException("st_check.notAllowToDeleteTrans", new String[0]);
        int iAuditStatus = getDbService().getNumberResult("select iAuditStatus from ST_StkTrans where cGUID=?", new Object[] {
            dmb.getValue("cGUID")
        }).intValue();
        if(iAuditStatus == 1)
            throw new CodeException("st_check.notDelete", new String[0]);
    }

    /**
     * Before checking, the bill must exist and must not be audited. Its head and lines are loaded
     * through the named queries, with dmb as the parameter source, and then turned into two new
     * bills.
     */
    public void doBeforeCheck(AbstractForm form, DataMsgBus dmb)
    {
        Map returnMap = getDbService().getOneRecorder("select * from ST_StkTrans where cGUID=?", new Object[] {
            dmb.getValue("cGUID")
        });
        if(returnMap == null || returnMap.isEmpty())
            throw new CodeException("st_check.overdateRecord", new String[0]);
        int iAuditStatus = getDbService().getNumberResult("select iAuditStatus from ST_StkTrans where cGUID=?", new Object[] {
            dmb.getValue("cGUID")
        }).intValue();
        if(iAuditStatus == 1)
            throw new CodeException("st_check.iAuditStatus1", new String[0]);
        // The first row is the transfer head. Its date and its two store ids feed the headers of
        // both new bills.
        List mainList = getDbService().queryForList("sttrans.mainLoadInOutSql", dmb);
        mainList.get(0);
        if(mainList.get(0) == null || ((Map)mainList.get(0)).equals(""))
            throw new CodeException("st_check.maincGUIDnull", new String[0]);
        List subList = getDbService().queryForList("sttrans.subLoadInOutSql", dmb);
        if(subList.size() == 0)
            throw new CodeException("st_check.subcGUIDnull", new String[0]);
        // The transfer is turned into an in-bill for the target store and an out-bill for the source store
        DataMsgBus inBus = new DataMsgBus();
        DataMsgBus outBus = new DataMsgBus();
        List subListInForm = new ArrayList();
        List subListOutForm = new ArrayList();
        Map rs = new HashMap();
        new ArrayList();
        // The user doing the check becomes the creator of both new bills.
        String creatorGUID = SecurityService.getId();
        // The date is cut to the first ten characters of its string form before it is sent.
        inBus.send("dDate", ((Map)mainList.get(0)).get("dDate").toString().substring(0, 10));
        inBus.send("cStoreGUID", ((Map)mainList.get(0)).get("cInStoreGUID"));
        inBus.send("cCreatorGUID", creatorGUID);
        // The two headers differ only in store, bill type, business type and iRSFlag. The in-bill
        // uses cInStoreGUID, 040/04003 and iRSFlag 1; the out-bill uses cOutStoreGUID, 050/05003
        // and iRSFlag 0.
        inBus.send("cSysType", "SC");
        inBus.send("cBillType", "040");
        inBus.send("cBusType", "04003");
        inBus.send("iRSFlag", "1");
        inBus.send("iRedFlag", "0");
        inBus.send("iAccountflag", "0");
        inBus.send("iInitFlag", "0");
        inBus.send("cCurGUID", null);
        inBus.send("iCurRate", "1");
        outBus.send("dDate", ((Map)mainList.get(0)).get("dDate").toString().substring(0, 10));
        outBus.send("cStoreGUID", ((Map)mainList.get(0)).get("cOutStoreGUID"));
        outBus.send("cCreatorGUID", creatorGUID);
        outBus.send("cSysType", "SC");
        outBus.send("cBillType", "050");
        outBus.send("cBusType", "05003");
        outBus.send("iRSFlag", "0");
        outBus.send("iRedFlag", "0");
        outBus.send("iAccountflag", "0");
        outBus.send("iInitFlag", "0");
        outBus.send("cCurGUID", null);
        outBus.send("iCurRate", "1");
        // Each transfer line is copied twice, and the unit and quantity fields are remapped. The
        // order matters: the old cUnitGUID and iQTY must move to cMUnitGUID and iUnitQTY before
        // they are overwritten. For example, cUnitGUID=U1, cAUnitGUID=U2, iQTY=10, iAQTY=5 becomes
        // cMUnitGUID=U1, cUnitGUID=U2, iUnitQTY=10, iQTY=5.
        for(int i = 0; i < subList.size(); i++)
        {
            Map subFormLine = new HashMap();
            Map subFormOutLine = new HashMap();
            Map oldLine = (Map)subList.get(i);
            subFormLine.putAll(oldLine);
            subFormLine.put("cMUnitGUID", subFormLine.get("cUnitGUID"));
            subFormLine.put("iUnitQTY", subFormLine.get("iQTY"));
            subFormLine.put("iMUnitPrice", subFormLine.get("iInUnitPrice"));
            subFormLine.put("cUnitGUID", subFormLine.get("cAUnitGUID"));
            // iUnitPrice takes iAInUnitPrice only when iInUnitPrice is non-null; otherwise it is
            // set to null.
            subFormLine.put("iUnitPrice", subFormLine.get("iInUnitPrice") != null ? subFormLine.get("iAInUnitPrice") : null);
            subFormLine.put("iQTY", subFormLine.get("iAQTY"));
            subFormLine.put("iAMT", subFormLine.get("iInAMT"));
            // Lines are numbered from 1 in the order the query returned them, whatever their
            // stored numbers were.
            subFormLine.put("iNumber", String.valueOf(i + 1));
            // The copied line drops the transfer line's own id and head id, so it carries none of
            // the transfer's keys into the new bill.
            subFormLine.remove("cGUID");
            subFormLine.remove("cHeadGUID");
            subListInForm.add(subFormLine);
            // The out copy follows the same mapping but takes its prices and amount from the out
            // fields (iOutUnitPrice, iAOutUnitPrice, iOutAMT).
            subFormOutLine.putAll(oldLine);
            subFormOutLine.put("cMUnitGUID", subFormOutLine.get("cUnitGUID"));
            subFormOutLine.put("iUnitQTY", subFormOutLine.get("iQTY"));
            subFormOutLine.put("iMUnitPrice", subFormOutLine.get("iOutUnitPrice"));
            subFormOutLine.put("cUnitGUID", subFormOutLine.get("cAUnitGUID"));
            subFormOutLine.put("iUnitPrice", subFormOutLine.get("iOutUnitPrice") != null ? subFormOutLine.get("iAOutUnitPrice") : null);
            subFormOutLine.put("iQTY", subFormOutLine.get("iAQTY"));
            subFormOutLine.put("iAMT", subFormOutLine.get("iOutAMT"));
            subFormOutLine.put("iNumber", String.valueOf(i + 1));
            subFormOutLine.remove("cGUID");
            subFormOutLine.remove("cHeadGUID");
            subListOutForm.add(subFormOutLine);
        }

        outBus.send("list", subListOutForm);
        // The out-bill is saved first as a new bill. Its cGUID is then read back from outBus and
        // stored on the transfer as cStkOutID.
        outBus.setNewAction("save");
        outBus.setBusFormState("editnewbill");
        AbstractForm.callFormSubmitService("business_a3scm_stkcomout_form", outBus, false);
        getDbService().update("update ST_StkTrans set cStkOutID=? where cGUID=?", new Object[] {
            outBus.get("cGUID"), dmb.getValue("cGUID")
        });
        form.storeIntoPageBus("cStkOutID", outBus.get("cGUID"));
        rs.put("cStkOutID", outBus.get("cGUID"));
        // The auto-check flag goes to the page bus as the string "1" or "0", and into rs as an
        // Integer.
        if(Prefer.get("U3_ST_AutoCheck_ComOut").equals("y"))
        {
            form.storeIntoPageBus("autocheckqtckdflag", "1");
            rs.put("autocheckqtckdflag", Integer.valueOf(1));
        } else
        {
            form.storeIntoPageBus("autocheckqtckdflag", "0");
            rs.put("autocheckqtckdflag", Integer.valueOf(0));
        }
        inBus.send("list", subListInForm);
        inBus.setNewAction("save");
        inBus.setBusFormState("editnewbill");
        // The in-bill is saved the same way, and its cGUID becomes cStkInID.
        AbstractForm.callFormSubmitService("business_a3scm_stkcomin_form", inBus, false);
        getDbService().update("update ST_StkTrans set cStkInID=? where cGUID=?", new Object[] {
            inBus.get("cGUID"), dmb.getValue("cGUID")
        });
        form.storeIntoPageBus("cStkInID", inBus.get("cGUID"));
        rs.put("cStkInID", inBus.get("cGUID"));
        if(Prefer.get("U3_ST_AutoCheck_ComIn").equals("y"))
        {
            form.storeIntoPageBus("autocheckqtrkdflag", "1");
            rs.put("autocheckqtrkdflag", Integer.valueOf(1));
        } else
        {
            form.storeIntoPageBus("autocheckqtrkdflag", "0");
            rs.put("autocheckqtrkdflag", Integer.valueOf(0));
        }
        // rs holds both new bill ids and both auto-check flags.
        form.setReturn(rs);
    }

    /**
     * Records the checking user as auditor, then reads both new bill ids back from the table into
     * the widgets.
     */
    public void doAfterCheck(AbstractForm form, DataMsgBus dmb)
    {
        String creatorGUID = SecurityService.getId();
        String cGUID = dmb.getValue("cGUID").toString();
        getDbService().update("update ST_StkTrans set cAuditorGUID=? where cGUID=?", new Object[] {
            creatorGUID, cGUID
        });
        form.updateWidgetValue("cAuditorGUID", creatorGUID);
        String cStkInID = getDbService().getStringResult("select cStkInID from ST_StkTrans where cGUID=?", new Object[] {
            cGUID
        });
        String cStkOutID = getDbService().getStringResult("select cStkOutID from ST_StkTrans where cGUID=?", new Object[] {
            cGUID
        });
        form.updateWidgetValue("cStkInID", cStkInID);
        form.updateWidgetValue("cStkOutID", cStkOutID);
    }

    /**
     * Unchecking requires an existing bill, and a status of 0 is rejected. For each new bill whose
     * id is non-blank, a match from sttrans.isunchecked stops the uncheck; otherwise that bill is
     * deleted through its form. The in-bill is handled before the out-bill.
     */
    public void doBeforeUncheck(AbstractForm form, DataMsgBus dmb)
    {
        Map p = getDbService().getOneRecorder("select * from ST_StkTrans where cGUID=?", new Object[] {
            dmb.getValue("cGUID")
        });
        if(p == null || p.isEmpty())
            throw new CodeException("st_check.overdateRecord", new String[0]);
        int iAuditStatus = getDbService().getNumberResult("select iAuditStatus from ST_StkTrans where cGUID=?", new Object[] {
            dmb.getValue("cGUID")
        }).intValue();
        if(iAuditStatus == 0)
            throw new CodeException("st_check.iAuditStatus0", new String[0]);
        String cStkInID = getDbService().getStringResult("select cStkInID from ST_StkTrans where cGUID=?", new Object[] {
            dmb.getValue("cGUID")
        });
        String cStkOutID = getDbService().getStringResult("select cStkOutID from ST_StkTrans where cGUID=?", new Object[] {
            dmb.getValue("cGUID")
        });
        if(cStkInID != null && !cStkInID.equals(""))
        {
            if(getDbService().isExist("sttrans.isunchecked", new Object[] {
                cStkInID
            }))
                throw new CodeException("st_trans.uncheck", new String[0]);
            DataMsgBus inModBus = new DataMsgBus();
            inModBus.send("cGUID", cStkInID);
            inModBus.setNewAction("delete");
            AbstractForm.callFormSubmitService("business_a3scm_stkcomin_form", inModBus, false);
        }
        if(cStkOutID != null && !cStkOutID.equals(""))
        {
            if(getDbService().isExist("sttrans.isunchecked", new Object[] {
                cStkOutID
            }))
                throw new CodeException("st_trans.uncheck", new String[0]);
            DataMsgBus outModBus = new DataMsgBus();
            outModBus.send("cGUID", cStkOutID);
            outModBus.setNewAction("delete");
            AbstractForm.callFormSubmitService("business_a3scm_stkcomout_form", outModBus, false);
        }
        // Both ids are cleared only after the deletions above have run without throwing.
        getDbService().update("update ST_StkTrans set cStkInID=null,cStkOutID=null where cGUID=?", new Object[] {
            dmb.getValue("cGUID")
        });
    }

    /**
     * Clears the auditor to an empty string in the table and clears all three widgets. The line
     * grid "list" is then reloaded through sttrans.subLoadSql.
     */
    public void doAfterUncheck(AbstractForm form, DataMsgBus dmb)
    {
        String cGUID = dmb.getValue("cGUID").toString();
        getDbService().update("update ST_StkTrans set cAuditorGUID=\'\' where cGUID=?", new Object[] {
            cGUID
        });
        form.updateWidgetValue("cAuditorGUID", "");
        form.updateWidgetValue("cStkInID", "");
        form.updateWidgetValue("cStkOutID", "");
        StUtil.updateGrid("sttrans.subLoadSql", getDbService(), "list", form, dmb);
    }

    public void onFormCreate(AbstractForm form, DataMsgBus afb)
    {
    }

    /**
     * Returns null, so no preference map is supplied.
     */
    public Map<String, String> initPreference(AbstractForm form, DataMsgBus afb)
    {
        return null;
    }

    public void setValue(String key, String value)
    {
    }

}
