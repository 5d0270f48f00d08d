/*
 * Creates a session through SessionUtils.createNewSession4WS from the fields of SessionParams and
 * returns its id. When copyToClient is set, the id is also sent to the client as the KERPSESSIONID
 * cookie.
 */
package kd.bos.login.service.session;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dc.api.model.Account;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.utils.SessionUtils;

/**
 * 按会话参数为用户创建会话；copyToClient 时会话ID同时写入客户端 Cookie。
 */
public class SessionService {

	public String getSession(HttpServletRequest req, HttpServletResponse resp, Account account, SessionParams params) {
		String sessionId = SessionUtils.createNewSession4WS(account, params.getLang(), params.getIP(), params.getMpUser(),
				params.getClientEnum(), params.getTimeOut());
		if (params.isCopyToClient()) {
			// The cookie gets no max-age, so the browser drops it when the browser session ends.
			resp.addCookie(new Cookie("KERPSESSIONID", sessionId));
		}
		return sessionId;
	}
}
