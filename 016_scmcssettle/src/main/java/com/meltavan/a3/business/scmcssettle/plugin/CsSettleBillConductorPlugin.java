/*
 * Handles the before and after hooks of a settlement bill's actions: save, audit, un-audit,
 * payment, payment stop and resume, change, edit and delete. When imanual is "1", saving first
 * restores quantities for deleted lines and then splits each new line across matching delivery
 * records by settlable quantity, rebuilding priced lines and the header totals on the form. Audit
 * and un-audit update the stored bill, add or delete its line account, and then reload the
 * timestamp and amount widgets. The before hooks mostly check stored state and preferences and
 * throw CodeException to stop the action; most database work goes through the shared db field.
 */
package com.meltavan.a3.business.scmcssettle.plugin;

import com.meltavan.a3.business.csout.util.CsLineAccount;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.TimestampWatcher;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

/**
 * <p>客销结算单插件。
 * 
 * public void doBefore<BR>
 * 1.保存单据时处理删除行、匹配发货记录并取号<BR>
 * 
 * public void doAfter<BR>
 * 1.保存单据后更新状态和子表单位<BR>
 * 2.审核单据后更新审核信息并记流水<BR>
 * 3.弃审单据后恢复状态并删除流水<BR>
 */
public class CsSettleBillConductorPlugin extends BillActionBeforeAfterConductor{

    /**
     * Shared DbSvr for the named statements and raw queries below; it is filled once in the
     * constructor from getDbService().
     */
    private DbSvr db;
	/**
	 * Holds the bus value imanual from the last doBeforeSave; only "1" turns on deleted-line
	 * handling and delivery matching.
	 */
	private String imanual="1";
	
	
	public CsSettleBillConductorPlugin(){
		if (null == this.db) {
			this.db = getDbService();
		}
	}
	
    /**
     * 初始化参数
     * @param form AbstractForm
     * @param bus DataMsgBus
     * @return Map
     */
    public Map<String, String> initPreference(AbstractForm form, DataMsgBus bus) {
        return null;
    }

    public void setValue(String propName, String strValue) {

    }

