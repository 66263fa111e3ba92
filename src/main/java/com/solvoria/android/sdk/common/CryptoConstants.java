/*
 * encrypt and decrypt are inverses: encrypt puts a fresh IV before the cipher text and
 * Base64-encodes the whole, and decrypt splits that IV back off before decrypting. Both rebuild
 * the AES key on each call from Config.CLIENT_ID, so a value decrypts as written only under the
 * client id it was encrypted with.
 */
package com.solvoria.android.sdk.common;

import android.util.Base64;

import com.solvoria.android.sdk.common.exception.CryptException;
import com.solvoria.android.sdk.common.util.Base64Util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's cipher (AES/CBC/PKCS5Padding) and the encryption of the values it stores (token,
 * user id): Base64 of a random IV followed by the cipher text, under a key derived from the
 * client id.
 */
final class CryptoConstants {

    /**
     * Matches the 16-byte AES block, the IV size that CBC needs.
     */
    private static final int IV_LENGTH = 16;

    private CryptoConstants() {
    }

    static String getKeyAlgorithm() {
        return "AES";
    }

    static String getTransformation() {
        return "AES/CBC/PKCS5Padding";
    }

    static String encrypt(String plain) throws CryptException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on each call makes two encryptions of the same text differ.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(getTransformation());
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes("UTF-8"));
            // For a 5-byte plain text, padding gives one 16-byte block, so out is 32 bytes and its
            // Base64 is 44 characters.
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64Util.encode(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new CryptException(e);
        }
    }

    static String decrypt(String encrypted) throws CryptException {
        try {
            byte[] in = Base64Util.decode(encrypted, Base64.NO_WRAP);
            // Input no longer than the IV holds no cipher text; a 16-byte input is rejected here
            // and reaches the caller as CryptException.
            if (in.length <= IV_LENGTH) {
                throw new GeneralSecurityException("too short");
            }
            Cipher cipher = Cipher.getInstance(getTransformation());
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
        } catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            throw new CryptException(e);
        }
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        // The first 16 bytes of the SHA-256 digest make an AES-128 key; getBytes() uses the
        // platform's default charset.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("solvoria:" + Config.CLIENT_ID).getBytes());
        return new SecretKeySpec(digest, 0, 16, getKeyAlgorithm());
    }
}
