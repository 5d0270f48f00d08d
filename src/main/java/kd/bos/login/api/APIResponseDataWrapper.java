/*
 * Response wrapper for the login API: success data is serialized with fastjson, while an error
 * returns its description text as the whole body, dropping the error code.
 */
package kd.bos.login.api;

import com.alibaba.fastjson.JSON;

import kd.bos.api.internal.ResponseDataWrapper;

/**
 * 登录API的返回包装：错误信息本身已是登录模块组装好的JSON，原样输出。
 */
public class APIResponseDataWrapper implements ResponseDataWrapper {

	/**
	 * Shared instance; the class holds no state.
	 */
	public static final APIResponseDataWrapper instance = new APIResponseDataWrapper();

	@Override
	public String wrapSuccess(Object data) {
		return JSON.toJSONString(data);
	}

	@Override
	public String wrapError(String errorCode, String errorDesc) {
		return errorDesc;
	}
}
