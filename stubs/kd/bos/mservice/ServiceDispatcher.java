/*
 * Stand-in for the platform's micro-service dispatch: services registered by name, called by
 * method name; a service that is not registered is not running.
 */
package kd.bos.mservice;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceDispatcher {

	private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

	public static void register(String name, Object service) {
		SERVICES.put(name, service);
	}

	public static void unregister(String name) {
		SERVICES.remove(name);
	}

	public static Object invoke(String name, String methodName, Object... args) throws Exception {
		Object service = SERVICES.get(name);
		if (service == null) {
			throw new IllegalStateException("Service " + name + " is not running.");
		}
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
				return method.invoke(service, args);
			}
		}
		throw new NoSuchMethodException(name + "." + methodName);
	}
}
