/*
 * Stand-in for the open-API module's result of a check.
 */
package kd.bos.service.authorize.model;

public class ApiCommonResult {

	private boolean status;
	private String errorCode;
	private String message;

	public ApiCommonResult(boolean status, String errorCode, String message) {
		this.status = status;
		this.errorCode = errorCode;
		this.message = message;
	}

	public boolean getStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
