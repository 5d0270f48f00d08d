/*
 * Gathers the user ID, operation, client name and IP into a map, then writes that map with the
 * account ID as one t_sec_loginlog row. addLog reads the keys that initLoginLogInfo sets.
 */
package kd.bos.login.utils.log;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.utils.LoginDBUtils;
import kd.bos.session.SessionInfo;

/**
 * 登录日志，写入 t_sec_loginlog。
 */
public class LoginLogUtils {

	public static Map<String, String> initLoginLogInfo(SessionInfo si, SessionParams params, String operation) {
		Map<String, String> info = new HashMap<>();
		info.put("userId", si.getUserId());
		info.put("operation", operation);
		info.put("client", params.getClientEnum().name());
		info.put("ip", params.getIP());
		return info;
	}

	public static void addLog(Account account, Map<String, String> info) {
		// A missing key inserts null into its column.
		LoginDBUtils.execute("INSERT INTO t_sec_loginlog (fuserid, faccountid, fop, fclient, fip) VALUES (?, ?, ?, ?, ?)",
				info.get("userId"), account.getAccountId(), info.get("operation"), info.get("client"), info.get("ip"));
	}
}
