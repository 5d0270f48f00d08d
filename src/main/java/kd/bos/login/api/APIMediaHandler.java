/*
 * Short-circuits API requests that ask only for authentication: when the posted body has authOnly
 * equal to true, writes a success result with error code "0" and reports the request as handled.
 */
package kd.bos.login.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.api.ApiRequestContext;

/**
 * 无需用户会话的API请求：请求参数 authOnly 为 true 时，仅校验第三方应用，校验通过即返回成功，不创建会话。
 */
public class APIMediaHandler {

	public static boolean doHanleDonotNeedAuthtication(ApiRequestContext ctx) {
		@SuppressWarnings("unchecked")
		Map<String, Object> mapReq = ctx.getPostData(HashMap.class);
		// String.valueOf lets both a Boolean true and the string "true" match; a missing key gives
		// "null" and falls through.
		if (mapReq == null || !"true".equals(String.valueOf(mapReq.get("authOnly")))) {
			return false;
		}
		Map<String, Object> result = new HashMap<>();
		result.put(LoginAPI.SUCCESS, true);
		result.put(LoginAPI.ERROR_CODE, "0");
		result.put(LoginAPI.ERROR_DESC, "");
		ctx.writeSuccess(result);
		return true;
	}
}
