/*
 * Drives the third-party app endpoints over HTTP against the shared host: getAppToken.do, and
 * login.do with app credentials or an app token. Three apps and two users are merged once before
 * the tests. The server, database and failure counters are shared by all tests, so each lock test
 * uses its own app (app2, app3) and leaves app1 usable by the others.
 */
package kd.bos.login;

import static kd.bos.login.LocalLoginTest.assertDesc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import kd.bos.session.SessionManager;

class AppLoginTest extends HostTestBase {

	/**
	 * JSON fragment holding app1's valid credentials, spliced into request bodies.
	 */
	private static final String APP1 = "\"appId\":\"app1\",\"appSecret\":\"secret1\"";

	@BeforeAll
	static void appsAndUsers() throws Exception {
		app("app1", "secret1");
		app("app2", "secret2");
		app("app3", "secret3");
		// User 3001 is enabled ("1") and 3002 disabled ("0"). HostTestBase derives phone 1393001
		// and openid open- plus the name.
		user(3001, "erin", "1", null);
		user(3002, "frank", "0", null);
	}

	private static Map<String, Object> appToken(String appId, String secret) throws Exception {
		return post("/api/getAppToken.do", "{\"appId\":\"" + appId + "\",\"appSecret\":\"" + secret + "\"}");
	}

	private static String sessionUser(Map<String, Object> answer) {
		assertEquals(true, answer.get("success"), answer.toString());
		// Checks that the returned token names a live session and returns that session's user ID.
		return SessionManager.getSession((String) answer.get("access_token")).getUserId();
	}

	@Test
	void getAppToken() throws Exception {
		Map<String, Object> answer = appToken("app1", "secret1");
		assertEquals(true, answer.get("success"), answer.toString());
		assertFalse(((String) answer.get("app_token")).isEmpty());
		// The request also succeeds with the key spelled appSecuret.
		assertEquals(true, post("/api/getAppToken.do", "{\"appId\":\"app1\",\"appSecuret\":\"secret1\"}").get("success"));
	}

	@Test
	void getAppTokenRefusals() throws Exception {
		// An empty body, a non-JSON body, a missing tenant header and a wrong secret each produce
		// their own error_desc.
		assertDesc(post("/api/getAppToken.do", ""), "无法获取post数据");
		assertDesc(post("/api/getAppToken.do", "not json"), "参数需要以JSON格式传入");
		// send, unlike post, adds no tenantid header, so the tenant cannot be resolved.
		Map<String, Object> noTenant = JSON.parseObject(send("POST", "/api/getAppToken.do", "{" + APP1 + "}").body());
		assertDesc(noTenant, "tenantid不能获取");
		assertDesc(appToken("app1", "wrong"), "第三方应用ID或应用密钥不正确");
	}

	@Test
	void appLocksAfterThreeWrongTriesInARow() throws Exception {
		// Two failures followed by a success reset the count. Three more failures then each report
		// the wrong-secret message, and only the attempt after them sees the lock.
		appToken("app2", "wrong");
		appToken("app2", "wrong");
		assertEquals(true, appToken("app2", "secret2").get("success"));
		for (int i = 0; i < 3; i++) {
			assertDesc(appToken("app2", "wrong"), "不正确");
		}
		// The expected text assumes a 300-second app lock time.
		assertDesc(appToken("app2", "secret2"), "请在300秒后重试");
	}

