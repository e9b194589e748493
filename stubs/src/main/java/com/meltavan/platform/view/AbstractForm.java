// Stand-in for the host platform: AbstractForm, the page a plug-in acts on, only what the plug-ins call.
package com.meltavan.platform.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.meltavan.platform.view.basicWidget.grid.Grid;

/**
 * Records what a plug-in does to its form, one printable line per effect (getLog()), and keeps
 * the value it returns (getReturn()), the widget values, the page-bus values and the state shown.
 * Host-side: new AbstractForm(formId); putWidget(name, widget) for the widgets getClonedWidget
 * hands out (a missing one is an empty Grid of that name).
 */
public class AbstractForm {

	// submit services of other forms called in this process (static, as the callers call them)
	private static final List<String> SUBMITS = Collections.synchronizedList(new ArrayList<String>());
	private static BiConsumer<String, DataMsgBus> submitHandler;

	private final String id;
	private final List<String> log = new ArrayList<String>();
	private final Map<String, Object> widgetValues = new LinkedHashMap<String, Object>();
	private final Map<String, Object> pageBus = new LinkedHashMap<String, Object>();
	private final Map<String, Object> widgets = new LinkedHashMap<String, Object>();
	private Object returnValue;
	private String state;

	public AbstractForm(String formId) {
		this.id = formId;
	}

	public String getId() {
		return id;
	}

	// ---- host-side ----

	/** Host-side: one line per effect, in order. */
	public List<String> getLog() {
		return log;
	}

	/** Host-side: the value the plug-in returned with setReturn. */
	public Object getReturn() {
		return returnValue;
	}

	/** Host-side: the widget values set by updateWidgetValue. */
	public Map<String, Object> getWidgetValues() {
		return widgetValues;
	}

	/** Host-side: the values kept with storeIntoPageBus. */
	public Map<String, Object> getPageBus() {
		return pageBus;
	}

	/** Host-side: a widget of the form (e.g. a Grid), handed out as a copy by getClonedWidget. */
	public void putWidget(String name, Object widget) {
		widgets.put(name, widget);
	}

	/** Host-side: the other forms' submit services called so far, one line each. */
	public static List<String> getSubmitted() {
		return SUBMITS;
	}

	/** Host-side: runs instead of another form's submit service (e.g. a test saving that bill). */
	public static void setSubmitHandler(BiConsumer<String, DataMsgBus> handler) {
		submitHandler = handler;
	}

	// ---- what the plug-ins call ----

	/** Stores the value returned to the page; logs nothing (the host prints it). */
	public void setReturn(Object value) {
		this.returnValue = value;
	}

	/** The form's state: the bus's form state when it has one, else the state shown. */
	public String getCurrentState(DataMsgBus bus) {
		if (bus != null && bus.getCurrentFormState() != null) {
			return bus.getCurrentFormState();
		}
		return state;
	}

	public void updateWidgetValue(String name, Object value) {
		widgetValues.put(name, value);
		log.add("widget " + name + " = " + value);
	}

	/** As updateWidgetValue(name, value); the bus gets the new value too. */
	public void updateWidgetValue(String name, Object value, DataMsgBus bus) {
		updateWidgetValue(name, value);
		if (bus != null) {
			bus.put(name, value);
		}
	}

	/** Replaces the options (local data) of a widget such as a combo box. */
	public void updateWidgetLocalData(String name, Object data) {
		log.add("widget data " + name + " = " + data);
	}

	public void disableWidget(String name, boolean disabled) {
		log.add("widget " + name + (disabled ? " disabled" : " enabled"));
	}

	public void hideWidget(String name) {
		log.add("widget " + name + " hidden");
	}

	public void executeJs(String script) {
		log.add("js: " + script);
	}

	public void sendMessage(String message) {
		log.add("message: " + message);
	}

	/** A GridCommand, JsCommand or OpenWindowCommand; logged with its toString(). */
	public void sendCommand(Object command) {
		log.add("command: " + command);
	}

	public void storeIntoPageBus(String key, Object value) {
		pageBus.put(key, value);
		log.add("pagebus " + key + " = " + value);
	}

	public void setStateToShow(String state) {
		this.state = state;
		log.add("state: " + state);
	}

	/** Sets the state of a link/button (e.g. "oprt_menu.btn_discount" to "nodisplay"). */
	public void changeLinkToState(String link, String state) {
		log.add("link " + link + " state: " + state);
	}

	public void updateBasicWidget(String name, Object widget, DataMsgBus bus) {
		widgets.put(name, widget);
		log.add("widget " + name + " replaced: " + widget);
	}

	public void updateLayout(String name, Layout layout, DataMsgBus bus) {
		widgets.put(name, layout);
		log.add("layout " + name + " replaced: " + layout);
	}

	/** Adds a script function to a page widget. */
	public void addFunctiontToPageWidget(String widgetId, String functionName, String params, String body) {
		log.add("function " + widgetId + "." + functionName + "(" + (params == null ? "" : params) + "): " + body);
	}

	/**
	 * A copy of a widget of the form; a widget the host did not give is an empty Grid of that name. The
	 * handlers a plug-in sets on a given grid's header are logged.
	 */
	public Object getClonedWidget(String name) {
		Object w = widgets.get(name);
		if (w == null) {
			Grid g = new Grid();
			g.setName(name);
			g.getHeader().setGridName(name);
			return g;
		}
		if (w instanceof Grid) {
			Grid g = ((Grid) w).copy();
			g.getHeader().getEvent().recordTo(log, name);
			return g;
		}
		return w;
	}

	/** The form's business code: here the form id. */
	public String getBusCode() {
		return id;
	}

	/**
	 * Runs another form's submit service with the bus (its action and state set by the caller).
	 * Here the call is recorded (getSubmitted()) and handed to the host's handler when one is set.
	 */
	public static void callFormSubmitService(String formId, DataMsgBus bus, boolean flag) {
		submit(formId, bus, " flag=" + flag);
	}

	public static void doFormSubmit(String formId, DataMsgBus bus) {
		submit(formId, bus, "");
	}

	private static void submit(String formId, DataMsgBus bus, String extra) {
		SUBMITS.add("submit " + formId + " action=" + (bus == null ? null : bus.getCurrentAction())
				+ " state=" + (bus == null ? null : bus.getCurrentFormState())
				+ " cGUID=" + (bus == null ? null : bus.get("cGUID")) + extra);
		if (submitHandler != null) {
			submitHandler.accept(formId, bus);
		}
	}
}
