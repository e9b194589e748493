// Stand-in for the host platform: the example host's reader of --bus files (plain JSON: objects, arrays,
// strings, numbers, true/false/null). Objects become maps, arrays lists, numbers BigDecimal.
package com.meltavan.platform.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads one JSON value by recursive descent over the shared position p: value() picks by first
 * character among objects (LinkedHashMap, keeping key order), arrays, strings, literals and
 * BigDecimal numbers, and parse() rejects any text left after trailing whitespace.
 */
class Json {
	private final String s;
	private int p;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		j.ws();
		if (j.p != text.length()) {
			throw j.error();
		}
		return v;
	}

	private void ws() {
		while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad JSON at " + p);
	}

	private Object value() {
		ws();
		if (p >= s.length()) throw error();
		char c = s.charAt(p);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			p++;
			ws();
			if (s.charAt(p) == '}') { p++; return m; }
			while (true) {
				ws();
				String k = string();
				ws();
				if (s.charAt(p++) != ':') throw error();
				m.put(k, value());
				ws();
				c = s.charAt(p++);
				if (c == '}') return m;
				if (c != ',') throw error();
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			p++;
			ws();
			if (s.charAt(p) == ']') { p++; return l; }
			while (true) {
				l.add(value());
				ws();
				c = s.charAt(p++);
				if (c == ']') return l;
				if (c != ',') throw error();
			}
		}
		if (c == '"') return string();
		for (String w : new String[] { "true", "false", "null" }) {
			if (s.startsWith(w, p)) {
				p += w.length();
				return "null".equals(w) ? null : Boolean.valueOf(w);
			}
		}
		int start = p;
		while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
		if (start == p) throw error();
		return new BigDecimal(s.substring(start, p));
	}

	private String string() {
		if (s.charAt(p++) != '"') throw error();
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(p++);
			if (c == '"') return b.toString();
			if (c == '\\') {
				c = s.charAt(p++);
				switch (c) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(p, p + 4), 16)); p += 4; break;
				default: b.append(c);
				}
			} else {
				b.append(c);
			}
		}
	}
}
