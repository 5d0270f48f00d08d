/*
 * Returns a new SessionService on each call; the client kind does not change the result.
 */
package kd.bos.login.service.session;

import kd.bos.login.LoginClientEnum;

/**
 * 会话服务工厂
 */
public class SessionServiceFactory {

	public static SessionService createSessionService(LoginClientEnum client) {
		return new SessionService();
	}
}
