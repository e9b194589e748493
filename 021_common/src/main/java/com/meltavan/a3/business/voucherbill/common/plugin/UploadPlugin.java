/*
 * Imports opening receivable (AR) or payable (AP) bills from an uploaded Excel sheet into
 * AP_APVoucher. doSubmitAction picks the mode settings from the bus value cSubSysCode and checks
 * the uploaded file name. readExcel turns the sheet into one map per row, and saveToDB validates
 * the rows through filterData and validate, resolves names or codes to GUIDs and inserts each
 * surviving row. sendTipMessage then reports success or the per-row errors. The mode fields and
 * importErrorMap are instance state written in that order during one submit and read by the later
 * steps.
 */
package com.meltavan.a3.business.voucherbill.common.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import common.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
 * 期初应收、应付单 导入服务
 * 
 */
@SuppressWarnings("unchecked")
public class UploadPlugin extends SqlPlugin implements SubmitListener {

	private static Logger log = Logger.getLogger(UploadPlugin.class);
	/**
	 * These defaults match the AR branch of doSubmitAction; a cSubSysCode other than AR or AP
	 * leaves whatever values the previous call on this instance set.
	 */
	private String fileName = "期初应收单导入模板.xls";
	private String cVouTypeGUID = "U3A0000000000000A4";
	private String cFlag = "AR";
	private String customerSupplierTable = "cm_customer";
	private String billObjectName = "客户";
	/**
	 * Template columns after the skipped first sheet column; readExcel stores cell j under cols[j
	 * - 1], and a row with fewer cells simply has no key for the missing columns.
	 */
	private final String[] cols = { "cSupGUID", "cAcctAPGUID", "cAcctGUID",
			"cDeptGUID", "cEmpGUID", "iPayableAMT", "dAtTermDate", "cOrgCode",
			"iAffix", "cSummary" };
	/**
	 * Keys are 1-based positions among the non-blank data rows, not sheet row numbers: with data
	 * on sheet rows 2 and 4 and row 3 blank, sheet row 4 is entry 2. Null or empty means no row
	 * failed.
	 */
	private Map<Integer, String> importErrorMap;

	public UploadPlugin() {
	}

