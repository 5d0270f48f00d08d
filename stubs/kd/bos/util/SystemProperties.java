/*
 * Stand-in for the platform's settings: a system property, else an environment variable.
 */
package kd.bos.util;

public class SystemProperties {

	public static String getWithEnv(String key) {
		String value = System.getProperty(key);
		return value != null ? value : System.getenv(key);
	}

	public static String getProperty(String key, String defaultValue) {
		String value = getWithEnv(key);
		return value != null ? value : defaultValue;
	}
}
