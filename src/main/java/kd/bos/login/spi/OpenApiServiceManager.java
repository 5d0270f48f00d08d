/*
 * Looks up open-platform authorization services through java.util.ServiceLoader on each call,
 * returning the first provider found.
 */
package kd.bos.login.spi;

import java.util.ServiceLoader;

import kd.bos.service.authorize.ApiAuthService;
import kd.bos.service.authorize.ApiAuthorizeService;

/**
 * 开放平台服务，经 java.util.ServiceLoader 查找。
 */
public class OpenApiServiceManager {

	public static ApiAuthorizeService getApiAuthorizeService() {
		return load(ApiAuthorizeService.class);
	}

	public static ApiAuthService getApiAuthService() {
		return load(ApiAuthService.class);
	}

	/**
	 * A new ServiceLoader is created on every call, so providers are not cached. With no provider,
	 * an IllegalStateException names the missing type.
	 */
	private static <T> T load(Class<T> type) {
		return ServiceLoader.load(type).findFirst()
				.orElseThrow(() -> new IllegalStateException("No service found: " + type.getName()));
	}
}
