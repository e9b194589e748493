// Stand-in for the host platform: Cell, one cell of a report sheet, only what the plug-ins call.
package com.meltavan.u3.finance.re;

import java.util.LinkedHashSet;
import java.util.Set;

/** One cell of a report sheet: its id, its data and, when it has one, its formula. */
public class Cell {

	private final String id;
	private Object data;
	private final String oFormula;
	private String bFormula;
	// the cells the formula reads
	private final Set<String> dCells = new LinkedHashSet<String>();
	// the cells whose formulas read this cell
	private final Set<String> bdCells = new LinkedHashSet<String>();

	Cell(String id, Object data, String formula) {
		this.id = id;
		this.data = data;
		this.oFormula = formula;
	}

	public String getId() {
		return id;
	}

	/** The cell's value (after Report.compile, a CALC formula's result). */
	public Object getData() {
		return data;
	}

	/** The formula as written (null when the cell has none). */
	public String getOFormula() {
		return oFormula;
	}

	/** The formula as compiled: without the leading "=" and spaces (null before compile or without formula). */
	public String getBFormula() {
		return bFormula;
	}

	/** The ids of the cells whose formulas read this cell. */
	public Set<String> getBdCells() {
		return bdCells;
	}

	/** The ids of the cells this cell's formula reads. */
	public Set<String> getDCells() {
		return dCells;
	}

	void setData(Object data) {
		this.data = data;
	}

	void setBFormula(String bFormula) {
		this.bFormula = bFormula;
	}

	@Override
	public String toString() {
		return id + "=" + data + (oFormula == null ? "" : " [" + oFormula + "]");
	}
}
