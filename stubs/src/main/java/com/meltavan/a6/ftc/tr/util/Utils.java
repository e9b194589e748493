// Stand-in for the host platform: Utils, reading and writing XML files, only what the plug-ins call.
package com.meltavan.a6.ftc.tr.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XML file helpers. Paths may use "\" (as the callers write them); it is read as the path
 * separator. A file's encoding is the one its XML declaration names, else UTF-8.
 */
public class Utils {

	private static final Pattern ENCODING = Pattern.compile("<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	/** The text of the file. */
	public static String getDoc(String path) {
		try {
			byte[] bytes = Files.readAllBytes(file(path).toPath());
			int skip = bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf ? 3 : 0;
			String head = new String(bytes, skip, Math.min(bytes.length - skip, 200), StandardCharsets.ISO_8859_1);
			return new String(bytes, skip, bytes.length - skip, charset(head));
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read " + path, e);
		}
	}

	/** Writes the text to the file (folders made as needed), in the encoding its XML declaration names. */
	public static void createXMLFile(String path, String content) {
		File f = file(path);
		try {
			if (f.getParentFile() != null) {
				Files.createDirectories(f.getParentFile().toPath());
			}
			String text = content == null ? "" : content;
			Files.write(f.toPath(), text.getBytes(charset(text)));
		} catch (IOException e) {
			throw new UncheckedIOException("cannot write " + path, e);
		}
	}

	/** The text without tabs and line breaks. */
	public static String replaceBlank(String text) {
		return text == null ? null : text.replaceAll("[\\t\\r\\n]", "");
	}

	/** Rows of a cell id and its value (cCellId and cData, else the first two columns) as a map id -> value. */
	public static Map<String, String> getMapFromList(List<Map<String, Object>> rows) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (rows == null) {
			return map;
		}
		for (Map<String, Object> row : rows) {
			Object key = null;
			Object value = null;
			boolean named = false;
			for (Map.Entry<String, Object> e : row.entrySet()) {
				if ("cCellId".equalsIgnoreCase(e.getKey())) {
					key = e.getValue();
					named = true;
				} else if ("cData".equalsIgnoreCase(e.getKey())) {
					value = e.getValue();
				}
			}
			if (!named) {
				Object[] values = row.values().toArray();
				key = values.length > 0 ? values[0] : null;
				value = values.length > 1 ? values[1] : null;
			}
			if (key != null) {
				map.put(key.toString(), value == null ? null : value.toString());
			}
		}
		return map;
	}

	private static File file(String path) {
		return new File(path.replace('\\', File.separatorChar));
	}

	private static Charset charset(String head) {
		Matcher m = ENCODING.matcher(head);
		if (m.find()) {
			try {
				return Charset.forName(m.group(1));
			} catch (RuntimeException e) {
				// unknown name: UTF-8
			}
		}
		return StandardCharsets.UTF_8;
	}
}
