/*
 * Thin wrapper over ServiceDispatcher.invoke that calls a platform microservice by service and
 * method name; any failure propagates as a checked Exception.
 */
package kd.bos.login.service;

import kd.bos.mservice.ServiceDispatcher;

/**
 * 调用平台微服务，服务未启动时抛出异常。
 */
public class DispatchServiceHelper {

	public static Object invokeBOSService(String serviceName, String methodName, Object... args) throws Exception {
		return ServiceDispatcher.invoke(serviceName, methodName, args);
	}
}
