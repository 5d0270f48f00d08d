/*
 * Applies the password strategy. isLocked compares a user's lock time with flockminutes and throws
 * while the lock lasts; once it has passed, it unlocks through PswStrategyService.
 * verifyPSWStrategy checks only the minimum length.
 */
package kd.bos.login.utils;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.login.user.PswStrategyService;

/**
 * 密码策略校验：账号锁定、密码长度。
 */
public class PswStrategyUtils {

	private static final String BOS_LOGIN = "bos-login";

	/** 账号在锁定时间内时报错；锁定已到期则解锁并清零错误次数 */
	public static boolean isLocked(Account account, String userId) {
		Map<String, Object> strategy = PswStrategyService.getPswStrategy(account);
		List<Map<String, Object>> rows = LoginDBUtils.query("SELECT flocktime FROM t_sec_user WHERE fid = ?",
				Long.valueOf(userId));
		Timestamp lockTime = rows.isEmpty() ? null : (Timestamp) rows.get(0).get("flocktime");
		// No user, no lock time or no strategy all mean the user is not locked.
		if (lockTime == null || strategy == null) {
			return false;
		}
		// Remaining time is the lock time plus flockminutes minus now; for example, 10 lock
		// minutes with 90 seconds elapsed leave 510000 ms.
		long leftMillis = lockTime.getTime() + ((Number) strategy.get("flockminutes")).longValue() * 60_000L
				- System.currentTimeMillis();
		if (leftMillis > 0) {
			// Rounds the remaining time up to whole minutes: (510000 + 59999) / 60000 = 9.
			throw new KDException(LoginErrorCode.loginBizException,
					String.format(ResManager.loadKDString("账号已被锁定，请%s分钟后重试。", "PswStrategyUtils_0", BOS_LOGIN,
							new Object[0]), (leftMillis + 59_999) / 60_000));
		}
		// An expired lock is cleared through the success path, which also resets the error count
		// to 0.
		PswStrategyService.handleAfterLogon(account, Long.valueOf(userId), true, null);
		return false;
	}

	/** 密码不符合密码策略时返回提示，否则返回空串 */
	public static String verifyPSWStrategy(Account account, long userId, String password) {
		Map<String, Object> strategy = PswStrategyService.getPswStrategy(account);
		// A missing strategy or fminlength accepts any password; password must not be null.
		// Example: with fminlength 6, "abc12" fails and "abc123" passes.
		if (strategy == null || strategy.get("fminlength") == null
				|| password.length() >= ((Number) strategy.get("fminlength")).intValue()) {
			return "";
		}
		return String.format(ResManager.loadKDString("密码不符合密码策略：长度不能少于%s位，请修改密码。", "PswStrategyUtils_1",
				BOS_LOGIN, new Object[0]), strategy.get("fminlength"));
	}
}
