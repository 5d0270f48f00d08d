/*
 * Stand-in for the platform's API answer wrapper: turns the data or the error of a handler into
 * the body that MessageOutbound writes. DEFAULT is the platform's own answer form.
 */
package kd.bos.api.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public interface ResponseDataWrapper {

	ResponseDataWrapper DEFAULT = new ResponseDataWrapper() {
		@Override
		public String wrapSuccess(Object data) {
			return JSON.toJSONString(data);
		}

		@Override
		public String wrapError(String errorCode, String errorDesc) {
			Map<String, Object> error = new LinkedHashMap<>();
			error.put("success", false);
			error.put("error_code", errorCode);
			error.put("error_desc", errorDesc);
			return JSON.toJSONString(error);
		}
	};

	String wrapSuccess(Object data);

	String wrapError(String errorCode, String errorDesc);
}
