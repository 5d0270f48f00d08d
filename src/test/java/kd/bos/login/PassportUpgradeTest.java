/*
 * Tests the login API's cloud passport and upgrade logins end to end over HTTP posts. Each success
 * is checked by looking up the returned access_token in SessionManager and reading the session's
 * user id. Each failure is checked by its error_code, and some also by their error description.
 * The last case unregisters FormService and then re-registers a new one in a finally block, so
 * later tests still find it.
 */
package kd.bos.login;

import static kd.bos.login.LocalLoginTest.assertDesc;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.mservice.FormService;
import kd.bos.mservice.ServiceDispatcher;
import kd.bos.session.SessionManager;

class PassportUpgradeTest extends HostTestBase {

	@BeforeAll
	static void users() throws Exception {
		user(4001, "wang", "1", 70001L);
		app("papp", "psecret");
	}

	/**
	 * Fails, showing the whole answer, unless success is true. A missing or expired session would
	 * make getUserId throw instead of returning.
	 */
	private static String sessionUser(Map<String, Object> answer) {
		assertEquals(true, answer.get("success"), answer.toString());
		return SessionManager.getSession((String) answer.get("access_token")).getUserId();
	}

	@Test
	void cloudPassportLogin() throws Exception {
		// The cloud passport login must land on user 4001. A wrong password gives 3, and an
		// unknown user name gives 6.
		assertEquals("4001", sessionUser(post("/api/login.do", "{\"user\":\"cloudwang\",\"password\":\"cloudPass1\"}")));
		Map<String, Object> wrong = post("/api/login.do", "{\"user\":\"cloudwang\",\"password\":\"bad\"}");
		assertEquals("3", wrong.get("error_code"));
		assertDesc(wrong, "无法获取云通行证AccessToken");
		assertEquals("6", post("/api/login.do", "{\"user\":\"nobody\",\"password\":\"cloudPass1\"}").get("error_code"));
	}

	@Test
	void cloudPassportLoginWithApp() throws Exception {
		assertEquals("4001", sessionUser(post("/api/login.do",
				"{\"appId\":\"papp\",\"appSecret\":\"psecret\",\"user\":\"cloudwang\",\"password\":\"cloudPass1\"}")));
	}

	@Test
	void upgradeLogin() throws Exception {
		// A valid upgrade login expects session user "0". A wrong password gives 7, and an empty
		// body gives 2.
		assertEquals("0", sessionUser(post("/api/upgradeLogin.do", "{\"user\":\"upgrade\",\"password\":\"upgrade-secret\"}")));
		assertEquals("7", post("/api/upgradeLogin.do", "{\"user\":\"upgrade\",\"password\":\"bad\"}").get("error_code"));
		assertEquals("2", post("/api/upgradeLogin.do", "").get("error_code"));
		// With no FormService registered, the same valid login must answer 8.
		ServiceDispatcher.unregister("FormService");
		try {
			Map<String, Object> answer = post("/api/upgradeLogin.do", "{\"user\":\"upgrade\",\"password\":\"upgrade-secret\"}");
			assertEquals("8", answer.get("error_code"));
			assertDesc(answer, "Failed to invoke microservices");
		} finally {
			ServiceDispatcher.register("FormService", new FormService());
		}
	}
}
