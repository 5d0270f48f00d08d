/*
 * Detailed login API error codes, each pairing a platform ErrorCode, in category "3" or "4" with
 * the bare "%s" template, with its own four-digit detail code.
 */
package kd.bos.login.api;

import kd.bos.exception.ErrorCode;

/**
 * 登录API明细错误码
 */
public enum APIErrorCode {
	ERROR_USER_OR_PASSWD("3", "1001"),
	ERROR_USER_OR_PASSWD_DEPRECATED("3", "1002"),
	LOCK_APPID("4", "1003"),
	LOCK_APPID_BUT_VALID_PASS("4", "1004"),
	ERROR_APPID_OR_APPSECURET("4", "1005");

	private final ErrorCode errorCode;
	private final String code;

	APIErrorCode(String errorCode, String code) {
		this.errorCode = new ErrorCode(errorCode, "%s");
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
