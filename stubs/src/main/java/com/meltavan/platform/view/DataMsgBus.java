// Stand-in for the host platform: DataMsgBus, the bus of values of one host call, only what the plug-ins call.
package com.meltavan.platform.view;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.meltavan.platform.util.SessUtil;

/**
 * The values of one host call. Keys ignore case while keeping the case they were first put with.
 * send(k, v) also records the value as one the page gets back (getSent()); log(text) keeps the
 * business log lines (getLogs()). The current action, the form state and the control values
 * (paging, printing) travel beside the values.
 */
public class DataMsgBus extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	// lower-case key -> key as stored
	private final Map<String, String> keyIndex = new LinkedHashMap<String, String>();
	private final Map<String, Object> sent = new LinkedHashMap<String, Object>();
	private final Map<String, Object> controlInfo = new LinkedHashMap<String, Object>();
	private final List<String> logs = new ArrayList<String>();
	private String action;
	private String formState;
	private AbstractForm form;

	public DataMsgBus() {
	}

	private static String lower(Object key) {
		return key == null ? null : key.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public Object get(Object key) {
		String k = lower(key);
		return keyIndex.containsKey(k) ? super.get(keyIndex.get(k)) : null;
	}

	@Override
	public boolean containsKey(Object key) {
		return keyIndex.containsKey(lower(key));
	}

	@Override
	public Object getOrDefault(Object key, Object defaultValue) {
		return containsKey(key) ? get(key) : defaultValue;
	}

	/** Puts the value; a key already there in another case keeps its first case. */
	@Override
	public Object put(String key, Object value) {
		String k = lower(key);
		if (!keyIndex.containsKey(k)) {
			keyIndex.put(k, key);
		}
		return super.put(keyIndex.get(k), value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		if (m == null) {
			return;
		}
		// raw: callers hand over maps of any key type
		for (Object o : ((Map) m).entrySet()) {
			Map.Entry e = (Map.Entry) o;
			put(e.getKey() == null ? null : String.valueOf(e.getKey()), e.getValue());
		}
	}

	@Override
	public Object remove(Object key) {
		String k = lower(key);
		return keyIndex.containsKey(k) ? super.remove(keyIndex.remove(k)) : null;
	}

	@Override
	public void clear() {
		super.clear();
		keyIndex.clear();
	}

	// ---- values ----

	/** The value of key, or null. */
	public Object getValue(String key) {
		return get(key);
	}

	/** The value as text, or null. Dates print as yyyy-MM-dd (with the time when it has one). */
	public String getString(String key) {
		Object v = get(key);
		if (v == null) {
			return null;
		}
		if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Timestamp)) {
			return formatDate((Date) v);
		}
		return v.toString();
	}

	public List getList(String key) {
		Object v = get(key);
		if (v == null || v instanceof List) {
			return (List) v;
		}
		if (v instanceof Object[]) {
			return new ArrayList(Arrays.asList((Object[]) v));
		}
		if (v instanceof Collection) {
			return new ArrayList((Collection) v);
		}
		throw new ClassCastException("bus value " + key + " is not a list: " + v.getClass().getName());
	}

	/** The value as a number, or null when missing or blank. */
	public BigDecimal getBigDecimal(String key) {
		Object v = get(key);
		if (v == null || v.toString().trim().length() == 0) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		return new BigDecimal(v.toString().trim());
	}

	public Integer getInteger(String key) {
		BigDecimal d = getBigDecimal(key);
		return d == null ? null : Integer.valueOf(d.intValue());
	}

	public Double getDouble(String key) {
		BigDecimal d = getBigDecimal(key);
		return d == null ? null : Double.valueOf(d.doubleValue());
	}

	/** true/1/y/yes/on and false/0/n/no/off; anything else (or missing) gives def. */
	public boolean getBoolean(String key, boolean def) {
		Object v = get(key);
		if (v == null) {
			return def;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		String s = v.toString().trim().toLowerCase();
		if (s.equals("true") || s.equals("1") || s.equals("y") || s.equals("yes") || s.equals("on")) {
			return true;
		}
		if (s.equals("false") || s.equals("0") || s.equals("n") || s.equals("no") || s.equals("off")) {
			return false;
		}
		return def;
	}

	/** A Date value as it is; text in yyyy-MM-dd or yyyy-MM-dd HH:mm:ss is parsed; blank gives null. */
	public Date getDate(String key) {
		Object v = get(key);
		if (v == null) {
			return null;
		}
		if (v instanceof Date) {
			return (Date) v;
		}
		String s = v.toString().trim();
		if (s.length() == 0) {
			return null;
		}
		// a fraction of a second (".0" of a timestamp's text) is dropped
		String text = s.length() > 19 && s.charAt(19) == '.' ? s.substring(0, 19) : s;
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String p : patterns) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(text, pos);
			if (d != null && pos.getIndex() == text.length()) {
				return d;
			}
		}
		throw new IllegalArgumentException("bus value " + key + " is not a date: " + s);
	}

	private static String formatDate(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		boolean hasTime = c.get(Calendar.HOUR_OF_DAY) != 0 || c.get(Calendar.MINUTE) != 0 || c.get(Calendar.SECOND) != 0;
		return new SimpleDateFormat(hasTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(d);
	}

	/** Puts a value the page gets back: kept on the bus and recorded in getSent(). Returns this bus. */
	public DataMsgBus send(String key, Object value) {
		put(key, value);
		sent.put(keyIndex.get(lower(key)), value);
		return this;
	}

	/** send() for every entry of the map. */
	public void sendout(Map values) {
		if (values == null) {
			return;
		}
		for (Object o : values.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			send(e.getKey() == null ? null : e.getKey().toString(), e.getValue());
		}
	}

	/** Copies the values, action, form state, form and control values of another bus into this one. */
	public void copy(DataMsgBus other) {
		if (other == null) {
			return;
		}
		putAll(other);
		controlInfo.putAll(other.controlInfo);
		action = other.action;
		formState = other.formState;
		form = other.form;
	}

	/** All values, as a new map (changing it does not change the bus). */
	public Map getParamValues() {
		return new LinkedHashMap<String, Object>(this);
	}

	public Object getInSession(String key) {
		return SessUtil.getAttribute(key);
	}

	// ---- action, state, form ----

	/** Whether the current action is name, ignoring case. */
	public boolean isAction(String name) {
		return action != null && action.equalsIgnoreCase(name);
	}

	public String getCurrentAction() {
		return action;
	}

	public void setNewAction(String action) {
		this.action = action;
	}

	public String getCurrentFormState() {
		return formState;
	}

	public void setBusFormState(String state) {
		this.formState = state;
	}

	/** The form this call is for (host-side: setForm), or null. */
	public AbstractForm getForm() {
		return form;
	}

	/** Host-side: the form this call is for. */
	public void setForm(AbstractForm form) {
		this.form = form;
	}

	public String getCurrFormId() {
		return form == null ? null : form.getId();
	}

	// ---- control values (paging, printing, the raw action) ----

	public Object getControlInfo(String key) {
		String k = lower(key);
		for (Map.Entry<String, Object> e : controlInfo.entrySet()) {
			if (k == null ? e.getKey() == null : k.equals(lower(e.getKey()))) {
				return e.getValue();
			}
		}
		return null;
	}

	public void setControlInfo(String key, Object value) {
		String k = lower(key);
		for (Map.Entry<String, Object> e : controlInfo.entrySet()) {
			if (k == null ? e.getKey() == null : k.equals(lower(e.getKey()))) {
				e.setValue(value);
				return;
			}
		}
		controlInfo.put(key, value);
	}

	// ---- log ----

	/** A business log line (e.g. "操作:终止单据 ..."). */
	public void log(String text) {
		logs.add(text);
	}

	/** Host-side: the log lines, in order. */
	public List<String> getLogs() {
		return logs;
	}

	/** Host-side: the values sent back to the page, in order. */
	public Map<String, Object> getSent() {
		return sent;
	}
}
