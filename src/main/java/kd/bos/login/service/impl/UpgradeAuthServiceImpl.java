/*
 * Authenticates upgrade calls by comparing the posted user and password with mc.upgrade.user and
 * mc.upgrade.password, read through SystemProperties.getWithEnv. The posted body comes from the
 * current ApiRequestContext, not from the request argument.
 */
package kd.bos.login.service.impl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

import kd.bos.api.ApiRequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.encrypt.Encrypters;
import kd.bos.login.service.IUpgradeAuthService;
import kd.bos.util.SystemProperties;

/**
 * 升级工具的认证：请求中的 user、password 与本集群配置的管理中心凭据（mc.upgrade.user、mc.upgrade.password）一致。
 */
public class UpgradeAuthServiceImpl implements IUpgradeAuthService {

	@Override
	public boolean mcUpgradeAuth(Account account, HttpServletRequest request) {
		String mcUser = SystemProperties.getWithEnv("mc.upgrade.user");
		String mcPassword = SystemProperties.getWithEnv("mc.upgrade.password");
		// If either setting is missing or blank, every request is refused.
		if (StringUtils.isBlank(mcUser) || StringUtils.isBlank(mcPassword)) {
			return false;
		}
		// The configured password may be stored encrypted; it is decoded before the comparison.
		if (Encrypters.isEncrypted(mcPassword)) {
			mcPassword = Encrypters.decode(mcPassword);
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> postData = ApiRequestContext.get().getPostData(HashMap.class);
		// Uses exact, case-sensitive equals against the posted values, so an absent or non-string
		// value never matches.
		return postData != null && mcUser.equals(postData.get("user")) && mcPassword.equals(postData.get("password"));
	}
}
