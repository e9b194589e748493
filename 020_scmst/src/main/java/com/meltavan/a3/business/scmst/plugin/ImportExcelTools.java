/*
 * Reads the first sheet of an uploaded .xls workbook and turns each valid data row into an
 * opening-stock bill: one header row in ST_StkRecord and one detail row in ST_StkRecordLine.
 * doSubmitAction takes the uploaded file from the submit message, checks its name against the
 * template name, and passes the rows from readExcel to addToDB. addToDB checks each row against
 * material, store, supplier, employee and department data, the batch and shelf-life flags, dates
 * and numbers. Most failed checks record the row's sequence number and move on to the next row,
 * and a count summary is sent to the form at the end.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import common.Logger;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.LabelCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * 读取EXCEL并导入库存期初单
 */

public class ImportExcelTools extends SqlPlugin implements SubmitListener{
	private static Logger log = Logger.getLogger(ImportExcelTools.class);
	private File file;
	
	@Override
	public void setValue(String key, String value) {
		
	}

	/**
	 * The "f1" value is read as a map of file name to file. Any key other than the exact template
	 * name aborts the whole import with st_init.wrongExcel. If the map has several entries, the
	 * file from the last one iterated is used.
	 */
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus messenger) {
		File file = null;
		Map<String, File> fileMap = (Map<String, File>) messenger.getValue("f1");
		if(fileMap == null || fileMap.isEmpty()){ //未选择文件时直接返回
			return;
		}else{
			for(String key: fileMap.keySet()){
				if(!key.equals("期初库存导入模板.xls")){
					throw new CodeException("st_init.wrongExcel");
				}
				file = fileMap.get(key);
			}
			// The map may hold a null file for the template name, which is treated like no upload.
			if(file==null){
				return;
			}
			List<List> list=readExcel(file);
			addToDB(list,form);
		}
	}
	//读取EXCEL内的数据
	public  List<List> readExcel(File file){  
		// Row 0 is treated as the heading row and blank rows are skipped. Every other row becomes
		// a list of strings with one entry per column, up to the sheet's column count, so all rows
		// have the same length.
		List<List> rsList=new ArrayList<List>();  
		try{
			Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
			int rows=sheet.getRows();
			int columns=sheet.getColumns();
			List<String> rslist;
			for(int i=1 ;i<rows ;i++){                  //从第二行开始读串数据
				if(!isBlank(sheet, i)){
					rslist=new ArrayList<String>();
					for(int j=0;j<columns;j++){        //循环读取每个单元格
						Cell cell = sheet.getCell(j, i);
						if(cell.getType() == CellType.LABEL){    //判断单元格的类型，做不同处理
							LabelCell labelCell = (LabelCell) cell;
							String value = labelCell.getContents();
							// add(j) only works while every earlier column added an entry, so
							// every cell type below adds one.
							rslist.add(j,labelCell.getContents());
						}else if(cell.getType() == CellType.NUMBER){
							NumberCell numberCell = (NumberCell) cell;
							// Stores the cell's contents text, not its numeric value, so addToDB
							// parses the number back from this text.
							rslist.add(j,(numberCell.getContents()));
						}else if(cell.getType() == CellType.DATE){
							DateCell dateCell = (DateCell) cell;
							// The cell's date value (GMT in jxl) is written as "yyyy-MM-dd", whatever its display format.
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
							// With the server's zone instead, a midnight-GMT date could print as
							// the previous day in zones west of GMT.
							dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
							String date=dateFormat.format(dateCell.getDate());
							rslist.add(j,(date));
						}else if(cell.getType() == CellType.EMPTY){
							// An empty cell still takes its slot, which keeps later columns at
							// their indexes. addToDB reads null as a missing value.
							rslist.add(j,null);
						}else{
							rslist.add(j,cell.getContents());
						}
					}
					rsList.add(rslist);
				}
			
			}
			log.info("读取excel成功！");
		}catch(Exception e){
			log.info("读取excel失敗！");
			e.printStackTrace();
			// Any read failure, such as a file that is not a valid .xls, aborts the whole import
			// instead of returning a partial list.
			throw new CodeException("st_init.wrongExcel");
		}
       return rsList;  
	} 

	/**
	 * 
	 * 将Excel里的数据导入数据库中.
	 * 
	 * @param list Excel里的数据
	 * @return 导入失败的序号
	 */
	@SuppressWarnings("rawtypes")
	public List addToDB(List<List> list,AbstractForm form) {

		// Row layout read here: index 0 is the sequence number, 1 the store code, 3 the material
		// code, 6 the quantity, 7 the unit price, 8 the amount and 9 the date. When the row has
		// more than 10 entries, 10–14 hold the batch, expiry date, supplier, employee and
		// department, so such a row needs at least 15 entries.
		String cStoreGUID, cMatGUID, cSuppliersGUID, cPersonGUID, cDeptGUID;
		int successCount = 0;
		// A single map is reused for every row. Each row that reaches the inserts has rewritten
		// every key they read, so values left by a skipped row are overwritten first.
		Map<String,Object> insertFlag	 = new HashMap<String,Object>();
		List<String> wrongRow =  new ArrayList<String>();
		//按行读取
		for(List s : list){
			String cMaterialCode = "";
			String cStoreCode = "";
			String cSuppliersCode = null;
			String cDeptCode = null;
			String cPersonCode = null;
			String cBatchCode = null;
			String in_iUnitQty = "";
			String in_iUnitPrice = "";
			String in_iUnitAmt = "";
			String in_cDate = "";
			String overTime = null;
			
			if(s.isEmpty())continue;

				String 	sNumber = 	s.get(0)==null?null:s.get(0).toString().trim();
						cStoreCode = s.get(1)==null?null:s.get(1).toString().trim();
						cMaterialCode =	s.get(3)==null?null:s.get(3).toString().trim();
				
						in_iUnitQty = s.get(6)==null?null:s.get(6).toString().trim();
						in_iUnitPrice = s.get(7)==null?null:s.get(7).toString().trim();
						in_iUnitAmt = s.get(8)==null?null:s.get(8).toString().trim();
						in_cDate =	s.get(9)==null?null:s.get(9).toString().trim();
				
				//超过10列时读取批次、失效日期、供应商、职员、部门
				if (s.size()>10) {
					cBatchCode = s.get(10)==null?null:s.get(10).toString().trim();
					overTime = s.get(11)==null?null:s.get(11).toString().trim();
					cSuppliersCode =	s.get(12)==null?null:s.get(12).toString().trim();
					cPersonCode =	s.get(13)==null?null:s.get(13).toString().trim();
					cDeptCode = s.get(14)==null?null:s.get(14).toString().trim();
				}
				
				//如果有必填项为空，导入失败
				if("".equals(sNumber) || sNumber == null
						|| "".equals(cStoreCode) || cStoreCode == null 
						|| "".equals(cMaterialCode) || cMaterialCode == null 
						|| "".equals(in_iUnitQty) || in_iUnitQty == null 
						|| "".equals(in_cDate) || in_cDate == null
				 ){
					// The sequence number is recorded even when it is itself the missing field, so
					// the failure list can hold null.
					wrongRow.add(sNumber);
					log.info("操作：导入序号为："+sNumber+"的数据失败！");
					continue;
				}
				
				//转换编码为GUID
				//存货信息 
				cMatGUID = getDbService().getStringResult("select m.cguid from cm_material m where m.cCode=?",new Object[]{cMaterialCode});
				
				if("".equals(cMatGUID) || cMatGUID == null){
					wrongRow.add(sNumber);
					log.info("操作：导入序号为："+sNumber+"的数据失败！");
					continue;
				}
				insertFlag.put("cMatGUID", cMatGUID);
				
				
				//仓库信息 
				cStoreGUID = getDbService().getStringResult("select cguid from cm_storehouse s where s.cCode=?", new Object[]{cStoreCode});
				
				if("".equals(cStoreGUID) || cStoreGUID == null){
					wrongRow.add(sNumber);
					log.info("操作：导入序号为："+sNumber+"的数据失败！");
					continue;
				}
				insertFlag.put("cStoreGUID", cStoreGUID);


				//判断供应商信息是否存在
				cSuppliersGUID = null;
				// The supplier is optional, but a supplier code that is given must resolve to a
				// GUID, or the row fails.
				if(cSuppliersCode != null){
					cSuppliersGUID = getDbService().getStringResult("select s.cguid from cm_supplier s where s.cCode=?", new Object[]{cSuppliersCode});
				}
				if(cSuppliersCode != null && cSuppliersGUID == null){
					wrongRow.add(sNumber);
					log.info("操作：导入序号为："+sNumber+"的数据失败！");
					continue;
				}
				insertFlag.put("cSupGUID", cSuppliersGUID);

				//委托存货必须有供应商
				String iEntrust = CollectionUtil.getStringFromMap(ApUtil.loadMain("CM_Material", "cGUID", cMatGUID), "iEntrust");
				// The material row is loaded by its GUID, and its iEntrust value is read as a
				// string.
				if(StringUtil.isNotBlank(iEntrust) && "1".equals(iEntrust) && StringUtil.isBlank(cSuppliersGUID)){
					wrongRow.add(sNumber);
					log.info("操作：导入序号为："+sNumber+"的数据失败！");
					continue;
				}

				//判断职员信息是否存在
				if(cPersonCode != null){
					// Same rule as the supplier: the employee is optional, but a code that is
					// given must exist.
					cPersonGUID = getDbService().getStringResult("select e.cguid from cm_employee e where e.cCode=?", new Object[]{cPersonCode});
					if(cPersonCode != null){
						if(cPersonGUID == null){
							wrongRow.add(sNumber);
							log.info("操作：导入序号为："+sNumber+"的数据失败！");
							continue;
						}
					}
				}else{
					cPersonGUID = null;
				}
				insertFlag.put("cEmpGUID", cPersonGUID);

				
				
				//判断部门信息是否存在
				if(cDeptCode != null){
					// Same rule for the department code.
					cDeptGUID = getDbService().getStringResult("select d.cguid from cm_department d where d.cCode=?", new Object[]{cDeptCode});
					if(cDeptCode != null){
						if(cDeptGUID == null){
							wrongRow.add(sNumber);
							log.info("操作：导入序号为："+sNumber+"的数据失败！");
							continue;
						}
					}
				}else cDeptGUID = null;
				insertFlag.put("cDepGUID", cDeptGUID);
				
				// 判断存货是否启用批次和保质期
				String iBatchFlag = getDbService().getStringResult("select iBatchFlag from CM_Material where cGUID=?",new Object[]{cMatGUID});
				String iGuaranteeFlag = getDbService().getStringResult("select iGuaranteeFlag from CM_Material where cGUID=?",new Object[]{cMatGUID});
				
				// A flag of "1" requires a batch code and a flag of "0" forbids one. For example,
				// flag "0" with batch "B01" fails, and flag "1" with no batch fails. The batch
				// code text itself is stored in the cBatchGUID column.
				if ((iBatchFlag.equals("1")&& (cBatchCode==null||"".equals(cBatchCode))) || (iBatchFlag.equals("0")&& cBatchCode!=null)) {
					System.out.println("".equals(null));
					wrongRow.add(sNumber);
					log.info("操作：导入序号为："+sNumber+"的数据失败！");
					continue;
				}
				else insertFlag.put("cBatchGUID",cBatchCode);
				// The shelf-life flag applies the same rule to the expiry date in column 11.
				if((iGuaranteeFlag.equals("1")&& (overTime==null||"".equals(overTime))) || (iGuaranteeFlag.equals("0")&& overTime!=null)){
					wrongRow.add(sNumber);
					log.info("操作：导入序号为："+sNumber+"的数据失败！");
					continue;
				}
				else{
					if(iGuaranteeFlag.equals("1")){
						// The production date is derived as the expiry date minus the material's
						// guarantee period. For example, with a 30-day period, it falls 30 days
						// before the expiry date.
						int days = getDbService().getNumberResult("select iGuaranteePeriod from CM_Material where cGUID=?",new Object[]{cMatGUID}).intValue();
						Date dEffectiveDate;
						try {
							// An expiry date that str2Date cannot parse fails the row instead of
							// stopping the import.
							dEffectiveDate = DateUtil.str2Date(overTime);
						} catch (IllegalArgumentException e) {
							wrongRow.add(sNumber);
							log.info("操作：导入序号为："+sNumber+"的数据失败！");
							continue;
						}
						java.util.Date dProduction = dateAdd(dEffectiveDate, -1*days);
						// The expiry date is stored as the original text, while the production
						// date is stored as a Date.
						insertFlag.put("dOverDate", overTime);
						insertFlag.put("dProduction",dProduction);
						insertFlag.put("iGuaranteeDays",days);
					}else{
						insertFlag.put("dOverDate", null);
						insertFlag.put("dProduction", null);
						insertFlag.put("iGuaranteeDays",null);
					}
				}
				
				//单据日期不能晚于期初日期的前一天
				java.util.Date initRecordDateBefore=DateUtil.preDay((java.util.Date) ApUtil.getInitPeriodDate("SC").get("begin"));
				Date recordDateOrigindate;
				try {
					recordDateOrigindate = DateUtil.str2Date(in_cDate);
				} catch (IllegalArgumentException e) {
					wrongRow.add(sNumber);
					log.info("操作：导入序号为："+sNumber+"的数据失败！");
					continue;
				}
				// Record dates later than that day are moved back to it, and earlier ones are kept
				// as typed. For example, if the period starts on the 1st of a month, a row dated
				// the 5th is stored as the last day of the previous month.
				if(DateUtil.is1After2(recordDateOrigindate,initRecordDateBefore)){
					insertFlag.put("dDate", initRecordDateBefore);	
				}else{
					insertFlag.put("dDate", in_cDate);
				}
				insertFlag.put("iQTY",in_iUnitQty);
				
				
				// A zero quantity is rejected because the price below is derived by dividing by
				// it. A row whose quantity, amount or price is not a number is rejected first.
				try {
					// The amount takes priority over the price, so the price text is validated
					// only when the amount is empty.
					BigDecimal.valueOf(Double.parseDouble(in_iUnitQty));
					if(in_iUnitAmt!=null&&!"".equals(in_iUnitAmt)){
						BigDecimal.valueOf(Double.parseDouble(in_iUnitAmt));
					}else if(in_iUnitPrice!=null&&!"".equals(in_iUnitPrice)){
						BigDecimal.valueOf(Double.parseDouble(in_iUnitPrice));
					}
				} catch (NumberFormatException e) {
					wrongRow.add(sNumber);
					log.info("操作：导入序号为："+sNumber+"的数据失败！");
					continue;
				}
				if(BigDecimal.valueOf(Double.parseDouble(in_iUnitQty)).compareTo(BigDecimal.ZERO) == 0){
					wrongRow.add(sNumber);
					log.info("操作：导入序号为："+sNumber+"的数据失败！");
					continue;
				}
				//数量，单价，金额小数位数
				int iUnitPriceDecLens = Integer.parseInt(Prefer.get("U3_ST_PricePrecision")); //单价小数位数
				int iAMTDecLens = Integer.parseInt(Prefer.get("U3_ST_AMTPrecision")); // 金额小数位数
				int iBaseNum =  getDbService().getNumberResult("select iPrecision from CM_Material where cGUID=?", new Object[]{cMatGUID}).intValue(); //判断主基本数量小数位数
				// The quantity is rounded half-up to the material's precision, for example 0.004
				// at precision 2 becomes 0.00.
				BigDecimal iUnitQty = BigDecimal.valueOf(Double.parseDouble(in_iUnitQty)).setScale(iBaseNum, RoundingMode.HALF_UP);
				BigDecimal iUnitPrice=null;
				BigDecimal iAMT=null;
				// If neither amount nor price is given, both stay null and are inserted as null.
				if(in_iUnitAmt!=null&&!"".equals(in_iUnitAmt)){
					// This re-checks for zero after rounding, since a nonzero input such as 0.004
					// can round to 0.00 and would break the division.
					if(iUnitQty.signum() == 0){
						wrongRow.add(sNumber);
						log.info("操作：导入序号为："+sNumber+"的数据失败！");
						continue;
					}
					iAMT = BigDecimal.valueOf(Double.parseDouble(in_iUnitAmt)).setScale(iAMTDecLens, RoundingMode.HALF_UP);
					// The unit price is the amount divided by the rounded quantity. For example,
					// amount 10 and quantity 3 with 4 price decimals gives 3.3333.
					iUnitPrice= iAMT.divide(iUnitQty,iUnitPriceDecLens, RoundingMode.HALF_UP);
				}else if(in_iUnitPrice!=null&&!"".equals(in_iUnitPrice)){
					// Here the amount is derived instead. For example, price 2.5 and quantity 3
					// with 2 amount decimals gives 7.50.
					iUnitPrice=BigDecimal.valueOf(Double.parseDouble(in_iUnitPrice)).setScale(iUnitPriceDecLens, RoundingMode.HALF_UP) ;
					iAMT = iUnitPrice.multiply(iUnitQty).setScale(iAMTDecLens, RoundingMode.HALF_UP);
				}
				
				insertFlag.put("iUnitQTY",iUnitQty);
				insertFlag.put("iUnitPrice",iUnitPrice);
				insertFlag.put("iAMT",iAMT);
				// iQTY keeps the unrounded text, and the red-flag test below uses it.
				insertFlag.put("iQTY",in_iUnitQty);

				
				insertFlag.put("cUnitGUID",getDbService().getStringResult("select cUnitGUID from CM_Material where cGUID=?",new Object[]{cMatGUID}));

				try {
					// The bill GUID and the timestamp are two separate generated keys.
					String cGuidBill = SimpleKey.getInstance().genKey();
					
					String cIDTimeStamp = SimpleKey.getInstance().genKey();
				   
					// Each imported row gets its own bill code, so every row produces a separate
					// bill.
					String cBillCode = BusinessKey.initAsStaticAndDatePrefixKey("QCST", "yyyyMM", 5).genKey(null);
					
					String cCreatorGUID = SecurityService.getId();
					
					String cSysType="SC";
					String cBillType="030";
					String cBusType="03001";
					int iAuditStatus=0;
					int iRSFlag=1;
					int iRedFlag=0;
					int iAccountFlag=0;
					int iInitFlag=1;
					//数量为负时为红字
					if(Double.valueOf(insertFlag.get("iQTY").toString())<0){
						iRedFlag=1;
					}
					// The bill is always in the native currency, at a fixed rate of 1.
					String cCurrencyGUID = getDbService().getStringResult("select cGUID from GL_Currency where iNative=?", 
							new Object[]{1});
					int iCurRate=1;
					// Values must stay in the same order as the field names defined below, 19
					// each. The map keys cDepGUID and cSupGUID feed the cDeptGUID and cSupGUID
					// columns.
					Object[] header = { cGuidBill, cBillCode, insertFlag.get("dDate"), insertFlag.get("cSupGUID"), insertFlag.get("cStoreGUID"), 
							insertFlag.get("cDepGUID"), insertFlag.get("cEmpGUID"),cCreatorGUID,iAuditStatus,iRSFlag,iRedFlag,
							cBillType,cBusType,iAccountFlag,cSysType,iInitFlag,cCurrencyGUID, iCurRate,cIDTimeStamp};
					
					Crud stCudHeader = new Crud("ST_StkRecord");
					stCudHeader.define("cGUID;cBillCode;dDate;cSupGUID;cStoreGUID;"+
							"cDeptGUID;cEmpGUID;"+
							"cCreatorGUID;iAuditStatus;iRSFlag;"+
							"iRedFlag;cBillType;cBusType;iAccountflag;cSysType;iInitFlag;cCurGUID;iCurRate;"+
							"cTimeStamp", header);
					
					Eso insEsoHeader = stCudHeader.getInsertEso();
					
					// The header is inserted first because the detail row points to it through
					// cHeadGUID.
					DbSvr.getDbService(null).execute(insEsoHeader);
					
					String cGuidBillLine = SimpleKey.getInstance().genKey();
					
					int iNumber=1;
					Object cUnitGUID = insertFlag.get("cUnitGUID");
					
					// This array pairs with the 15 field names below. Both unit columns get the
					// material's unit with a change rate of 1, and both quantity columns get the
					// rounded quantity.
					Object[] line = { cGuidBillLine,cGuidBill,iNumber,insertFlag.get("cMatGUID"),cUnitGUID,cUnitGUID,
							insertFlag.get("cBatchGUID"),insertFlag.get("iUnitQTY"),insertFlag.get("iUnitQTY"),insertFlag.get("iUnitPrice"),
							insertFlag.get("iAMT"),insertFlag.get("dOverDate"),1,insertFlag.get("dProduction"),insertFlag.get("iGuaranteeDays")};
					
					Crud stCudLine = new Crud("ST_StkRecordLine");
					stCudLine.define("cGUID;cHeadGUID;iNumber;cMatGUID;cUnitGUID;cMUnitGUID;cBatchGUID;"
							+ "iQTY;iUnitQTY;iUnitPrice;iAMT;dOverDate;iChangeRate;"
							+ "dProduction;iGuaranteeDays;", line);
					
					Eso insEsoLine = stCudLine.getInsertEso();
					
					DbSvr.getDbService(null).execute(insEsoLine);
					
				} catch (Exception e) {
					// Any key-generation or insert failure marks the row as failed, and the import
					// continues with the next row.
					wrongRow.add(sNumber);
					e.printStackTrace();
					continue;
				}
				successCount++;
				log.info("操作：新增库存期初单"+sNumber);
			
		}
		//返回提示消息
		form.sendMessage("共导入" + (successCount+wrongRow.size()) + "条记录，成功" + successCount + "条" 
				+ "，失败" + wrongRow.size() + "条");
		// The summary's total is successes plus failures, which covers every row that reached the
		// checks. The returned list holds the failed sequence numbers, which doSubmitAction does
		// not use.
		return wrongRow;
		
	}

	public static java.util.Date dateAdd(java.util.Date date,int days){
		// The shifted date is formatted as yyyy-MM-dd and parsed back, which drops the time of
		// day. A negative day count moves the date backwards.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar ca = Calendar.getInstance();
		ca.setTime(date);
		ca.add(Calendar.DATE, days);
		return DateUtil.str2Date(sf.format(ca.getTime()));
		
	}
	
	//判断导入数据的行是否为空
	public boolean isBlank(Sheet sheet,int rows){
		// A row counts as blank only when every cell's contents is the empty string, so a cell
		// holding a single space makes the row non-blank. A row with no cells counts as blank.
		boolean flag = true;
		Cell[] cells = sheet.getRow(rows);
		for(Cell cell : cells){
			if(!cell.getContents().equals("")){
				flag = false;
				break;
			}
		}
		return flag;
	}

}
