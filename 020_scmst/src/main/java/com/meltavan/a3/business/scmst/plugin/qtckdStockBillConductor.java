/*
 * Hooks into a bill form's before and after action events for a stock bill stored in ST_StkRecord,
 * with its lines in ST_StkRecordLine. Saving validates and completes the detail lines from the bus
 * (cost, unit price, tax, line numbers), then either issues a number for a new bill or checks
 * status and ownership for an existing one. Audit checks the stored status, posts inventory and
 * stock accounts, and for business type 05003 writes quantities back. Unaudit adds more guards and
 * then reverses these steps in the opposite order. Preferences read in initPreference control
 * automatic audit and whether other users' bills may be edited.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.business.scmia.process.IaAccount;
import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.a3.business.scmst.util.WriteBacKUtil;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 出入库单插件逻辑处理
 */
public class qtckdStockBillConductor extends BillActionBeforeAfterConductor implements FormCreateListener{
	/**
	 * Used only to log that a save finished.
	 */
	private static final Log log = LogFactory.getLog(qtckdStockBillConductor.class);
	private boolean rk = false;
	
	/**
	 * 读取优先参数，并设置默认交易类型
	 */
	public Map<String, String> initPreference(AbstractForm form, DataMsgBus bus) {
		String inOut = bus.getString("cBillType");
		if(inOut != null)
			inOut = inOut.trim();
		String isAltSelf_Other ="";
		isAltSelf_Other = Prefer.get("U3_ST_AltSelf_ComOut"); //优先参数
		String isAutoCheck = Prefer.get("U3_ST_AutoCheck_ComOut"); //优先参数
		// The default business type is written to the form only when the bus carries no cBusType,
		// so an existing choice is kept.
		String defaultBusType = "05001";
		if(bus.getString("cBusType") == null)
			form.updateWidgetValue("cBusType", defaultBusType);
		// The keys isAutoCheck and canModifyOther are the ones isAutoCheck() and canModifyOther()
		// read back through bill.getPreference.
		Map map = new HashMap();
		map.put("isAutoCheck", isAutoCheck);
		map.put("canModifyOther", isAltSelf_Other);
		return map;
	}
	
	/**
	 * 是否自动审核
	 */
	private boolean isAutoCheck(DataMsgBus bus) {
		// Only an exact "n" turns automatic audit off; null or any other value leaves it on.
		if("n".equals(bill.getPreference(bus, "isAutoCheck"))) {
			return false;
		}
		return true;
	}
	
	/**
	 * 是否可以修改别人的单据
	 */
	private boolean canModifyOther(DataMsgBus bus) {
		// As with auto audit, only an exact "n" stops users from editing bills created by someone
		// else.
		if("n".equals(bill.getPreference(bus, "canModifyOther"))){
			return false;
		}
		return true;
	}
	
	public void doAfterNew(AbstractForm form, DataMsgBus bus) {
		form.updateWidgetValue("cCreatorGUID", bus.getInSession("id"));
	}
	
