/*
 * Stand-in for the open-API module's exception.
 */
package kd.bos.openapi.common.exception;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ApiErrorCode errorCode;

	public OpenApiException(ApiErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getCode() {
		return errorCode.getCode();
	}
}
