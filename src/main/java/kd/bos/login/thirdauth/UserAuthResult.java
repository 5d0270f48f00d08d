/*
 * Mutable result of an account check: the matched login type, the user, a success flag and an
 * error text. The defaults are Unknown, not successful, and null text.
 */
package kd.bos.login.thirdauth;

/**
 * 账号认证结果
 */
public class UserAuthResult {

	/**
	 * LoginUtils.findUserByAnyType overwrites this while trying each type, and sets Unknown when
	 * nothing matches.
	 */
	private UserProperType userType = UserProperType.Unknown;
	private String thirdType;
	/**
	 * SelfCreateAuth stores the raw login name string here.
	 */
	private Object user;
	private boolean sucess;
	private String errDesc;

	public UserProperType getUserType() {
		return userType;
	}

	public void setUserType(UserProperType userType) {
		this.userType = userType;
	}

	public void setThirdType(String thirdType) {
		this.thirdType = thirdType;
	}

	public Object getUser() {
		return user;
	}

	public void setUser(Object user) {
		this.user = user;
	}

	public boolean isSucess() {
		return sucess;
	}

	public void setSucess(boolean sucess) {
		this.sucess = sucess;
	}

	public String getErrDesc() {
		return errDesc;
	}

	public void setErrDesc(String errDesc) {
		this.errDesc = errDesc;
	}
}
