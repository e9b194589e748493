// Stand-in for the host platform: the example host, the program's start. It loads a plug-in by class name,
// hands it its properties and a bus of values, runs it against the H2 database and prints what came back.
package com.meltavan.platform.example;

import com.meltavan.platform.bill.Bill;
import com.meltavan.platform.bill.BillConductor;
import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;

import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExampleHost {

	static {
		// other forms' submit services (AbstractForm.callFormSubmitService): the bill forms of BillForms
		AbstractForm.setSubmitHandler(BillForms::submit);
	}

	/** Host-side: classes of the plug-ins mounted on the next plug-in invoke creates (an ExtendPoint); invoke empties it. */
	public static final List<String> MOUNTS = new ArrayList<String>();

	static final String URL_OPTIONS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE";

	/** What one host call did. */
	public static class Result {
		public AbstractForm form;
		public DataMsgBus bus;
		public Object returned;
		public Throwable error;
		/** The bus's rows after a bill action whose hooks changed them, else null. */
		public List<?> rows;
		// the form's log lines before this call (a call after --then prints only its own)
		int logFrom;
	}

	public static void main(String[] args) throws Exception {
		System.exit(run(args, System.out));
	}

	/** Runs one command line; returns the exit code (1 when the plug-in threw). */
	public static int run(String[] args, PrintStream out) throws Exception {
		String db = "target/a3db";
		List<String> sqlFiles = new ArrayList<String>();
		Map<String, String> props = new LinkedHashMap<String, String>();
		Map<String, String> session = new LinkedHashMap<String, String>();
		List<String> paged = new ArrayList<String>();
		Map<String, String> grids = new LinkedHashMap<String, String>();
		String action = null, formId = "form", user = "admin", busFile = null;
		Date date = new Date();
		DataMsgBus bus = new DataMsgBus();
		int i = 0;
		for (; i < args.length && args[i].startsWith("--"); i += 2) {
			String opt = args[i], val = args[i + 1];
			if ("--db".equals(opt)) db = val;
			else if ("--sql".equals(opt)) sqlFiles.add(val);
			else if ("--prop".equals(opt)) props.put(val.substring(0, val.indexOf('=')), val.substring(val.indexOf('=') + 1));
			else if ("--action".equals(opt)) action = val;
			else if ("--state".equals(opt)) bus.setBusFormState(val);
			else if ("--form".equals(opt)) formId = val;
			else if ("--paged".equals(opt)) paged.add(val);
			else if ("--user".equals(opt)) user = val;
			else if ("--date".equals(opt)) date = new SimpleDateFormat("yyyy-MM-dd").parse(val);
			else if ("--web".equals(opt)) ProductInfo.setWebRealPath(val);
			else if ("--bill".equals(opt)) Bill.setTable(val);
			else if ("--bus".equals(opt)) busFile = val;
			else if ("--session".equals(opt)) session.put(val.substring(0, val.indexOf('=')), val.substring(val.indexOf('=') + 1));
			else if ("--mount".equals(opt)) MOUNTS.add(val);
			else if ("--grid".equals(opt)) grids.put(val.substring(0, val.indexOf('=')), val.substring(val.indexOf('=') + 1));
			else if ("--control".equals(opt)) bus.setControlInfo(val.substring(0, val.indexOf('=')), val.substring(val.indexOf('=') + 1));
			else if ("--file".equals(opt)) {
				File f = new File(val.substring(val.indexOf('=') + 1));
				Map<String, File> upload = new LinkedHashMap<String, File>();
				upload.put(f.getName(), f);
				bus.put(val.substring(0, val.indexOf('=')), upload);
			} else throw new IllegalArgumentException("unknown option " + opt);
		}
		if (i >= args.length) {
			out.println("usage: [--db PATH] [--sql FILE]... [--prop name=value]... [--action NAME] [--state FORMSTATE] [--form ID] [--user ID]"
					+ " [--date yyyy-MM-dd] [--web DIR] [--bill TABLE] [--bus FILE.json] [--file key=PATH] [--session name=value] [--control name=value] [--mount CLASS] [--grid NAME=SCRIPT] [--paged GRID] PLUGIN_CLASS [METHOD] [key=value]..."
					+ " [--then [--action NAME] [--control name=value]... [METHOD] [key=value]...]...");
			return 2;
		}
		String pluginClass = args[i++];
		String method = i < args.length && args[i].indexOf('=') < 0 && !"--then".equals(args[i]) ? args[i++] : null;
		Map<Object, Object> kept = new LinkedHashMap<Object, Object>();
		i = values(args, i, bus, kept);
		if (busFile != null) {
			Object json = Json.parse(new String(Files.readAllBytes(new File(busFile).toPath()), StandardCharsets.UTF_8));
			for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
				bus.put((String) e.getKey(), e.getValue());
			}
		}
		openDatabase(db);
		for (String f : sqlFiles) {
			try (Reader r = new InputStreamReader(new java.io.FileInputStream(f), StandardCharsets.UTF_8)) {
				DbSvr.runScript(r);
			}
			DbSvr.commit();
		}
		SecurityService.login(user, user, date);
		for (Map.Entry<String, String> e : session.entrySet()) {
			com.meltavan.platform.util.SessUtil.setAttribute(e.getKey(), e.getValue());
		}
		if (action != null) {
			bus.setNewAction(action);
		}
		AbstractForm form = new AbstractForm(formId);
		// grids of the form, as a form definition gives them: with an edit-cell handler (--grid), paging its rows (--paged)
		for (String name : paged) {
			grids.putIfAbsent(name, null);
		}
		for (Map.Entry<String, String> g : grids.entrySet()) {
			Grid grid = new Grid();
			grid.setName(g.getKey());
			grid.getHeader().setGridName(g.getKey());
			if (g.getValue() != null) {
				grid.getHeader().getEvent().setOnEditCellHandler(g.getValue());
			}
			grid.setHasPage(paged.contains(g.getKey()));
			form.putWidget(g.getKey(), grid);
		}
		AbstractForm.getSubmitted().clear();
		com.meltavan.platform.util.HtmlUtil.setETag(null);
		Object plugin = create(pluginClass, props);
		// the call, then each --then: the next call on the same plug-in object and form, with a bus of its own
		while (true) {
			Result res = invoke(plugin, method, form, bus);
			print(res, out);
			// what is printed once: other forms' submits and the ETag
			AbstractForm.getSubmitted().clear();
			com.meltavan.platform.util.HtmlUtil.setETag(null);
			if (res.error != null || i >= args.length) {
				return res.error == null ? 0 : 1;
			}
			Object map = form.getReturn() instanceof Map ? form.getReturn() : res.returned;
			if (map instanceof Map) {
				kept.putAll((Map<?, ?>) map);
			}
			form.setReturn(null);
			bus = new DataMsgBus();
			for (i++; i < args.length && args[i].startsWith("--") && !"--then".equals(args[i]); i += 2) {
				String val = args[i + 1];
				if ("--action".equals(args[i])) bus.setNewAction(val);
				else if ("--control".equals(args[i])) bus.setControlInfo(val.substring(0, val.indexOf('=')), kept(val.substring(val.indexOf('=') + 1), kept));
				else throw new IllegalArgumentException("unknown option after --then " + args[i]);
			}
			method = i < args.length && args[i].indexOf('=') < 0 && !"--then".equals(args[i]) ? args[i++] : null;
			i = values(args, i, bus, kept);
		}
	}

	// the key=value arguments of one call, from i up to the next --then, put on bus; returns where they end
	private static int values(String[] args, int i, DataMsgBus bus, Map<Object, Object> kept) {
		for (; i < args.length && !"--then".equals(args[i]); i++) {
			bus.put(args[i].substring(0, args[i].indexOf('=')), kept(args[i].substring(args[i].indexOf('=') + 1), kept));
		}
		return i;
	}

	// a value "@name" after --then: the value of name in the maps the calls before returned (setReturn, else
	// the return value), the latest; as a page keeps a value it got back
	private static Object kept(String value, Map<Object, Object> kept) {
		return value.startsWith("@") && kept.containsKey(value.substring(1)) ? kept.get(value.substring(1)) : value;
	}

	/** Opens the database: "mem:NAME" in memory, else a file; a new one is made from schema.sql. */
	public static void openDatabase(String db) throws Exception {
		boolean fresh = db.startsWith("mem:") || !new File(db + ".mv.db").exists();
		DbSvr.connect("jdbc:h2:" + (db.startsWith("mem:") ? db : new File(db).getAbsolutePath()) + URL_OPTIONS);
		if (fresh) {
			try (Reader r = new InputStreamReader(ExampleHost.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8)) {
				DbSvr.runScript(r);
			}
			DbSvr.commit();
		}
	}

	/**
	 * One host call, one transaction: creates the plug-in, sets its properties and calls it as the host would.
	 * The call is committed when the plug-in returns and rolled back when it throws.
	 */
	public static Result invoke(String pluginClass, String method, Map<String, String> props, AbstractForm form,
			DataMsgBus bus) throws Exception {
		return invoke(create(pluginClass, props), method, form, bus);
	}

	/** Creates the plug-in, sets its properties and mounts the plug-ins of MOUNTS on it. */
	public static Object create(String pluginClass, Map<String, String> props) throws Exception {
		Object plugin = Class.forName(pluginClass).getDeclaredConstructor().newInstance();
		for (Map.Entry<String, String> p : props.entrySet()) {
			plugin.getClass().getMethod("setValue", String.class, String.class).invoke(plugin, p.getKey(), p.getValue());
		}
		for (String m : MOUNTS) {
			((com.meltavan.platform.core.ExtendPoint) plugin).mountPlugin(Class.forName(m).getDeclaredConstructor().newInstance());
		}
		MOUNTS.clear();
		return plugin;
	}

	/** One host call on a plug-in already made (the platform keeps a form's plug-in between its actions). */
	public static Result invoke(Object plugin, String method, AbstractForm form, DataMsgBus bus) throws Exception {
		Result res = new Result();
		res.form = form;
		res.bus = bus;
		res.logFrom = form.getLog().size();
		bus.setForm(form);
		String rows = String.valueOf(bus.get("list"));
		try {
			res.returned = dispatch(plugin, method, form, bus);
			DbSvr.commit();
			if (method == null && plugin instanceof BillConductor && !rows.equals(String.valueOf(bus.get("list")))) {
				res.rows = bus.getList("list");
			}
		} catch (InvocationTargetException e) {
			res.error = e.getTargetException();
			DbSvr.rollback();
		}
		return res;
	}

	private static Object dispatch(Object plugin, String method, AbstractForm form, DataMsgBus bus) throws Exception {
		if ("doBeforeEach".equals(method) || method == null && plugin instanceof com.meltavan.platform.bill.IBeforeEach
				&& !(plugin instanceof com.meltavan.platform.view.listener.SubmitListener)) {
			// a check run on each row of the bus's "list" before the rows are saved: the rows kept (false skips one)
			List<Object> kept = new ArrayList<Object>();
			for (Object row : bus.getList("list")) {
				if (Boolean.TRUE.equals(findMethod(plugin, "doBeforeEach").invoke(plugin, bus, row))) kept.add(row);
			}
			return kept;
		}
		if (method != null) {
			return callByName(plugin, method, form, bus);
		}
		if (plugin instanceof BillConductor) {
			// a bill plug-in: before the bill is submitted, then the host's save (Bill.save), then after (a
			// bill-action plug-in picks its doBefore<Action> and doAfter<Action> from the bus's action); a
			// CodeException goes through the plug-in's onCodeException, and what that returns is reported
			Bill bill = new Bill();
			((BillConductor) plugin).setBillObject(bill);
			try {
				callByName(plugin, "doBeforeBillSubmit", form, bus);
				if (bus.isAction("save")) {
					bill.save(bus);
				}
				return callByName(plugin, "doAfterBillSubmit", form, bus);
			} catch (InvocationTargetException | CodeException e) {
				Throwable t = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e;
				if (!(t instanceof CodeException)) {
					throw e;
				}
				throw new InvocationTargetException(((BillConductor) plugin).onCodeException(form, bus, (CodeException) t));
			}
		}
		if (plugin instanceof com.meltavan.platform.view.listener.SubmitListener) {
			return callByName(plugin, "doSubmitAction", form, bus);
		}
		if (plugin instanceof com.meltavan.platform.u3.U3ModualInitialization) {
			return callByName(plugin, "isFinished", form, bus);
		}
		// the one method of the host interface the plug-in implements
		for (Class<?> c = plugin.getClass(); c != null; c = c.getSuperclass()) {
			for (Class<?> itf : c.getInterfaces()) {
				if (itf.getName().startsWith("com.meltavan.") && !itf.getName().startsWith("com.meltavan.a3.")) {
					return callByName(plugin, itf.getMethods()[0].getName(), form, bus);
				}
			}
		}
		if (plugin.getClass().getSuperclass() == Object.class && plugin.getClass().getInterfaces().length == 0) {
			// a plain class the host only creates (e.g. the version tag): its constructor did the work
			return null;
		}
		throw new IllegalArgumentException("name the method to call on " + plugin.getClass().getName());
	}

	private static Method findMethod(Object plugin, String name) {
		Method found = null;
		for (Method m : plugin.getClass().getMethods()) {
			if (m.getName().equals(name) && (found == null || m.getParameterCount() > found.getParameterCount())) {
				found = m;
			}
		}
		return found;
	}

	/**
	 * Calls a public method; its arguments come by type (form, bus, the database) or by parameter name from the bus
	 * (a GridCommand: a new one for the grid the bus value of that name names, else the parameter's name;
	 * an SqlInfo: one of the text the bus value of that name gives).
	 */
	private static Object callByName(Object plugin, String name, AbstractForm form, DataMsgBus bus) throws Exception {
		Method m = findMethod(plugin, name);
		if (m == null) {
			throw new NoSuchMethodException(plugin.getClass().getName() + "." + name);
		}
		Parameter[] ps = m.getParameters();
		Object[] args = new Object[ps.length];
		for (int k = 0; k < ps.length; k++) {
			Class<?> t = ps[k].getType();
			if (t.isInstance(form)) args[k] = form;
			else if (t.isInstance(bus)) args[k] = bus;
			else if (t == String.class) args[k] = bus.getString(ps[k].getName());
			else if (t == int.class || t == Integer.class) args[k] = bus.getInteger(ps[k].getName());
			else if (t == boolean.class) args[k] = "true".equalsIgnoreCase(bus.getString(ps[k].getName()));
			else if (t == DbSvr.class) args[k] = DbSvr.getDbService(null);
			else if (t == GridCommand.class) args[k] = new GridCommand(bus.getString(ps[k].getName()) != null ? bus.getString(ps[k].getName()) : ps[k].getName());
			else if (t == com.meltavan.platform.db.SqlInfo.class && bus.getValue(ps[k].getName()) instanceof String) args[k] = new com.meltavan.platform.db.SqlInfo(bus.getString(ps[k].getName()));
			else args[k] = bus.getValue(ps[k].getName());
		}
		return m.invoke(plugin, args);
	}

	/** Prints what the plug-in did, a line each, then its return value or its exception. */
	public static void print(Result res, PrintStream out) {
		for (String line : res.form.getLog().subList(res.logFrom, res.form.getLog().size())) {
			out.println(line);
		}
		for (Map.Entry<String, Object> e : res.bus.getSent().entrySet()) {
			out.println("sent " + e.getKey() + " = " + show(e.getValue()));
		}
		if (res.rows != null) {
			for (Object row : res.rows) {
				out.println("row: " + show(row));
			}
		}
		for (String line : res.bus.getLogs()) {
			out.println("log: " + line);
		}
		for (String line : AbstractForm.getSubmitted()) {
			out.println("submitted: " + line);
		}
		if (res.form.getReturn() != null) {
			out.println("setReturn: " + show(res.form.getReturn()));
		}
		if (com.meltavan.platform.util.HtmlUtil.getETag() != null) {
			out.println("etag: " + com.meltavan.platform.util.HtmlUtil.getETag());
		}
		if (res.returned != null) {
			out.println("return: " + show(res.returned));
		}
		if (res.error != null) {
			Throwable t = res.error;
			if (t instanceof CodeException) {
				CodeException ce = (CodeException) t;
				out.println("exception: " + t.getClass().getName() + " code=" + ce.getErrorCode() + " args="
						+ Arrays.toString(ce.getArgs()));
			} else {
				out.println("exception: " + t.getClass().getName() + ": " + t.getMessage());
			}
		}
	}

	static String show(Object o) {
		if (o instanceof Object[]) {
			return Arrays.deepToString((Object[]) o);
		}
		return String.valueOf(o);
	}
}