	/**
	 * Ignores both arguments.
	 */
	public void setValue(String key, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		File excelFile = null;
		String subSysCodeStr = bus.getString("cSubSysCode");
		if ("AR".equals(subSysCodeStr)) {
			this.fileName = "期初应收单导入模板.xls";
			// 应收单的交易代码与应付单的不同
			this.cVouTypeGUID = "U3A0000000000000A4";
			this.cFlag = "AR";
			this.customerSupplierTable = "cm_customer";
			this.billObjectName = "客户";
		} else if ("AP".equals(subSysCodeStr)) {
			this.fileName = "期初应付单导入模板.xls";
			this.cVouTypeGUID = "U3A0000000000000A3";
			this.cFlag = "AP";
			this.customerSupplierTable = "cm_supplier";
			this.billObjectName = "供应商";
		}
		// Map keys are distinct and each must equal fileName, so only a single-entry map gets past
		// the loop; any other key raises CodeException naming the expected template.
		Map map = (Map) bus.getValue("import");
		if (map == null || map.isEmpty()) {
			form.sendMessage("请先上传文件，然后再导入");
			return;
		}
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			if (!key.equals(fileName)) {
				throw new CodeException("business_a3scm_voucherbill.wrongExcel",
						new String[] { fileName });
			}
			excelFile = (File) map.get(key);
		}
		// Reached when the matching entry's value is null; nothing is read or reported.
		if (excelFile == null) {
			return;
		}
		List<Map<String, Object>> data = readExcel(excelFile);
		saveToDB(data);
		sendTipMessage(form);
	}

	/**
	 * Reads sheet 0 only. Row 0 is the header and column 0 is skipped, so cell j maps to cols[j -
	 * 1]. Any exception is logged and rethrown.
	 */
	private List<Map<String, Object>> readExcel(File file) {

		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try {
			Workbook workbook = Workbook.getWorkbook(file);
			Sheet sheet = workbook.getSheet(0);
			int total = sheet.getRows();
			// Starting at 1 skips the header row.
			for (int i = 1; i < total; i++) {// 从第2行开始带第total判断所有行
				if (isBlank(sheet, i))
					continue;
				Cell[] cells = sheet.getRow(i);
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				for (int j = 1; j < cells.length; j++) {
					Cell cell = cells[j];
					String colName = cols[j - 1];
					// Label and number cells are stored as their text, so iPayableAMT and iAffix
					// arrive as Strings, which validate and saveToDB cast and parse.
					if (cell.getType() == CellType.LABEL) {
						data.put(colName, ((LabelCell) cell).getContents());
					} else if (cell.getType() == CellType.NUMBER) {
						data.put(colName, ((NumberCell) cell).getContents());
					} else if (cell.getType() == CellType.DATE) {
						// The cell value (GMT in jxl) is taken as that day's date, whatever its displayed format.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						data.put(colName, DateUtil.str2Date(dateFormat.format(((DateCell) cell).getDate())));
					} else {
						// Blank, boolean and other cell types also fall back to their displayed
						// text.
						data.put(colName, cell.getContents());
					}
				}
				if (data != null)
					result.add(data);
			}
		} catch (Exception e) {
			log.info("读取excel失败！");
			e.printStackTrace();
			// The wrapped rethrow aborts the submit before saveToDB, so a failed read inserts
			// nothing.
			throw new RuntimeException("读取excel失败！", e);
		}
		return result;
	}

	/**
	 * Validates every row, records its message under its 1-based position, then removes the
	 * failing rows. Removal runs in reverse so earlier removals don't shift later indexes:
	 * failures at 2 and 5 give ["5","2"], removing list index 4 and then 1.
	 */
	private void filterData(List<Map<String, Object>> data) {
		importErrorMap = new LinkedHashMap<Integer, String>();
		List<String> deletData = new ArrayList<String>();
		int i = 1;
		for (Map<String, Object> dt : data) {
			String message = validate(dt);
			if (!"".equals(message)) {
				importErrorMap.put(i, message);
				deletData.add(i + "");
			}
			i++;
		}
		Collections.reverse(deletData);
		for (String d : deletData) {
			data.remove(Integer.parseInt(d) - 1);
		}
	}

	private void saveToDB(List<Map<String, Object>> data) {
		// Cleared first so an empty import leaves the map null and sendTipMessage reports success.
		importErrorMap = null;
		if (data == null || data.isEmpty()) {
			return;
		}
		filterData(data);

		for (Map<String, Object> dt : data) {
			dt.put("cGUID", SimpleKey.getInstance().genKey());

			// cFlag only ever holds AR or AP from doSubmitAction, so the default prefix already
			// covers AR.
			String prefix = "YS";
			if ("AR".equals(cFlag)) {
				prefix = "YS";
			} else if ("AP".equals(cFlag)) {
				prefix = "YF";
			}
			String code = BusinessKey.initAsStaticAndDatePrefixKey(prefix,
					"yyyyMM", 5).genKey(null);
			dt.put("cVouCode", code);
			Date dVouDate = null;
			// The bill date is the day before the start of the initial period for "SC"; when that
			// period has no begin date, dVouDate stays null.
			Date acctBegin = (Date) ApUtil.getInitPeriodDate("SC").get("begin");
			if (acctBegin != null) {
				dVouDate = DateUtil.preDay(acctBegin);
			}
			dt.put("dVouDate", dVouDate);
			dt.put("cVouTypeGUID", cVouTypeGUID);
			String nameOrCode;
			// validate has already required this value to be non-empty and to match a name or code
			// in the customer or supplier table.
			nameOrCode = dt.get("cSupGUID").toString();
			dt.put(
					"cSupGUID",
					getDbService().getStringResult(
							"select t.cguid from " + customerSupplierTable
									+ " t where t.cName=? or t.cCode=?",
							new Object[] { nameOrCode, nameOrCode }));

			// The sheet may hold either the name or the code; the stored text is replaced by the
			// matching GUID before insert.
			nameOrCode = dt.get("cAcctAPGUID").toString();
			dt.put(
					"cAcctAPGUID",
					getDbService()
							.getStringResult(
									"select t.cguid from GL_Account t where t.cName=? or t.cCode=?",
									new Object[] { nameOrCode, nameOrCode }));

			nameOrCode = dt.get("cAcctGUID").toString();
			dt.put(
					"cAcctGUID",
					getDbService()
							.getStringResult(
									"select t.cguid from GL_Account t where t.cName=? or t.cCode=?",
									new Object[] { nameOrCode, nameOrCode }));

			nameOrCode = dt.get("cDeptGUID").toString();
			dt.put(
					"cDeptGUID",
					getDbService()
							.getStringResult(
									"select t.cguid from CM_department t where t.cName=? or t.cCode=?",
									new Object[] { nameOrCode, nameOrCode }));

			nameOrCode = dt.get("cEmpGUID").toString();
			dt.put(
					"cEmpGUID",
					getDbService()
							.getStringResult(
									"select t.cguid from CM_Employee t where t.cName=? or t.cCode=?",
									new Object[] { nameOrCode, nameOrCode }));

			// Imported bills are written already audited, with the current user as both creator
			// and auditor and today as the audit date.
			dt.put("cCreatorGUID", SecurityService.getId());
			dt.put("cAuditGUID", SecurityService.getId());
			dt.put("dAuditDate", DateUtil.today());
			dt.put("iAuditStatus", 1);
			// The amount is still the sheet text, which validate proved parses and is non-zero;
			// "-150.5" gives iRedFlag 1, "150.5" gives 0.
			double amount = Double.valueOf((String) dt.get("iPayableAMT"));
			dt.put("iRedFlag", amount < 0 ? 1 : 0);
			// 导入的数据都是期初的
			dt.put("iInitFlag", 1);
			dt.put("cFlag", cFlag);
			dt.put("cTimeStamp", SimpleKey.getInstance().genKey());

			// The column list order must match the value order built by getInsertDate.
			getDbService()
					.insertRow(
							"AP_APVoucher",
							"cGUID,cVouCode,dVouDate,cVouTypeGUID,cSupGUID,cAcctAPGUID,cAcctGUID,cDeptGUID,cEmpGUID,iPayableAMT,dAtTermDate,cOrgCode,iRedFlag,cCreatorGUID,cAuditGUID,dAuditDate,iAuditStatus,iAffix,cSummary,iInitFlag,cFlag,cTimeStamp",
							getInsertDate(dt));
		}
	}

	/**
	 * Builds the 22 insert values in exactly the order of the column list in saveToDB; adding a
	 * column means changing both lists and the array size.
	 */
	private Object[] getInsertDate(Map<String, Object> dt) {
		int i = 0;
		Object[] result = new Object[22];
		result[i++] = dt.get("cGUID");
		result[i++] = dt.get("cVouCode");
		result[i++] = dt.get("dVouDate");
		result[i++] = dt.get("cVouTypeGUID");
		result[i++] = dt.get("cSupGUID");
		result[i++] = dt.get("cAcctAPGUID");
		result[i++] = dt.get("cAcctGUID");
		result[i++] = dt.get("cDeptGUID");
		result[i++] = dt.get("cEmpGUID");
		result[i++] = dt.get("iPayableAMT");
		result[i++] = dt.get("dAtTermDate");
		result[i++] = dt.get("cOrgCode");
		result[i++] = dt.get("iRedFlag");
		result[i++] = dt.get("cCreatorGUID");
		result[i++] = dt.get("cAuditGUID");
		result[i++] = dt.get("dAuditDate");
		result[i++] = dt.get("iAuditStatus");
		result[i++] = dt.get("iAffix");
		result[i++] = dt.get("cSummary");
		result[i++] = dt.get("iInitFlag");
		result[i++] = dt.get("cFlag");
		result[i++] = dt.get("cTimeStamp");
		return result;
	}

	/**
	 * Returns the first failing check's message, or "" when the row passes. Checks run in order:
	 * required customer or supplier, required and numeric non-zero amount within range, then the
	 * optional date, original number and attachment count, then database lookups. Blank optional
	 * fields are skipped.
	 */
	private String validate(Map dt) {
		Object object = dt.get("cSupGUID");
		if (object == null || "".equals(object.toString())) {
			log.info("客户或者供应商不能为空，必需录入。");
			return this.billObjectName + "不能为空，必需录入。";
		}
		object = dt.get("iPayableAMT");
		if (object == null || "".equals(object.toString().trim())) {
			log.info("应收应付金额不能为空，必需录入。");
			return "应收应付金额不能为空，必需录入。";
		}
		try {
			// A Date value from a date cell fails the String cast, which is also caught and
			// reported as non-numeric.
			Double.valueOf((String) dt.get("iPayableAMT"));
		} catch (Exception e) {
			return "录入的金额不是数值类型!";
		}
		double amount = Double.valueOf((String) dt.get("iPayableAMT"));
		if (amount == 0) {
			return "录入的金额不能为0。";
		}
		// The bounds are inclusive: 1e10 passes, 10000000000.01 fails.
		if (amount > 1e10 || amount < -1e10) {
			return "录入的金额数目绝对值不能大于一百亿!";
		}
		Object dAtTermDate = dt.get("dAtTermDate");
		// Date cells are already Date objects and skip parsing; text must follow yyyy-MM-dd, and
		// non-lenient parsing rejects values such as month 13 or day 32.
		if (!(dAtTermDate == null || dAtTermDate instanceof Date
				|| "".equals(dAtTermDate.toString().trim()))) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.setLenient(false);
			try {
				sdf.parse(dAtTermDate.toString());
			} catch (Exception e) {
				return "录入的日期格式不正确或日期非有效日期！";
			}
		}
		Object cOrgCode = dt.get("cOrgCode");
		// 原始单据号，验证其格式，格式没有或者为字母或数字及组合，不超过18位
		if (!(cOrgCode == null || "".equals(cOrgCode.toString().trim()))) {
			// \w also admits underscore, so "AB_123" passes and "AB-1" fails; blank values never
			// reach this check.
			if (!cOrgCode.toString().matches("^\\w{0,18}$")) {
				return "原始单据号必须是数字和字母的组合,且最长为18位！";
			}
		}
		Object iAffix = dt.get("iAffix");
		// 验证 附件张数 必须是数字
		if (!(iAffix == null || "".equals(iAffix.toString().trim()))) {
			try {
				Integer.valueOf((String) dt.get("iAffix"));
			} catch (Exception e) {
				return "录入的附件张数不是数值类型!";
			}
			// Range is inclusive: 0 and 10000 pass, 10001 fails.
			int i = Integer.valueOf((String) dt.get("iAffix"));
			if (i < 0 || i > 10000) {
				return "录入的附件张数不能小于0或者超过10000!";
			}
		}
		Object cSupGUID = dt.get("cSupGUID");
		// Same lookup saveToDB repeats; a null result means no row matched either by name or by
		// code.
		String stringResult = getDbService().getStringResult(
				"select t.cguid from " + this.customerSupplierTable
						+ " t where t.cName=? or t.cCode=?",
				new Object[] { cSupGUID, cSupGUID });
		if (stringResult == null) {
			log.info("输入的客户或供应商不存在！");
			return "输入的" + this.billObjectName + "不存在！";
		}
		// 验证 cAcctAPGUID,cAcctGUID,cDeptGUID,cEmpGUID 是否存在
		Object cAcctAPGUID = dt.get("cAcctAPGUID");
		// The four optional references are checked only when filled in, so a blank account,
		// department or employee passes validation.
		if (cAcctAPGUID != null && !"".equals(cAcctAPGUID.toString().trim())) {
			String stringResult1 = getDbService().getStringResult(
					"select t.cguid from GL_Account t where t.cName=? or t.cCode=?",
					new Object[] { cAcctAPGUID, cAcctAPGUID });
			if (stringResult1 == null || "".equals(stringResult1)) {
				log.info("应收科目设置不正确！");
				return "应收科目设置不正确！";
			}
		}
		Object cAcctGUID = dt.get("cAcctGUID");
		if (cAcctGUID != null && !"".equals(cAcctGUID.toString().trim())) {
			String stringResult2 = getDbService().getStringResult(
					"select t.cguid from GL_Account t where t.cName=? or t.cCode=?",
					new Object[] { cAcctGUID, cAcctGUID });
			if (stringResult2 == null || "".equals(stringResult2)) {
				log.info("对方科目设置不正确！");
				return "对方科目设置不正确！";
			}
		}
		Object cDeptGUID = dt.get("cDeptGUID");
		if (cDeptGUID != null && !"".equals(cDeptGUID.toString().trim())) {
			String stringResult3 = getDbService().getStringResult(
					"select t.cguid from CM_department t where t.cName=? or t.cCode=?",
					new Object[] { cDeptGUID, cDeptGUID });
			if (stringResult3 == null || "".equals(stringResult3)) {
				log.info("录入的部门不正确！");
				return "录入的部门不正确！";
			}
		}
		Object cEmpGUID = dt.get("cEmpGUID");
		if (cEmpGUID != null && !"".equals(cEmpGUID.toString().trim())) {
			String stringResult4 = getDbService().getStringResult(
					"select t.cguid from CM_Employee t where t.cName=? or t.cCode=?",
					new Object[] { cEmpGUID, cEmpGUID });
			if (stringResult4 == null || "".equals(stringResult4)) {
				log.info("录入的职员不正确！");
				return "录入的职员不正确！";
			}
		}
		return "";
	}

	/**
	 * True when every cell's text is empty, including a row with no cells at all.
	 */
	public boolean isBlank(Sheet sheet, int row) {
		boolean flag = true;
		Cell[] cell = sheet.getRow(row);
		for (Cell c : cell) {
			if (!c.getContents().equals("")) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	private String getErrorTips() {
		StringBuffer sb = new StringBuffer(500);
		for (int rom : importErrorMap.keySet()) {
			// Appends a literal backslash-n because the text is embedded in a JavaScript string
			// literal, where it becomes a line break.
			sb.append("第" + rom + "条数据: ").append(importErrorMap.get(rom))
					.append("\\n");
		}
		return sb.toString();
	}

	/**
	 * On success the script alerts and closes modal '1'; otherwise it stores the error text under
	 * errorMessage and offers to open the error list form.
	 */
	private void sendTipMessage(AbstractForm form) {
		JsCommand command = new JsCommand();
		if (importErrorMap == null || importErrorMap.size() == 0) {
			command.addCommandSentence("alert('导入成功！'); PT.closeModal('1');");
		} else {
			command.addCommandSentence("PT.putBusValue('errorMessage','"
					+ getErrorTips() + "');");
			command.addCommandSentence("if(confirm('部分数据导入失败，是否查看详情？'))");
			command.addCommandSentence("PT.showModalForm ('business_a3scm_ftc_va_errors');");
		}
		form.sendCommand(command);
	}
}
