/*
 * Computes HMAC-SHA256 over raw bytes, or over strings encoded as UTF-8, and returns the digest as
 * lowercase hex, always 64 characters for the 32-byte result.
 */
package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 签名，结果为小写十六进制。
 */
public class ShaSignUtils {

	public static String hmacSHA256(byte[] data, byte[] key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return HexFormat.of().formatHex(mac.doFinal(data));
		} catch (GeneralSecurityException e) {
			// A missing algorithm or a key rejected by init becomes an unchecked exception, so
			// callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	public static String HMACSHA256StrByKey(String data, String key) {
		return hmacSHA256(data.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
	}
}
