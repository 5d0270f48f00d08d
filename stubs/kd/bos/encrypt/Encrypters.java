/*
 * Stand-in for the platform's reversible encoding of configured secrets, in its plainest form:
 * "enc:" followed by the Base64 of the UTF-8 text.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

	private static final String PREFIX = "enc:";

	public static boolean isEncrypted(String s) {
		return s != null && s.startsWith(PREFIX);
	}

	public static String decode(String s) {
		return new String(Base64.getDecoder().decode(s.substring(PREFIX.length())), StandardCharsets.UTF_8);
	}
}
