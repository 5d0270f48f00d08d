/*
 * Looks users up in t_sec_user through LoginDBUtils and turns the first matching row into a string
 * map keyed fid, userid, ftruename, forgid, fopenid, fuid, userType and fenable. Phone, user-name
 * and email lookups return enabled users only, and an empty map otherwise. Uid and openid lookups
 * return a user in any state and add success "1" or "0".
 */
package kd.bos.login.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.LoginDBUtils;

/**
 * 查找登录用户。用户信息含 fid、userid、ftruename、forgid、fopenid、fuid、userType、fenable。
 */
public class LoginUserService {

	/**
	 * Column list shared by every query; each caller appends its own WHERE condition.
	 */
	private static final String USER_SQL = "SELECT fid, ftruename, forgid, fopenid, fuid, fusertype, fenable FROM t_sec_user WHERE ";

	/** 按手机号查找启用的用户，没有时返回空 Map */
	public static Map<String, String> getErpUserInfoByPhone(Account account, String phone, String language) {
		return findEnabledUser("fphone", phone);
	}

	public static Map<String, String> getErpUserInfoByUserName(Account account, String userName, String language) {
		return findEnabledUser("fusername", userName);
	}

	public static Map<String, String> getErpUserInfoByEmail(Account account, String email, String language) {
		return findEnabledUser("femail", email);
	}

	/** 按云通行证 uid 查找用户，success 为 "1"（用户存在且启用）或 "0" */
	public static Map<String, String> getErpUserInfo(Account account, long uid, String language) {
		return withSuccess(LoginDBUtils.query(USER_SQL + "fuid = ?", uid));
	}

	/** 按 openid 查找用户，success 为 "1"（用户存在且启用）或 "0" */
	public static Map<String, String> getErpUserInfo(Account account, String openId, String language) {
		return withSuccess(LoginDBUtils.query(USER_SQL + "fopenid = ?", openId));
	}

	/** 按手机号、用户名或邮箱能找到的用户已被禁用 */
	public static boolean isUserDisabled(String user) {
		// Constants.NO is "0". A single disabled row matching any of the three columns makes this
		// true, even if an enabled user also matches.
		return !LoginDBUtils.query(USER_SQL + "fenable = ? AND (fphone = ? OR fusername = ? OR femail = ?)", Constants.NO,
				user, user, user).isEmpty();
	}

	private static Map<String, String> findEnabledUser(String column, String value) {
		// column is one of three fixed names passed by the public methods, while the value is
		// bound as a parameter. fenable <> '0' treats any other value as enabled, but a NULL
		// fenable never matches, because an SQL comparison with NULL is unknown.
		List<Map<String, Object>> rows = LoginDBUtils.query(USER_SQL + column + " = ? AND fenable <> ?", value,
				Constants.NO);
		// When several users match, only the first row in database order is used.
		return rows.isEmpty() ? new HashMap<>() : toUserInfo(rows.get(0));
	}

	private static Map<String, String> withSuccess(List<Map<String, Object>> rows) {
		Map<String, String> userInfo = rows.isEmpty() ? new HashMap<>() : toUserInfo(rows.get(0));
		// Example: a row with fenable "0" gives success "0"; no row gives a map holding only
		// success "0".
		userInfo.put("success", rows.isEmpty() || Constants.NO.equals(userInfo.get("fenable")) ? "0" : "1");
		return userInfo;
	}

	private static Map<String, String> toUserInfo(Map<String, Object> row) {
		Map<String, String> userInfo = new HashMap<>();
		// fid is stored twice, as fid and userid; String.valueOf turns a null column into the
		// string "null".
		userInfo.put("fid", String.valueOf(row.get("fid")));
		userInfo.put("userid", String.valueOf(row.get("fid")));
		// These casts expect string columns; a null value stays null.
		userInfo.put("ftruename", (String) row.get("ftruename"));
		userInfo.put("forgid", String.valueOf(row.get("forgid")));
		userInfo.put("fopenid", (String) row.get("fopenid"));
		// A null fuid becomes an empty string, unlike fid and forgid.
		userInfo.put("fuid", row.get("fuid") == null ? "" : row.get("fuid").toString());
		userInfo.put("userType", (String) row.get("fusertype"));
		userInfo.put("fenable", (String) row.get("fenable"));
		return userInfo;
	}
}
