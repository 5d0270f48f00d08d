/*
 * Resolves a setting with a per-tenant override: for key k and tenant t1 it reads k.t1 and falls
 * back to k.
 */
package kd.bos.login.utils;

import kd.bos.util.SystemProperties;

/**
 * 按租户读取参数：先取 key.租户，再取 key，都没有时返回 null。
 */
public class SystemPropertyUtils {

	public static String getProptyByTenant(String key, String tenantId) {
		// A null tenant skips the override lookup entirely.
		String value = tenantId == null ? null : SystemProperties.getWithEnv(key + "." + tenantId);
		return value != null ? value : SystemProperties.getWithEnv(key);
	}
}
