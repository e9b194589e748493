// Stand-in for the host platform: finds the print template of a print, only what the plug-ins call.
package com.meltavan.platform.print.util;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PrintUtil {

	/** Detail lines a page holds. */
	public static final int LINES_PER_PAGE = 30;

	/**
	 * The print model of the template: the one the print asks for (printTplcode), else the plug-in's
	 * own (tplcode). The stand-in has no template designer: a template is one detail region of a
	 * page's lines followed by the head fields.
	 */
	public static Object getModelAndLines(Object source, String cAccountGUID, String cPatternGUID,
			String printTplcode, String tplcode) {
		String code = printTplcode != null && !printTplcode.trim().isEmpty() ? printTplcode : tplcode;
		ArrayList<DetailTable> details = new ArrayList<DetailTable>();
		details.add(new DetailTable(1, LINES_PER_PAGE, null));
		return new PrintModel(code, LINES_PER_PAGE, 0, details);
	}

	// One spreadsheet cell holding a value (text escaped).
	static String cell(Object v) {
		String text;
		if (v == null) {
			text = "";
		} else if (v instanceof BigDecimal) {
			text = ((BigDecimal) v).toPlainString();
		} else {
			text = v.toString();
		}
		text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
		return "<Cell><Data>" + text + "</Data></Cell>";
	}
}
