package kd.bos.login.utils;

/**
 * 登录API参数
 */
public class APIUtils {

	/** 租户参数 bos.svc.login.api.nonPasswordLogin 为 true 时支持 appToken/appId + user 的非密码登录 */
	public static boolean isSupportNonPasswordUserLogin(String tenantId) {
		return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant("bos.svc.login.api.nonPasswordLogin", tenantId));
	}
}
