package com.meltavan.a3.ftc.tax.convertxml.util;

import com.meltavan.platform.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Helpers for the external-user plug-ins. The list, map and form helpers they share with the
 * upload plug-ins are in XmlUtil.
 */
public class UserUtil {

	/**
	 * Splits the text a page sends back from the outside program into rows, the same form the
	 * authentication import reads: rows separated by recordSep, fields by ";", each field
	 * "key,value". "cCode,001;cName,Tom#cCode,002;cName,Ann" gives two maps {cCode, cName}.
	 * Blank rows and fields are skipped; a field without a comma gets a blank value. Blank text
	 * gives an empty list.
	 */
	public static List<Map> dissemStr(String text, String recordSep) {
		List<Map> rows = new ArrayList<Map>();
		if (StringUtil.isBlank(text)) {
			return rows;
		}
		for (String record : text.split(Pattern.quote(recordSep))) {
			Map row = new HashMap();
			for (String field : record.split(";")) {
				if (field.trim().length() == 0) {
					continue;
				}
				int comma = field.indexOf(',');
				if (comma < 0) {
					row.put(field.trim(), "");
				} else {
					row.put(field.substring(0, comma).trim(), field.substring(comma + 1).trim());
				}
			}
			if (!row.isEmpty()) {
				rows.add(row);
			}
		}
		return rows;
	}
}
