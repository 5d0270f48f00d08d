/*
 * Contract for checking that an upgrade request carries the configured upgrade credentials.
 */
package kd.bos.login.service;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;

/**
 * 升级服务认证
 */
public interface IUpgradeAuthService {

	boolean mcUpgradeAuth(Account account, HttpServletRequest request);
}
