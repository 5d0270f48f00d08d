/*
 * Decrypts Base64 RSA ciphertext with a Base64 PKCS#8 private key, as LoginUtils does for
 * passwords. Crypto failures become IllegalArgumentException.
 */
package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA 解密：私钥为 Base64 的 PKCS#8，密文为 Base64 的 RSA/ECB/PKCS1Padding。
 */
public class RSAUtils {

	public static PrivateKey getPrivateKey(String base64Key) {
		try {
			// The basic Base64 decoder accepts no line breaks, so PEM header lines or newlines
			// make decode throw IllegalArgumentException.
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64Key)));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String decryptBase64(String base64Data, KeyPair keyPair) {
		try {
			// PKCS#1 v1.5 padding in ECB mode decrypts a single block, so the ciphertext must be
			// exactly one key-size block; a 2048-bit key takes 256 bytes.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			// The decrypted bytes are read as UTF-8 text.
			return new String(cipher.doFinal(Base64.getDecoder().decode(base64Data)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
