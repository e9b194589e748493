// Stand-in for the host platform: AbstractDynamicGridPlugin, base of the grids built at run time, only what the plug-ins call.
package com.meltavan.u3.business.ia.iareport.plugin;

import java.util.ArrayList;
import java.util.List;

import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IBeforeQuery;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * Base of a grid whose columns and rows are made at run time. A subclass gives the grid
 * (getGrid: by default the form's grid widget) and its rows (getDataList: by default the rows of
 * the dataSql/dataSqlId property). When the form opens or the page submits, the base builds both
 * and puts them on the form: the grid as its widget, the rows as its value.
 * Properties: gridName (or grid; default "grid"), dataSql, dataSqlId.
 */
public abstract class AbstractDynamicGridPlugin implements ValueInf, FormCreateListener, SubmitListener, ExtendPoint {

	private String gridName = "grid";
	private SqlInfo dataSql;
	private List<IDoResult> doResults = new ArrayList<IDoResult>();
	private List<IBeforeQuery> beforeQueries = new ArrayList<IBeforeQuery>();
	// the bus of the call being served (getFormatList reads it)
	private DataMsgBus currentBus;

	public void setValue(String name, String value) {
		if (name == null) {
			return;
		}
		if ("gridName".equalsIgnoreCase(name) || "grid".equalsIgnoreCase(name)) {
			gridName = value;
		} else if ("dataSqlId".equalsIgnoreCase(name) && value != null && !value.trim().isEmpty()) {
			dataSql = createSqlWithId(value.trim());
		} else if ("dataSql".equalsIgnoreCase(name) && value != null && !value.trim().isEmpty()) {
			dataSql = createSql(value);
		}
	}

	/** The name of the grid widget. */
	public String getGridName() {
		return gridName;
	}

	public DbSvr getDbService() {
		return DbSvr.getDbService(null);
	}

	/** An SqlInfo of SQL text. */
	public SqlInfo createSql(String sql) {
		return new SqlInfo(sql);
	}

	/** An SqlInfo of a named SQL. */
	public SqlInfo createSqlWithId(String id) {
		return SqlInfo.createWithId(id);
	}

	/**
	 * Mounts a query plug-in: an IBeforeQuery changes the query before it runs, an IDoResult the
	 * rows after. Other objects are ignored.
	 */
	public void mountPlugin(Object plugin) {
		if (plugin instanceof IDoResult) {
			doResults.add((IDoResult) plugin);
		}
		if (plugin instanceof IBeforeQuery) {
			beforeQueries.add((IBeforeQuery) plugin);
		}
	}

	/** Drops the mounted IDoResult plug-ins. */
	public void clearIdoResult() {
		doResults = new ArrayList<IDoResult>();
	}

	/**
	 * The user's column settings of the grid (rows of cItemGUID, cItemName, iVisible, ...): the
	 * list the page sends as "formatList", else the one kept in the session; null when none.
	 */
	public List getFormatList() {
		Object list = currentBus == null ? null : currentBus.getValue("formatList");
		if (!(list instanceof List)) {
			list = SessUtil.getAttribute("formatList");
		}
		return list instanceof List ? (List) list : null;
	}

	/** The grid: by default a copy of the form's grid widget. */
	public Grid getGrid(AbstractForm form, DataMsgBus bus) {
		return (Grid) form.getClonedWidget(getGridName());
	}

	/** The rows: by default those of the dataSql property (null when it is not set). */
	public List getDataList(AbstractForm form, DataMsgBus bus) {
		if (dataSql == null) {
			return null;
		}
		return query(dataSql, bus);
	}

	/** The form opens: the grid and its rows are built. */
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		show(form, bus, true);
	}

	/** The page submits: the grid and its rows are built again. */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		show(form, bus, true);
	}

	/**
	 * Builds the grid (buildGrid) and, when withRows, its rows (getDataList), and puts them on the
	 * form: the grid as the widget gridName, the rows as its value (also sent on the bus).
	 */
	protected void show(AbstractForm form, DataMsgBus bus, boolean withRows) {
		currentBus = bus;
		try {
			Grid grid = buildGrid(form, bus, withRows);
			if (grid != null) {
				form.updateBasicWidget(getGridName(), grid, bus);
			}
			if (withRows) {
				form.updateWidgetValue(getGridName(), getDataList(form, bus), bus);
			}
		} finally {
			currentBus = null;
		}
	}

	/** The grid to show; the base gives getGrid as it is. */
	protected Grid buildGrid(AbstractForm form, DataMsgBus bus, boolean withRows) {
		return getGrid(form, bus);
	}

	/** Runs a query with the bus: the IBeforeQuery plug-ins first, then the IDoResult plug-ins on its rows. */
	protected List query(SqlInfo info, DataMsgBus bus) {
		SqlInfo q = info;
		for (IBeforeQuery before : beforeQueries) {
			q = before.doBeforeQuery(q, bus);
		}
		List rows = getDbService().executeQuery(q.getEso(bus));
		for (IDoResult after : doResults) {
			rows = after.doResult(bus, q, rows);
		}
		return rows;
	}
}
