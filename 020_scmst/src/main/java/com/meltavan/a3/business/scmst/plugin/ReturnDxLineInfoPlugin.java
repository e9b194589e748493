/*
 * Builds a supplier and material ledger report on submit and writes it to a configured temporary
 * table. It runs three configured queries (detail rows, per-flag total rows, orders), groups
 * details and totals by their "flag" value, and builds one block of rows for each flag taken from
 * the order rows. addInitToResult puts a flag's total rows first, sums their ending balances, and
 * then runs a balance down the following rows. With iSumFlag "1" each flag's details are first
 * collapsed through StUtil.putSumToResult; with any other non-blank value, putXjToResult appends a
 * "批次小计" subtotal row after them. The header widgets are then filled with material, supplier and
 * date range.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReturnDxLineInfoPlugin extends SqlPlugin implements SubmitListener{
	
	/***
	 * 功能描述：求和的字段
	 */
	private String[] qtyCol;
	
	
	/***
	 * 功能描述：查询明细
	 */
	private String sqlId;
	
	
	/***
	 * 功能描述：查询合计
	 */
	private String sumSqlId;
	
	
	/***
	 * 功能描述：插入到临时表的名称
	 */
	private String tableName;


	private String orderSqlId;
	
	/**
	 * 功能描述：求单价的公式
	 */
	private String[] formula;
	@Override
	public void setValue(String param, String value) {
		if ("qtyCol".equalsIgnoreCase(param)) {
			// Both semicolons and commas separate entries, so "a;b,c" gives [a, b, c]; only the
			// whole string is trimmed, so "a; b" keeps " b" with its space.
			this.qtyCol = value.trim().replaceAll(";", ",").split(",");
		} else if ("sqlId".equalsIgnoreCase(param)) {
			this.sqlId = value.trim();
		} else if ("sumSqlId".equalsIgnoreCase(param)) {
			this.sumSqlId = value.trim();
		} else if ("tableName".equalsIgnoreCase(param)) {
			this.tableName = value.trim();
		} else if ("orderSqlId".equalsIgnoreCase(param)){
			this.orderSqlId = value.trim();
		}else if ("formula".equalsIgnoreCase(param)) {
			this.formula = value.trim().replaceAll(";", ",").split(",");
		}
	}
	/**
	 * Returns an empty list when the order query yields nothing or when iSumFlag is blank, since
	 * neither branch below then runs.
	 */
	public List<Map> getResult(AbstractForm form, DataMsgBus sc) {
		List result=new ArrayList();
		String isumFlag = sc.getString("iSumFlag");
		DbSvr te=getDbService();
		List detail=te.queryForList(sqlId, sc);//明细
		List sumDetail=te.queryForList(sumSqlId, sc);//合计
		List orderList=te.queryForList(orderSqlId,sc);//订单
		// The detail and total queries have already run at this point, even when this early return
		// is taken.
		if(StUtil.isNaN(orderList)) return result;
		List flagList=StUtil.getValueOfKeyFormList(orderList, "flag");//订单
		Map result1=new HashMap();
		Map q=new HashMap();
		Map mapOfResult=StUtil.getMapFormList(sumDetail, new String[]{"flag"}, 0);//按flag分组的合计
		Map dbSvrResult=StUtil.getMapFormList(detail, new String[]{"flag"}, 0);//按flag分组的明细
		List rList=new ArrayList();
		if(StringUtil.isNotBlank(isumFlag)){
			if("1".equals(isumFlag)){//按照供应商和物料展示期初和期末,不用展示订单
				// Flags without total rows start their balance from zero; flags with totals but no
				// detail reuse the total rows unchanged, with no running balance; flags with both
				// get the totals followed by the collapsed detail.
				for(String flag:(List<String>)flagList){
					List dt;
					if(!mapOfResult.containsKey(flag)){
						dt=this.addInitToResult(flag,mapOfResult, StUtil.putSumToResult((List<Map>)dbSvrResult.get(flag), qtyCol, formula),null);
					}else if(mapOfResult.containsKey(flag)&&!dbSvrResult.containsKey(flag)){//只有合计没有明细时直接使用合计
						dt=(List)mapOfResult.get(flag);
					}else{
						dt=this.addInitToResult(flag, mapOfResult, StUtil.putSumToResult((List<Map>)dbSvrResult.get(flag), qtyCol, formula),null);//按照供应商、物料、订单合计，计算出期初期末
					}
					result.addAll(dt);
				}
			}else{//展示到订单
				// The marker map is a template: each subtotal row gets its own copy, and the same
				// key and value are passed to addInitToResult so it can recognise subtotal rows.
				Map init=new HashMap();
				init.put("cBatchGUID","批次小计");//小计行标记
				for(String flag:(List<String>)flagList){
					List dt;
					if(mapOfResult.containsKey(flag)&&!dbSvrResult.containsKey(flag)){//只有合计没有明细时，在合计后加一行小计
						 // With only totals, the block is the total rows plus one bare subtotal
						 // row. As the first computed row it gets the summed total balances:
						 // totals with iEndQTY 10 and 5 give a subtotal showing 15.
						 dt=this.addInitToResult(flag, mapOfResult, this.getInitList(new HashMap(init)), new String[]{"cBatchGUID","批次小计"});
					}else{//要展示到订单
						// This branch also takes flags that have neither totals nor detail.
						dt=this.addInitToResult(flag, mapOfResult, this.putXjToResult((List<Map>)dbSvrResult.get(flag), qtyCol, init), new String[]{"cBatchGUID","批次小计"});
					}
					result.addAll(dt);
				}
			}
		}
		return result;
	}

	/**
	 * Wraps one row in a new mutable list so it can be passed where a list of rows is expected.
	 */
	public List<Map> getInitList(Map init){
		List result=new ArrayList();
		result.add(init);
		return result;
	}
	
	/**
	 * Returns the given row followed by a copy with cBusName and cMatName blanked; the marker
	 * entries are applied after the blanking, so marker keys win.
	 */
	public List<Map> putInitToXj(Map map1st,Map<String,String> init){
		List result=new ArrayList();
		Map clone=new HashMap();
		clone.putAll(map1st);
		clone.put("cBusName", "");
		clone.put("cMatName", "");
		clone.putAll(init);
		result.add(map1st);//期初
		result.add(clone);//小计
		return result;
	}
	
	
	/***
	 * 功能描述：在明细后追加小计行
	 * @param list 明细,qtyCol 求和的字段,init 小计行标记
	 * @return
	 */
	public List<Map> putXjToResult(List<Map> list,String[] qtyCol,Map<String,String> init){
		List result=new ArrayList();
		if(StUtil.isNaN(list)) return result;
		// Sums start at zero with scale 6, so adding 2.5 and 1 gives 3.500000; null values are
		// skipped, and a value whose text is not a number throws NumberFormatException.
		BigDecimal[] sums=new BigDecimal[qtyCol.length];
		for(int i=0;i<qtyCol.length;i++){
			sums[i]=new BigDecimal(0).setScale(6, RoundingMode.HALF_UP);
		}
		for(Map x:list){
			for(int i=0;i<qtyCol.length;i++){
				if(x.get(qtyCol[i])!=null){
					sums[i]=sums[i].add(new BigDecimal(x.get(qtyCol[i]).toString()));;
				}
			}
			// Detail rows are added as the same map objects, so the balance pass in
			// addInitToResult writes its results straight into them.
			result.add(x);
		}
		Map xj=new HashMap();
		xj.putAll(init);
		for(int i=0;i<qtyCol.length;i++){
			xj.put(qtyCol[i], sums[i]);
		}
		// The unit price is computed only after all quantity columns hold their sums, using the
		// formula entries set through setValue.
		StUtil.computePrice(xj, formula);//按公式算出单价
		result.add(xj);
		return result;
	}

	/**
	 * result1 holds the total rows grouped by flag, result holds the rows to run the balance over,
	 * and initType is an optional marker key and value pair that identifies subtotal rows.
	 */
	public List<Map> addInitToResult(String flag,Map<String,List<Map>> result1,List<Map> result,String[] initType){
		List result2=new ArrayList();
		// The four keys line up by index with the four opening values read out below, so index 0
		// is the ending quantity, 1 the ending amount, 2 the provisional ending quantity and 3 the
		// provisional ending amount.
		String[] noStartEnd={"iEndQTY","iEndAMT","iStkEndQTY","iStkEndAMT"};
		BigDecimal[] noStartEnd_arr=new BigDecimal[noStartEnd.length];
		for(int j=0;j<noStartEnd.length;j++){
			noStartEnd_arr[j]=new BigDecimal(0).setScale(6, RoundingMode.HALF_UP);
		}
		if(!CollectionUtil.isBlankMap(result1)){
			List initList=(List)result1.get(flag);//供应商和物料的期初
			if(!StUtil.isNaN(initList)){
				for(Map s:(List<Map>)initList){
					/**
					 * 先求出所有的史期结余的数据的合计
					 */
					for(int j=0;j<noStartEnd.length;j++){
						if(s.get(noStartEnd[j])!=null){
							noStartEnd_arr[j]=noStartEnd_arr[j].add(new BigDecimal(s.get(noStartEnd[j]).toString()));
						}
					}
				}
				// Total rows are placed unchanged ahead of the computed rows.
				result2.addAll(initList);//期初放到结果集的前边
			}
		}
		/**
		 * 求期初的数据
		 */
		BigDecimal iEndQty=noStartEnd_arr[0];
		BigDecimal iEndAmt=noStartEnd_arr[1];
		BigDecimal iStkEndQty=noStartEnd_arr[2];
		BigDecimal iStkEndAmt=noStartEnd_arr[3];
		
		Map ls=null;
		if(!StUtil.isNaN(result)){
			/**
			 * 循环所有数据，依次用上一行的期末加上本行的结余求出期末
			 */
			int i=0;
			// Each row adds in-quantity minus settled quantity to the running balance: from an
			// opening of 10, a row with 5 in and 2 settled ends at 13, and a following row with 4
			// settled ends at 9. Price is amount divided by quantity, or null when quantity is
			// zero.
			for(Map x:result){
				BigDecimal iInUnitQTY=new BigDecimal(x.get("iInUnitQTY")==null?"0":x.get("iInUnitQTY").toString());//入库
				BigDecimal iInAMT=new BigDecimal(x.get("iInAMT")==null?"0":x.get("iInAMT").toString());
				BigDecimal iSettleQTY=new BigDecimal(x.get("iSettleQTY")==null?"0":x.get("iSettleQTY").toString());//结算
				BigDecimal iSettleAMT=new BigDecimal(x.get("iSettleAMT")==null?"0":x.get("iSettleAMT").toString());
				BigDecimal iLinkQTY=BigDecimal.ZERO;
				BigDecimal iLinkAMT=BigDecimal.ZERO;
				BigDecimal iStkInUnitQTY=new BigDecimal(x.get("iStkInUnitQTY")==null?"0":x.get("iStkInUnitQTY").toString());//暂估入库
				BigDecimal iStkInAMT=new BigDecimal(x.get("iStkInAMT")==null?"0":x.get("iStkInAMT").toString());
				BigDecimal iStkSettleQTY=new BigDecimal(x.get("iStkSettleQTY")==null?"0":x.get("iStkSettleQTY").toString());//暂估结算
				BigDecimal iStkSettleAMT=new BigDecimal(x.get("iStkSettleAMT")==null?"0":x.get("iStkSettleAMT").toString());
				BigDecimal iStkLinkQTY=BigDecimal.ZERO;
				BigDecimal iStkLinkAMT=BigDecimal.ZERO;
				
				iLinkQTY=ApUtil.bigSub(iInUnitQTY, iSettleQTY);
				iLinkAMT=ApUtil.bigSub(iInAMT, iSettleAMT);
				iStkLinkQTY=ApUtil.bigSub(iStkInUnitQTY, iStkSettleQTY);
				iStkLinkAMT=ApUtil.bigSub(iStkInAMT, iStkSettleAMT);
				// The first row always adds its own movement to the opening sums, whatever its
				// marker or period label.
				if(i==0){
					iEndQty=ApUtil.bigPlug(iEndQty, iLinkQTY);
					iEndAmt=ApUtil.bigPlug(iEndAmt, iLinkAMT);
					x.put("iEndQTY", iEndQty);
					x.put("iEndAMT", iEndAmt);
					x.put("iEndPrice", iEndQty.compareTo(BigDecimal.ZERO)==0?null:ApUtil.bigDiv(iEndAmt, iEndQty));//期末量为0时单价为空
					
					iStkEndQty=ApUtil.bigPlug(iStkEndQty, iStkLinkQTY);
					iStkEndAmt=ApUtil.bigPlug(iStkEndAmt, iStkLinkAMT);
					x.put("iStkEndQTY", iStkEndQty);
					x.put("iStkEndAMT", iStkEndAmt);
					x.put("iStkEndPrice",iStkEndQty.compareTo(BigDecimal.ZERO)==0?null:ApUtil.bigDiv(iStkEndAmt, iStkEndQty));
					result2.add(x);
					ls=x;
					i++;
					continue;	
				}
				
				String num2=x.get("period")==null?"":x.get("period").toString();
				
				String str=x.get("iYear")==null?"":x.get("iYear").toString();
				//取上一行的期末
				iEndQty=new BigDecimal(ls.get("iEndQTY")==null?"0":ls.get("iEndQTY").toString());
				iEndAmt=new BigDecimal(ls.get("iEndAMT")==null?"0":ls.get("iEndAMT").toString());
				BigDecimal iEndPrice=new BigDecimal(ls.get("iEndPrice")==null?"0":ls.get("iEndPrice").toString());
				iStkEndQty=new BigDecimal(ls.get("iStkEndQTY")==null?"0":ls.get("iStkEndQTY").toString());
				iStkEndAmt=new BigDecimal(ls.get("iStkEndAMT")==null?"0":ls.get("iStkEndAMT").toString());
				BigDecimal iStkEndPrice=new BigDecimal(ls.get("iStkEndPrice")==null?"0":ls.get("iStkEndPrice").toString());
				// With a marker, rows carrying the marker value copy the previous balance and
				// precision without adding their own movement; all other rows accumulate.
				if(!StUtil.isNaN(initType)){
					String iscf=CollectionUtil.getStringFromMap(x, initType[0]);
					if(StringUtil.isNotBlank(iscf)&&initType[1].equals(iscf)){//小计行沿用上一行的期末
						x.put("iEndQTY",iEndQty);
						x.put("iEndAMT",iEndAmt);
						x.put("iEndPrice",iEndPrice);
						x.put("iStkEndQTY",iStkEndQty);
						x.put("iStkEndAMT",iStkEndAmt);
						x.put("iStkEndPrice",iStkEndPrice);
						x.put("iPrecision",ls.get("iPrecision"));
					}else{
						iEndQty=ApUtil.bigPlug(iEndQty, iLinkQTY);
						iEndAmt=ApUtil.bigPlug(iEndAmt, iLinkAMT);
						x.put("iEndQTY", iEndQty);
						x.put("iEndAMT", iEndAmt);
						x.put("iEndPrice", iEndQty.compareTo(BigDecimal.ZERO)==0?null:ApUtil.bigDiv(iEndAmt, iEndQty));
						
						iStkEndQty=ApUtil.bigPlug(iStkEndQty, iStkLinkQTY);
						iStkEndAmt=ApUtil.bigPlug(iStkEndAmt, iStkLinkAMT);
						x.put("iStkEndQTY", iStkEndQty);
						x.put("iStkEndAMT", iStkEndAmt);
						x.put("iStkEndPrice",iStkEndQty.compareTo(BigDecimal.ZERO)==0?null:ApUtil.bigDiv(iStkEndAmt, iStkEndQty));
					}
				}else{
					// Without a marker, rows whose period contains "合计" or whose year reads "本年累计"
					// are treated as summary rows and carry the previous balance, so their amounts
					// are not counted twice.
					if(num2.indexOf("合计")==-1&&!str.equals("本年累计")){
						iEndQty=ApUtil.bigPlug(iEndQty, iLinkQTY);
						iEndAmt=ApUtil.bigPlug(iEndAmt, iLinkAMT);
						x.put("iEndQTY", iEndQty);
						x.put("iEndAMT", iEndAmt);
						x.put("iEndPrice", iEndQty.compareTo(BigDecimal.ZERO)==0?null:ApUtil.bigDiv(iEndAmt, iEndQty));
						
						iStkEndQty=ApUtil.bigPlug(iStkEndQty, iStkLinkQTY);
						iStkEndAmt=ApUtil.bigPlug(iStkEndAmt, iStkLinkAMT);
						x.put("iStkEndQTY", iStkEndQty);
						x.put("iStkEndAMT", iStkEndAmt);
						x.put("iStkEndPrice",iStkEndQty.compareTo(BigDecimal.ZERO)==0?null:ApUtil.bigDiv(iStkEndAmt, iStkEndQty));
					}else{
						x.put("iEndQTY",iEndQty);
						x.put("iEndAMT",iEndAmt);
						x.put("iEndPrice",iEndPrice);
						x.put("iStkEndQTY",iStkEndQty);
						x.put("iStkEndAMT",iStkEndAmt);
						x.put("iStkEndPrice",iStkEndPrice);
						x.put("iPrecision",ls.get("iPrecision"));
					}
				}
			
				
				result2.add(x);
				// The current row becomes the previous row even when it only carried the balance,
				// so the next row continues from the same values.
				ls=x;
				i++;
			}
		}
		return result2;
	}
	
	private void insertDataToTable(AbstractForm form, DataMsgBus sc){
		List q=this.getResult(form,sc);
		// The built rows are inserted in one batch into the temporary table named by the tableName
		// setting.
		StUtil.batchInsertTempTable(form, sc, q, getDbService(), tableName);
	}
	
	
	private void showMatInfo(AbstractForm form, DataMsgBus sc){
		String iMatGUID = sc.getString("cMatGUID");
		String iCustGUID = sc.getString("cSupGUID");
		// The material widget shows "[code]name"; unit and spec widgets are set only when the
		// material row is found.
		if(StringUtil.isNotBlank(iMatGUID)){
			//显示计量单位
			Map mapMat = getDbService().getOneRecorder("select unit.cName as cMUnitName,CM_Material.cMatName,CM_Material.cSpec,CM_Material.cMatCode from CM_Material inner join CM_Unit unit on CM_Material.cUnitGUID=unit.cGUID where CM_Material.cGUID=?", new Object[] {iMatGUID });
			if (mapMat!=null&&!mapMat.isEmpty()) {
				form.updateWidgetValue("cMUnitName", mapMat.get("cMUnitName") == null ? "" : mapMat.get("cMUnitName").toString());
				String cMatName=CollectionUtil.getStringFromMap(mapMat, "cMatName");
				String cMatCode=CollectionUtil.getStringFromMap(mapMat,"cMatCode");
				form.updateWidgetValue("cMatCode","["+cMatCode+"]"+cMatName);
				//显示型号
				form.updateWidgetValue("cSpec", CollectionUtil.getStringFromMap(mapMat,"cSpec"));
			}
		}
		if(StringUtil.isNotBlank(iCustGUID)){
			
			Map customerMap=StUtil.getMap(getDbService(), "CM_Supplier", new String[]{"cName","cCode"}, new String[]{"cGUID"}, new Object[]{iCustGUID});
			if(!CollectionUtil.isBlankMap(customerMap)){
				String cName=CollectionUtil.getStringFromMap(customerMap, "cName");
				String cCode=CollectionUtil.getStringFromMap(customerMap, "cCode");
				form.updateWidgetValue("cCustCode", "["+cCode+"]"+cName);
			}
		}
		
		// The first ten characters of the string form of the "SC" initial period begin date become
		// the default lower date.
		String begin = ((Date)ApUtil.getInitPeriodDate("SC").get("begin")).toString().substring(0,10);
		String dd = sc.getString("dDateLower");
		// A missing or empty dDateLower in the request falls back to that default; the upper date
		// is echoed back as given.
		if(dd == null || "".equals(dd)){
			form.updateWidgetValue("dDateLower", begin);
		}else{
			form.updateWidgetValue("dDateLower", dd);
		}
		form.updateWidgetValue("dDateUpper", sc.getString("dDateUpper"));
	}
	
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus sc) {
		// When the request carries pt_control_currentpage, the temp table and header are left as
		// they are; otherwise the table is filled before the header widgets are updated.
		if (sc.getControlInfo("pt_control_currentpage") != null) {
			return;
		} else {
			this.insertDataToTable(form, sc);
			this.showMatInfo(form, sc);
		}
		
	}
}
