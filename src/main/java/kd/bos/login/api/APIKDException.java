/*
 * Platform exception that also carries the detailed login API code, so a handler can read both the
 * general ErrorCode passed to KDException and the APIErrorCode.
 */
package kd.bos.login.api;

import kd.bos.exception.KDException;

/**
 * 带明细错误码的登录API异常
 */
public class APIKDException extends KDException {

	private static final long serialVersionUID = 1L;

	private final APIErrorCode apiErrorCode;

	public APIKDException(APIErrorCode apiErrorCode, String message) {
		super(apiErrorCode.getErrorCode(), message);
		this.apiErrorCode = apiErrorCode;
	}

	public APIErrorCode getApiErrorCode() {
		return apiErrorCode;
	}
}
