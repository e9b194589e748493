// Stand-in for the host platform: FormulaUnit, one compiled formula of a report cell, only what the plug-ins call.
package com.meltavan.u3.finance.re;

/** One compiled formula: its kind (CALC, or the name of the data function it calls) and its text. */
public class FormulaUnit {

	private final String id;
	private final String text;

	FormulaUnit(String id, String text) {
		this.id = id;
		this.text = text;
	}

	/** The kind: "CALC" for arithmetic over cells, else the (upper-case) name of the data function called. */
	public String getId() {
		return id;
	}

	/** The formula text, without the leading "=". */
	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return id + ": " + text;
	}
}
