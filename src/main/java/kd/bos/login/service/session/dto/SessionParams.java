/*
 * Mutable holder that callers fill before SessionService.getSession, which reads all six fields.
 */
package kd.bos.login.service.session.dto;

import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.login.LoginClientEnum;

/**
 * 创建会话的参数
 */
public class SessionParams {

	private LoginClientEnum clientEnum;
	private String ip;
	private Map<String, String> mpUser;
	private Lang lang;
	/**
	 * When true, SessionService also writes the session id into the KERPSESSIONID cookie.
	 */
	private boolean copyToClient;
	/**
	 * Passed unchanged to SessionUtils.createNewSession4WS; it is 0 if never set.
	 */
	private int timeOut;

	public LoginClientEnum getClientEnum() {
		return clientEnum;
	}

	public void setClientEnum(LoginClientEnum clientEnum) {
		this.clientEnum = clientEnum;
	}

	public String getIP() {
		return ip;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}

	public Map<String, String> getMpUser() {
		return mpUser;
	}

	public void setMpUser(Map<String, String> mpUser) {
		this.mpUser = mpUser;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public boolean isCopyToClient() {
		return copyToClient;
	}

	public void setCopyToClient(boolean copyToClient) {
		this.copyToClient = copyToClient;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
}
