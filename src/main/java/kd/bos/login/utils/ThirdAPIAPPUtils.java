/*
 * Issues and resolves third-party app tokens. getAppToken checks the appId lock through
 * StrategeUtils and compares the secret with the configured apps, then counts or clears the
 * failure. On success it stores a random token mapped to the appId in CacheLoginData for the
 * tenant's token timeout. getAppIdByAppToken and checkAppTokenValidation read that mapping back.
 * setAccessAndAppTokenCach links an access token to its app token with the same lifetime.
 */
package kd.bos.login.utils;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import kd.bos.api.ApiRequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.login.CacheLoginData;
import kd.bos.login.api.APIErrorCode;
import kd.bos.login.api.APIKDException;
import kd.bos.login.thirdapps.AppsService;
import kd.bos.login.thirdapps.Open3rdapps;

/**
 * 第三方应用：appToken 的发放与校验，存于 CacheLoginData，有效期为租户的 token 超时时间。
 */
public class ThirdAPIAPPUtils {

	private static final String BOS_LOGIN = "bos-login";
	private static final String APP_TOKEN_NS = "appToken";
	private static final String ACCESS_APP_TOKEN_NS = "accessAppToken";

	public static String getAppToken(Account account, String lang, String appId, String appSecret) {
		String accountId = account.getAccountId();
		// The lock is checked before the secret, so a locked appId is refused even with the right
		// secret, and that attempt does not raise the count.
		if (StrategeUtils.checkAPPIdAndSecretErrorTimesIsLock(accountId, appId)) {
			throw new APIKDException(APIErrorCode.LOCK_APPID,
					String.format(ResManager.loadKDString("第三方应用ID或应用密钥的访问错误已连续3次，请在%s秒后重试。",
							"ThirdAPIAPPUtils_2", BOS_LOGIN, new Object[0]), LoginUtils.thirdAppIdLockTime()));
		}
		boolean isValid = false;
		for (Open3rdapps app : AppsService.getAll3rdApps(account)) {
			// Once an app matches, the || short-circuits and no further password checks run. An
			// unknown appId and a wrong secret end in the same error.
			isValid = isValid || (app.getNumber().equals(appId) && LoginUtils.checkPassword(appSecret, app.getSyspwd()));
		}
		if (!isValid) {
			// Failures are counted per account and appId, including appIds that match no app.
			StrategeUtils.setCheckAPPIdAndSecretErrorTimesLogic(accountId, appId);
			throw new APIKDException(APIErrorCode.ERROR_APPID_OR_APPSECURET,
					ResManager.loadKDString("第三方应用ID或应用密钥不正确。", "ThirdAPIAPPUtils_0", BOS_LOGIN, new Object[0]));
		}
		// Clearing on success keeps the count consecutive: two failures, a success, then a failure
		// leaves the count at one.
		StrategeUtils.clearCheckAPPIdAndSecretErrorTimesLogic(accountId, appId);
		// A UUID with its hyphens removed gives 32 lowercase hex characters.
		String appToken = UUID.randomUUID().toString().replace("-", "");
		CacheLoginData.setAttribute(APP_TOKEN_NS, appToken, appId, getTokenTimeout(account.getTenantId()));
		return appToken;
	}

	public static boolean checkAppTokenValidation(Account account, String lang, String appToken) {
		// A token that is absent or expired in the cache reads as null and is reported invalid.
		return StringUtils.isNotBlank(getAppIdByAppToken(account, appToken));
	}

	public static String getAppIdByAppToken(Account account, String appToken) {
		return CacheLoginData.getAttribute(APP_TOKEN_NS, appToken);
	}

	/** 把调用方应用记入当前请求 */
	public static void createApiContext(String appId, Account account) {
		// Needs an ApiRequestContext for the current request.
		ApiRequestContext.get().getRequest().setAttribute("thirdAppId", appId);
	}

	public static void setAccessAndAppTokenCach(Account account, String accessToken, String appToken) {
		CacheLoginData.setAttribute(ACCESS_APP_TOKEN_NS, accessToken, appToken, getTokenTimeout(account.getTenantId()));
	}

	/** 租户参数 bos.svc.login.api.tokenTimeout（秒），默认 7200 */
	public static int getTokenTimeout(String tenantId) {
		String timeout = SystemPropertyUtils.getProptyByTenant("bos.svc.login.api.tokenTimeout", tenantId);
		// isNumeric accepts digits only, so null, blank, negative or decimal values fall back to
		// 7200 seconds. A string of digits too long for an int makes parseInt throw.
		return StringUtils.isNumeric(timeout) ? Integer.parseInt(timeout) : 7200;
	}
}
