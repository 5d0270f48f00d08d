/*
 * Holds error code "2" for invalid login API requests, such as a non-POST call.
 */
package kd.bos.login.api;

import kd.bos.exception.ErrorCode;

/**
 * 登录API错误码，消息为调用方传入的文本。
 */
public class APILoginError {

	public static final ErrorCode API_REQUEST_INVALID_PARAMETERS = new ErrorCode("2", "%s");
}
