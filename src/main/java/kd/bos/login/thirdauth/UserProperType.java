/*
 * Kinds of login identifier; getUserProperTypeByString matches names without regard to case and
 * returns null, not Unknown, when nothing matches.
 */
package kd.bos.login.thirdauth;

/**
 * 登录账号的类型：手机号、用户名、邮箱
 */
public enum UserProperType {
	Unknown, Mobile, UserName, Email;

	public static UserProperType getUserProperTypeByString(String type) {
		for (UserProperType value : values()) {
			if (value.name().equalsIgnoreCase(type)) {
				return value;
			}
		}
		return null;
	}
}
