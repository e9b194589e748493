/*
 * Symmetric DES encryption through the JCE, with keys carried as Base64 strings by the inherited
 * encryptBASE64 and decryptBASE64. initKey generates a key and returns its encoded bytes in
 * Base64. encrypt and decrypt decode that string, rebuild the key with toKey and process the whole
 * buffer in one doFinal call. Cipher.getInstance with only the algorithm name uses the provider's
 * default mode and padding, so both sides must run with the same provider defaults.
 */
package com.meltavan.a3.ftc.tax.util;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密工具
 */
public abstract class DESCoder extends Coder {

	/**
	 * ALGORITHM 算法 <br>
	 * 可替换为以下任意一种算法，同时key值的size相应改变。 <br>
	 * DES <br>
	 * DESede <br>
	 * Blowfish
	 */
	public static final String ALGORITHM = "DES";

	/**
	 * 转换密钥 <br>
	 * 根据ALGORITHM，修改此加密字符串
	 */
	private static Key toKey(byte[] key) throws Exception {
		// DESKeySpec reads the first 8 bytes of the decoded key and throws InvalidKeyException
		// when fewer are given.
		DESKeySpec dks = new DESKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
		SecretKey secretKey = keyFactory.generateSecret(dks);
		return secretKey;
	}

	/**
	 * 解密
	 */
	public static byte[] decrypt(byte[] data, String key) throws Exception {
		Key k = toKey(decryptBASE64(key));
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, k);
		return cipher.doFinal(data);
	}

	/**
	 * 加密
	 */
	public static byte[] encrypt(byte[] data, String key) throws Exception {
		Key k = toKey(decryptBASE64(key));
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, k);
		return cipher.doFinal(data);
	}

	/**
	 * 生成密钥
	 */
	public static String initKey() throws Exception {
		// Delegates with a null seed, so an unseeded SecureRandom is used.
		return initKey(null);
	}

	/**
	 * 生成密钥
	 */
	public static String initKey(String seed) throws Exception {
		SecureRandom secureRandom = null;
		// A seed string is Base64-decoded before it seeds the SecureRandom; without one, the
		// default SecureRandom supplies the key material.
		if (seed != null) {
			secureRandom = new SecureRandom(decryptBASE64(seed));
		} else {
			secureRandom = new SecureRandom();
		}

		KeyGenerator kg = KeyGenerator.getInstance(ALGORITHM);
		kg.init(secureRandom);
		SecretKey secretKey = kg.generateKey();
		return encryptBASE64(secretKey.getEncoded());
	}
}
