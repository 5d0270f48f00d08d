/*
 * Chooses the Account for a login. It takes an explicit accountId first, else the accountId
 * request parameter or JSON post field, else the default.accountId property, else "default". The
 * tenant code comes from the request through RevProxyUtil. Each factory method builds one instance
 * whose account is fixed at construction.
 */
package kd.bos.login.utils.account;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import kd.bos.api.ApiRequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.SystemProperties;

/**
 * 登录的数据中心：取传入的 accountId，没有时取参数 default.accountId（默认 default）。
 */
public class LoginAccountFactory {

	private static final String ACCOUNT_ID = "accountId";

	private final Account account;

	private LoginAccountFactory(String accountId, String tenantId) {
		// Null, empty and whitespace-only IDs all fall back; for example "  " gives the configured
		// default.
		account = new Account(StringUtils.isNotBlank(accountId) ? accountId
				: SystemProperties.getProperty("default.accountId", "default"), tenantId);
	}

	public Account getAccount() {
		return account;
	}

	public static LoginAccountFactory createInstanceByCustom(String accountId, String tenantId) {
		return new LoginAccountFactory(accountId, tenantId);
	}

	public static LoginAccountFactory createInstanceByDefault(String tenantId) {
		return new LoginAccountFactory(null, tenantId);
	}

	public static LoginAccountFactory createInstanceByHttpRequest(HttpServletRequest req, Optional<String> accountId) {
		// orElse evaluates req.getParameter even when the Optional holds a value, but the
		// parameter is used only when the Optional is empty. The Optional itself must not be null.
		return new LoginAccountFactory(accountId.orElse(req.getParameter(ACCOUNT_ID)), RevProxyUtil.getTenantCode(req));
	}

	public static LoginAccountFactory createInstanceByRequestContext(Optional<String> accountId) {
		// Needs an ApiRequestContext bound to the current request.
		return createInstanceByHttpRequest(ApiRequestContext.get().getRequest(), accountId);
	}

	public static LoginAccountFactory createInstanceByPostRequest(HttpServletRequest req, HttpServletResponse resp,
			Optional<String> accountId) {
		@SuppressWarnings("unchecked")
		Map<String, Object> postData = ApiRequestContext.get().getPostData(HashMap.class);
		Object postAccountId = postData == null ? null : postData.get(ACCOUNT_ID);
		return new LoginAccountFactory(accountId.orElse(postAccountId == null ? null : postAccountId.toString()),
				RevProxyUtil.getTenantCode(req));
	}
}
