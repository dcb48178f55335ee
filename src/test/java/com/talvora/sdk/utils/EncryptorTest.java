/*
 * Exercises Encryptor and AccountData under Robolectric. A password set through AccountData is
 * stored in SharedPreferences in a different form and read back by a fresh AccountData. AES output
 * must be decrypted with the same seed to give the plain text back. RSA output must decrypt with
 * the matching private key, and MD5 output must be lowercase hex.
 */
package com.talvora.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvora.sdk.account.service.AccountData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class EncryptorTest {

	@Test
	public void storedPasswordIsEncryptedAndReadBack() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE);
		new AccountData(prefs).setPasswd("secret-1");
		assertNotEquals("secret-1", prefs.getString(AccountData.Pre_Field.PASSWD, null));
		// A second AccountData on the same preferences reads the value back, so the round trip
		// goes through storage and not through object state.
		assertEquals("secret-1", new AccountData(prefs).getPasswd());
	}

	@Test
	public void aesNeedsTheSameSeed() throws Exception {
		Encryptor encryptor = new Encryptor();
		String decrypted;
		try {
			// Encrypting under "seed" and decrypting under "other" passes either by throwing
			// EncryptException or by giving back something other than the plain text.
			decrypted = encryptor.decryptWithAES("other", encryptor.encryptWithAES("seed", "secret-1"));
		} catch (Encryptor.EncryptException e) {
			return; // the wrong key's padding is mostly refused
		}
		assertNotEquals("secret-1", decrypted); // about 1 in 256 random IVs pass the padding check
	}

	@Test
	public void rsaIsDecryptableWithTheMatchingPrivateKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		// The public key goes in as Base64 of its X.509 encoding, which is what getEncoded returns
		// for an RSA public key.
		String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

		String encrypted = new Encryptor().encryptWithRSA(key, "pässword");

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		// The non-ASCII character checks that the text is turned into UTF-8 bytes before
		// encryption and not into another charset.
		assertEquals("pässword", new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), "UTF-8"));
	}

	@Test
	public void md5IsLowerCaseHex() {
		// The expected value is the MD5 digest of "abc" written as 32 lowercase hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new Encryptor().encryptWithMd5("abc"));
	}
}
