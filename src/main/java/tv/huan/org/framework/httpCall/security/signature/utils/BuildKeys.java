/*
 * Turns Base64 text into RSA key objects through the JCA KeyFactory. The public-key path expects
 * X.509 SubjectPublicKeyInfo bytes and the private-key path expects PKCS#8 bytes. Each call looks
 * up a fresh factory, decodes the string and hands the bytes to the matching spec. Lookup and
 * parse failures surface to the caller as the declared checked exceptions.
 */
package tv.huan.org.framework.httpCall.security.signature.utils;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import tv.huan.org.framework.httpCall.security.signature.common.Base64;

public class BuildKeys {

    /**
     * RSA sign method
     */
    public static final String SIGN_RSA = "RSA";

    /**
     * obtain public key
     * 
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public PublicKey createPublicKey(String publicKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance(SIGN_RSA);
        byte[] keyData = Base64.decodeBase64(publicKey);
        // The decoded bytes must be a DER X.509 encoding, or generatePublic throws
        // InvalidKeySpecException.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyData);
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * obtain private key
     * 
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public PrivateKey createPrivaeKey(String privateKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException {

        KeyFactory keyFactory = KeyFactory.getInstance(SIGN_RSA);
        byte[] keyData = Base64.decodeBase64(privateKey);
        // The key must be PKCS#8 DER, not a bare PKCS#1 RSA key; other encodings make
        // generatePrivate throw InvalidKeySpecException.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyData);
        return keyFactory.generatePrivate(keySpec);
    }

}
