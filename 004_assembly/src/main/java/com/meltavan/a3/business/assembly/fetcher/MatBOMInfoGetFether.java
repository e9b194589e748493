/*
 * Expands a material's bill of materials into grid rows when the form is submitted. doSubmitAction
 * reads the material, quantity, leaf option and row from the bus. getInfo loads the BOM header and
 * gets the component list from MaterialRequisitionPlugin, then gives each component query data, a
 * price and a permitted store before adding it with precision and flag scripts. The finished
 * GridCommand goes back to the form.
 */
package com.meltavan.a3.business.assembly.fetcher;

import com.meltavan.a3.business.assembly.plugin.AssemblyPriceWayPlugin;
import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.a6.manufacture.ma.matreq.plugin.MaterialRequisitionPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 获得BOM中的物料信息
 *
 */
public class MatBOMInfoGetFether extends SqlPlugin implements SubmitListener {
	private String sqlid;
	private String gridid;
	
	/**
	 * Set from configuration and possibly replaced on each submit; it stays on the instance, so a
	 * submit without isLeaf reuses the last value.
	 */
	private boolean isLeaf;

	
	@Override
	public void setValue(String name, String value) {
		if ("sqlid".equalsIgnoreCase(name)) {
			sqlid = value;
		} else if ("gridid".equalsIgnoreCase(name)) {
			gridid = value;
		} else if ("isLeaf".equalsIgnoreCase(name)) {
			isLeaf = "y".equalsIgnoreCase(value);
		}
	}
	
	@Override
	public void doSubmitAction(AbstractForm form, final DataMsgBus bus) {
		String matGuid = bus.getString("cMatGUID");
		BigDecimal qty = MathUtil.toBigDecimal(bus.getValue("iUnitQTY"));
		if (bus.get("isLeaf") != null) {
			isLeaf = "y".equalsIgnoreCase(bus.getString("isLeaf"));
		}
		// A missing rowid means row 1.
		int rowId = bus.get("rowid") == null ? 1 : bus.getInteger("rowid");
		
		GridCommand cmd = getInfo(matGuid, qty, rowId,form,bus.getString("cBillType"));
		form.sendCommand(cmd);
	}
	
