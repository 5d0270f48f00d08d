/*
 * Stand-in for the open-API module's error codes.
 */
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
	HTTP_UNAUTHORIZED("401");

	private final String code;

	ApiErrorCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
