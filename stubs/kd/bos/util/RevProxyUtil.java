/*
 * Stand-in for the platform's reverse-proxy helper: the tenant of a request is its "tenantid"
 * header, else the setting default.tenantId.
 */
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class RevProxyUtil {

	public static String getTenantCode(HttpServletRequest request) {
		String tenantId = request.getHeader("tenantid");
		return StringUtils.isBlank(tenantId) ? SystemProperties.getWithEnv("default.tenantId") : tenantId;
	}
}