	/**
	 * 获接BOM信息。
	 * 
	 * @param matGuid
	 * @param qty
	 * @param rowid
	 * @param form
	 * @param billType
	 * @return GridCommand
	 */
	private GridCommand getInfo(String matGuid, BigDecimal qty, int rowid, AbstractForm form,String billType) {
		DataMsgBus bus = new DataMsgBus();
		List<String> storeRights =  new ArrayList<String>();
		
		MaterialRequisitionPlugin plugin = new MaterialRequisitionPlugin();
		
		// The BOM header is found by material. Its cGUID keys the BOM line lookups, and its store
		// and material drive the row "1" settings after the loop.
		Map bomMap = ApUtil.loadMain("MA_BOM", "CMATGUID", matGuid);
		String cStoreGUID = CollectionUtil.getStringFromMap(bomMap, "CSTOREGUID");
		String bommatGuid = CollectionUtil.getStringFromMap(bomMap, "cMatGUID");
		String billNO = CollectionUtil.getStringFromMap(bomMap, "cGUID");
		
		DbSvr dbSvr = getDbService();
		List<Map> result;
		storeRights =  StUtil.getStoreRights();
		
		// isLeaf selects getMatToLeaf over getMatOrdinary; both receive the material and quantity.
		if(isLeaf){
			result = plugin.getMatToLeaf(matGuid, qty);
		}else{
			result = plugin.getMatOrdinary(matGuid, qty, false);
		}

		/**
		 * 传到页面的脚本语句
		 */
		String otherScript = "";
		GridCommand cmd = new GridCommand(gridid);
		cmd.setOtherScript(otherScript);
		if (result != null && !result.isEmpty()) {
			for (Map ls : result) {
				String matGUID = ls.get("CMATGUID").toString();
				
				// A fresh local bus carries this component's CMATGUID and ISTDQTY into the sqlid
				// query. It is cleared at the end of each pass so no values carry over to the next
				// component.
				bus.send("CMATGUID", ls.get("CMATGUID"));
				bus.send("ISTDQTY", ls.get("ISTDQTY"));
				// Finds the store set on this component's BOM line, matched by header guid and
				// component guid.
				Map one = dbSvr.getOneRecorder("select "
										+ "CM_Storehouse.cName as cStoreName, "
										+ "CM_Storehouse.cGUID as cStoreGUID "
										+ "from "
										+ "MA_BOMLINE left join CM_Storehouse on MA_BOMLINE.CSTOREGUID = CM_Storehouse.cGUID "
										+ "where "
										+ "MA_BOMLINE.CHEADGUID = ? and "
										+ "MA_BOMLINE.CCMATGUID = ?",new Object[]{billNO,matGUID});
				
				Map map = getDbService().queryFirstRow(sqlid, bus);
				if (map != null && !map.isEmpty()) {
					// Query columns overwrite same-named keys from the plugin row.
					ls.putAll(map); 
				}
				// iMUnitPrice is always set, while iUnitPrice is set only for a non-blank price,
				// via ApUtil.bigMulti with iChangeRate.
				String price = new AssemblyPriceWayPlugin(getDbService(), ls.get("CMATGUID").toString(), billType).getPrice();
				ls.put("iMUnitPrice", price);
				if(StringUtil.isNotBlank(price)) {
					ls.put("iUnitPrice", 
							ApUtil.bigMulti(price, CollectionUtil.getBigDecimal(ls, "iChangeRate")).toString());
				}
				
				// The BOM line's store replaces the row's store only if the user has rights to it;
				// otherwise the row keeps what the query gave.
				if(!CollectionUtil.isBlankMap(one)){
					String guid = CollectionUtil.getStringFromMap(one, "cStoreGUID");
					if(isStoreRight(storeRights,guid)){ //这一段很重要，就是录入的仓库是否在仓库权限中
						ls.put("cStoreGUID", guid);
						ls.put("cStoreName", CollectionUtil.getStringFromMap(one, "cStoreName"));
					}
				}
				// 增加行
				cmd.addRow(rowid, ls);
				
				// 读物料精度
				String prc = ls.get("IPRECISION") == null ? "6" : ls.get("IPRECISION").toString();
				// 动态行为
				cmd.setOtherScript("var newId=PT.wid('list').getRowId(" + rowid + ");");//取新行ID
				cmd.setOtherScript("PT.wid('list').setCellAccuracy(newId,'iQTY'," + prc + ");");//设置数量精度
				cmd.setOtherScript("PT.wid('list').setCellAccuracy(newId,'iUnitQTY'," + prc + ");");//设置主数量精度
				cmd.setOtherScript("PT.wid('list').setCellValue(newId,'cAutoFlag','1');");//设置自动标志
				//根据分行中得仓库ID判断仓库是否受控，如果受控，则要取仓库的受控的设置 则按设置脚本设置此字段
				String storeGUID = CollectionUtil.getStringFromMap(ls, "cStoreGUID");//得到此行记录对应的仓库
				// The controlled-stock flag is set only for a store that passes the rights check,
				// whichever source supplied it.
				if(StringUtil.isNotBlank(storeGUID) && isStoreRight(storeRights,storeGUID)){
					Map storeMap = ApUtil.loadMain("CM_Storehouse", "cGUID", storeGUID);
					cmd.setOtherScript("PT.wid('list').setCellValue(newId,'isOrNotCtrlStore','" + CollectionUtil.getStringFromMap(storeMap, "iCtrlStoreQTY") + "');");//设置仓库是否受控
				}
				bus.clear();
			}
			//设置仓库 如果主表设置了仓库,则分录自动取主表仓库字段值
			if(StringUtil.isNotBlank(cStoreGUID)&& isStoreRight(storeRights,cStoreGUID)){
				Map one = ApUtil.loadMain("CM_Storehouse", "cGUID", cStoreGUID);
				cmd.setCellValue("1","cStoreGUID",cStoreGUID);
				cmd.setCellValue("1","cStoreName",CollectionUtil.getStringFromMap(one, "cName"));
				cmd.setCellValue("1","isOrNotCtrlStore",CollectionUtil.getStringFromMap(one, "iCtrlStoreQTY"));
			}
			//设置数量精度
			if(StringUtil.isNotBlank(bommatGuid)){
				Map bommat = ApUtil.loadMain("CM_Material", "cGUID", bommatGuid);
				// 读物料精度
				String prc = (bommat.get("IPRECISION") == null) ? "6" : bommat.get("IPRECISION").toString();
				cmd.setCellAccuracy("1","iQTY",prc);//设置数量精度
				cmd.setCellAccuracy("1","iUnitQTY",prc);//设置主数量精度
			}
			
			
			// 计算合计
			cmd.setOtherScript("var grid=PT.wid('list');grid.getObj().calcHj();");
		} else {
			form.sendMessage("该物品尚未建立BOM,无法进行BOM展开.");
		}
		return cmd;
	}
	/**
	 * @param storeRights
	 * @param guid
	 * @return 是否有此仓库权限,有返回true 无返回false
	 */
	public boolean isStoreRight(List<String> storeRights,String guid){
		// When StUtil.isNaN holds for the rights list, every guid passes, even null. Otherwise the
		// guid must be in the list, so rights [A, B] with guid C gives false.
		if(StUtil.isNaN(storeRights)){//没有仓库权限限制返回true;
			return true;
		}
		if(!StUtil.isNaN(storeRights)){
			if(storeRights.contains(guid)){
				return true;
			}
			return false;
		}
		return false;
	}
}
