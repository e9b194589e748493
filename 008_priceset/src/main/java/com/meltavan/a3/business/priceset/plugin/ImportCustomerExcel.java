/*
 * Imports customer or customer-class material prices from an uploaded Excel sheet into
 * SA_CustPrice. doSubmitAction checks the uploaded file name against the template expected for the
 * configured flag, and readExcel turns the first sheet into one list of cell strings per row.
 * addDataToDB then resolves codes to GUIDs, validates the price and updates or inserts a row for
 * each line. It ends by reporting totals on the form. The flag must be set through setValue before
 * a submit, because both the name check and the choice of target columns read it.
 */
package com.meltavan.a3.business.priceset.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import common.Logger;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.LabelCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * 描述：导入客户物品价格表
 * 
 */
public class ImportCustomerExcel extends SqlPlugin implements SubmitListener {
	
	private static Logger log = Logger.getLogger(ImportCustomerExcel.class);
	
	private File file;

	private String flag;
	
	public void setValue(String key, String value) {
		if("flag".equalsIgnoreCase(key)) {
			flag = value;
		}
	}
	
	/**
	 * Every uploaded file under "f1" must carry the template name for the current flag, or the
	 * whole submit fails; with several files, only the last one iterated is imported.
	 */
	public void doSubmitAction(AbstractForm from, DataMsgBus bus) {
		File tempFile = null;
		Map map = (Map) bus.getValue("f1");
		if(map == null || map.isEmpty()) {
			return;
		}
		for(String key : (Set<String>) map.keySet()) {
			
			if(flag.equalsIgnoreCase("1")){
				if(!key.equals("客户物品价格表导入模板.xls")) {
					throw new CodeException("sa.price.wrongExcel1", new String[]{});
				}				
			}else{
				if(!key.equals("客户大类物品价格表导入模板.xls")) {
					throw new CodeException("sa.price.wrongExcel2", new String[]{});
				}
			}
						
			tempFile = (File) map.get(key);
		}
		if(tempFile == null) {
			return;
		}
		List<List> excelList = readExcel(tempFile);
		
		// Flag "1" imports per-customer prices; any other value imports per-customer-class prices.
		if(flag.equalsIgnoreCase("1")){
			addDataToDB(excelList, from,true);
		}else{
			addDataToDB(excelList, from,false);
		}
		
	}
	
	/**
	 * Reads columns 0 (row index), 1 (customer or class code), 3 (material code), 5 (price) and 6
	 * (remark). A row fails when a required cell is blank, a code is not found, the price is not
	 * above zero, or the database write throws. Every non-blank row is counted exactly once as a
	 * success or a failure, so the reported total is the sum of the two.
	 */
	private void addDataToDB(List<List> mainList, AbstractForm from,boolean single) {//single=true代表客户
		// One map is reused for all rows; each row overwrites the keys it needs before writing.
		Map map = new HashMap();
		List<String> errorList = new ArrayList<String>();
		// 预处理
		String tName = "";
		String tCode = "";
		String guid = "";
		if(single){
			tName = "cm_customer";
			guid = "cCustGUID";
			tCode = "select * from SA_CustPrice  m where m.cMatGUID=? and m.cCustGUID=?";			
		}else{
			tName = "CM_CustomerClass";
			guid = "cCustClassGUID";
			tCode = "select * from SA_CustPrice  m where m.cMatGUID=? and m.cCustClassGUID=?";
		}
		int okCount = 0;	
		for(List tList : mainList){
		
			String cSalesOrderCode = "";  
			String cBillDate = "";
			String cSONIndocode = "";
			String cMUnitname="";             
			if(tList.isEmpty()){ //为空跳过
				continue;
			}
		   
		    String index = tList.get(0) == null ? null : tList.get(0).toString().trim();
			String cCode = tList.get(1) == null ? null : tList.get(1).toString().trim();
			String cCode1 = tList.get(3) == null ? null : tList.get(3).toString().trim();
			String PriceMat = tList.get(5) == null ? null : tList.get(5).toString().trim();
			String remark = tList.get(6) == null ? null : tList.get(6).toString().trim();
			if(index == null || "".equals(index) ||
					cCode == null || "".equals(cCode) ||
					cCode1 == null || "".equals(cCode1) ||
					PriceMat == null || "".equals(PriceMat)){ // 判断无效记录
				errorList.add(index);
				log.info("操作：导入序号为：" + index + "的数据失败！");
				continue;
			}
			// The code is looked up in cm_customer or CM_CustomerClass according to the mode, and
			// its cguid fills cCustGUID or cCustClassGUID.
			Map mapcCustomerGUID = getDbService().getOneRecorder("select m.cguid from "+ tName +"  m where m.cCode=?", new Object[]{cCode});// 从相应的表中获取基础档案信息
			if(mapcCustomerGUID == null || mapcCustomerGUID.size() == 0){
				errorList.add(index);
				log.info("操作：导入序号为：" + index + "的数据失败！");
				continue;
			} 
			map.put(guid, mapcCustomerGUID.get("cguid"));
			
			String cMat ="select m.cguid,m.cSaUGUID from cm_material  m where m.cCode=?";
			Map mapcMat = getDbService().getOneRecorder(cMat, new Object[]{cCode1});// 从相应的表中获取基础档案信息
			if(mapcMat == null || mapcMat.size() == 0){
				errorList.add(index);
				log.info("操作：导入序号为：" + index + "的数据失败！");
				continue;
			} 	
			map.put("cMatGUID", mapcMat.get("cguid"));
			// The material's sales unit becomes the price's unit; the sheet has no unit column.
			map.put("cUnitGUID", mapcMat.get("cSaUGUID"));
			//价格
			BigDecimal cPriceto=ApUtil.getBigDecimal(PriceMat);
			if (cPriceto.compareTo(new BigDecimal(0)) <= 0) {
				errorList.add(index);
				log.info("操作：导入序号为：" + index + "的数据失败！");
				continue;	
			}
			// The stored price is rounded half-up to the price precision preference. For example,
			// with precision 2, "12.345" is stored as 12.35.
			int count = Integer.parseInt(Prefer.get("U3_ST_PricePrecision"));	// 价格的精度
			map.put("iQuotedPrice", BigDecimal.valueOf(Double.parseDouble(PriceMat)).setScale(count, RoundingMode.HALF_UP));
				
            map.put("cRemark", remark);
            // An existing price for the same material and customer (or class) is updated;
            // otherwise a new row is inserted.
            Map where= getDbService().
            getOneRecorder(tCode ,new Object[]{mapcMat.get("cguid"),mapcCustomerGUID.get("cguid")});						              
             if(where!=null&&!where.isEmpty())
             {//更新
					Crud crud = new Crud("SA_CustPrice");
					// A cGUID left in the shared map by an earlier inserted row is removed, so the
					// update does not try to overwrite this row's key.
					if(map.containsKey("cGUID")) map.remove("cGUID");
					crud.defineValue(map);
					crud.defineCondition("cguid", new Object[] { where.get("cguid") });
					Eso eso = crud.getUpdateEso();
					
					try{
					DbSvr.getDbService(null).execute(eso);							
					}
					catch(Exception e){
					errorList.add(index);
					e.printStackTrace();			
					continue;
					}
					
             }else{//新增
            	 try{
                 // Each insert gets a freshly generated key.
                 map.put("cGUID", SimpleKey.getInstance().genKey());
                 Crud crud = new Crud("SA_CustPrice");
                 crud.defineValue(map);                 								 
                 Eso eso = crud.getInsertEso();
                 DbSvr.getDbService(null).execute(eso);		
            	 }
            	 catch(Exception e){
            		 errorList.add(index);
				        e.printStackTrace();	 
				        continue;
            	 }               			         						
             }  
          okCount += 1;   
		} 
		int importDate = okCount + errorList.size();		
		from.sendMessage("共导入" +importDate +"条记录，成功" + okCount + "条，失败" +  errorList.size() + "条");
	}
	
