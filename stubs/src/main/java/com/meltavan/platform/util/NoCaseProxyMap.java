// Stand-in for the host platform: NoCaseProxyMap, a row map whose keys ignore case, only what the plug-ins call.
package com.meltavan.platform.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A LinkedHashMap whose get, containsKey and remove ignore the case of String keys, while
 * iteration keeps each key as it was first put ("cGUID" and "cguid" are one entry).
 */
public class NoCaseProxyMap extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	// lower-case key -> the key as stored
	private final Map<String, String> keys = new HashMap<String, String>();

	public NoCaseProxyMap() {
	}

	public NoCaseProxyMap(Map m) {
		if (m != null) {
			for (Object o : m.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				put(e.getKey() == null ? null : e.getKey().toString(), e.getValue());
			}
		}
	}

	private static String lower(Object key) {
		return key == null ? null : key.toString().toLowerCase(Locale.ROOT);
	}

	// whether some spelling of the key is present (entries removed through an iterator drop out here)
	private boolean known(String lk) {
		return keys.containsKey(lk) && super.containsKey(keys.get(lk));
	}

	@Override
	public Object get(Object key) {
		String lk = lower(key);
		return known(lk) ? super.get(keys.get(lk)) : null;
	}

	@Override
	public Object getOrDefault(Object key, Object defaultValue) {
		return containsKey(key) ? get(key) : defaultValue;
	}

	@Override
	public boolean containsKey(Object key) {
		return known(lower(key));
	}

	@Override
	public Object put(String key, Object value) {
		String lk = lower(key);
		if (known(lk)) {
			// an existing spelling keeps its place and its case
			return super.put(keys.get(lk), value);
		}
		keys.put(lk, key);
		return super.put(key, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		for (Map.Entry<? extends String, ? extends Object> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public Object remove(Object key) {
		String lk = lower(key);
		if (!known(lk)) {
			return null;
		}
		return super.remove(keys.remove(lk));
	}

	@Override
	public void clear() {
		keys.clear();
		super.clear();
	}
}
