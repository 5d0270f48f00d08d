/*
 * Counts failed credential attempts. A user's password failures are added to
 * t_sec_user.fwrongtimes. Third-party appId/secret failures are kept in CacheLoginData under the
 * key accountId_appId. ThirdAPIAPPUtils.getAppToken checks the lock first, increments the count on
 * a failed match and clears it on success, so the cache count measures consecutive failures only.
 */
package kd.bos.login.utils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dc.api.model.Account;
import kd.bos.login.CacheLoginData;
import kd.bos.login.api.LoginAPI;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.UserAuthResult;

/**
 * 登录策略：用户密码错误计数，第三方应用ID或密钥错误计数与锁定。
 */
public class StrategeUtils {

	private static final String APP_ERROR_TIMES_NS = "appIdErrorTimes";
	/**
	 * An app is locked when its stored count is 3 or more, so the third failure in a row locks it.
	 */
	private static final int APP_MAX_ERROR_TIMES = 3;

	/** 按手机号、用户名、邮箱查找启用的用户，返回 userId，没有时返回空 Map */
	public static Map<String, Object> getUserId(HttpServletRequest req, String userNum, Account account) {
		Map<String, Object> result = new HashMap<>();
		// A new UserAuthResult is passed and never read afterwards; only the fid of the user found
		// matters here.
		Map<String, String> user = LoginUtils.findUserByAnyType(LoginLangUtils.getLang(), account, new UserAuthResult(),
				userNum);
		if (user.containsKey("fid")) {
			result.put(LoginAPI.USER_ID, user.get("fid"));
		}
		return result;
	}

	public static void addPasswordWrongTimes(Account account, String userId, String client) {
		// The update matches on fid alone. userId must parse as a long, or Long.valueOf throws
		// NumberFormatException.
		LoginDBUtils.execute("UPDATE t_sec_user SET fwrongtimes = fwrongtimes + 1 WHERE fid = ?", Long.valueOf(userId));
	}

	public static boolean checkAPPIdAndSecretErrorTimesIsLock(String accountId, String appId) {
		return getAppErrorTimes(accountId, appId) >= APP_MAX_ERROR_TIMES;
	}

	/** 错误次数加一，在锁定时间内有效 */
	public static void setCheckAPPIdAndSecretErrorTimesLogic(String accountId, String appId) {
		// The count is read, incremented and written back with the lock time as its expiry, so
		// each failure restarts the window. For example, a stored "2" becomes "3", which makes
		// checkAPPIdAndSecretErrorTimesIsLock return true.
		CacheLoginData.setAttribute(APP_ERROR_TIMES_NS, accountId + "_" + appId,
				String.valueOf(getAppErrorTimes(accountId, appId) + 1), LoginUtils.thirdAppIdLockTime());
	}

	public static void clearCheckAPPIdAndSecretErrorTimesLogic(String accountId, String appId) {
		CacheLoginData.remove(APP_ERROR_TIMES_NS, accountId + "_" + appId);
	}

	private static int getAppErrorTimes(String accountId, String appId) {
		String times = CacheLoginData.getAttribute(APP_ERROR_TIMES_NS, accountId + "_" + appId);
		// An absent or blank entry counts as 0; a non-numeric entry would throw
		// NumberFormatException.
		return StringUtils.isBlank(times) ? 0 : Integer.parseInt(times);
	}
}
