/*
 * Shared helpers for the login flow. They cover request checks (POST only and the CORS origin
 * echo), response writing, password hash comparison, and user lookup by phone, user name or email.
 * They also decrypt RSA passwords with a cached private key, look up sessions and read the app
 * lock setting. Failures surface as KDException with localized bos-login texts. findUserByAnyType
 * sets the lookup order and records the match type in the UserAuthResult passed to it.
 */
package kd.bos.login.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.login.CacheLoginData;
import kd.bos.login.api.APILoginError;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.user.LoginUserService;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.util.SystemProperties;

/**
 * 登录工具
 */
public class LoginUtils {

	private static final String BOS_LOGIN = "bos-login";

	public static void allowCrossDomain(HttpServletRequest req, HttpServletResponse resp) {
		String origin = req.getHeader("Origin");
		if (StringUtils.isNotBlank(origin)) {
			// Echoes the caller's Origin rather than "*", because browsers reject a wildcard
			// origin when credentials are allowed. A request without an Origin gets no CORS
			// headers.
			resp.setHeader("Access-Control-Allow-Origin", origin);
			resp.setHeader("Access-Control-Allow-Credentials", "true");
		}
	}

	public static void forcePOSTSubmitCheck(HttpServletRequest req) {
		if (!"POST".equalsIgnoreCase(req.getMethod())) {
			// Any other method, such as GET, fails with error code "2".
			throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
					ResManager.loadKDString("请求方式错误，请使用POST方式提交。", "LoginUtils_0", BOS_LOGIN, new Object[0]));
		}
	}

	public static void writeResponseResult(HttpServletResponse resp, String text, String contentType) throws IOException {
		resp.setContentType(contentType);
		// The bytes are always UTF-8, but the charset is declared only if contentType includes it,
		// as in "application/json;charset=UTF-8".
		resp.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		// flushBuffer commits the response, so headers can no longer be changed afterwards.
		resp.flushBuffer();
	}

	/** 密码和应用密钥以 SHA-256 十六进制保存 */
	public static boolean checkPassword(String password, String storedHash) {
		if (password == null || storedHash == null) {
			// A missing password or a missing stored hash never matches.
			return false;
		}
		try {
			// Hashes the UTF-8 bytes of the password, and hex case is ignored when comparing, so
			// an upper-case stored hash matches too.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(hash).equalsIgnoreCase(storedHash);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this path is not expected.
			throw new IllegalStateException(e);
		}
	}

	/** 按手机号、用户名、邮箱查到的用户已被禁用时报错 */
	public static void checkUserEnable(Account account, String user) {
		if (LoginUserService.isUserDisabled(user)) {
			throw new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("用户已经被禁用。", "LoginUtils_1", BOS_LOGIN, new Object[0]));
		}
	}

	/** 用缓存在 accessKey 下的 RSA 私钥解密密码，没有私钥时报错 */
	public static String getDecryptedPassword(HttpServletRequest req, String password, String userName, String accessKey,
			String accountId) {
		// A blank accessKey skips the cache read and fails below, just like a missing or expired
		// key.
		String privateKey = StringUtils.isBlank(accessKey) ? null
				: CacheLoginData.getAttribute(Constants.LOGIN_ACCESS_KEY, accessKey);
		if (StringUtils.isBlank(privateKey)) {
			throw new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("RSA密钥不存在或已过期。", "LoginUtils_2", BOS_LOGIN, new Object[0]));
		}
		// Decryption needs only the private half, so the public key is left null. A malformed key
		// or ciphertext throws IllegalArgumentException from RSAUtils.
		return RSAUtils.decryptBase64(password, new KeyPair(null, RSAUtils.getPrivateKey(privateKey)));
	}

	public static SessionInfo getSessinInfoBySessionId(String sessionId) {
		// A null from SessionManager becomes a KDException, so callers never receive null.
		SessionInfo si = SessionManager.getSession(sessionId);
		if (si == null) {
			throw new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("会话不存在或已过期。", "LoginUtils_3", BOS_LOGIN, new Object[0]));
		}
		return si;
	}

	public static Map<String, String> getUserInfoByUserResult(Lang lang, Account account, UserAuthResult uar, String user) {
		return getUserInfoByUserResultByType(lang, account, uar, user, false);
	}

	/** 按 uar 的用户类型，以手机号、用户名或邮箱查找启用的用户，没有时返回空 Map */
	public static Map<String, String> getUserInfoByUserResultByType(Lang lang, Account account, UserAuthResult uar,
			String user, boolean isNew) {
		// Unknown has no lookup and returns an empty map; lang.name() is passed on, but it does
		// not change the query.
		switch (uar.getUserType()) {
			case Mobile :
				return LoginUserService.getErpUserInfoByPhone(account, user, lang.name());
			case UserName :
				return LoginUserService.getErpUserInfoByUserName(account, user, lang.name());
			case Email :
				return LoginUserService.getErpUserInfoByEmail(account, user, lang.name());
			default :
				return new HashMap<>();
		}
	}

	/** 依次按手机号、用户名、邮箱查找启用的用户，匹配方式记入 uar，没有时为 Unknown */
	public static Map<String, String> findUserByAnyType(Lang lang, Account account, UserAuthResult uar, String user) {
		// Order matters: an identifier that is both a phone number and a user name resolves as
		// Mobile first.
		for (UserProperType type : new UserProperType[] { UserProperType.Mobile, UserProperType.UserName,
				UserProperType.Email }) {
			// The type is set before each lookup because getUserInfoByUserResult chooses the
			// column from it.
			uar.setUserType(type);
			Map<String, String> userInfo = getUserInfoByUserResult(lang, account, uar, user);
			if (!userInfo.isEmpty()) {
				return userInfo;
			}
		}
		// Reset so callers do not see Email left over from the last failed try.
		uar.setUserType(UserProperType.Unknown);
		return new HashMap<>();
	}

	/** 第三方应用ID或密钥连续错误后的锁定时间（秒），参数 login.api.appId.lockTime，默认 300 */
	public static int thirdAppIdLockTime() {
		// A non-numeric setting throws NumberFormatException on every call; for example, "600"
		// gives ten minutes.
		return Integer.parseInt(SystemProperties.getProperty("login.api.appId.lockTime", "300"));
	}
}
