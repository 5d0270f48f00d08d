/*
 * Stand-in for the open-API module's services. Apps with enhanced tokens are listed in the
 * setting openapi.enhanceToken.apps, an app's IP allow-list in openapi.ipWhiteList.<appId>
 * (comma separated; none set = every IP); JWTs are signed HS256 with openapi.jwt.secret.
 */
package kd.bos.service.authorize;

import java.util.Arrays;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.ApiIpInfo;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

public class OpenApiServices implements ApiAuthorizeService, ApiAuthService {

	@Override
	public boolean isEnhanceToken(String appId, String accountId) {
		return listed(SystemProperties.getWithEnv("openapi.enhanceToken.apps"), appId);
	}

	@Override
	public ApiCommonResult checkIP(ApiIpInfo apiIpInfo) {
		String allowed = SystemProperties.getWithEnv("openapi.ipWhiteList." + apiIpInfo.getThirdAppNumber());
		if (StringUtils.isBlank(allowed) || listed(allowed, apiIpInfo.getIp())) {
			return new ApiCommonResult(true, null, null);
		}
		return new ApiCommonResult(false, "401", "IP " + apiIpInfo.getIp() + " is not allowed for app "
				+ apiIpInfo.getThirdAppNumber() + ".");
	}

	@Override
	public String generateJWTToken(JwtInfo<?> jwtInfo) {
		String secret = SystemProperties.getWithEnv("openapi.jwt.secret");
		if (StringUtils.isBlank(secret)) {
			throw new IllegalStateException("openapi.jwt.secret is not set.");
		}
		return JWT.create().withClaim("accountId", jwtInfo.getAccountId()).withClaim("tenantId", jwtInfo.getTenantId())
				.withClaim("thirdAppNumber", jwtInfo.getThirdAppNumber()).withClaim("authType", jwtInfo.getAuthType())
				.withClaim("data", (java.util.Map<String, ?>) jwtInfo.getData()).withIssuedAt(new java.util.Date())
				.sign(Algorithm.HMAC256(secret));
	}

	private static boolean listed(String list, String value) {
		return list != null && value != null && Arrays.asList(list.split("\\s*,\\s*")).contains(value);
	}
}
