package com.meltavan.a3.ftc.tax.util;

import java.util.Base64;

/**
 * Base of the coders: keys and data travel as Base64 text.
 */
public abstract class Coder {

	/**
	 * Base64 text to bytes; line breaks in the text are ignored.
	 */
	public static byte[] decryptBASE64(String key) {
		return Base64.getMimeDecoder().decode(key);
	}

	/**
	 * Bytes to Base64 text, one line.
	 */
	public static String encryptBASE64(byte[] key) {
		return Base64.getEncoder().encodeToString(key);
	}
}
