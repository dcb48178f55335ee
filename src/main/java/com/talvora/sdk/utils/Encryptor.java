/*
 * Holds three stateless helpers: RSA encryption with a server public key, an MD5 hex digest, and
 * an AES round trip keyed by a seed string. Every failure except in MD5 is wrapped in
 * EncryptException. The AES pair only works together: decryptWithAES expects exactly the
 * IV-prefixed Base64 that encryptWithAES writes, with the same seed.
 */
package com.talvora.sdk.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of protocol data and of the stored password. The server side mirrors these formats:
 * <ul>
 * <li>RSA: the key is the Base64 (standard alphabet, line breaks allowed) of an X.509
 * SubjectPublicKeyInfo DER public key; the plain text's UTF-8 bytes are encrypted with
 * "RSA/ECB/PKCS1Padding" and the result is Base64 (standard alphabet, no line breaks).</li>
 * <li>MD5: lower-case hex of the MD5 digest of the UTF-8 bytes.</li>
 * <li>AES (local only): the key is the first 16 bytes of SHA-256 of the seed's UTF-8 bytes;
 * "AES/CBC/PKCS5Padding" with a random 16-byte IV; the result is Base64 (no line breaks) of the IV
 * followed by the cipher text.</li>
 * </ul>
 */
public class Encryptor {
	private static final String CHARSET = "UTF-8";

	public String encryptWithRSA(String key, String plain) throws EncryptException {
		try {
			byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// PKCS#1 padding limits the UTF-8 plain text to the key size in bytes minus 11. With a
			// 1024-bit key that is 117 bytes; longer input makes doFinal throw, which surfaces as
			// EncryptException.
			return Base64.encodeToString(cipher.doFinal(plain.getBytes(CHARSET)), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new EncryptException(e);
		}
	}

	public String encryptWithMd5(String plain) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(plain.getBytes(CHARSET));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking gives 0 to 255 instead of a signed byte, so -1 prints as "ff". The 16
				// digest bytes always give 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			/* MD5 and UTF-8 are always present */
			throw new IllegalStateException(e);
		}
	}

	public String encryptWithAES(String seed, String plain) throws EncryptException {
		try {
			byte[] iv = new byte[16];
			// A fresh IV on every call means encrypting the same text twice gives different
			// results; only decryption can compare them.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey(seed), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes(CHARSET));
			// Layout: 16 IV bytes, then the cipher text. For example, 5 plain bytes pad to 16, so
			// there are 32 bytes in all and 44 Base64 characters.
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new EncryptException(e);
		}
	}

	public String decryptWithAES(String seed, String encrypted) throws EncryptException {
		try {
			byte[] in = Base64.decode(encrypted, Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV is read from the first 16 decoded bytes. Input shorter than that fails here,
			// and a wrong seed usually fails on the padding check in doFinal; both become
			// EncryptException.
			cipher.init(Cipher.DECRYPT_MODE, aesKey(seed), new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), CHARSET);
		} catch (Exception e) {
			throw new EncryptException(e);
		}
	}

	private static SecretKeySpec aesKey(String seed) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(CHARSET));
		// Only the first 16 of SHA-256's 32 bytes are used, so the key is AES-128. The same seed
		// always gives the same key.
		return new SecretKeySpec(hash, 0, 16, "AES");
	}

	public static class EncryptException extends Exception {
		private static final long serialVersionUID = 1L;

		public EncryptException(Throwable throwable) {
			super(throwable);
		}
	}
}
