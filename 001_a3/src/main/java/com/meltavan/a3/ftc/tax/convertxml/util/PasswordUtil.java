package com.meltavan.a3.ftc.tax.convertxml.util;

import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.StringUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the external-system passwords kept in Co_ExUser.cPWD, and decrypts them again when
 * they are shown for editing or used to log in to the outside system.
 * AES-GCM with a fresh 12-byte IV per value; stored as Base64 of IV + cipher text (about
 * 40 + 4/3 of the password's length in characters). The key is the SHA-256 of the setting
 * A3_FTC_Tax_PwdKey, read each time, so it is set per installation and never lives in code.
 * Blank passwords stay as they are and need no key.
 */
public class PasswordUtil {

	/** Setting (PT_Csgl.code) holding the secret the key is made from. */
	public static final String KEY_SETTING = "A3_FTC_Tax_PwdKey";

	private static final int IV_LEN = 12;
	private static final int TAG_BITS = 128;

	private static final PasswordUtil INSTANCE = new PasswordUtil();

	private final SecureRandom random = new SecureRandom();

	private PasswordUtil() {
	}

	/** The one instance; callers fetch it before encrypting. */
	public static PasswordUtil getInstance() {
		return INSTANCE;
	}

	/** Plain password to stored text; null or "" come back unchanged. */
	public static String encrypt(String plain) {
		if (plain == null || plain.length() == 0) {
			return plain;
		}
		try {
			byte[] iv = new byte[IV_LEN];
			INSTANCE.random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(
					ByteBuffer.allocate(IV_LEN + sealed.length).put(iv).put(sealed).array());
		} catch (GeneralSecurityException e) {
			throw new BusinessException("Cannot encrypt the password: " + e.getMessage());
		}
	}

	/** Stored text back to the plain password; null or "" come back unchanged. */
	public static String decrypt(String stored) {
		if (stored == null || stored.length() == 0) {
			return stored;
		}
		try {
			byte[] all = Base64.getDecoder().decode(stored.trim());
			if (all.length <= IV_LEN) {
				throw new IllegalArgumentException("too short");
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, all, 0, IV_LEN));
			byte[] plain = cipher.doFinal(all, IV_LEN, all.length - IV_LEN);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// wrong key, altered text, or a value not written by encrypt
			throw new BusinessException("The stored password cannot be decrypted (was setting "
					+ KEY_SETTING + " changed?)");
		}
	}

	/** AES-256 key from the setting; missing setting is an error, not a default key. */
	private static SecretKeySpec key() throws GeneralSecurityException {
		String secret = Prefer.get(KEY_SETTING);
		if (StringUtil.isBlank(secret)) {
			throw new BusinessException("Setting " + KEY_SETTING
					+ " (secret for external-user passwords) is not set");
		}
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, "AES");
	}
}
