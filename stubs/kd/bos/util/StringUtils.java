/*
 * Stand-in for the platform's string helper: hands on to commons-lang3.
 */
package kd.bos.util;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return org.apache.commons.lang3.StringUtils.isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
	}

	public static boolean isBlank(String s) {
		return org.apache.commons.lang3.StringUtils.isBlank(s);
	}

	public static boolean isNumeric(String s) {
		return org.apache.commons.lang3.StringUtils.isNumeric(s);
	}
}
