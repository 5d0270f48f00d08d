/*
 * Immutable pair of login name and plain password; SelfCreateAuth looks the name up as a phone,
 * user name or email.
 */
package kd.bos.login.thirdauth;

/**
 * 登录账号与密码
 */
public class UserAccount {

	private final String user;
	private final String password;

	public UserAccount(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