	public void doBeforeSave(AbstractForm form, DataMsgBus bus) {
		// Both branches validate the lines first, so a bad line aborts the save before a number is
		// generated or the stored status is checked.
		if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
			/* 保存数据前进行的有效性和完整性检查. */
			checkAndFinishInputData(bus);
			doBeforeSaveNew(form, bus);
		} else if (BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
			/* 保存数据前进行的有效性和完整性检查. */
			checkAndFinishInputData(bus);
			doBeforeUpdate(form, bus);
		}
	}
	
	public void doBeforeSaveNew(AbstractForm form, DataMsgBus bus) {
		// A number is drawn from the named key sequence only for new bills, so updating a bill
		// keeps its number.
		bus.send("iNumber", BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8).genKey(null));
	}
	
	public void doBeforeUpdate(AbstractForm form, DataMsgBus bus) {
		String cguid = getCguidInBus(bus);
		// The status and creator checks run against the bill as stored, not against the values
		// being submitted.
		checkCanUpdateOrDelete(bus, bill.getBillInfo(bus)); //判断单据状态, 用户, 是否计价等是否能够进行修改和删除操作
	}

	
	public void doAfterSave(AbstractForm form, DataMsgBus bus) {
		/* 记录是否自动新增单据 . */
		if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
			doAfterSaveNew(form, bus);
			// billBeginState is set only on the plain save action: the current state when the
			// auto-new preference is "y", otherwise blank.
			if(bus.isAction("save")) {
				if("y".equals(Prefer.get("U3_ST_AutoNew_ComOut"))){
					form.storeIntoPageBus("billBeginState", form.getCurrentState(bus));
				} else {
					form.storeIntoPageBus("billBeginState", "");
				}
			}
		} else if (BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
			doAfterSaveUpdate(form, bus);
		}
		/*刷新页面表体数据*/
		StUtil.updateGrid("business_st_stinout.inBillSubLoadSql", getDbService(), "list", form, bus);
		// This flag is placed in the page bus only when automatic audit is enabled.
		if (isAutoCheck(bus)) {
			form.storeIntoPageBus("autocheckflag", "1");
		}
		log.info("单据保存完毕");
	}

	public void doAfterSaveNew(AbstractForm form, DataMsgBus bus) {
	}
	
	public void doAfterSaveUpdate(AbstractForm form, DataMsgBus bus) {
	}
	
	public void doBeforeCheck(AbstractForm form, DataMsgBus bus){
		
		// The whole header row is read once, both to prove the bill exists and to supply cBusType
		// further down.
		Map<String, Object> map_z = getDbService().getOneRecorder("select * from ST_StkRecord where cGUID=?", new Object[]{bus.getValue("cGUID")});
		if(map_z!=null&&!map_z.isEmpty()){
			// An iAuditStatus of 1 means the bill is already audited, so a second audit is
			// refused.
			int key=getDbService().getNumberResult("select iAuditStatus from ST_StkRecord where cGUID=?", new Object[]{bus.getValue("cGUID")}).intValue();
			if(key==1){
				throw new CodeException("st_check.iAuditStatus1", new String[0]);
			}
		}else{
			throw new CodeException("st_check.overdateRecord", new String[0]);
		}
		// Inventory cost accounting is posted before stock quantity accounting; doBeforeUncheck
		// reverses them in the opposite order.
		IaAccount iaAccount=new IaAccount(getDbService());
		iaAccount.doAccount(bus.getString("cGUID"));
		
		List<String> errMess = new ArrayList<String>();
		// Stock accounting messages are shown on the form and also sent to the bus as "msg", which
		// is null when there are none.
		List mssList =  doChangeStoreAccount(form, getCguidInBus(bus), false);
		bus.send("msg", mssList);
		bus.send("cAuditorGUID", (String)bus.getInSession("id") );
		
		//一般的出入库，在审核和反审核时，如果明细行中有合同数量，要回写生成合同的其他出库相应的数量
		String cBusType = CollectionUtil.getStringFromMap(map_z, "cBusType");
		if(StringUtil.isNotBlank(cBusType)){
			if("05003".equals(cBusType)){//存舱外代销出库
				// Passing true writes quantities back on audit; doBeforeUncheck passes false to
				// undo the write-back.
				WriteBacKUtil wriUtil = new WriteBacKUtil(bus.getString("cGUID"), getDbService());
				wriUtil.writeCkToStans(true);
			}
		}
	}
	
	/**
	 * 出入库单据审核成功后
	 * @param form
	 * @param bus
	 */
	public void doAfterCheck(AbstractForm form, DataMsgBus bus) {
		// The auditor and status widgets are updated directly, so the page shows the audited state
		// without reloading.
		String cAuditorGUID = (String) bus.getInSession("id");
		bus.send("cAuditorGUID", cAuditorGUID);
		form.updateWidgetValue("cAuditorGUID", cAuditorGUID);
		form.updateWidgetValue("iAuditStatus", "1");
		StUtil.updateGrid("business_st_stinout.inBillSubLoadSql", getDbService(), "list", form, bus);
	}
	
	public void doBeforeUncheck(AbstractForm form, DataMsgBus bus) {
		String cguid = getCguidInBus(bus);
		
		//仓库的GUID放入到BUS中的map底下，以便后面方法调用时的取值
		bus.send("cStoreGUID", getDbService().getStringResult("select cStoreGUID from ST_StkRecord where cGUID=?", new Object[]{bus.getString("cGUID")}));
		
		Map<String, Object> map_z = getDbService().getOneRecorder("select * from ST_StkRecord where cGUID=?", new Object[]{bus.getValue("cGUID")});
		if(map_z!=null&&!map_z.isEmpty()){
			int key=getDbService().getNumberResult("select iAuditStatus from ST_StkRecord where cGUID=?", new Object[]{bus.getValue("cGUID")}).intValue();
			// A status of 0 means the bill was never audited, so there is nothing to reverse.
			if(key==0){
				throw new CodeException("st_check.iAuditStatus0", new String[0]);
			}
		}else{
			throw new CodeException("st_check.overdateRecord", new String[0]);
		}
		
		// Any CO_RelationMain row whose cSMainID is this bill blocks unaudit.
		if(getDbService().isHasResult("select 1 from CO_RelationMain where cSMainID = ?",
				new Object[]{cguid})){
			throw new CodeException("stinout.canNotUnCheckForPingzheng", new String[0]);
		}
		
		//对于一般出库单据，如果交易类型为一般销售出库、贷款销售、拆卸销售的出库单据在被代销汇总以后不能反审核
		String busType = bus.getString("cBusType"); //交易类型
		// For types 05001, 04002 and 05002 only, the named query checkiCSE is run against the bus;
		// any match blocks unaudit.
		if("05001".equals(busType) || "04002".equals(busType) || "05002".equals(busType)){
			if(getDbService().isExist("business_st_stinout.checkiCSE",bus)){
				//说明当前出库单被代销汇总，故不能反审核
				throw new BusinessException("业务类型是盘点类型和其它出库类型的出库单物品已经被代销汇总不能反审核");
			}
		} 

		// The returned message list is discarded here; messages reach the user only through
		// form.sendMessage.
		doChangeStoreAccount(form, cguid, true);
		IaAccount iaAccount=new IaAccount(getDbService());
		iaAccount.doUnAccount(bus.getString("cGUID"));
		
		// The auditor is cleared on the bus and on the form, so the reversed bill no longer shows
		// an auditor.
		bus.send("cAuditorGUID", null);
		form.updateWidgetValue("cAuditorGUID", "");
		
		//一般的出入库，在审核和反审核时，如果明细行中有合同数量，要回写生成合同的其他出库相应的数量
		String cBusType = bus.getString("cBusType");
		if(StringUtil.isNotBlank(cBusType)){
			if("05003".equals(cBusType)){//存舱外代销出库
				WriteBacKUtil wriUtil = new WriteBacKUtil(bus.getString("cGUID"), getDbService());
				wriUtil.writeCkToStans(false);
			}
		}
	}
	
	public void doAfterUncheck(AbstractForm form, DataMsgBus bus) {
		/*刷新页面表体数据*/
		StUtil.updateGrid("business_st_stinout.inBillSubLoadSql", getDbService(), "list", form, bus);
	}

	public void doBeforeDelete(AbstractForm form, DataMsgBus bus) {
		/* 判断单据状态, 用户, 是否计价等是否能够进行修改和删除操作 */
		checkCanUpdateOrDelete(bus, bill.getBillInfo(bus));
		String cguid = getCguidInBus(bus);
		// Status and ownership are checked first; after that, accounted lines block deletion, and
		// then a ST_MatPosition row that references the bill.
		if (isAccounted(cguid)) {
			throw new CodeException("ST.BILL.ITEM.ACCOUNTED", new String[0]);
		} else if (getDbService().isHasResult("select cstkguid from ST_MatPosition  where cstkguid= ?", new Object[] { cguid })){
			throw new CodeException("st_position.positionStoreDelete", new String[0]);
		}
	} 
	
	public void doBeforePreparemodify(AbstractForm form, DataMsgBus bus) {
		String cguid = getCguidInBus(bus);

		checkCanUpdateOrDelete(bus, bill.getBillInfo(bus)); //判断单据状态, 用户, 是否计价等是否能够进行修改和删除操作
	}
	
	public void doAfterPreparemodify(AbstractForm form, DataMsgBus bus) {
		// Preparing a change writes the session user into the creator widget, so the next save
		// records the editor as creator.
		form.updateWidgetValue("cCreatorGUID", bus.getInSession("id")); //将新修改人GUID放入表头的widget
		String cGuid = getCguidInBus(bus);
		// Once any line is accounted, these header fields are locked; this code does not lock the
		// detail lines.
		if(isAccounted(cGuid)){
			form.disableWidget("dDate", true);
			form.disableWidget("cStoreGUID", true);
			form.disableWidget("cDeptGUID", true);
			form.disableWidget("cIOTypeID", true);
			form.disableWidget("cRemark", true);
			form.disableWidget("cEmpGUID", true);
			form.disableWidget("cBillCode", true);
		}
	}
	
	/**
	 * 根据修改的单据id,取出明细行数据执行账务处理
	 * @param form
	 * @param cguid
	 */
	private List doChangeStoreAccount(AbstractForm form, String cguid, boolean unaccount) {
		
		// A null id is rejected before any stock accounting starts.
		if (cguid == null) {
			throw new IllegalArgumentException("没有找到单据信息,无法办理更新库存."); 
		}
		//明细表单据明细所有行数据
		StockAccount account = new StockAccount(DbSvr.getDbService(bill.getDbsvr()));
		account.doAccount(cguid, unaccount, false);
		for (String m : account.getMsg()) {
			form.sendMessage(m);
		}
		// Returns null rather than an empty list when accounting produced no messages.
		return account.getMsg().isEmpty() ? null : account.getMsg();
	}
	
	/**
	 * 检查单据是否能被更新或删除
	 * @param billInfo
	 */
	private void checkCanUpdateOrDelete(DataMsgBus bus, Map<String, Object> billInfo) {
		// A truthy iAuditStatus means the bill is audited and can no longer be changed or deleted.
		if (CollectionUtil.getBoolean(billInfo, "iAuditStatus", false)) {
			throw new CodeException("ST.CHECKED.BILL.CANNOT.MODIFY", new String[0]);
		} else if (billInfo == null) {
			throw new CodeException("ST.NO.THAT.BILL", new String[0]);
		}
		// When editing other users' bills is off, the session user id must equal cCreatorGUID; a
		// missing session id is compared as an empty string.
		if (!canModifyOther(bus)) {
			String createUser = (String) billInfo.get("cCreatorGUID");
			Object loginUserGUID = bus.getInSession("id");
			String u = (loginUserGUID == null) ? "" : loginUserGUID.toString();
			if (!u.equals(createUser)) {
				throw new CodeException("ST.OTHER.PEOPLES.BILL.CANNOT.MODIFY", new String[0]);
			}
		}	
	}
	
	/**
	 * 明细项是否已记帐
	 * @param cguid
	 * @return
	 */
	private boolean isAccounted(String cguid) { 
		// A single line with iAccountflag=1 is enough for the whole bill to count as accounted.
		return getDbService().isHasResult("select * from ST_StkRecordLine s where s.iAccountflag=1 and s.cHeadGuid= ? ", new Object[] { cguid });
	}
	
	public void setValue(String idInForm, String value) {
	}
	
	/**计算成本
	 * @param list
	 */
	public void setCost(List<Map> list){
		// Each line map is changed in place; lines with a blank or zero unit price are left as
		// they are.
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			Map map = (Map) iterator.next();
			String iUnitPrice = CollectionUtil.getStringFromMap(map, "iUnitPrice");//单价
			//如果有单价
			if(StringUtil.isNotBlank(iUnitPrice)&&ApUtil.getBigDecimal(iUnitPrice).compareTo(BigDecimal.ZERO)!=0){
				String cUnitGUID = CollectionUtil.getStringFromMap(map, "cUnitGUID");//数量计量单位
				String cMUnitGUID = CollectionUtil.getStringFromMap(map, "cMUnitGUID");//金额计量单位
				//如果两个字段都有而且相等
				if(StringUtil.isNotBlank(cUnitGUID)&&StringUtil.isNotBlank(cMUnitGUID)&&cUnitGUID.equals(cMUnitGUID)){
					//成本和单位成本直接赋值
					map.put("iCost", map.get("iAMT"));
					map.put("iUnitCost", iUnitPrice);
				}else{
					//成本和单位成本需要计算
					map.put("iCost", map.get("iAMT"));
					// iCost is always iAMT; only iUnitCost differs. If the units differ, it is
					// amount over unit quantity, for example iAMT 100 and iUnitQTY 4 give 25.
					map.put("iUnitCost", ApUtil.bigDiv(ApUtil.getBigDecimal(map.get("iAMT")), ApUtil.getBigDecimal(map.get("iUnitQTY"))));
				}
			}
		}
	}
	
	/**
	 * 表单提交保存之前对用户输入完成的数据进行2项操作
	 * 第1项:  有效性检查, 检查List是否为空和用户输入数据的有效性, 有误抛出异常CodeException
	 * 第2项:  数据完整性处理, 保证单据数据的完整性和一致性.
	 * @param bus
	 */
	private void checkAndFinishInputData(DataMsgBus bus) {
		// iRedFlag set to true marks a red bill; if the flag is absent, the bill is treated as
		// blue.
		boolean isBlue = !bus.getBoolean("iRedFlag", false);
		List list = bus.getList("list");
		// A null list is rejected at once, while an empty list passes the zero-stock check and
		// setCost before it is rejected below.
		if (list == null) { //明细行为空
			throw new CodeException("ST.BILL.EMPTY.LIST.ERR", new String[0]);
		}
		
		//检查业务日期是否早于SC启用期间的起始日期
		Date dDate = bus.getDate("dDate");
		checkIsRegularBusDate(dDate, bus);
		//是否允许库存为0时办理出入库业务
		StUtil.checkZeroSt(bus, list, true);
		
		//设置成本 
		setCost(list);
		
		if (list.isEmpty()) { //明细行为空
			throw new CodeException("ST.BILL.EMPTY.LIST.ERR", new String[0]);
		} else {
			int lnum = 0;
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				Map map = (Map) iterator.next();
				String matName = (String) map.get("cMatName");
				
				/*检查单据数量金额等是否符合要求*/
				String matGUID = CollectionUtil.getStringFromMap(map, "cMatGUID");
				// Values in the open range (-1e-7, 1e-8) count as zero, so 0.000000005 is rejected
				// while 0.00000002 is accepted.
				double qty = CollectionUtil.getNumber(map, "iQTY");
				double amount = CollectionUtil.getNumber(map, "iUnitQTY");
				double amount1 = CollectionUtil.getNumber(map, "iChangeRate");

				if (CollectionUtil.getStringFromMap(map, "cUnitGUID") == null || CollectionUtil.getStringFromMap(map, "cUnitGUID").trim().equals("")) {
					throw new CodeException("ST.BILL.MAT.UNIT.NULLEXCEPTION", new String[0]);
				}
				
				if (StringUtils.isBlank(matGUID)
						|| ((qty < 1e-08) && (qty > -1e-07))
						|| ((amount < 1e-08) && (amount > -1e-07))) { 
					throw new CodeException("ST.BILL.MAT.AMOUNT.NULLEXCEPTION", new String[0]);
				}
				
				// The change rate must be non-zero by the same tolerance and below 999999999999.
				if (((amount1 < 1e-08) && (amount1 > -1e-07))
					|| (amount1 >= 999999999999L)) { 
					throw new CodeException("ST.BILL.MAT.iChangeRate.NULLEXCEPTION", new String[0]);
				}
				
				BigDecimal bCUnitQTY = CollectionUtil.getBigDecimal(map, "iUnitQTY");
				
				
				// The double value is used only for the red/blue sign check.
				double dCUnitQTY = bCUnitQTY.doubleValue();

				if(map.get("iAMT")!=null&&!map.get("iAMT").toString().equals("")){
					// The scale comes from the U3_ST_PricePrecision preference; rounding mode 4 is
					// half-up. For example, iAMT 10, iUnitQTY 3 and precision 2 give 3.33. A zero
					// iUnitQTY was already rejected above.
					int precision = Integer.valueOf(Prefer.get("U3_ST_PricePrecision")).intValue();
					BigDecimal mRes = CollectionUtil.getBigDecimal(map, "iAMT").divide(bCUnitQTY, precision, 4);
					map.put("iMUnitPrice", mRes);	
				}else{
					map.put("iMUnitPrice", null);
				}
				
				String cBatchGUID = (String) map.get("cBatchGUID");
				Date dOverDate = CollectionUtil.getDate(map, "dOverDate");
				Date dProduction = CollectionUtil.getDate(map, "dProduction");
				boolean iBatchFlag = CollectionUtil.getBoolean(map, "iBatchFlag", false);
				boolean iGuaranteeFlag = CollectionUtil.getBoolean(map, "iGuaranteeFlag", false);
				
				//红蓝单数量检查
				checkBlueRedAmount(isBlue, dCUnitQTY);
				//批次和保质期检查
				checkBatchAndOverday(matName, iBatchFlag,iGuaranteeFlag, cBatchGUID, dOverDate, dProduction);
				 
				doCacu(map);
				// Lines are numbered from 0 in list order, overwriting any iNumber they already
				// had.
				map.put("iNumber", lnum++);
			}
			if (lnum == 0) {
				throw new CodeException("ST.BILL.EMPTY.LIST.ERR", new String[0]);
			}
		} 
	}
	
	/**
	 * Without both a unit price and an amount, the tax, total and _F fields are cleared. Otherwise
	 * the tax rate comes from the line's iTaxRate, then the U3_ST_TaxPrecision preference, then
	 * 17. For example, qty 10, price 5 and rate 17 give 50, tax 8.5, total 58.5 and iTaxPrice
	 * 5.85.
	 */
	private void doCacu(Map<String, Object> map) {
		
		double qty= CollectionUtil.getNumber(map, "iQTY");
		if (map.get("iUnitPrice") == null ||  map.get("iUnitPrice").toString().trim().equals("") || map.get("iAMT") == null || map.get("iAMT").toString().trim().equals("")) {
			map.put("iTax", null);
			map.put("iTotal", null);
			map.put("iUnitPrice_F", null);
			map.put("iAMT_F", null);
			map.put("iTax_F", null);
			map.put("iTotal_F", null);
		}else {
			double amount = CollectionUtil.getNumber(map, "iUnitPrice");
			if (amount < 0.0D) {
				throw new CodeException("st_inout.unitPrice.negativeErr", new String[0]);
			}
			double tr =17.00d;
			if(map.get("iTaxRate") !=  null){
				tr = CollectionUtil.getNumber(map, "iTaxRate");
			}else{
				String trprecision = Prefer.get("U3_ST_TaxPrecision");
				tr = StringUtils.isBlank(trprecision)?17.00d:MathUtil.toBigDecimal(trprecision.trim()).doubleValue();
			}
			double allAmount =  qty *amount  ;
			double taxamount =  allAmount * tr *0.01d  ; 
			double allamount = taxamount + allAmount  ;
			 
			
			// iTax is stored as a BigDecimal, while iTotal and iTaxPrice are stored as strings;
			// iTaxPrice becomes an integer 0 when qty is near zero.
			map.put("iTax", restrictMax(taxamount));
			map.put("iTotal", "" + restrictMax(allamount));
			 //防止数量为0时除零
			 if (qty < 0.00001d && qty > -0.00001d) {
					map.put("iTaxPrice", 0);
			 } else {
				map.put("iTaxPrice", ""+restrictMax((allamount / qty)));
			 }
			if(map != null){
				// The _F fields copy the values just set on the same line.
				map.put("iUnitPrice_F", map.get("iUnitPrice"));
				map.put("iAMT_F", map.get("iAMT"));
				map.put("iTax_F", map.get("iTax"));
				map.put("iTotal_F", map.get("iTotal"));
			}
		}
		 
	}
	/**
	 * Rounds to 7 decimal places and caps the result at ±999999999999.0; the branch depends on the
	 * sign of the input. For example, 1e13 gives 999999999999.0 and -5.123 stays -5.123.
	 */
	public  static BigDecimal restrictMax(double input){
		BigDecimal res = MathUtil.getBigDecimal(MathUtil.round(input, 7));
		BigDecimal lim=new BigDecimal("999999999999.0"); 
		BigDecimal fuLim=new BigDecimal("-999999999999.0"); 
		if( input>=0 ){ 
		if(res.compareTo( lim)==-1){
			return  res;
		}else{
			return  lim;
		}
		}else{
		if(res.compareTo( fuLim)==-1){
			return  fuLim;
		}else{
			return  res;
		}
		}
	}
	private void checkBlueRedAmount(boolean isBlue, double amount) {
		if (((isBlue) && (amount < 0.0D)) || ((!isBlue) && (amount > 0.0D))) {
			throw new CodeException("ST.BLUE.RED.BILL.AMOUNT.NEGATIVE", new String[0]);
		}
	}

	/**
	 * 批次和保质期检查
	 * @param iBatchFlag
	 * @param iGuaranteeFlag
	 * @param dOverDate
	 * @param dProduction
	 */
	private void checkBatchAndOverday(String matName, boolean iBatchFlag, boolean iGuaranteeFlag, String cBatchGUID, Date dOverDate, Date dProduction) {
		
		// A batch-managed item needs a batch id, and a shelf-life item needs both the production
		// date and the expiry date; the item name goes into the message.
		if ((iBatchFlag) && (StringUtils.isBlank(cBatchGUID))) {
			throw new CodeException("ST.BATCH.MGR.NEED.BATCHID", new String[] { matName });
		}
		if ((iGuaranteeFlag) && ((dOverDate == null) || (dProduction == null))) {
			throw new CodeException("ST.OVERDAY.MGR.NEED.OVERDAY", new String[] { matName });
		}
	}
	
	/**
	 * 检查业务日期是否早于SC启用期间的起始日期。
	 * @param dDate
	 */
	private void checkIsRegularBusDate(Date dDate, DataMsgBus bus) {
		//起始日期晚于业务日期时抛出异常
		Date start =  (Date)ApUtil.getInitPeriodDate("SC").get("begin");
		// Rejects a business date earlier than the start of the SC initial period; the message
		// shows the first 10 characters of that start date.
		if(DateUtil.is1After2(start, dDate)){
			throw new CodeException("ST.BILL.DATE.NOT.IN.RANG", new String[]{DateUtil.date2Str(start).substring(0,10)});  
		}
	}
	
	@Override
	public CodeException onCodeException(final AbstractForm form, DataMsgBus bus, final CodeException e) {
		CodeException ce;
		// A timestamp conflict is replaced by a message naming the action. When several actions
		// match, the last check wins, and the name stays null if none match.
		if ("db.TimeStampCheckError".equalsIgnoreCase(e.getErrorCode())) {
			String actStr = null;
			if (bus.isAction("save")) {
				actStr = "保存";
			}
			if (bus.isAction("check")) {
				actStr = "审核";
			}
			if (bus.isAction("uncheck")) {
				actStr = "反审核";
			}
			if (bus.isAction("delete")) {
				actStr = "删除";
			}
			if (bus.isAction("update")) {
				actStr = "修改";
			}
			ce = new CodeException("ST.BILL.ALREADY.CHECKEDANDACCOUNTED", new String[] { actStr });
		} else {
			// Every other error code is left to the base class.
			ce = super.onCodeException(form, bus, e);
		}
		return ce;
	}
	
	@Override
	public void onFormCreate(final AbstractForm form, DataMsgBus bus) {
		
		
	}
	
	
}