	/**
	 * 读取excel表里的数据
	 * @param tempFile
	 */
	public List<List> readExcel(File tempFile) {
		List<List> rList = new ArrayList<List>();
		Workbook workbook = null;
		try {
			workbook = Workbook.getWorkbook(tempFile);
			Sheet sheet = workbook.getSheet(0);
			int rowsCount = sheet.getRows(); // 取得工作表的有效行数
			int columnscount = sheet.getColumns();	// 取得工作表的有效列数
			// Row 0 is the template header, so reading starts at row 1.
			for(int i = 1; i < rowsCount; i++) {
				if(isBlank(sheet,i)){   //空行跳过
					continue;
				}
				List tList = new ArrayList();
				// Cells are added in column order, so position j in the list always matches sheet
				// column j; an empty cell becomes null rather than being skipped.
				for(int j = 0; j < columnscount; j++) {
					Cell cell = sheet.getCell(j, i);
					if(cell.getType() == CellType.LABEL) {
						LabelCell lc = (LabelCell) cell; 
						lc.getContents();
						tList.add(j, lc.getContents());
					}
					else if (cell.getType()==CellType.NUMBER){
						tList.add(j, ((NumberCell) cell).getContents());
					} 
					else if (cell.getType()==CellType.DATE){
						DateCell dc=(DateCell)cell;
						// The cell's date value (GMT in jxl) is written as "yyyy-MM-dd", whatever its display format.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						tList.add(j, dateFormat.format(dc.getDate()));
					} 
					else{
						if(cell.getType()==CellType.EMPTY){
							tList.add(j,null);	
						} else {
							tList.add(j, cell.getContents());
						}
					}
													
				}
				rList.add(tList);				
			}
			
			log.info("读取excel成功！");
		} catch (Exception e) {
			log.info("读取excel失敗！");
			e.printStackTrace();
			// A read failure aborts the whole import; no rows are written.
			throw new RuntimeException(e);
		} finally {
			if(workbook != null) {
				workbook.close();
			}
		}
		return rList;
	}
	
	/**
	 * 日期相加
	 * @param dateSource 欲增加天数之前的日期
	 * @param addDays 要增加的天数
	 */
	public static Date dateAdd(Date dateSource, int addDays) {
		// Uses Calendar.add, so month and year roll over. For example, the 30th of a 31-day month
		// plus 3 days lands on the 2nd of the next month. The yyyy-MM-dd text of that day is what
		// DateUtil.str2Date parses.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateSource);
		calendar.add(Calendar.DAY_OF_MONTH, addDays);
		return DateUtil.str2Date(df.format(calendar.getTime()));
	}
	
	/**
	 * A row counts as blank when all of its cells have empty contents, and that includes a row
	 * with no cells.
	 */
	public boolean isBlank(Sheet sheet ,int row ){
		Cell[] cellbe=sheet.getRow(row);
		boolean tag=true;
		String isblank;
		for(Cell cell:cellbe){
			isblank=cell.getContents();
			if(!isblank.equals("")){
				tag =false;
				break;
			}
		}
		return tag;
	}
}
