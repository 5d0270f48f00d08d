/*
 * Reads the single password-strategy row in t_sec_pswstrategy and updates per-user error counts
 * and lock times in t_sec_user. handleAfterLogon is the step after a login attempt. On success it
 * clears both values; on failure it compares the stored error count with the limit, then either
 * locks the account or reports the attempts left. Lock expiry is checked in
 * PswStrategyUtils.isLocked, which reuses the success path to unlock.
 */
package kd.bos.login.user;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.login.utils.LoginDBUtils;

/**
 * 密码策略（t_sec_pswstrategy 的一行）：最大错误次数、锁定分钟数、密码最小长度。
 */
public class PswStrategyService {

	private static final String BOS_LOGIN = "bos-login";

	/** 没有密码策略时插入默认策略：错误 5 次锁定 10 分钟，密码至少 6 位 */
	public static void insertDefaultPSW(Account account) {
		// The NOT EXISTS guard means a second call finds the row and inserts nothing.
		LoginDBUtils.execute("INSERT INTO t_sec_pswstrategy (fid, fmaxwrongtimes, flockminutes, fminlength) "
				+ "SELECT 1, 5, 10, 6 WHERE NOT EXISTS (SELECT 1 FROM t_sec_pswstrategy)");
	}

	/** 密码策略，没有时返回 null */
	public static Map<String, Object> getPswStrategy(Account account) {
		List<Map<String, Object>> rows = LoginDBUtils
				.query("SELECT fmaxwrongtimes, flockminutes, fminlength FROM t_sec_pswstrategy");
		// If the table holds more than one row, only the first counts.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * 登录后处理：成功时清零错误次数并解锁；失败时错误次数达到上限即锁定账号。返回给调用方的提示。
	 */
	public static String handleAfterLogon(Account account, Long userId, boolean success, String ip) {
		if (success) {
			// Setting flocktime to NULL is what lets PswStrategyUtils.isLocked treat the user as
			// unlocked.
			LoginDBUtils.execute("UPDATE t_sec_user SET fwrongtimes = 0, flocktime = NULL WHERE fid = ?", userId);
			return "";
		}
		Map<String, Object> strategy = getPswStrategy(account);
		List<Map<String, Object>> rows = LoginDBUtils.query("SELECT fwrongtimes FROM t_sec_user WHERE fid = ?", userId);
		// With no strategy or no such user, only the generic wrong-password text is returned and
		// nothing is locked.
		if (strategy == null || rows.isEmpty()) {
			return ResManager.loadKDString("用户名或密码错误。", "PswStrategyService_0", BOS_LOGIN, new Object[0]);
		}
		int maxWrongTimes = ((Number) strategy.get("fmaxwrongtimes")).intValue();
		int wrongTimes = ((Number) rows.get(0).get("fwrongtimes")).intValue();
		// Example: with a limit of 5, a stored count of 5 locks the account now, while a count of
		// 3 reports 2 tries left.
		if (wrongTimes >= maxWrongTimes) {
			// The lock starts at the current time; isLocked adds flockminutes to it.
			LoginDBUtils.execute("UPDATE t_sec_user SET flocktime = ? WHERE fid = ?",
					new Timestamp(System.currentTimeMillis()), userId);
			return String.format(ResManager.loadKDString("密码连续错误%s次，账号已被锁定，请%s分钟后重试。", "PswStrategyService_1",
					BOS_LOGIN, new Object[0]), maxWrongTimes, strategy.get("flockminutes"));
		}
		return String.format(ResManager.loadKDString("用户名或密码错误，还可以尝试%s次。", "PswStrategyService_2", BOS_LOGIN,
				new Object[0]), maxWrongTimes - wrongTimes);
	}
}
