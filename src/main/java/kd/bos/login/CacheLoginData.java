package kd.bos.login;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 登录数据缓存：按命名空间和键存放，到期后失效，登录模块各处共用。
 */
public class CacheLoginData {

	private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

	private record Entry(String value, long expireAt) {
	}

	public static String getAttribute(String namespace, String key) {
		String cacheKey = namespace + '\u0000' + key;
		Entry entry = CACHE.get(cacheKey);
		if (entry == null) {
			return null;
		}
		if (entry.expireAt() < System.currentTimeMillis()) {
			CACHE.remove(cacheKey, entry);
			return null;
		}
		return entry.value();
	}

	public static void setAttribute(String namespace, String key, String value, int timeoutSeconds) {
		CACHE.put(namespace + '\u0000' + key, new Entry(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
	}

	public static void remove(String namespace, String key) {
		CACHE.remove(namespace + '\u0000' + key);
	}
}
