/*
 * Stand-in for the platform's session manager: sessions kept in memory, each until its timeout.
 */
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

	private static final Map<String, Object[]> SESSIONS = new ConcurrentHashMap<>();

	public static String createSession(SessionInfo sessionInfo, int timeoutSeconds) {
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		SESSIONS.put(sessionId, new Object[] { sessionInfo, System.currentTimeMillis() + timeoutSeconds * 1000L });
		return sessionId;
	}

	public static SessionInfo getSession(String sessionId) {
		Object[] session = SESSIONS.get(sessionId);
		if (session != null && (Long) session[1] < System.currentTimeMillis()) {
			SESSIONS.remove(sessionId);
			session = null;
		}
		return session == null ? null : (SessionInfo) session[0];
	}

	public static void removeSession(String sessionId) {
		SESSIONS.remove(sessionId);
	}
}
