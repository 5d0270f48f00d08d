/*
 * Tests mcpLogin.do, which exchanges app credentials plus an HMAC-signed timeStamp for one token
 * per cluster. Also tests mcpExchangeToken.do, which turns a one-time mcp_code into a user token,
 * and the token check on /mcp paths, including renewal and the timeout setting. Codes and tokens
 * are seeded straight into CacheLoginData, and signs use distinct timestamps because a used sign
 * is refused.
 */
package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.login.utils.McpAuthUtil;

class McpLoginTest extends HostTestBase {

	/**
	 * Seeded with the current time; incremented on every call.
	 */
	private static final AtomicLong CLOCK = new AtomicLong(System.currentTimeMillis());

	/** A new timeStamp for each call, so that no two signs are the same. */
	private static String timeStamp() {
		// Each call is strictly larger than the last and never behind the clock; two calls in the
		// same millisecond t give t+1 and t+2.
		return String.valueOf(Math.max(CLOCK.incrementAndGet(), System.currentTimeMillis()));
	}

	/**
	 * Computes HMAC-SHA256 with its own code, giving lowercase hex like ShaSignUtils.hmacSHA256,
	 * so the server is not checked against itself.
	 */
	private static String hmac(String data, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	private static Map<String, Object> mcpLogin(String appId, String secret, String sign, String ts) throws Exception {
		String body = "{\"appId\":\"" + appId + "\",\"appSecret\":\"" + secret + "\"}";
		// With a null sign only the timeStamp header is sent, which tests the missing contentSign
		// case.
		return sign == null ? post("/api/mcpLogin.do", body, "timeStamp", ts)
				: post("/api/mcpLogin.do", body, "contentSign", sign, "timeStamp", ts);
	}

	private static Map<String, Object> signedLogin(String signedText, String ts) throws Exception {
		// Signs with the secret HostTestBase sets as mcp.server.appSecret.
		return mcpLogin("mcp-app", "mcp-secret", hmac(signedText, "mcp-secret"), ts);
	}

	@Test
	void mcpLoginGivesOneTokenPerCluster() throws Exception {
		String ts = timeStamp();
		Map<String, Object> first = signedLogin("appId=mcp-app&timeStamp=" + ts, ts);
		assertEquals(true, first.get("success"), first.toString());
		// expire_time is expected near now plus 7200 seconds, in milliseconds.
		long expected = System.currentTimeMillis() + 7200_000L;
		assertTrue(Math.abs((Long) first.get("expire_time") - expected) < 60_000);
		ts = timeStamp();
		Map<String, Object> second = signedLogin("appId=mcp-app&timeStamp=" + ts, ts);
		// A second login for the same cluster returns the same token.
		assertEquals(first.get(McpAuthUtil.MCP_TOKEN_HEADER), second.get(McpAuthUtil.MCP_TOKEN_HEADER));
		assertEquals(200, send("GET", "/mcp/session", null, McpAuthUtil.MCP_TOKEN_HEADER,
				(String) first.get(McpAuthUtil.MCP_TOKEN_HEADER)).statusCode());
	}

	@Test
	void mcpLoginRefusals() throws Exception {
		String ts = timeStamp();
		String sign = hmac("appId=mcp-app&timeStamp=" + ts, "mcp-secret");
		assertTrue(JSON.parseObject(send("GET", "/api/mcpLogin.do", null).body()).getString("error_desc").contains("POST"));
		// An empty POST body answers error_code "2".
		assertEquals("2", post("/api/mcpLogin.do", "").get("error_code"));
		assertRefused(mcpLogin("other", "mcp-secret", sign, ts), "appId is not authorized");
		assertRefused(mcpLogin("mcp-app", "wrong", sign, ts), "appSecret is not authorized");
		assertRefused(mcpLogin("mcp-app", "mcp-secret", null, ts), "contentSign header is missing");
		assertRefused(mcpLogin("mcp-app", "mcp-secret", "00ff", ts), "contentSign is not correct");
		// A timestamp 601 seconds old is refused as expired.
		String old = String.valueOf(System.currentTimeMillis() - 601_000);
		assertRefused(signedLogin("appId=mcp-app&timeStamp=" + old, old), "timeStamp is expired");
		// The earlier refusals did not use up this sign, so it succeeds once and its replay is
		// refused.
		assertEquals(true, mcpLogin("mcp-app", "mcp-secret", sign, ts).get("success"));
		assertRefused(mcpLogin("mcp-app", "mcp-secret", sign, ts), "sign is already used");
		String next = timeStamp();
		// Clearing clusterName makes the cluster code unavailable; a new timestamp keeps this from
		// being refused as a replay.
		withProperty("clusterName", null, () -> assertRefused(signedLogin("appId=mcp-app&timeStamp=" + next, next),
				"无法获取集群编码"));
		// A secret written as enc: plus Base64 of the real secret is accepted. It reuses next,
		// which the refused cluster call left unused.
		String encoded = "enc:" + Base64.getEncoder().encodeToString("mcp-secret".getBytes(StandardCharsets.UTF_8));
		assertEquals(true, mcpLogin("mcp-app", encoded, hmac("appId=mcp-app&timeStamp=" + next, "mcp-secret"), next)
				.get("success"));
	}

	@Test
	void signRules() throws Exception {
		String ts = timeStamp();
		// A sign that includes the matching clusterCode is accepted, uppercase hex is accepted,
		// and a different clusterCode is refused.
		assertEquals(true, signedLogin("appId=mcp-app&clusterCode=test-cluster&timeStamp=" + ts, ts).get("success"));
		ts = timeStamp();
		assertEquals(true, mcpLogin("mcp-app", "mcp-secret",
				hmac("appId=mcp-app&timeStamp=" + ts, "mcp-secret").toUpperCase(), ts).get("success"));
		String other = timeStamp();
		assertRefused(signedLogin("appId=mcp-app&clusterCode=other&timeStamp=" + other, other), "not correct");
		// With the legacy flag set, a sign without clusterCode is refused and one with it is
		// accepted.
		withProperty("mcp.auth.legacyClusterCodeSign", "TRUE", () -> {
			String t1 = timeStamp();
			assertRefused(signedLogin("appId=mcp-app&timeStamp=" + t1, t1), "contentSign is not correct");
			String t2 = timeStamp();
			assertEquals(true, signedLogin("appId=mcp-app&clusterCode=test-cluster&timeStamp=" + t2, t2).get("success"));
		});
	}

	@Test
	void exchangeTokenWorksOnce() throws Exception {
		// The code lives 60 seconds and holds the user JSON. Exchanging it gives a ul_ token, the
		// user name and a future expire_time, and a second exchange is refused.
		CacheLoginData.setAttribute("mcp_code", "code-1", "{\"accountId\":\"acc1\",\"tenantId\":\"t1\",\"userId\":\"501\","
				+ "\"userName\":\"Zhao\",\"orgId\":\"9\",\"uid\":\"77\",\"userOpenId\":\"o-501\",\"userType\":\"1\"}", 60);
		Map<String, Object> result = post("/api/mcpExchangeToken.do", "{\"mcp_code\":\"code-1\"}");
		String token = (String) result.get(McpAuthUtil.MCP_TOKEN_HEADER);
		assertTrue(token.startsWith("ul_"), result.toString());
		assertEquals("Zhao", result.get("username"));
		assertTrue((Long) result.get("expire_time") > System.currentTimeMillis());
		assertRefused(post("/api/mcpExchangeToken.do", "{\"mcp_code\":\"code-1\"}"), "授权码无效");

		Map<String, Object> session = JSON.parseObject(
				send("GET", "/mcp/session", null, McpAuthUtil.MCP_TOKEN_HEADER, token).body());
		assertEquals("501", session.get("userId"));
		assertEquals("Zhao", session.get("userName"));
		assertEquals("t1", session.get("tenantId"));
		assertEquals("acc1", session.get("accountId"));
		// The session reports client mcp and language zh_CN, though the code carried no language.
		assertEquals("mcp", session.get("client"));
		assertEquals("zh_CN", session.get("language"));
	}

	@Test
	void exchangedTokenKeepsItsOwnRequestsLanguage() throws Exception {
		// Twenty en_US logins run first; each later exchange must still report zh_CN, so an
		// earlier request's language does not carry over.
		for (int i = 0; i < 20; i++) {
			post("/api/login.do", "{\"language\":\"en_US\"}");
		}
		for (int i = 0; i < 10; i++) {
			CacheLoginData.setAttribute("mcp_code", "code-lang" + i, "{\"accountId\":\"acc1\",\"tenantId\":\"t1\","
					+ "\"userId\":\"501\",\"userName\":\"Zhao\"}", 60);
			String token = (String) post("/api/mcpExchangeToken.do", "{\"mcp_code\":\"code-lang" + i + "\"}")
					.get(McpAuthUtil.MCP_TOKEN_HEADER);
			assertEquals("zh_CN", JSON.parseObject(send("GET", "/mcp/session", null, McpAuthUtil.MCP_TOKEN_HEADER, token)
					.body()).get("language"));
		}
	}

	@Test
	void exchangeTokenRefusals() throws Exception {
		assertRefused(post("/api/mcpExchangeToken.do", "{\"mcp_code\":\"\"}"), "mcp_code 不能为空");
		assertRefused(post("/api/mcpExchangeToken.do", "{\"mcp_code\":\"unknown\"}"), "授权码无效");
		// A code lacking accountId and tenantId is refused as invalid.
		CacheLoginData.setAttribute("mcp_code", "code-2", "{\"userId\":\"501\"}", 60);
		assertRefused(post("/api/mcpExchangeToken.do", "{\"mcp_code\":\"code-2\"}"), "授权码无效");
	}

	@Test
	void mcpPathsNeedAValidToken() throws Exception {
		assertEquals(401, send("GET", "/mcp/session", null).statusCode());
		assertEquals(401, send("GET", "/mcp/session", null, McpAuthUtil.MCP_TOKEN_HEADER, "unknown").statusCode());
		// Stored with a TTL of -1, which the test expects to be refused like an unknown token.
		CacheLoginData.setAttribute("mcpToken", "ul_expired", "{\"userId\":\"1\"}", -1);
		assertEquals(401, send("GET", "/mcp/session", null, McpAuthUtil.MCP_TOKEN_HEADER, "ul_expired").statusCode());
	}

	@Test
	void userTokenRenewedOnlyWhenUnderAThirdLeft() throws Exception {
		long now = System.currentTimeMillis();
		// With a 7200-second timeout a third is 2400 seconds. ul_old was renewed 5000 seconds ago
		// (2200 left), so it renews. ul_fresh was renewed 4000 seconds ago (3200 left), so it
		// stays.
		CacheLoginData.setAttribute("mcpToken", "ul_old", "{\"userId\":\"1\",\"lastRenewTime\":" + (now - 5000_000) + "}", 60);
		CacheLoginData.setAttribute("mcpToken", "ul_fresh", "{\"userId\":\"1\",\"lastRenewTime\":" + (now - 4000_000) + "}", 60);
		send("GET", "/mcp/session", null, McpAuthUtil.MCP_TOKEN_HEADER, "ul_old");
		send("GET", "/mcp/session", null, McpAuthUtil.MCP_TOKEN_HEADER, "ul_fresh");
		assertTrue(lastRenewTime("ul_old") >= now);
		assertEquals(now - 4000_000, lastRenewTime("ul_fresh"));
		// Renewal keeps the cache entry in place.
		assertNotEquals(null, CacheLoginData.getAttribute("mcpToken", "ul_old"));
	}

	@Test
	void tokenTimeoutFallsBackTo7200() throws Exception {
		// Non-numeric, zero and negative values fall back to 7200, while 60 is used as given.
		for (String bad : new String[] { "abc", "0", "-5" }) {
			withProperty("mcp.token.timeout", bad, () -> assertEquals(7200, McpAuthUtil.getMcpTokenTimeOut()));
		}
		withProperty("mcp.token.timeout", "60", () -> assertEquals(60, McpAuthUtil.getMcpTokenTimeOut()));
	}

	private static long lastRenewTime(String token) {
		return JSON.parseObject(CacheLoginData.getAttribute("mcpToken", token)).getLongValue("lastRenewTime");
	}

	/**
	 * Same check as LocalLoginTest.assertDesc.
	 */
	private static void assertRefused(Map<String, Object> answer, String text) {
		assertEquals(false, answer.get("success"), answer.toString());
		assertTrue(String.valueOf(answer.get("error_desc")).contains(text), answer.toString());
	}
}
