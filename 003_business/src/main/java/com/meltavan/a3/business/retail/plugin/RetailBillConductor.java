/*
 * Runs the before-and-after hooks of a retail bill form for bill type 025 and bill type 026 across
 * new, save, check, uncheck, delete and modify. On new it fills the store from the user's latest
 * bill of the same type and fills customer, department, employee and settle type from preferences.
 * Before save it validates the lines, the date, batch stock and return quantities, then checks the
 * paid amount against the bill total. After save it rewrites the bill's rows in
 * ST_StkRecordPayLine. Check and uncheck post and reverse the inventory and stock accounts, and
 * modify or delete is refused for audited bills or, when a preference says so, for other users'
 * bills.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.a3.business.retail.fetcher.DisplayInfoGetFetcher;
import com.meltavan.a3.business.sa.saout.plugin.SaOutBillConductorPlugin;
import com.meltavan.a3.business.scmia.process.IaAccount;
import com.meltavan.a3.business.scmst.plugin.StockAccount;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetailBillConductor extends BillActionBeforeAfterConductor implements FormCreateListener
{
	private static final Log log = LogFactory
			.getLog(RetailBillConductor.class);

	/**
	 * Starts true and is not reassigned in this class, so checkBatchAndOverday always applies its
	 * batch rule.
	 */
	private boolean isSCEnabled = true;

    /**
     * Picks the retail or retail-return preference pair by the trimmed bill type. For any other
     * type both values stay empty strings, which isAutoCheck and canModifyOther read as on,
     * because only "n" turns them off.
     */
    public Map<String, String> initPreference(AbstractForm billPt, DataMsgBus bus){
    	String cBillType = bus.getString("cBillType");
    	if(cBillType!=null){
    		cBillType = cBillType.trim();
    	}
    	String canModifyOther = "";
    	String isAutoCheck = "";
    	if("025".equals(cBillType)){
    		
    		canModifyOther = Prefer.get("A3_SC_AltSelf_retail");
    		
	    	isAutoCheck = Prefer.get("A3_SC_AutoCheck_retail");
    	}else if("026".equals(cBillType)){
    		
    		canModifyOther = Prefer.get("A3_SC_AltSelf_retailReturn");
    		
	    	isAutoCheck = Prefer.get("A3_SC_AutoCheck_retailReturn");
    	}
    	
        Map<String,String> map = new HashMap<String, String>();
        map.put("isAutoCheck", isAutoCheck);
        map.put("canModifyOther", canModifyOther);
        return map;
    }
	
	/**
	 * Any value other than the exact string "n", null included, counts as auto-check on.
	 */
	private boolean isAutoCheck(DataMsgBus bus){
		if("n".equals(bill.getPreference(bus, "isAutoCheck"))){
			return false;
		}
		return true;
	}
    /**
     * Reads the same "canModifyOther" key that initPreference returns; only "n" limits changes to
     * the bill's creator.
     */
    private boolean canModifyOther(DataMsgBus bus){
        if("n".equals(bill.getPreference(bus,"canModifyOther"))){
            return false;
        }
        return true;
    }

	/**
	 * Always resets creator, auditor and poster. Unless the bill is a copy (copyFlag "1"), it
	 * prefills store and customer data. Settle type and the price and cost display flags are set
	 * for copies as well.
	 */
	public void doAfterNew(AbstractForm billPt, DataMsgBus bus) {
		Object cUser = bus.getInSession("id");
		billPt.updateWidgetValue("cCreatorGUID", cUser);
		billPt.updateWidgetValue("cAuditorGUID", null);
		billPt.updateWidgetValue("cPosterGUID", null);
		
		String cBillType = bus.getString("cBillType");
		
		if(!"1".equals(bus.getString("copyFlag"))){
			List list = null;
			if("025".equals(cBillType)) {
				// Takes the store of the current user's own bill of the same type with the highest
				// iNumber, along with that store's iCtrlStoreQTY.
				list = getDbService().getListResult("select top 1 s.cStoreGUID, cs.iCtrlStoreQTY isOrNotCtrlStore from ST_StkRecord s " +
						"left outer join CM_Storehouse cs on s.cStoreGUID = cs.cGUID where s.cCreatorGUID = ? and s.cBillType = '025' order by s.iNumber desc",
                        new Object[]{bus.getInSession("id")});
			} else if("026".equals(cBillType)) {
				list = getDbService().getListResult("select top 1 s.cStoreGUID, cs.iCtrlStoreQTY isOrNotCtrlStore from ST_StkRecord s " +
						"left outer join CM_Storehouse cs on s.cStoreGUID = cs.cGUID where s.cCreatorGUID = ? and s.cBillType = '026' order by s.iNumber desc",
                        new Object[]{bus.getInSession("id")});
			}
			
			// An empty result clears the store and its control flag rather than keeping values
			// already on the form.
			if(list.size() == 0){
				billPt.updateWidgetValue("cStoreGUID", "");
	            billPt.updateWidgetValue("isOrNotCtrlStore", "");
	        } else {
	        	billPt.updateWidgetValue("cStoreGUID", CollectionUtil.getStringFromMap((Map) list.get(0), "cStoreGUID"));
	            billPt.updateWidgetValue("isOrNotCtrlStore", CollectionUtil.getStringFromMap((Map) list.get(0), "isOrNotCtrlStore"));
	        }
			
			// The retail default customer preference is used for both bill types.
			String cGUID = Prefer.get("A3_SC_DefaultCust_retail");
			billPt.updateWidgetValue("cCustGUID", cGUID);
			
			
			if(!"".equals(cGUID)&&cGUID!=null){
				List staffAndDept = null;
				// Department and employee join only when active (iStatus=1), so an inactive one
				// comes back null while the customer row still matches.
				staffAndDept = getDbService().getListResult("select cd.cGUID as cDeptGUID, ce.cGUID as cEmpGUID from CM_Customer cm " +
						"left join CM_Department cd on (cd.cGUID=cm.cDeptGUID and cd.iStatus=1) " +
						"left join CM_Employee ce on (ce.cGUID=cm.cEmpGUID and ce.iStatus=1) " +
						"where cm.cGUID = ? and cm.iStatus = 1",
						new Object[] { cGUID });
				if(staffAndDept.size() == 0){
		        } else {
		        	billPt.updateWidgetValue("cDeptGUID", CollectionUtil.getStringFromMap((Map) staffAndDept.get(0), "cDeptGUID"));
				    billPt.updateWidgetValue("cEmpGUID", CollectionUtil.getStringFromMap((Map) staffAndDept.get(0), "cEmpGUID"));
				    String deptGUID = CollectionUtil.getStringFromMap((Map) staffAndDept.get(0), "cDeptGUID");
					// When the customer has no active department, the department of its active
					// employee is used instead.
					if(deptGUID==null||deptGUID==""){
						String empGUID=CollectionUtil.getStringFromMap((Map) staffAndDept.get(0), "cEmpGUID");
						if(empGUID!=null&&!"".equals(empGUID)){
							String cDeptGUID=getDbService().getStringResult("select cd.cGUID as cDeptGUID from CM_Employee ce " +
							"left join CM_Department cd on (ce.cDeptGUID = cd.cGUID and cd.iStatus = 1) " +
							"where ce.cGUID = ? and ce.iStatus = 1",new Object[]{empGUID});
						    billPt.updateWidgetValue("cDeptGUID",cDeptGUID);
						}
					}
				}
			}
		}
		
		String cGUID ="";
		if("025".equals(cBillType)){
			cGUID = Prefer.get("A3_SC_SettleManner_retail");
		}else if("026".equals(cBillType)){
			cGUID = Prefer.get("A3_SC_SettleManner_retailReturn");
		}
		billPt.updateWidgetValue("cPaySettleTypeGUID", cGUID);
		
	    // The first entry of getDisplayInfo drives priceLimit and the second drives costLimit; "0"
	    // gives "0" and any other value gives "1". doAfterLoad repeats this for loaded bills.
	    List displayPriceAndCost = new DisplayInfoGetFetcher(getDbService()).getDisplayInfo();
        if("0".equals(displayPriceAndCost.get(0))) {
            billPt.updateWidgetValue("priceLimit","0");
        } else {
            billPt.updateWidgetValue("priceLimit","1");
        }
        if("0".equals(displayPriceAndCost.get(1))) {
            billPt.updateWidgetValue("costLimit","0");
        } else {
            billPt.updateWidgetValue("costLimit","1");
        }
	}

	/**
	 * Line validation runs first and depends on the form state; the total bound and the payment
	 * reconciliation then run for every state.
	 */
	public void doBeforeSave(AbstractForm billPt, DataMsgBus bus) {
        if(BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
            checkAndFinishInputData(bus, "new");
            doBeforeSaveNew(billPt,bus);
        }
        else if(BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
        	checkAndFinishInputData(bus, "old");
            doBeforeUpdate(billPt,bus);
        }
        
        String cBillType = bus.getString("cBillType");
        // tempHjAMT is parsed through Double.valueOf, so a null value throws NullPointerException
        // and any text that is not a number throws NumberFormatException.
        BigDecimal HjAMT = BigDecimal.valueOf(Double.valueOf(bus.getString("tempHjAMT")));
        if("025".equals(cBillType)) {
        	// compareTo gives 1 only when the total is strictly greater, so a sale of exactly
        	// 999999999999 passes. A return is bounded below by the negative of that value.
        	if(HjAMT.compareTo(new BigDecimal(999999999999L)) == 1){
            	throw new CodeException("business_a3scm_retail_beforesave_retailPaymentTotalOverHjAMT", new String[]{});
            }
        } else if("026".equals(cBillType)) {
        	if(HjAMT.compareTo(new BigDecimal(-999999999999L)) == -1){
            	throw new CodeException("business_a3scm_retail_beforesave_retailReturnPaymentTotalOverHjAMT", new String[]{});
            }
        }
        
    	
        String cPaySettleTypeGUID = bus.getString("cPaySettleTypeGUID");
        String iPaymentTotal_F = bus.getString("iPaymentTotal_F");
        BigDecimal iPaymentTotal_F1 = new BigDecimal(0);
        if(iPaymentTotal_F!=null && !"".equals(iPaymentTotal_F)) {
        	iPaymentTotal_F1 = BigDecimal.valueOf(Double.valueOf(bus.getString("iPaymentTotal_F")));
        }
        
        // Without a settle type the paid amount must equal the bill total; without either the bill must be paid in full
        if((cPaySettleTypeGUID==null || "".equals(cPaySettleTypeGUID)) && 
        		(iPaymentTotal_F!=null && !"".equals(iPaymentTotal_F) && iPaymentTotal_F1.compareTo(HjAMT) != 0)){
        	throw new CodeException("business_a3scm_retail_beforesave_retailPaymentTotalNotEqualHjAMT",new String[]{});
        } else if((cPaySettleTypeGUID==null || "".equals(cPaySettleTypeGUID)) && 
        		(iPaymentTotal_F==null || "".equals(iPaymentTotal_F))){
        	String billName = "";
        	if("025".equals(cBillType)) {
            	billName = "零售单";
            } else if("026".equals(cBillType)) {
            	billName = "零售退货单";
            }
        	throw new CodeException("business_a3scm_retail_beforesave_retailMustPayAll", new String[]{billName});
        } else if((cPaySettleTypeGUID!=null && !"".equals(cPaySettleTypeGUID)) && 
        		(iPaymentTotal_F==null || "".equals(iPaymentTotal_F))){
        	// With a settle type but no paid amount, the full total becomes the paid amount. PayID
        	// is emptied, which is the case settleSaveAndCreatePayBill handles with one line.
        	billPt.updateWidgetValue("iPaymentTotal_F",HjAMT);
        	billPt.updateWidgetValue("PayID","");
        } else if(cPaySettleTypeGUID!=null && !"".equals(cPaySettleTypeGUID) 
        		&& iPaymentTotal_F!=null && !"".equals(iPaymentTotal_F)
    			&& iPaymentTotal_F1.compareTo(HjAMT) != 0) {
        	// Example: settle type set and total 100; a paid amount of 90 throws and 100 passes.
        	// Settle type plus a matching amount falls through every branch.
        	throw new CodeException("business_a3scm_retail_beforesave_retailPaymentTotalNotEqualHjAMT", new String[]{});
        }
    }

	public void doBeforeSaveNew(AbstractForm billPt, DataMsgBus bus) {
		Object iNumber = BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8).genKey(null);
		bus.send("iNumber", iNumber);
		
		List list = bus.getList("list");
		if(list!=null && !list.isEmpty()){
			for(int i = 0 ; i<list.size() ; i++){
				Map lineData = (Map) list.get(i);
				lineData.put("iNumber", i+1);
			}
		}
		
	}

	/**
	 * Same guard as doBeforeDelete and doBeforePreparemodify: reload the stored bill, then refuse
	 * it if it is audited or, when the preference forbids it, if it belongs to another user.
	 */
	public void doBeforeUpdate(AbstractForm billPt, DataMsgBus bus) {
		getCguidInBus(bus);	
		Map<String, Object> billInfo = bill.getBillInfo(bus);
		checkCanUpdateOrDelete(bus, billInfo);
	}

	/**
	 * Both edit states run the same payment-line rewrite; any other state skips it.
	 */
	public void doAfterSave(AbstractForm billPt, DataMsgBus bus) {
		
         
         if(BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
             settleSaveAndCreatePayBill(bus);
         }
         else if(BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
        	 settleSaveAndCreatePayBill(bus);
         }
         
		 
		 // The flag is only ever set to "1" here, never cleared.
		 if(isAutoCheck(bus)){
			 billPt.storeIntoPageBus("autocheckflag", "1");
		 }
		 
		log.info("单据保存完毕");
   		if(bus.isAction("save")){
   			String cBillType = bus.getString("cBillType");
   			String AutoNew ="";
			if("025".equals(cBillType)){
				
   				AutoNew = Prefer.get("A3_SC_AutoNew_retail");
			}else if("026".equals(cBillType)){
				
				AutoNew = Prefer.get("A3_SC_AutoNew_retailReturn");
			}
   			// With auto-new set to "y", the current form state is kept as billBeginState;
   			// otherwise an empty string is stored.
   			if("y".equals(AutoNew)){
	   			String billBeginState =  billPt.getCurrentState(bus);
	   			billPt.storeIntoPageBus("billBeginState", billBeginState);
            }else{
            	billPt.storeIntoPageBus("billBeginState", "");
            }
   		}
	}

	public void doAfterSaveNew(AbstractForm billPt, DataMsgBus bus) {
	}

	public void doAfterSaveUpdate(AbstractForm billPt, DataMsgBus bus) {
	}
	

	/**
	 * Posts the inventory account and then the stock account (both flags false) before the audit
	 * is recorded. doBeforeUncheck reverses the two in the opposite order with the first flag
	 * true.
	 */
	public void doBeforeCheck(AbstractForm billPt, DataMsgBus bus) {
        IaAccount ia = new IaAccount(getDbService());
        String cbill = bus.getString("cGUID");
        ia.doAccount(cbill);
        StockAccount stock  = new StockAccount(DbSvr.getDbService(bill.getDbsvr())) ;
        stock.doAccount(cbill,false,false);
        bus.send("cAuditorGUID",(String)bus.getInSession("id"));
    }

	/**
	 * After audit, sets the auditor and status on the form and reloads the list grid from the
	 * named query subLoadSql for this bill.
	 */
	public void doAfterCheck(AbstractForm billPt, DataMsgBus bus) {
		String cguid = getCguidInBus(bus);
	    Object cAuditorGUID = bus.getInSession("id");
	    bus.send("cAuditorGUID",(String)cAuditorGUID);
	    billPt.updateWidgetValue("cAuditorGUID", cAuditorGUID);
	    billPt.updateWidgetValue("iAuditStatus", "1");
	    String cHeadGUID = cguid;
		List listPayListInfo = getDbService().queryForList("business_a3scm_retail.subLoadSql", new Object[]{cHeadGUID});
		billPt.updateWidgetValue("list", listPayListInfo,bus);
	    
	} 
	
	
	/**
	 * Undoes stock first, then inventory, and clears the auditor on both the bus and the form.
	 */
	public void doBeforeUncheck(AbstractForm billPt, DataMsgBus bus) {
		new StockAccount(DbSvr.getDbService(bill.getDbsvr())).doAccount(bus.getString("cGUID"),true,false);
		String cbill = bus.getString("cGUID");
		IaAccount ia = new IaAccount(getDbService());
		ia.doUnAccount(cbill);
		bus.send("cAuditorGUID", null);
        billPt.updateWidgetValue("cAuditorGUID", "");
	}

	
	/**
	 * Reloads the list grid from subLoadSql after the audit is reversed.
	 */
	public void doAfterUncheck(AbstractForm billPt, DataMsgBus bus) {
		String cguid = getCguidInBus(bus);	
		List listPayListInfo = getDbService().queryForList("business_a3scm_retail.subLoadSql", new Object[]{cguid});
		billPt.updateWidgetValue("list", listPayListInfo,bus);
	}


	public void doBeforeDelete(AbstractForm billPt, DataMsgBus bus) {
		getCguidInBus(bus);	
		Map<String, Object> billInfo = bill.getBillInfo(bus);
		checkCanUpdateOrDelete(bus, billInfo);
	}
	
	/**
	 * Removes the bill's rows through the named delete_listPayListInfo statement, using the bus as
	 * parameters.
	 */
	public void doAfterDelete(AbstractForm billPt, DataMsgBus bus) {
		getDbService().execute("business_a3scm_retail.delete_listPayListInfo", bus);
	}

	public void doBeforePreparemodify(AbstractForm billPt,DataMsgBus bus) {
		getCguidInBus(bus);
		Map<String, Object> billInfo = bill.getBillInfo(bus);
		checkCanUpdateOrDelete(bus, billInfo);
		
	}
	
	/**
	 * Opening a bill for change puts the current user in the creator field.
	 */
	public void doAfterPreparemodify(AbstractForm billPt, DataMsgBus bus) {
			Object cUser = bus.getInSession("id");
			billPt.updateWidgetValue("cCreatorGUID", cUser);
	}

   

	public void setValue(String arg0, String arg1) {
	}
	
	/**
	 * Refuses a missing line list and an early date. It drops rows without cMatCode, checks batch,
	 * guarantee, batch stock and return quantity on each remaining row, and renumbers the rows it
	 * keeps. Only a new bill is refused when no rows remain.
	 */
	private void checkAndFinishInputData(DataMsgBus bus, String type) {
		boolean autoSetUnitByIsRed = false;
		if (!bus.getBoolean("iRedFlag", false)) {
			autoSetUnitByIsRed = true;
		}

		String cBillType = bus.getString("cBillType");
		String billName = "";
		if("025".equals(cBillType)){
			billName = "零售单";
		}
		if("026".equals(cBillType)){
			billName = "零售退货单";
		}
		List list = bus.getList("list");
		if(list ==null){
			throw new CodeException("business_a3scm_ratail_BILL_EMPTY_LIST_ERR",new String[]{billName});
		}
		checkIsRegularBusDate(bus.getDate("dDate"),bus);
			
			int temp = 0;
			for (int i = 0; i < list.size(); i++) {
				Map dMap = (Map) list.get(i);
				if (dMap.get("cMatCode") == null) {
					// Removing the row and stepping i back keeps the next row from being skipped.
					// Example with rows [A, blank, B]: at i=1 the blank row is removed, i drops to
					// 0, then rises to 1 again and reads B.
					list.remove(dMap);
					i--;
				} else {

					String cMatName = (String) dMap.get("cMatName");
					String cBatchGUID = (String) dMap.get("cBatchGUID");
					Date dProduction = CollectionUtil.getDate(dMap,"dProduction");
					Date dOverDate = CollectionUtil.getDate(dMap, "dOverDate");
					boolean iBatchFlag = CollectionUtil.getBoolean(dMap,"iBatchFlag", false);
					boolean iGuaranteeFlag = CollectionUtil.getBoolean(dMap,"iGuaranteeFlag",false);
					checkBatchAndOverday(cMatName,isSCEnabled,
							iBatchFlag, iGuaranteeFlag, cBatchGUID, dProduction,
							dOverDate);
					if(iBatchFlag){
						String cBatchID = (String) dMap.get("cBatchGUID");
						String cStoreGUID = bus.getString("cStoreGUID");
						String cMatID = (String) dMap.get("cMatGUID");
						// The stock check needs a batch and a store, inflag "0" and
						// A3_SC_BatchCheck "y". The preference is reloaded for each such row
						// before it is read.
						if(!"".equals(cBatchID) && !"".equals(cStoreGUID)){
							Prefer.reLoad("A3_SC_BatchCheck");
							String isBatchCheck = Prefer.get("A3_SC_BatchCheck");
							if("0".equals(bus.getValue("inflag").toString()) && "y".equals(isBatchCheck)){
								int isOrNotCtrlStore = getDbService().getNumberResult("select iCtrlStoreQTY from CM_Storehouse where cGUID = ?",             
					                    new Object[]{cStoreGUID}).intValue();
								// In a store whose iCtrlStoreQTY is 0, the batch must have a
								// current quantity above zero there. A null result is reported
								// with the row's GRID_COLUMNNUM.
								if(isOrNotCtrlStore == 0){
									Number iCurQuan_b = getDbService().getNumberResult("select 1 from ST_CurAccount where iCurQuan > 0 and cStoreGUID = ? and cMatID = ? and cBatchGUID = ?",
											new Object[]{cStoreGUID, cMatID, cBatchID});				
									if(iCurQuan_b==null){
										String cNumber = (String) dMap.get("GRID_COLUMNNUM");
										throw new CodeException("business_a3scm_sainout.overZeroStore",new String[] { cNumber });
									}	
								}
							}
						}
					}
					
					
					String csrcLineGUID = (String) dMap.get("csrcLineGUID");
					if(csrcLineGUID != null && !"".equals(csrcLineGUID) && "026".equals(cBillType)) {
						BigDecimal iUnitQTY = CollectionUtil.getBigDecimal(dMap, "iUnitQTY");
						
						List srcLine = getDbService().getListResult("select iReturnTotal,iUnitQTY from ST_StkRecordLine where cGUID=?",new Object[]{csrcLineGUID});
						BigDecimal iReturnTotal = CollectionUtil.getBigDecimal((Map)srcLine.get(0), "iReturnTotal");
						BigDecimal iUnitQTYriginal = CollectionUtil.getBigDecimal((Map)srcLine.get(0), "iUnitQTY");
						String cGUID = (String) dMap.get("cGUID");
						// An edited line first takes away its own stored quantity. Example: source
						// 10, returned 6 including the old 5, new 7 gives 7+6-5 = 8, which is
						// allowed.
						if(!"".equals(cGUID) && cGUID != null){
							String strSQL = "select iUnitQTY from ST_StkRecordLine where cGUID=?";
							String oldUnitQTY = getDbService().getStringResult(strSQL,new Object[]{cGUID});
							BigDecimal oldiUnitQTY = BigDecimal.valueOf(Double.valueOf(oldUnitQTY));
							if((iUnitQTY.abs().add(iReturnTotal.abs())).subtract(oldiUnitQTY.abs()).compareTo(iUnitQTYriginal.abs())==1) {
								throw new CodeException("business_a3scm_retail_beforesave_overCauseUnitQTY",new String[]{});
							}
						} else if((iUnitQTY.abs().add(iReturnTotal.abs())).compareTo(iUnitQTYriginal.abs())==1) {
							throw new CodeException("business_a3scm_retail_beforesave_overCauseUnitQTY",new String[]{});
						}
					}
					new SaOutBillConductorPlugin().checkFree(dMap);
					// temp counts only the kept rows and numbers them from 1, as doBeforeSaveNew
					// does again on a new bill.
					dMap.put("iNumber", ++temp);
				}
			}
			if("new".equals(type) && temp == 0){
				throw new CodeException("business_a3scm_ratail_BILL_EMPTY_LIST_ERR",new String[]{});
			}
	}
	

	/**
	 * The batch rule runs only while isSCEnabled is true and treats null, empty or whitespace as
	 * missing. The guarantee rule needs both dProduction and dOverDate and does not depend on that
	 * flag.
	 */
	private void checkBatchAndOverday(String cMatName,boolean isSCEnabled, boolean iBatchFlag,
			boolean iGuaranteeFlag, String cBatchGUID, Date dProduction,
			Date dOverDate) {
		if (isSCEnabled) {
			if (iBatchFlag) {
				if (StringUtils.isBlank(cBatchGUID)) {
					throw new CodeException("business_a3scm_ratail_BATCH_MGR_NEED_BATCHID", new String[]{cMatName});
				}

			}
		}
		if (iGuaranteeFlag) {
			if (dProduction == null || dOverDate == null) {
				throw new CodeException("business_a3scm_ratail_Guarantee_MGR_err", new String[]{cMatName});
			}
		}

	}
	
	
	/**
	 * Reads dDate from the bus itself, so the value passed in is replaced. A CodeException from
	 * the period lookup becomes business_a3scm_ratail_getSCDate, and the bill is refused when
	 * DateUtil.is1After2 holds for the period's begin date and dDate.
	 */
	private void checkIsRegularBusDate(Date dDate, DataMsgBus bus){
		dDate = bus.getDate("dDate");

		Map initdate=null;
		try{
			initdate = ApUtil.getInitPeriodDate("SC");
		}catch (CodeException e) {
			throw new CodeException("business_a3scm_ratail_getSCDate", new String[]{});
		}
		

		if (DateUtil.is1After2((Date)initdate.get("begin"),dDate)) {
			throw new CodeException("business_a3scm_ratail_checkSCDate", new String[]{});
		}

		
	}

       	
	
    /**
     * Audit status is tested first. When canModifyOther is off, only the creator may go on; ids
     * are compared as strings, and a missing session id counts as empty.
     */
    private void checkCanUpdateOrDelete(DataMsgBus bus,Map<String, Object> bill) {
        if (CollectionUtil.getBoolean(bill, "iAuditStatus", false)) {
            throw new CodeException("business_a3scm_ratail_BILL_CANNOT_MODIFY", new String[]{});
        }

        if (bill == null) {
            throw new CodeException("business_a3scm_ratail_NO_THAT_BILL", new String[]{});
        }
        Date dDate = CollectionUtil.getDate(bill, "dDate");

        if (!canModifyOther(bus)) {

            String creatorGUID = (String) bill.get("cCreatorGUID");
            Object s = bus.getInSession("id");
            String userId = s==null?"":s.toString();
            if (!userId.equals(creatorGUID)) {
                throw new CodeException("business_a3scm_ratail_OTHER_PEOPLES_BILL_CANNOT_MODIFY", new String[]{});
            }
        }
        

    }
   
	/**
	 * Turns a timestamp conflict into a message that names the running action. When several action
	 * tests match, the later one wins; when none matches, the argument is null. Every other error
	 * goes to the superclass.
	 */
	@Override
  	public CodeException onCodeException(AbstractForm billPt, DataMsgBus bus, CodeException e) {
 		CodeException onCodeException = null;
 		if ("db.TimeStampCheckError".equalsIgnoreCase(e.getErrorCode())) {
 			String message4UpdateOrDelete = null;
 			if (bus.isAction("save")) {
 				message4UpdateOrDelete = "保存";
 			}
 			if (bus.isAction("check")) {
 				message4UpdateOrDelete = "审核";
 			}
 			if (bus.isAction("uncheck")) {
 				message4UpdateOrDelete = "反审核";
 			}
 			if (bus.isAction("delete")) {
 				message4UpdateOrDelete = "删除";
 			}
 			if (bus.isAction("update")) {
 				message4UpdateOrDelete = "修改";
 			}
 			onCodeException = new CodeException(
					"business_a3scm_ratail_BILL_ALREADY_CHECKEDANDACCOUNTED", new String[]{message4UpdateOrDelete});
 		} else {
 			onCodeException = super.onCodeException(billPt, bus, e);
 		}
 		return onCodeException;
 	}

	/**
	 * Fixes the price type to taxprice and loads the tax-rate, price-precision and
	 * amount-precision preferences into the page bus. The price type and both precisions are also
	 * stored in the session, and the two precisions are reloaded before they are read.
	 */
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		String priceType = "taxprice";
		form.storeIntoPageBus("iPriceType", priceType);

        SessUtil.setAttribute("iPriceType", priceType);

		String doTaxRate = "";
		
		doTaxRate = Prefer.get("A3_SC_DoTaxRate_retail");
		form.storeIntoPageBus("DoTaxRate", doTaxRate);
        
		Prefer.reLoad("U3_ST_PricePrecision");
		String ipriceprecision = Prefer.get("U3_ST_PricePrecision");
		form.storeIntoPageBus("ipriceprecision", ipriceprecision);
        SessUtil.setAttribute("ipriceprecision", ipriceprecision);
		Prefer.reLoad("U3_ST_AMTPrecision");
		String amtprecision = Prefer.get("U3_ST_AMTPrecision");
		form.storeIntoPageBus("amtprecision", amtprecision);
        SessUtil.setAttribute("amtprecision", amtprecision);
	}
	
	public void doAfterLoad(AbstractForm billPt, DataMsgBus bus) {
	    List displayPriceAndCost = new DisplayInfoGetFetcher(getDbService()).getDisplayInfo();
        if("0".equals(displayPriceAndCost.get(0))) {
            billPt.updateWidgetValue("priceLimit","0");
        } else {
            billPt.updateWidgetValue("priceLimit","1");
        }
        if("0".equals(displayPriceAndCost.get(1))) {
            billPt.updateWidgetValue("costLimit","0");
        } else {
            billPt.updateWidgetValue("costLimit","1");
        }
    }
	public void doBeforeNew(AbstractForm form, DataMsgBus bus) {
		
	}
	/**
	 * Refuses uncheck unless check_isDel and check_isChecked each find a row. It also refuses when
	 * check_hasCheckBill finds a row, and for type 025 when check_hasReturn does.
	 */
	private void checkIsCanUncheck(DataMsgBus bus) {
		if(!getDbService().isExist("business_a3scm_retail.check_isDel", bus)){
			throw new CodeException("business_a3scm_ratail_beforecheck_isDel", new String[]{});
		}
		if(!getDbService().isExist("business_a3scm_retail.check_isChecked", bus)){
			throw new CodeException("business_a3scm_ratail_beforeuncheck_isHasnoChecked", new String[]{});
		}
		if("025".equals(bus.getString("cBillType"))){
			if(getDbService().isExist("business_a3scm_retail.check_hasReturn", bus)){
				throw new CodeException("business_a3scm_retail_beforeuncheck_isHasReturn", new String[]{});
			}
		}
		if(getDbService().isExist("business_a3scm_retail.check_hasCheckBill", bus)){
			throw new CodeException("business_a3scm_retail_beforeuncheck_hasCheckBill", new String[]{});
		}
	}
	
	/**
	 * Writes nothing when no paid amount is given. Each branch deletes the bill's existing rows
	 * before inserting, so a resave replaces them rather than adding to them.
	 */
	public void settleSaveAndCreatePayBill(DataMsgBus bus){
		String iPaymentTotal_F = bus.getString("iPaymentTotal_F");
		String cPaySettleTypeGUID = bus.getString("cPaySettleTypeGUID");
		if(iPaymentTotal_F==null || "".equals(iPaymentTotal_F)){
			return;
		}
		String settleID = bus.getString("PayID");
		// A non-empty PayID copies the rows that getSettleInfo returns for that id. A null result
		// deletes the old rows and inserts none.
		if(settleID!=null && !"".equals(settleID)){
			Crud crud = new Crud("ST_StkRecordPayLine");
			crud.defineCondition("cHeadGUID", new Object[]{bus.get("cGUID").toString()});
			
			Eso eso = crud.getDeleteEso();
			DbSvr.getDbService(null).execute(eso);
			List list = getDbService().queryForList("business_a3scm_retail.getSettleInfo", new Object[]{settleID});
			if(list!=null){
				// Each copied row keeps its source cGUID, iNumber, amount and cTimeStamp; only
				// cHeadGUID is set to this bill.
				for(Map result : (List<Map>)list){
					crud = new Crud("ST_StkRecordPayLine");
					crud.define("cGUID;cHeadGUID;iNumber;cSettleTypeGUID;iAMT;cPayBankActNub;cPayNoteNub;cTimeStamp",
							new Object[]{result.get("cGUID").toString(), bus.get("cGUID"), result.get("iNumber"), result.get("cSettleTypeGUID"), result.get("iAMT"), result.get("cPayBankActNub"), result.get("cPayNoteNub"), result.get("cTimeStamp")});
					eso = crud.getInsertEso();
					DbSvr.getDbService(null).execute(eso);
				}
			}
		} else if(cPaySettleTypeGUID!=null){
			Crud crud = new Crud("ST_StkRecordPayLine");
			crud.defineCondition("cHeadGUID", new Object[]{bus.get("cGUID").toString()});
			
			Eso eso = crud.getDeleteEso();
			DbSvr.getDbService(null).execute(eso);
			
			crud = new Crud("ST_StkRecordPayLine");
			crud.define("cGUID;cHeadGUID;iNumber;cSettleTypeGUID;iAMT;cPayBankActNub;cPayNoteNub;cTimeStamp",
					new Object[]{SimpleKey.getInstance().genKey(null), bus.getString("cGUID"), "1", bus.getString("cPaySettleTypeGUID"), bus.getString("iPaymentTotal_F"), bus.getString("cPayBankActNub"), bus.getString("cPayNoteNub"), SimpleKey.getInstance().genKey(null)});
			eso = crud.getInsertEso();
			DbSvr.getDbService(null).execute(eso);
			
		}

	}
	
}
