/*
 * Builds the parameter map for the auth request, makes a random client key as a hex string, reads
 * app_info cookie values through CookieHelper, and decrypts Base64 text. Decryption derives both
 * the key and the IV from MD5 digests of the given strings and uses the algorithm and
 * transformation from CryptoConstants. Decoding, cipher and charset errors are logged and end in a
 * null result instead of an exception.
 */
package com.solvoria.android.sdk.common;

import android.annotation.SuppressLint;
import android.os.Build;

import com.solvoria.android.sdk.common.exception.CryptException;
import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.Base64Util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * crypt operations
 *
 */
final class CryptoHelper {

	private static final String TAG = CryptoHelper.class.getSimpleName();

	private CryptoHelper() {
	}

	/**
	 * Build "auth" parameters
	 *
	 * @param key
	 * @return
	 */
	public static Map<String, String> buildAuthParams(String key) {
		Map<String, String> params = new HashMap<String, String>();

		String appId = Config.APP_ID;
		String schemeSuffix = Config.SCHEME_SUFFIX;
		// Both values must be configured; if either is missing, IllegalStateException is thrown
		// before any parameter is added.
		if (appId == null || schemeSuffix == null) {
			throw new IllegalStateException("cant find in APP_ID or" +
					" SCHEME_SUFFIX in solvoria.properties.");
		}

		params.put("sdk_type", "android_native");
		params.put("sdk_ver", "1.0");
		// APP_ID and SCHEME_SUFFIX are joined with no separator, so "app" and ".x" give "app.x".
		params.put("appli_id", appId + schemeSuffix);
		params.put("client_id", Config.CLIENT_ID);
		params.put("device_model", Build.MODEL);
		params.put("client_key", key);
		return params;
	}

	/**
	 * generate a random key as hex string
	 *
	 * @return
	 */
	public static String generateHexKey() {
		// If no KeyGenerator exists for the configured algorithm, the bytes are empty and the
		// returned key is the empty string.
		byte[] keyBytes = generateKeyBytes();
		String key = toHex(keyBytes);
		return key;
	}

	public static String getAppInfo2() {
        // Each of these getters returns the DSSO cookie with that exact name, or null if it is
        // absent.
        return CookieHelper.getDssoCookieValue("app_info2");
	}

	public static String getAppInfo5() {
		return CookieHelper.getDssoCookieValue("app_info5");
	}

	public static String getAppInfo6() {
		return CookieHelper.getDssoCookieValue("app_info6");
	}

	public static String getAppInfo8() {
		return CookieHelper.getDssoCookieValue("app_info8");
	}

    public static String getAppInfo10() {
        return CookieHelper.getDssoCookieValue("app_info10");
    }

    public static String getAppInfo9() {
        return CookieHelper.getDssoCookieValue("app_info9");
    }

	public static String decryptString(String encryptedStr, String publicKey, String iv) {
		byte[] encryptedBytes = null;
		try {
			// Malformed Base64 is logged and leaves encryptedBytes null, which decryptBytes turns
			// into a null result.
			encryptedBytes = Base64Util.decode(encryptedStr, 0);
		} catch (IllegalArgumentException e) {
			AmLog.e(TAG, e);
		}

		byte[] decryptedBytes = null;
		try {
			// The key and IV are MD5 digests of the strings, 16 bytes each whatever the input
			// length, so the same strings always give the same key and IV.
			decryptedBytes = decryptBytes(encryptedBytes, md5(publicKey), md5(iv));
		} catch (CryptException e) {
			AmLog.e(TAG, e);
		}

		String decryptedStr = null;
		// Cipher errors leave decryptedBytes null, so the method returns null here just as it does
		// for bad Base64.
		if (decryptedBytes != null) {
			try {
				decryptedStr = new String(decryptedBytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				AmLog.e(TAG, e);
			}
		}
		return decryptedStr;
	}

	private static byte[] decryptBytes(byte[] encryptedBytes, byte[] publicKey, byte[] iv) throws CryptException {
		byte[] decryptedBytes = null;

		if (encryptedBytes == null) {
			return null;
		}
		// The digest bytes are used as the key unchanged; a length that does not suit the
		// configured algorithm makes init throw, and that error is rethrown as CryptException.
		SecretKeySpec secretKeySpec = new SecretKeySpec(publicKey, CryptoConstants.getKeyAlgorithm());
		Cipher cipher = null;
		try {
			// Every checked cipher exception is wrapped in CryptException, so the caller has to
			// handle only one type.
			cipher = Cipher.getInstance(CryptoConstants.getTransformation());
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec
					(iv));
			decryptedBytes = cipher.doFinal(encryptedBytes);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptException(e);
		} catch (NoSuchPaddingException e) {
			throw new CryptException(e);
		} catch (InvalidKeyException e) {
			throw new CryptException(e);
		} catch (IllegalBlockSizeException e) {
			throw new CryptException(e);
		} catch (BadPaddingException e) {
			throw new CryptException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CryptException(e);
		}
		return decryptedBytes;
	}

	private static final String toHex(byte[] raw) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < raw.length; i++) {
			// Masking with 0xFF gives 0 to 255 instead of a negative int, and a single digit gets
			// a leading zero: byte -1 becomes ff and byte 10 becomes 0a, so each byte maps to
			// exactly two characters.
			String hex = Integer.toHexString(raw[i] & 0xFF);
			if (hex.length() == 1) {
				sb.append('0').append(hex);
			} else {
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	private static final byte[] md5(String password) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			AmLog.e(TAG, e);
			return null;
		}

		try {
			// The text is hashed as UTF-8 bytes, so the digest does not depend on the platform's
			// default charset.
			messageDigest.update(password.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			AmLog.e(TAG, e);
		}
		return messageDigest.digest();
	}

	@SuppressLint("TrulyRandom")
	private static byte[] generateKeyBytes() {
		KeyGenerator keyGen = null;
		try {
			keyGen = KeyGenerator.getInstance(CryptoConstants.getKeyAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			AmLog.e(TAG, e);
		}

		byte[] raw;
		if (keyGen == null) {
			raw = new byte[0];
		} else {
			// Requests a 128-bit key; its encoded bytes become the hex key, so 16 bytes give 32
			// hex characters.
			keyGen.init(128);
			raw = keyGen.generateKey().getEncoded();
		}
		return raw;
	}
}
