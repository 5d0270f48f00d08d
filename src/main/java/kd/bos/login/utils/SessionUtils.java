/*
 * Builds a SessionInfo from a user row map plus the account, language, client and IP, registers it
 * with SessionManager and returns the new session ID. createNewSession uses neither the servlet
 * request nor the response. It passes everything to createNewSession4WS with the tenant's token
 * timeout, so both entry points share one field mapping.
 */
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.login.LoginClientEnum;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;

/**
 * 为登录用户创建会话，返回会话ID。
 */
public class SessionUtils {

	public static String createNewSession(HttpServletRequest req, HttpServletResponse resp, Account account, Lang lang,
			String ip, Map<String, String> user, LoginClientEnum client) {
		// The timeout comes from ThirdAPIAPPUtils.getTokenTimeout, so a tenant with no
		// bos.svc.login.api.tokenTimeout setting gets 7200 seconds.
		return createNewSession4WS(account, lang, ip, user, client, ThirdAPIAPPUtils.getTokenTimeout(account.getTenantId()));
	}

	public static String createNewSession4WS(Account account, Lang lang, String ip, Map<String, String> user,
			LoginClientEnum client, int timeoutSeconds) {
		SessionInfo si = new SessionInfo();
		si.setTenantId(account.getTenantId());
		si.setAccountId(account.getAccountId());
		// The map is keyed by user-table column names such as fid and ftruename; a missing key
		// leaves that session field null.
		si.setUserId(user.get("fid"));
		si.setUserName(user.get("ftruename"));
		si.setUserOpenId(user.get("fopenid"));
		si.setUserType(user.get("userType"));
		si.setOrgId(user.get("forgid"));
		si.setUid(user.get("fuid"));
		si.setLoginIP(ip);
		si.setLanguage(lang.name());
		si.setClient(client.name());
		// A SimpleDateFormat is made for each call because one shared instance is not safe across
		// concurrent logins. The time is in the JVM default zone, on a 24-hour clock, to the
		// second.
		si.setLoginTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return SessionManager.createSession(si, timeoutSeconds);
	}
}
