/*
 * Builds a tax-filing XML for a chosen region from a checked historical report. The submit
 * validates the region and the report status, then loads the cell values keyed by placeholder. It
 * fills a per-region template by replacing each placeholder with a two-decimal number. The result
 * is written to the export folder and returned to the form after Utils.replaceBlank. Both SQL
 * statements must be configured through setValue before a submit.
 */
package com.meltavan.a3.ftc.tax.common;

import com.meltavan.a6.ftc.tr.util.Utils;
import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ZJNssbplugin extends SqlPlugin implements SubmitListener {

	/**
	 * Maps the report-type code sent as cReportName to the prefix of the template and export file
	 * names; for example, ".01" maps to LRB.
	 */
	private static Map<String, String> nameType = new HashMap<String, String>();

	static {
		nameType.put(".00", "ZCFZB");
		nameType.put(".01", "LRB");// 损益表
		nameType.put(".04", "XJLLB");
		nameType.put(".051", "QYBDB");
	}

	private SqlInfo checkInfo;

	private SqlInfo getCellDateInfo;

	public void setValue(String key, String value) {
		if ("checkReportExist".equals(key)) {
			this.checkInfo = this.createSql(value);
		}
		if("getCellSql".equals(key)){
			this.getCellDateInfo = this.createSqlWithId(value);
		}

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String area = bus.getString("area");
		String cReportName = bus.getString("cReportName");//表类型
		if("".equals(area)){
			throw new BusinessException("请选择地区");
		}
		// The region becomes part of file paths, so path separators and ".." are rejected.
		if (area != null && (area.contains("/") || area.contains("\\") || area.contains(".."))) {
			throw new BusinessException("地区参数不合法");
		}
		List<Map<String, Object>> list = this.getDbService().executeQuery(
				checkInfo.getEso(bus));
		if (list == null || list.isEmpty()) {
			throw new BusinessException("历史报表不存在!");
		}
		// Only the first row of the existence query is checked; a bChecked value of "0" means the
		// report is not yet checked.
		if (list.get(0).get("bChecked").equals("0")) {
			throw new BusinessException("历史报表未审核!");
		}
		String rootPath = ProductInfo.getWebRealPath();
		bus.getString("typeBox");
		StringBuffer sb = new StringBuffer();
		Map<String, String> logicCellDate = getCellData(bus);
		// The template is read from nssb\<type>_<area>.XML under the web root; the exported copy
		// below has no underscore, so type LRB and area x give LRBx.xml.
		String XML = Utils.getDoc(rootPath + "nssb\\" + nameType.get(cReportName)
				+ "_" + area + ".XML");
		// 将模板中的单元格占位符替换为两位小数的数值
		Pattern pl = Pattern.compile("_\\d+_\\d+_\\d+_");
		Matcher mat = pl.matcher(XML);
		while (mat.find()) {
			String data = logicCellDate.get(mat.group());
			String _data = "";
			// A missing or blank value, or one BigDecimal cannot parse, becomes 0.00; any other
			// value is rounded half-up, so 12.345 becomes 12.35 and 7 becomes 7.00.
			if (StringUtils.isBlank(data)) {
				_data = "0.00";
			} else {
				try {
					BigDecimal decimal = new BigDecimal(data).setScale(2,
					RoundingMode.HALF_UP);
					_data = decimal.toPlainString();
				} catch (Exception e) {
					_data = "0.00";
				}
			}
			// Copies the template text before the match, then the number; appendTail afterwards
			// adds whatever follows the last placeholder.
			mat.appendReplacement(sb, _data);
		}
		mat.appendTail(sb);
		Utils.createXMLFile(rootPath + "export\\"
				+ nameType.get(cReportName) + area + ".xml", sb.toString());
		form.setReturn(Utils.replaceBlank(sb.toString()));
	}

	private Map<String, String> getCellData(DataMsgBus bus) {
		Eso eso = this.getCellDateInfo.getEso(bus);
		List<Map<String, Object>> list = this.getDbService().executeQuery(eso);
		// An empty result stops the submit; the rows become the placeholder-to-value map through
		// Utils.getMapFromList.
		if(list.isEmpty()){
			throw new BusinessException("历史报表中无数据!");
		}
		Map<String, String> map = Utils.getMapFromList(list);
		return map;
	}

}