	@Test
	void expireTimeIsNowPlusTimeoutInAnyTimeZone() throws Exception {
		TimeZone saved = TimeZone.getDefault();
		// Changing the default zone shows that expire_time is epoch milliseconds unaffected by the
		// zone: now plus 7200 seconds, within one minute.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			long expireTime = (Long) appToken("app1", "secret1").get("expire_time");
			assertTrue(Math.abs(expireTime - System.currentTimeMillis() - 7200_000L) < 60_000, String.valueOf(expireTime));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	void appPasswordLogin() throws Exception {
		assertEquals("3001", sessionUser(post("/api/login.do",
				"{" + APP1 + ",\"user\":\"erin\",\"password\":\"Passw0rd1\",\"logintype\":\"SelfCreate\"}")));
		Map<String, Object> wrong = post("/api/login.do",
				"{" + APP1 + ",\"user\":\"erin\",\"password\":\"bad\",\"logintype\":\"SelfCreate\"}");
		// A valid app with a wrong user password gives detail code 1002.
		assertEquals("1002", detailCode(wrong), wrong.toString());
	}

	@Test
	void appPasswordLoginLocksTheApp() throws Exception {
		// app3 is used only here. The first wrong secret answers 1005; after two more, the fourth
		// wrong attempt answers 1003 and the correct secret afterwards 1004.
		String wrong = "{\"appId\":\"app3\",\"appSecret\":\"bad\",\"user\":\"erin\",\"password\":\"Passw0rd1\"}";
		String right = "{\"appId\":\"app3\",\"appSecret\":\"secret3\",\"user\":\"erin\",\"password\":\"Passw0rd1\"}";
		Map<String, Object> answer = post("/api/login.do", wrong);
		assertEquals("error", answer.get("state"), answer.toString());
		assertEquals("第三方应用ID或应用密钥不正确。", answer.get("errorMsg"));
		assertEquals("1005", detailCode(answer));
		post("/api/login.do", wrong);
		post("/api/login.do", wrong);
		assertEquals("1003", detailCode(post("/api/login.do", wrong)));
		assertEquals("1004", detailCode(post("/api/login.do", right)));
	}

	@Test
	void nonPasswordLoginWithAppToken() throws Exception {
		String token = (String) appToken("app1", "secret1").get("app_token");
		// The phone number 1393001 finds user 3001 without a usertype.
		String byPhone = "{\"apptoken\":\"" + token + "\",\"user\":\"1393001\"}";
		assertEquals("3001", sessionUser(post("/api/login.do", byPhone)));
		assertEquals("3001", sessionUser(post("/api/login.do",
				"{\"apptoken\":\"" + token + "\",\"user\":\"erin\",\"usertype\":\"UserName\"}")));
		assertDesc(post("/api/login.do", "{\"apptoken\":\"" + token + "\",\"user\":\"erin\",\"usertype\":\"Bogus\"}"),
				"usertype is wrong");
		assertDesc(post("/api/login.do", "{\"apptoken\":\"unknown\",\"user\":\"erin\"}"), "appToken无效或已经过期");
		// The override for tenant t1 disables both non-password forms even though HostTestBase
		// sets the plain key to true, since SystemPropertyUtils reads key.tenant first.
		withProperty("bos.svc.login.api.nonPasswordLogin.t1", "false", () -> {
			assertDesc(post("/api/login.do", byPhone), "不支持AppToken+user的非密码登录方式");
			assertDesc(post("/api/login.do", "{" + APP1 + ",\"user\":\"erin\"}"), "AppId+user的非密码方式不支持");
		});
	}

	@Test
	void openidLoginWithApp() throws Exception {
		assertEquals("3001", sessionUser(post("/api/login.do", "{" + APP1 + ",\"openid\":\"open-erin\"}")));
		assertDesc(post("/api/login.do", "{" + APP1 + ",\"openid\":\"open-nobody\"}"), "用户不存在");
		// An unknown openid and one belonging to the disabled user 3002 are refused with different
		// messages.
		assertDesc(post("/api/login.do", "{" + APP1 + ",\"openid\":\"open-frank\"}"), "用户已经被禁用");
	}

	@Test
	void jwtCarriesAccountTenantAppAndUser() throws Exception {
		Map<String, Object> answer = post("/api/login.do", "{" + APP1 + ",\"openid\":\"open-erin\",\"keytype\":\"JWT\"}");
		// Verified with the secret HostTestBase sets as openapi.jwt.secret; the claims carry
		// account "default", tenant t1, the app number and the user row.
		DecodedJWT jwt = JWT.require(Algorithm.HMAC256("jwt-test-secret")).build()
				.verify((String) answer.get("access_token"));
		assertEquals("default", jwt.getClaim("accountId").asString());
		assertEquals("t1", jwt.getClaim("tenantId").asString());
		assertEquals("app1", jwt.getClaim("thirdAppNumber").asString());
		assertEquals("3001", jwt.getClaim("data").asMap().get("fid"));
	}

	@Test
	void enhancedTokenAppsAndIpAllowList() throws Exception {
		String login = "{" + APP1 + ",\"openid\":\"open-erin\"}";
		// Listing app1 in openapi.enhanceToken.apps makes the plain app login answer error_code
		// 401.
		withProperty("openapi.enhanceToken.apps", "app9,app1",
				() -> assertEquals("401", post("/api/login.do", login).get("error_code")));
		withProperty("get_accesstoken_ipcheck_by_openapi", "true", () -> {
			withProperty("openapi.ipWhiteList.app1", "10.0.0.1", () -> assertDesc(post("/api/login.do", login), "not allowed"));
			withProperty("openapi.ipWhiteList.app1", "10.0.0.1,127.0.0.1",
					() -> assertEquals("3001", sessionUser(post("/api/login.do", login))));
		});
	}

	@Test
	void authOnlyRequestGetsNoSession() throws Exception {
		// authOnly checks the app credentials and answers success without an access_token.
		Map<String, Object> answer = post("/api/login.do", "{" + APP1 + ",\"authOnly\":\"true\"}");
		assertEquals(true, answer.get("success"));
		assertFalse(answer.containsKey("access_token"));
	}

	@SuppressWarnings("unchecked")
	private static Object detailCode(Map<String, Object> answer) {
		// Reads errorDetail.code; a missing errorDetail makes this throw.
		return ((Map<String, Object>) answer.get("errorDetail")).get("code");
	}
}
