package kd.bos.login.utils;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.login.model.KeyValuePair;

/**
 * 签名参数按 key 升序拼接为 k1=v1&k2=v2。
 */
public class KeyValueUtils {

	/**
	 * Example: pairs b=2 and a=1 give "a=1&b=2". Values are not URL-encoded, a null value prints
	 * as "null", and equal keys keep their input order because the sort is stable.
	 */
	public static String arrayAscToString(List<KeyValuePair> params) {
		return params.stream().sorted(Comparator.comparing(KeyValuePair::getKey))
				.map(p -> p.getKey() + "=" + p.getValue()).collect(Collectors.joining("&"));
	}
}