	/**
	 * 保存单据，调用取号规则取iNumber，变更状态的单据不走保存前逻辑
	 */
	public void doBeforeSave(AbstractForm form, DataMsgBus bus) {
		// 状态为变更单据 不走接下来的逻辑
		String cBillStateCode = bus.getCurrentFormState();
		// Bills in change state skip numbering, matching and row cleanup; doAfterChange sets this
		// state and doAfterSave checks it the same way.
		if ("dochange".equalsIgnoreCase(cBillStateCode))
			return;
		//客销订单参照生成的单据才走一下步骤
		imanual  = bus.getString("imanual");
		// dealDelLine runs before matchMat, so any database updates it makes are already in place
		// when the matching queries run; delLine is then cleared so the same deletions are not
		// applied on the next save.
		if("1".equals(imanual)){
			//处理删除行
			dealDelLine(bus);
			form.updateWidgetValue("delLine", null);
			//匹配物料
			matchMat(bus);
		}
		// 取号
		if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(cBillStateCode))
			bus.send("iNumber", BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8).genKey(null));
		// Drops rows that have no cMatCode and numbers the rest from 1; after a removal i is
		// stepped back so the row that moved into slot i is not skipped. Example: rows [A, blank,
		// B] become A=1, B=2.
		List list = bus.getList("list");
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				Map mapRow = (Map) list.get(i);
				if (mapRow.get("cMatCode") == null) {
					list.remove(mapRow);
					i--;
				} else {
					mapRow.put("iNumber", i + 1);
				}
			}
		}
	}
	/**
	 * 匹配客销结算单子表数量
	 * @param bus 画面总线
	 */
	private void matchMat(DataMsgBus bus) {
		// Nothing to match when the body is missing or empty, so the form list and header totals
		// are left as they are.
		List bodyList = (List) bus.get("list");
		if(null==bodyList || 0>=bodyList.size()){
			return;
		}
		
		int i = 0;
		// matchedMatGUID holds delivery lines whose settlable quantity is fully used in this save,
		// and calMap holds the remainder of lines only partly used. Both live across all body
		// rows, so two rows of the same material share the same delivery quantities.
		List matchedMatGUID = new ArrayList();//存放此次结算需要更新的whereGUID
		Map calMap = new HashMap();//存放此次结算未结算完成的明细GUID
		// LinkedMap keeps the order in which keys are first put, so the lines found by the
		// strictest query are consumed first; a later query returning the same subGUID only
		// replaces its value and leaves its position.
		Map map = new LinkedMap();
		
		// Collects the rebuilt body: unchanged rows plus one new line per delivery line a new row
		// is split across; it replaces the form list at the end.
		List matBodyLine = new ArrayList();//存放物品子表行
		//用于标识结算时查询的条件
		String paraName = "";
		for (Object o2 : bodyList) {			//循环判断子表行
			// i counts every row, blank ones included, so the row number in error messages is the
			// 1-based position in the original list.
			i++;
			Map mapRow = (Map) o2;
			Object cGuid = mapRow.get("cGUID");
			//空白行不参与匹配，保存前统一移除
			if(null == mapRow.get("cMatGUID") || "".equals(mapRow.get("cMatGUID"))){
				// Rows without a material are kept as they are and are not matched.
				matBodyLine.add(mapRow);
				continue;
			}
			//如果cGUID不为空，表示已匹配过的数据
			if(null == cGuid || "".equals(cGuid)){
				BigDecimal iUnitQTY = new BigDecimal(mapRow.get("iUnitQTY").toString());
				// A non-negative quantity searches deliveries with the match statement, and a
				// negative one (a return) with matchIn; paraName is set on every pass because one
				// of the two branches always applies.
				if(0.0 <= iUnitQTY.doubleValue()){
					paraName = "business_a3scm_cssettle_mssql.match";
				}else if(0.0 > iUnitQTY.doubleValue()){
					//退货匹配
					paraName = "business_a3scm_cssettle_mssql.matchIn";
				}
				
				{
					//仓库
					Object cStoreGUID = mapRow.get("cStoreGUID");
					// The four sub* values are bus parameters for the matching query; each later
					// priority sets one more of them to null to widen the search, and they stay on
					// the bus after this method.
					bus.put("subStoreGUID",  null==cStoreGUID?null:cStoreGUID.toString());//仓库
					//物品
					Object cMatGUID = mapRow.get("cMatGUID");
					bus.put("subMatGUID",  null==cMatGUID?null:cMatGUID.toString());//物品
					//单位
					Object cUnitGUID = mapRow.get("cUnitGUID");
					bus.put("subUnitGUID",  null==cUnitGUID?null:cUnitGUID.toString());//单位
					//批次
					Object cBatchGUID = mapRow.get("cBatchGUID");
					bus.put("subBatchGUID",  null==cBatchGUID?null:cBatchGUID.toString());//批次
					if(!map.isEmpty()){
						map.clear();//清理
					}
					//第一优先级：如果四者都相同，则找四者全同的发货记录
					List rtnList = db.queryForList(paraName, bus);
					if(null!= rtnList && 0<rtnList.size()){
						for(Object o:rtnList){
							Map mapHead = (Map)o;
							map.put(mapHead.get("subGUID").toString(), mapHead);
						}
					}
				}
				//第一优先级结束
				
				//第二优先级：如果仓库、物品、单位都相同，则找仓库、物品、单位全同的发货记录
				{
					bus.put("subBatchGUID",  null);//批次
					List rtnList = db.queryForList(paraName, bus);
					if(null!= rtnList && 0<rtnList.size()){
						for(Object o:rtnList){
							Map mapHead = (Map)o;
							map.put(mapHead.get("subGUID").toString(), mapHead);
						}
					}
				}
				//第二优先级结束
				
				//第三优先级：如果仓库、物品相同，则找该仓库、该物品的发货记录
				{
					bus.put("subUnitGUID",  null);//单位
					List rtnList = db.queryForList(paraName, bus);
					if(null!= rtnList && 0<rtnList.size()){
						for(Object o:rtnList){
							Map mapHead = (Map)o;
							map.put(mapHead.get("subGUID").toString(), mapHead);
						}
					}
				}
				//第三优先级结束
				
				//第四优先级：如果物品相同，则找该物品的发货记录
				{
					bus.put("subStoreGUID",  null);//仓库
					List rtnList = db.queryForList(paraName, bus);
					if(null!= rtnList && 0<rtnList.size()){
						for(Object o:rtnList){
							Map mapHead = (Map)o;
							map.put(mapHead.get("subGUID").toString(), mapHead);
						}
					}else{
						// Only the widest query, by material alone, decides failure: if it returns
						// nothing the whole save fails, even when a narrower query found lines.
						throw new BusinessException("第"+i+"行的物品【"+mapRow.get("cMatName")+"】不存在发货记录，请检查！");
					}
					
				}
				//第四优先级
				
				//开始拆单更新，数量分配完即停止
				BigDecimal newQrrRatio = new BigDecimal(0);
				String subGuid = "";
				Map newList = new HashMap();
				Iterator keyIterator = map.keySet().iterator();
				// Allocates the row quantity across candidates in order until it reaches zero.
				// Example: quantity 10 against A (settlable 6) and B (settlable 8) gives a line of
				// 6 from A, with A marked used, then a line of 4 from B, leaving 4 of B in calMap.
				// A second row of 3 skips A and takes 3 from B's remaining 4, leaving 1.
				while (keyIterator.hasNext() && 0.0 != iUnitQTY.doubleValue()) {
					subGuid = (String) keyIterator.next();
					Map list = (Map) map.get(subGuid);
					BigDecimal listQrrRatio = (BigDecimal) list.get("iSettlableQTY");
					
					boolean exist = false;
					newQrrRatio = new BigDecimal(0);
					//如果已结算GUID集合中不存在此结算GUID，则表示未累计结算过
					if(matchedMatGUID.contains(subGuid)){
						
					}else{
						if(calMap.containsKey(subGuid)){
							listQrrRatio = (BigDecimal)calMap.get(subGuid);
							exist = true;
						}
						// Comparisons use absolute values so that the same split works for
						// negative return quantities, where both the row and the delivery quantity
						// are below zero.
						if(Math.abs(iUnitQTY.doubleValue()) >= Math.abs(listQrrRatio.doubleValue())){
							//如果累计结算过的，则需要清除之前的累计结算
							if(exist){
								calMap.remove(subGuid);
							}
							matchedMatGUID.add(subGuid);
							iUnitQTY = iUnitQTY.subtract(listQrrRatio);
							newQrrRatio = listQrrRatio;
						}else{
							newQrrRatio = iUnitQTY;
							calMap.put(subGuid, listQrrRatio.subtract(iUnitQTY));
							iUnitQTY = new BigDecimal(0);
						}
						buildBody(mapRow,list,matBodyLine,newQrrRatio,bus);
					}
				}
				// Any quantity left after all candidates are used means the row asks for more than
				// was delivered, and the save is rejected.
				if(0< Math.abs(iUnitQTY.doubleValue())){
					throw new BusinessException("第"+i+"行的结算数量超过了发货数量！");
				}
			}else{
				// Rows that already have a cGUID were matched on an earlier save and pass through
				// unchanged.
				matBodyLine.add(mapRow);
			}
		}

		bus.getForm().updateWidgetValue("list", matBodyLine);
		
		//设置表头结算金额
		if(null!=matBodyLine && 0<matBodyLine.size()){
			BigDecimal iSettleTotal = BigDecimal.ZERO;//结算金额
			BigDecimal iDiscount = null==bus.getBigDecimal("iCommission")?BigDecimal.ZERO:bus.getBigDecimal("iCommission");//折扣金额
			BigDecimal iARTotal = null;//应收金额
			for(Object obj: matBodyLine){
				Map oneLine = (Map)obj;
				Object itotal = oneLine.get("iTotal");
				if(itotal instanceof BigDecimal){
					iSettleTotal = iSettleTotal.add((BigDecimal)itotal);
				}else if (itotal instanceof String){
					iSettleTotal = iSettleTotal.add(new BigDecimal(itotal.toString()));
				}
			}
			bus.getForm().updateWidgetValue("iSettleTotal", iSettleTotal);
			bus.getForm().updateWidgetValue("iARTotal", iSettleTotal.subtract(iDiscount));
		}
	}
	/**构造子表行
	 * @param map 待结算的map
	 * @param detailMap 发货明细的map
	 * @param matBodyLine 物品子表行数据
	 * @param newQrrRatio 本次结算的数量
	 */
	private void buildBody(Map map,Map detailMap,List<Map> matBodyLine,BigDecimal newQrrRatio, DataMsgBus bus) {
		// Builds one settlement line for newQrrRatio units taken from a single delivery line.
		// Descriptive fields come from the screen row, while source GUIDs, timestamp, batch,
		// store, cost and user-defined fields come from the delivery record. amtprecision and
		// ipriceprecision must be present in the session, because toString is called on them
		// directly.
		String amtprecision = SessUtil.getAttribute("amtprecision").toString();
		String ipriceprecision = SessUtil.getAttribute("ipriceprecision").toString();
		Map oneMatMap = new HashMap();
		oneMatMap.put("iPrecision", detailMap.get("iPrecision").toString());//保留位数
		oneMatMap.put("csrcHeadGUID", detailMap.get("mainGUID").toString());//客销订单主单GUID
		oneMatMap.put("csrcLineGUID", detailMap.get("subGUID").toString());//客销订单子表GUID
		oneMatMap.put("srcTimeStamp", detailMap.get("cTimeStamp").toString());//客销订单时间戳
		
		oneMatMap.put("cMatGUID", map.get("cMatGUID"));//物品GUID
		oneMatMap.put("cMatCode", map.get("cMatCode"));//物品编号
		
		oneMatMap.put("cMatName", map.get("cMatName"));//物品名称
		oneMatMap.put("cSpec", map.get("cSpec"));//规格型号
		oneMatMap.put("cBarCode", map.get("cBarCode"));//条形码
		oneMatMap.put("cUnitGUID", map.get("cUnitGUID"));//库存单位GUID
		Object iUnitCost = detailMap.get("iUnitCost");
		oneMatMap.put("iUnitCost", null==iUnitCost?0:iUnitCost);//存货单位成本
		oneMatMap.put("cBatchGUID", detailMap.get("cBatchGUID"));//存货批次
		oneMatMap.put("cStoreGUID", detailMap.get("cStoreGUID"));//仓库
		oneMatMap.put("cStoreCode", detailMap.get("cStoreCode"));//仓库编号
		oneMatMap.put("cStoreName", detailMap.get("cStoreName"));//仓库名称
		oneMatMap.put("cMUnitName", map.get("cMUnitName"));//主计量单位
		oneMatMap.put("cMUnitGUID", map.get("cMUnitGUID"));//主计量单位GUID
		oneMatMap.put("iChangeRate", map.get("iChangeRate"));//转换率
		oneMatMap.put("cRemark", map.get("cRemark"));//说明
		//整理数量信息
		oneMatMap.put("iQTY",newQrrRatio.divide(new BigDecimal(map.get("iChangeRate").toString()),Integer.parseInt(oneMatMap.get("iPrecision").toString()), RoundingMode.HALF_UP));//主计量数量 = 本次结算数量 / 转换率
		oneMatMap.put("iUnitQTY",newQrrRatio);//存货单位数量 = 本次结算数量
		// A tax rate or unit price entered on the screen row wins; the delivery record fills in
		// only when the row value is null.
		Object map_taxRate = map.get("iTaxRate");
		if(null ==map_taxRate){
			oneMatMap.put("iTaxRate", detailMap.get("iTaxRate"));//税率
		}else{
			oneMatMap.put("iTaxRate", map_taxRate);//税率
		}
		String iPriceType = bus.getString("iPriceType");
		// 如果价格类型为含税进行相关计算，浮点型保留两位，精确的时候保留6位
		if("taxprice".equals(iPriceType)){
			Object map_iTaxPrice = map.get("iTaxPrice");
			if(null == map_iTaxPrice){
				oneMatMap.put("iTaxPrice",  detailMap.get("iTaxPrice"));//含税单价
			}else{
				
				oneMatMap.put("iTaxPrice", map_iTaxPrice);//含税单价
			}
			oneMatMap.put("iTotal", new BigDecimal(OutputFormatPlugin.getFmStringWithScale(new BigDecimal(oneMatMap.get("iQTY").toString())
					.multiply(new BigDecimal(oneMatMap.get("iTaxPrice").toString())), MathUtil.getInt(amtprecision))));//价税合计 
			oneMatMap.put("iAMT", new BigDecimal(OutputFormatPlugin.getFmStringWithScale(new BigDecimal(oneMatMap
					.get("iTotal").toString()).divide((new BigDecimal(1).add(new BigDecimal(oneMatMap
							.get("iTaxRate").toString()).divide(new BigDecimal(100)))), MathUtil.getInt(amtprecision), RoundingMode.HALF_UP), MathUtil
					.getInt(amtprecision))));//无税金额
			oneMatMap.put(
					"iTax",new BigDecimal(OutputFormatPlugin.getFmStringWithScale(
							new BigDecimal(oneMatMap.get("iTotal").toString()).subtract(new 
									BigDecimal(oneMatMap.get("iAMT").toString())), MathUtil.getInt(amtprecision))));// 税额
			// 单价=无税金额/数量
			try {
				oneMatMap.put("iUnitPrice", new BigDecimal(OutputFormatPlugin.getFmStringWithScale(
								new BigDecimal(oneMatMap.get("iAMT").toString()).divide(new BigDecimal(oneMatMap.get("iQTY").toString()),6,RoundingMode.HALF_UP),MathUtil
										.getInt(ipriceprecision))));// 无税单价
				
			} catch (ArithmeticException e) {
				// An ArithmeticException from the division is caught, and iUnitPrice is set to 0
				// only when its message contains "/ by zero".
				if (e.getMessage().contains("/ by zero")) {
					oneMatMap.put("iUnitPrice", 0);// 无税单价
				}
			}
		} else if ("price".equals(iPriceType)) {
			// 不含税的情况下，无税金额=数量*无税单价
			Object map_iUnitPrice = map.get("iUnitPrice");
			if(null == map_iUnitPrice){
				oneMatMap.put("iUnitPrice", detailMap.get("iUnitPrice"));//无税单价
			}else{
				oneMatMap.put("iUnitPrice", map_iUnitPrice);//无税单价
			}
			oneMatMap.put(
					"iAMT",
					new BigDecimal(OutputFormatPlugin.getFmStringWithScale(
							new BigDecimal(oneMatMap.get("iQTY").toString())
									.multiply(new BigDecimal(oneMatMap.get("iUnitPrice").toString())),
									MathUtil.getInt(amtprecision))));// 无税金额
			oneMatMap.put("iTax",new BigDecimal(OutputFormatPlugin.getFmStringWithScale(
					new BigDecimal(oneMatMap.get("iAMT").toString())
							.multiply(new BigDecimal(oneMatMap.get("iTaxRate").toString())
									.divide(new BigDecimal(100))),
					MathUtil.getInt(amtprecision))));// 税额
			oneMatMap.put("iTotal",new BigDecimal(OutputFormatPlugin.getFmStringWithScale(
							new BigDecimal(oneMatMap.get("iAMT").toString()).add(new BigDecimal(oneMatMap.get("iTax")
									.toString())), MathUtil.getInt(amtprecision))));
			// 含税单价=价税合计/数量
			try {
				oneMatMap.put("iTaxPrice", new BigDecimal(OutputFormatPlugin.getFmStringWithScale(
								new BigDecimal(oneMatMap.get("iTotal").toString()).divide(
										new BigDecimal(oneMatMap.get("iQTY").toString()), 6, RoundingMode.HALF_UP),
								MathUtil.getInt(ipriceprecision))));// 含税单价
			} catch (ArithmeticException e) {
				// Same guard as the tax-inclusive branch: only a "/ by zero" message sets
				// iTaxPrice to 0.
				if (e.getMessage().contains("/ by zero")) {
					oneMatMap.put("iTaxPrice", 0);// 含税单价
				}
			}
		}
		// Cost uses the inventory-unit quantity, not the main-unit iQTY: iUnitQTY times iUnitCost,
		// where a missing iUnitCost was stored as 0 above.
		oneMatMap.put("iCost", new BigDecimal(OutputFormatPlugin.getFmStringWithScale(new BigDecimal(oneMatMap.get(
				"iUnitQTY").toString()).multiply(new BigDecimal(oneMatMap.get("iUnitCost").toString())),
				MathUtil.getInt(amtprecision))));
		// Inventory-unit price reads iAMT, which only the two price branches above set, and
		// divides it by iUnitQTY to 6 places before formatting at the price precision.
		oneMatMap.put("iMUnitPrice", new BigDecimal(OutputFormatPlugin.getFmStringWithScale(new BigDecimal(oneMatMap.get(
				"iAMT").toString()).divide(new BigDecimal(oneMatMap.get("iUnitQTY").toString()), 6,
				RoundingMode.HALF_UP), MathUtil.getInt(ipriceprecision))));// 存货单位无税单价
		
		oneMatMap.put("cSourceType", detailMap.get("cBillType"));//来源单据类型
		oneMatMap.put("cDefine1", detailMap.get("cDefine1"));
		oneMatMap.put("cDefine2", detailMap.get("cDefine2"));
		oneMatMap.put("cDefine3", detailMap.get("cDefine3"));
		oneMatMap.put("cDefine4", detailMap.get("cDefine4"));
		oneMatMap.put("cDefine5", detailMap.get("cDefine5"));
		oneMatMap.put("cDefine6", detailMap.get("cDefine6"));
		oneMatMap.put("cDefine7", detailMap.get("cDefine7"));
		oneMatMap.put("cDefine8", detailMap.get("cDefine8"));
		oneMatMap.put("cDefine9", detailMap.get("cDefine9"));
		oneMatMap.put("cDefine10", detailMap.get("cDefine10"));
		oneMatMap.put("cDefine11", detailMap.get("cDefine11"));
		oneMatMap.put("cDefine12", detailMap.get("cDefine12"));
		oneMatMap.put("cDefine13", detailMap.get("cDefine13"));
		oneMatMap.put("cDefine14", detailMap.get("cDefine14"));
		oneMatMap.put("cDefine15", detailMap.get("cDefine15"));
		oneMatMap.put("cDefine16", detailMap.get("cDefine16"));
		oneMatMap.put("cDefine17", detailMap.get("cDefine17"));
		oneMatMap.put("cDefine18", detailMap.get("cDefine18"));
		oneMatMap.put("cDefine19", detailMap.get("cDefine19"));
		oneMatMap.put("cDefine20", detailMap.get("cDefine20"));
		matBodyLine.add(oneMatMap);
	}

	/**
	 * 单据保存完更新状态，并将库中子表单位回写到画面
	 */
	public void doAfterSave(AbstractForm form, DataMsgBus bus) {
		// 状态为变更单据 不走接下来的逻辑
		String cBillStateCode = bus.getCurrentFormState();
		if ("dochange".equalsIgnoreCase(cBillStateCode))
			return;
		// Bill status is updated on every non-change save, before the units are copied back from
		// the database.
		db.execute("business_a3scm_cssettle_mssql.updateStatus", bus);
		
		{
			// Rows are paired by position: the unit of the i-th result row is written into the
			// i-th screen row, so the query's row order must follow the list order and the list
			// must have at least as many rows.
			List cUnitGUIDs = getDbService().queryForList("business_a3scm_cssettle_mssql.updateBodyUnit", new Object[]{bus.getString("cGUID")});
			
			List list = (List)bus.get("list");
			int k = cUnitGUIDs.size();
			for(int i=0;i<k;i++){
				Map map = (Map) list.get(i);
				Map mapp= (Map) cUnitGUIDs.get(i);
				map.put("cUnitGUID", mapp.get("cUnitGUID"));
			}
			form.updateWidgetValue("list", list, bus);
		}

		/**
		 * 客销结算单自动审核
		 */
		String  AutoCheckable = Prefer.get("A3_SC_AutoCheck_CSSettle");
		// Preferences set to "y" only store page-bus flags here; the auto-audit and auto-new steps
		// themselves are driven from those flags.
		if("y".equals(AutoCheckable)){
			form.storeIntoPageBus("autocheckflag", "1");
		}
		
		/**
		 * 客销结算单自动新增
		 */
		String AutoNewable = Prefer.get("A3_SC_AutoNew_CSSettle");
		if("y".equals(AutoNewable)){
			form.storeIntoPageBus("autoNewflag", "1");
		}
	}

	/**
	 * 审核前的业务判断，暂无插件行为
	 */
	public void doBeforeCheck(AbstractForm form, DataMsgBus bus) {

	}

	/**
	 * 审核单据后,更新审核信息、记流水并刷新时间戳和金额
	 */
	public void doAfterCheck(AbstractForm form, DataMsgBus bus) {
		// Auditor and poster are both set to the session user, and audit and account dates to
		// today. Year and month are cut from the formatted date, which assumes it starts with a
		// four-digit year, one separator and a two-digit month.
		String id = (String) bus.getInSession("id");
		String today = DateUtil.date2Str(DateUtil.today());
		bus.put("year", today.substring(0, 4));
		bus.put("month", today.substring(5, 7));
		form.updateWidgetValue("cAuditorGUID", id);
		bus.put("cAuditorGUID", id);
		bus.put("dAuditDate", today);
		bus.put("cPosterGUID", id);
		bus.put("dAccountDate", today);
		// Head and body are updated before the line account is written, and the timestamp and
		// amounts are reloaded last so the form shows what these updates stored.
		db.execute("business_a3scm_cssettle_mssql.updateAfterAudit", bus);
		db.execute("business_a3scm_cssettle_mssql.updateBodyAfterAudit", bus);
		/**
		 * 加入流水功能
		 */
		DataMsgBus lineBus = new DataMsgBus();
		lineBus.send("cGUID", bus.getString("cGUID"));
		// The line account is built from a fresh bus holding only the bill cGUID and iRSFlag "1",
		// not from the screen bus.
		lineBus.send("iRSFlag", "1");
		CsLineAccount.getInstance().addLineAccount(db,"business_a3scm_cssettle_mssql.getLineAccount",lineBus);
		
		
		/**
		 * 刷新时间戳
		 */
		this.updateFormTS(form, bus);
		this.updateMatBasic(form, bus);
	}

	/**
	 * 弃审前的业务判断，暂无插件行为
	 */
	public void doBeforeUncheck(AbstractForm form, DataMsgBus bus) {

	}

	/**
	 * 弃审单据后,处理状态,清除审核人,删除流水并刷新时间戳和金额
	 */
	public void doAfterUncheck(AbstractForm form, DataMsgBus bus) {
		// Mirrors doAfterCheck: reverses the head and body audit updates, clears the auditor on
		// screen, deletes the bill's line account, then reloads the timestamp and amounts.
		db.execute("business_a3scm_cssettle_mssql.updateAfterUnAudit", bus);
		db.execute("business_a3scm_cssettle_mssql.updateBodyAfterUnAudit", bus);
		form.updateWidgetValue("cAuditorGUID", null);
		/**
		 * 删除流水
		 */
		CsLineAccount.getInstance().delLineAccount(db,bus.getString("cGUID"));
		this.updateFormTS(form, bus);
		this.updateMatBasic(form, bus);
	}

	/**
	 * 收款之前的插件行为,校验收款条件
	 */
	public void doBeforeDopay(AbstractForm form, DataMsgBus bus) {
		//获取收款设定参数
		Prefer.reLoad("A3_SC_SettleManner_arPayment");
		String  value = Prefer.get("A3_SC_SettleManner_arPayment");
		//若为手工，不允许使用收款按钮
		if("1".equals(value)){
			throw new CodeException("business_a3scm_cssettle.noSettleManner", new String[] {});	
		}
		//已审核的单据才能收款
		if(!db.isExist("business_a3scm_cssettle_mssql.valid_AuditStatus", bus)){
			throw new CodeException("business_a3scm_cssettle.nocheck", new String[] {});			
		}
		//已执行停止收款就不能再收款
		if(db.isExist("business_a3scm_cssettle_mssql.valid_hasPayStop", bus)){
			throw new CodeException("business_a3scm_cssettle.nounclose", new String[] {});			
		}
		double amt = null==bus.getDouble("iARTotal")? 0d : bus.getDouble("iARTotal");			
		double receiveTotal = null==bus.getDouble("iReceiveTotal")? 0d : bus.getDouble("iReceiveTotal");
		
		if (0.0d == amt){
			throw new CodeException("business_a3scm_cssettle.notPay", new String[] {});	
		}
		//全部收款了不能再收
		if (0 == (amt - receiveTotal)) {
			throw new CodeException("business_a3scm_cssettle.allPay", new String[] {});			
		}
		
	}
	/**
	 * 编辑前的业务校验
	 */
	public void doBeforePreparemodify(AbstractForm form, DataMsgBus bus) {
		//未审核的单据才能编辑
		if(db.isExist("business_a3scm_cssettle_mssql.valid_AuditStatus", bus)){
			throw new CodeException("business_a3scm_cssettle.nouncheck", new String[] {});			
		}
		// Editing needs both an unaudited bill and, when the preference demands it, that the
		// current user created it.
		this.otherOPBillCheck(bus);
		
	}
	/** 编辑结束触发后续行为
	 * 设置创建人为单据编辑人
	 */
	public void doAfterPreparemodify(AbstractForm form, DataMsgBus bus) {
		String id = (String) bus.getInSession("id");
		// After edit preparation the creator widget is overwritten with the session user.
		form.updateWidgetValue("cCreatorGUID", id);
	}
	/**
	 * 停止收款前的业务校验,
	 * 	1.收款设定参数为手工时抛出提示
	 * 	2.未审核的单据抛出提示
	 * 	3.已执行停止收款就不能再停止
	 */
	public void doBeforeClose(AbstractForm form, DataMsgBus bus) {
		Prefer.reLoad("A3_SC_SettleManner_arPayment");
		String  value = Prefer.get("A3_SC_SettleManner_arPayment");
		if("1".equals(value)){
			throw new CodeException("business_a3scm_cssettle.noSettleManner", new String[] {});	
		}
		// Stopping payment needs the same setting check as payment, an audited bill and a payment
		// not already stopped.
		if(!db.isExist("business_a3scm_cssettle_mssql.valid_AuditStatus", bus)){
			throw new CodeException("business_a3scm_cssettle.nocheck", new String[] {});			
		}else if(db.isExist("business_a3scm_cssettle_mssql.valid_hasPayStop", bus)){
			throw new CodeException("business_a3scm_cssettle.nounclose",  new String[]{});
		}
	}
	
	/**
	 * 执行停止收款后的操作,修改状态为已停止
	 * @param form
	 * @param bus
	 */
	public void doAfterClose(AbstractForm form, DataMsgBus bus) {
		Map tsMap = db.getOneRecorder("select cTimeStamp from SA_CSSettleBill o where o.cGUID=? ",new Object[] { bus.get("cGUID") });
		try{
			// The stored timestamp is checked against the bus before the status update. Any
			// exception in either step is caught, reported to the user as a generic failure, and
			// the success message is skipped.
			TimestampWatcher.checkAndUpdateTimeStmap(tsMap,bus);
			db.execute("business_a3scm_cssettle_mssql.updatePayStopToStop", bus);
		}catch(Exception e){
			form.sendMessage("操作失败，请稍后再试");
			e.printStackTrace();
			return;
		}
		form.sendMessage("停止收款成功!");
		return;
	}
	/**
	 * 恢复收款前的业务校验
	 * 	1.未停止收款的单据不能恢复收款
	 */
	public void doBeforeUnclose(AbstractForm form, DataMsgBus bus) {
		// Resuming is allowed only when a payment stop exists for the bill.
		if(!db.isExist("business_a3scm_cssettle_mssql.valid_hasPayStop", bus)){
			throw new CodeException("business_a3scm_cssettle.noclose", new String[] {});			
		}
	}
	/**
	 * 恢复收款后的操作，恢复状态为收款
	 * @param form
	 * @param bus
	 */
	public void doAfterUnclose(AbstractForm form, DataMsgBus bus) {
		Map tsMap = db.getOneRecorder("select cTimeStamp from SA_CSSettleBill o where o.cGUID=? ",new Object[] { bus.get("cGUID") });
		try{
			// Same timestamp check and catch-all handling as doAfterClose, but sets the payment
			// status back to pay.
			TimestampWatcher.checkAndUpdateTimeStmap(tsMap,bus);
			db.execute("business_a3scm_cssettle_mssql.updatePayStopToPay", bus);
		}catch(Exception e){
			form.sendMessage("操作失败，请稍后再试");
			e.printStackTrace();
			return;
		}
		form.sendMessage("恢复收款成功!");
		return;
	}

	public void doBeforeChange(AbstractForm form, DataMsgBus bus) {
		// Changing is rejected when the unaudited-status check finds the bill, so only audited
		// bills can be changed.
		if(db.isExist("business_a3scm_cssettle_mssql.valid_unAuditStatus", bus)){
			throw new CodeException("business_a3scm_cssettle.nocheck", new String[] {});			
		}
		this.otherOPBillCheck(bus);
	}
	/**
	 * 变更后的处理，设置变更状态、修改人并刷新时间戳
	 */
	public void doAfterChange(AbstractForm form, DataMsgBus bus) {
		// The dochange state set here makes the next doBeforeSave and doAfterSave return early;
		// the stored timestamp is reloaded so the later save passes the timestamp check.
		form.setStateToShow("dochange");
		form.updateWidgetValue("cReviserGUID", bus.getInSession("id"));
		Map tsMap = db.getOneRecorder("select cTimeStamp from SA_CSSettleBill o where o.cGUID=? ",new Object[] { 
				bus.get("cGUID")
				});
		form.updateWidgetValue("cTimeStamp",tsMap.get("cTimeStamp"));
	}

	/**
	 * 删除单据前校验，已审核的单据不能删除
	 */
	public void doBeforeDelete(AbstractForm form, DataMsgBus bus) {
		// The creator check runs first, so a user who is not the creator gets that error even for
		// an audited bill.
		this.otherOPBillCheck(bus);
		
		if(db.isExist("business_a3scm_cssettle_mssql.valid_AuditStatus", bus)){
			throw new CodeException("business_a3scm_cssettle.common", new String[] {});			
		}
	}
	/**
	 * 他人操作单据权限判断
	 * @param bus
	 */
	private void otherOPBillCheck(DataMsgBus bus) {
		/**
		 * 非自己创建的单据不能修改
		 */
		String  AutoNewable = Prefer.get("A3_SC_AltSelf_CSSettle");
		// Only the preference value "n" restricts changes to the creator. The creator stored in
		// the database replaces the bus value when the record is found, so a creator edited on
		// screen cannot pass the check.
		if("n".equals(AutoNewable)){
			String cCreatorGUID = bus.getString("cCreatorGUID");
			Map creatorMap = db.getOneRecorder("select cCreatorGUID from SA_CSSettleBill o where o.cGUID=? ",new Object[] { bus.get("cGUID") });
			if (null != creatorMap) {
				Object storedCreator = creatorMap.get("cCreatorGUID");
				cCreatorGUID = null == storedCreator ? null : storedCreator.toString();
			}
			String user = SecurityService.getUserId();
			if(!cCreatorGUID.equals(user)){
				throw new CodeException("business_a3scm_cssettle.other.peoples.cannot.modify", new String[] {});			
			}
		}
	}
	
	/**
	 * 浏览收款单前的校验
	 */
	public void doBeforeBrowsepay(AbstractForm form, DataMsgBus bus) {
		// Browsing payments needs bill.getBillInfo to return bill info for this bus, and the
		// settle-manner preference must not be the manual value "1".
		if (bill.getBillInfo(bus) == null) {
			throw new CodeException("business_a3scm_cssettle.nobill", new String[] {});			
		}
		Prefer.reLoad("A3_SC_SettleManner_arPayment");
		String  value = Prefer.get("A3_SC_SettleManner_arPayment");
		//若为手工，不允许浏览收款单
		if("1".equals(value)){
			throw new CodeException("business_a3scm_cssettle.canbrowsePay", new String[] {});	
		}
	}
	
	/**
	 * 审核或弃审修改时间戳
	 * @param form
	 * @param bus
	 */
	private void updateFormTS(AbstractForm form, DataMsgBus bus) {
		// Reads the stored cTimeStamp again so later timestamp checks on this form compare against
		// the value written by the audit or un-audit.
		Map tsMap = db.getOneRecorder("select cTimeStamp from SA_CSSettleBill o where o.cGUID=? ",new Object[] { bus.get("cGUID") });
		form.updateWidgetValue("cTimeStamp",tsMap.get("cTimeStamp"));
		
	}
	/**
	 * 审核或弃审执行后更新金额字段
	 * @param form
	 * @param bus
	 */
	private void updateMatBasic(AbstractForm form, DataMsgBus bus) {
		String cGUID = bus.getString("cGUID");
		DbSvr db = this.getDbService();
		// Reads the stored bill head and shows three amount fields formatted at the session amount
		// precision, falling back to the U3_ST_AMTPrecision preference when the session has none.
		Map tsMap = db.queryFirstRow("business_a3scm_cssettle_mssql.cssettle_mainSQL", new Object[] { cGUID });
		Object amt = SessUtil.getAttribute("amtprecision");
		if (amt == null)
			amt = Integer.parseInt(Prefer.get("U3_ST_AMTPrecision"));

		int amtprecision = MathUtil.getInt(amt);
		form.updateWidgetValue(
				"iPayMentMate",
				OutputFormatPlugin.getFmStringWithScale(
						MathUtil.toBigDecimal(tsMap.get("iPayMentMate")), amtprecision), bus);
		form.updateWidgetValue(
				"iLimitMate",
				OutputFormatPlugin.getFmStringWithScale(
						MathUtil.toBigDecimal(tsMap.get("iLimitMate")), amtprecision), bus);
		form.updateWidgetValue(
				"iReceiveTotal",
				OutputFormatPlugin.getFmStringWithScale(
						MathUtil.toBigDecimal(tsMap.get("iReceiveTotal")), amtprecision), bus);
	}
	
	/**处理删除行
	 * @param bus 画面控件总线
	 */
	private void dealDelLine(DataMsgBus bus) {
		String delLine = bus.getString("delLine");
		
		// An empty delLine means no rows were deleted and nothing is restored.
		if(null == delLine || "".equals(delLine)){
			return;
		}
		
		boolean anyNew = false;
		
		List list = bus.getList("list");
		Map selfMap = new HashMap();
		
		// Collects the materials of new, unmatched rows, meaning rows with a material but no
		// cGUID; deleted lines are restored only when one of these materials is being settled
		// again.
		for (Object mapobj : list) {
			Map mapRow = (Map) mapobj;
			if (null != mapRow.get("cGUID") && !"".equals(mapRow.get("cGUID").toString())) {
				continue;
			}
			if (null == mapRow.get("cMatGUID")) {
				continue;
			}
			anyNew = true;
			String cMatGUID = mapRow.get("cMatGUID").toString();
			selfMap.put(cMatGUID, "");
		}
		
		if(!anyNew){
			return ;
		}
		
		boolean isUpdate = false;
		
		// delLine holds records joined by "&", each made of "|"-separated fields in the order
		// source line GUID, unit quantity, material GUID, detail GUID and total, so each record
		// needs at least five fields. Example: "L1|5|M1|D1|50&L2|3|M2|D2|30" with a new row for M1
		// processes only the first record.
		String[] delnstr = delLine.split("&");
		List<Map> updatableList = new ArrayList<Map>();
		
		for(int i = 0,len = delnstr.length;i < len; i++){
			Map delStr = new HashMap();
			delStr.put("csrcLineGUID", delnstr[i].split("\\|")[0]);
			delStr.put("iUnitQTY", delnstr[i].split("\\|")[1]);
			delStr.put("cMatGUID", delnstr[i].split("\\|")[2]);
			delStr.put("cGUID", delnstr[i].split("\\|")[3]);
			delStr.put("iTotal", delnstr[i].split("\\|")[4]);
			delStr.put("isUpdate", "F");
			updatableList.add(delStr);
		}
		
		for(Map updateRow : updatableList){
			String key = (String)updateRow.get("cMatGUID");
			if(selfMap.containsKey(key)){
				updateRow.put("isUpdate", "T");	
				isUpdate = true;
			}
		}
		
		if(!isUpdate){
			return;
		}
		//更新可结算数量
		for(Map updateRow : updatableList){
			// For each flagged record, the source line's settlable quantity is updated from that
			// record's quantity and total, then the relation detail whose cDLineID is the record's
			// cGUID is deleted; both statements read their parameters from the screen bus.
			if("T".equals(updateRow.get("isUpdate").toString())){
				bus.put("iUnitQTY", updateRow.get("iUnitQTY"));
				bus.put("iTotal", updateRow.get("iTotal"));
				bus.put("csrcLineGUID", updateRow.get("csrcLineGUID"));
				db.execute("business_a3scm_cssettle_mssql.updateISettleQTY", bus);
				bus.put("cDLineID", updateRow.get("cGUID"));
				db.execute("business_a3scm_cssettle_mssql.delRelationDetail", bus);
			}
		}
	}
    
}
