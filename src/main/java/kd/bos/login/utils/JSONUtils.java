/*
 * Converts between JSON and objects with fastjson, returning null instead of throwing when parsing
 * fails.
 */
package kd.bos.login.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON 转换，非法 JSON 返回 null。
 */
public class JSONUtils {

	public static <T> T cast(String json, Class<T> clazz) {
		return cast(json, clazz, false);
	}

	/**
	 * @param ignoreUnknown 为 false 时，JSON 中有类里没有的属性即视为非法
	 */
	public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) {
		try {
			// The lenient path uses fastjson; the strict path uses fastjson2 with
			// ErrorOnUnknownProperties. So {"x":1} for a class without x yields null.
			return ignoreUnknown ? JSON.parseObject(json, clazz)
					: com.alibaba.fastjson2.JSON.parseObject(json, clazz,
							com.alibaba.fastjson2.JSONReader.Feature.ErrorOnUnknownProperties);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static String toString(Object obj) {
		return JSON.toJSONString(obj);
	}
}
