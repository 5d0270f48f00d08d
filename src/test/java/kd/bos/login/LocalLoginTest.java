/*
 * Drives login.do, logout.do and loginout.do for users who sign in with their own password. Users
 * 2001 (enabled), 2002 (disabled) and 2003 (enabled, used only by the lock test) are merged with
 * one password-strategy row. Covers lookup by name, phone or email, refusals, wrong-password
 * counting and locking, the length rule, RSA-encrypted passwords, openid login and logout.
 */
package kd.bos.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.login.utils.LoginDBUtils;
import kd.bos.session.SessionManager;

class LocalLoginTest extends HostTestBase {

	@BeforeAll
	static void users() throws Exception {
		user(2001, "alice", "1", null);
		user(2002, "bob", "0", null);
		user(2003, "carol", "1", null);
		// The lock test's expectations (three tries, a ten-minute lock) and the length test's
		// reset to fminlength 6 rely on this row.
		LoginDBUtils.execute("MERGE INTO t_sec_pswstrategy KEY (fid) VALUES (1, 3, 10, 6)");
	}

	private static Map<String, Object> login(String user, String password, String... headers) throws Exception {
		// Extra headers are passed on to post after the tenant and content-type headers.
		return post("/api/login.do", "{\"user\":\"" + user + "\",\"password\":\"" + password + "\",\"logintype\":\"SelfCreate\"}",
				headers);
	}

	private static String sessionUser(Map<String, Object> answer) {
		assertEquals(true, answer.get("success"), answer.toString());
		// The session ID is returned under both access_token and KERPSESSIONID.
		assertEquals(answer.get("access_token"), answer.get("KERPSESSIONID"));
		return SessionManager.getSession((String) answer.get("access_token")).getUserId();
	}

	@Test
	void passwordLoginByUserNamePhoneOrEmail() throws Exception {
		assertEquals("2001", sessionUser(login("alice", "Passw0rd1")));
		// 1392001 is the phone HostTestBase derives for id 2001.
		assertEquals("2001", sessionUser(login("1392001", "Passw0rd1")));
		assertEquals("2001", sessionUser(login("alice@example.com", "Passw0rd1")));
	}

	@Test
	void passwordLoginRefusals() throws Exception {
		assertDesc(post("/api/login.do", "{}"), "参数错误，请填写正确的用户账号");
		assertDesc(post("/api/login.do", "not json"), "参数需要以JSON格式传入");
		assertDesc(login("alice", ""), "用户名和密码不能为空");
		assertDesc(login("nobody", "Passw0rd1"), "用户名或密码错误。");
		assertDesc(login("bob", "Passw0rd1"), "用户已经被禁用");
		// With login.api.supprted.old set to false, a password login without an app token is
		// refused.
		withProperty("login.api.supprted.old", "false", () -> assertDesc(login("alice", "Passw0rd1"), "请输入appToken"));
	}

	@Test
	void strategyCountsLocksUnlocksAndResets() throws Exception {
		// Trace: each bad password lowers the tries left (2, then 1), and a good login resets
		// them. Three bad ones in a row then lock the account, and the right password is refused
		// while locked. Moving flocktime 11 minutes back ends the ten-minute lock, and the next
		// good login resets the count again.
		assertDesc(login("carol", "bad"), "还可以尝试2次");
		assertDesc(login("carol", "bad"), "还可以尝试1次");
		sessionUser(login("carol", "Passw0rd1"));
		assertDesc(login("carol", "bad"), "还可以尝试2次");
		login("carol", "bad");
		assertDesc(login("carol", "bad"), "账号已被锁定");
		assertDesc(login("carol", "Passw0rd1"), "账号已被锁定，请10分钟后重试");
		LoginDBUtils.execute("UPDATE t_sec_user SET flocktime = ? WHERE fid = 2003",
				new Timestamp(System.currentTimeMillis() - 11 * 60_000));
		assertEquals("2003", sessionUser(login("carol", "Passw0rd1")));
		assertDesc(login("carol", "bad"), "还可以尝试2次");
		// Ends with a good login so user 2003 is not left with a counted failure.
		login("carol", "Passw0rd1");
	}

	@Test
	void passwordBreakingTheStrategyIsRefused() throws Exception {
		// Raising the minimum to 12 makes the correct 9-character Passw0rd1 fail; finally restores
		// 6 for the other tests.
		LoginDBUtils.execute("UPDATE t_sec_pswstrategy SET fminlength = 12");
		try {
			assertDesc(login("alice", "Passw0rd1"), "长度不能少于12位");
		} finally {
			LoginDBUtils.execute("UPDATE t_sec_pswstrategy SET fminlength = 6");
		}
	}

	@Test
	void rsaEncryptedPassword() throws Exception {
		// Encrypts with a new 2048-bit RSA key using PKCS#1 padding. The PKCS#8 private key in
		// Base64 is given as tenant t1's bos.svc.login.api.pkey, and the decryptType header
		// selects RSA.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
		String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("Passw0rd1".getBytes(StandardCharsets.UTF_8)));
		withProperty("bos.svc.login.api.pkey.t1", Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()),
				() -> assertEquals("2001", sessionUser(login("alice", encrypted, "decryptType", "rsa"))));
	}

	@Test
	void openidLogin() throws Exception {
		withProperty("is_opeid_login_allow", "true", () -> {
			assertEquals("2001", sessionUser(post("/api/login.do", "{\"openid\":\"open-alice\"}")));
			Map<String, Object> unknown = post("/api/login.do", "{\"openid\":\"open-nobody\"}");
			// An unknown openid answers error_code "6".
			assertEquals("6", unknown.get("error_code"));
		});
	}

	@Test
	void logoutRemovesTheSessionAndLogsIt() throws Exception {
		String token = (String) login("alice", "Passw0rd1").get("access_token");
		// Logs out with the token in the body, then finds the session gone and exactly one logout
		// log row for 2001 at this point. A repeat through the query string fails because the
		// session no longer exists, while a fresh token logs out through the query string.
		assertEquals(true, post("/api/logout.do", "{\"access_token\":\"" + token + "\"}").get("success"));
		assertNull(SessionManager.getSession(token));
		assertEquals(1, LoginDBUtils.query("SELECT 1 FROM t_sec_loginlog WHERE fuserid = '2001' AND fop = 'logout'").size());
		assertEquals(false, post("/api/logout.do?access_token=" + token, null).get("success"));

		String other = (String) login("alice", "Passw0rd1").get("access_token");
		assertEquals(true, post("/api/logout.do?access_token=" + other, null).get("success"));
		assertNull(SessionManager.getSession(other));
	}

	@Test
	void loginoutRemovesTheSession() throws Exception {
		String token = (String) login("alice", "Passw0rd1").get("access_token");
		assertNotNull(SessionManager.getSession(token));
		// Sent without the tenant header or form content type, and the session is still removed.
		String answer = send("POST", "/api/loginout.do", "{\"access_token\":\"" + token + "\"}").body();
		assertEquals(true, JSON.parseObject(answer).get("success"));
		assertNull(SessionManager.getSession(token));
	}

	/**
	 * Shared refusal check, also imported by AppLoginTest: success must be false and error_desc
	 * must contain the text.
	 */
	static void assertDesc(Map<String, Object> answer, String text) {
		assertEquals(false, answer.get("success"), answer.toString());
		assertTrue(String.valueOf(answer.get("error_desc")).contains(text), answer.toString());
	}
}
