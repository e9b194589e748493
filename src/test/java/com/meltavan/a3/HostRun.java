package com.meltavan.a3;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Test helper: a fresh in-memory database from schema.sql, and plug-in calls made the way the example host makes them. */
public class HostRun {
	private static int count;
	public final Map<String, String> props = new LinkedHashMap<String, String>();
	public final DataMsgBus bus = new DataMsgBus();

	public HostRun(String... sql) throws Exception {
		ExampleHost.openDatabase("mem:test" + (++count));
		SecurityService.login("u1", "u1", new Date());
		sql(sql);
	}

	/** Runs statements and commits them. */
	public HostRun sql(String... sql) throws Exception {
		for (String s : sql) {
			DbSvr.runScript(new StringReader(s));
		}
		DbSvr.commit();
		return this;
	}

	public HostRun put(String key, Object value) {
		bus.put(key, value);
		return this;
	}

	public HostRun prop(String name, String value) {
		props.put(name, value);
		return this;
	}

	/** Calls the plug-in: METHOD when given, else as the host would for its interface. */
	public ExampleHost.Result call(Class<?> plugin, String method) throws Exception {
		return ExampleHost.invoke(plugin.getName(), method, props, new AbstractForm("test"), bus);
	}

	public ExampleHost.Result action(Class<?> plugin, String action) throws Exception {
		bus.setNewAction(action);
		return call(plugin, null);
	}

	/** One call on the open database: a new bus of keys and values (alternating), the action and a form of that id. */
	public static ExampleHost.Result invoke(Class<?> plugin, String method, String action, String formId, Map<String, String> props,
			Object... keyValues) throws Exception {
		DataMsgBus bus = new DataMsgBus();
		for (int i = 0; i < keyValues.length; i += 2) {
			bus.put((String) keyValues[i], keyValues[i + 1]);
		}
		bus.setNewAction(action);
		return ExampleHost.invoke(plugin.getName(), method, props, new AbstractForm(formId), bus);
	}

	/** What the example host prints for the call. */
	public static String printed(ExampleHost.Result r) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ExampleHost.print(r, new PrintStream(out, true, StandardCharsets.UTF_8));
		return out.toString(StandardCharsets.UTF_8);
	}

	/** What the example host prints for a command line (several calls with --then). */
	public static String main(String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ExampleHost.run(args, new PrintStream(out, true, StandardCharsets.UTF_8));
		return out.toString(StandardCharsets.UTF_8);
	}

	public static List<Map<String, Object>> rows(String sql, Object... args) {
		return DbSvr.getDbService(null).getListResult(sql, args);
	}
}
