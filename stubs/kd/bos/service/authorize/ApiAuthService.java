/*
 * Stand-in for the open-API module's authentication service, found through ServiceLoader.
 */
package kd.bos.service.authorize;

import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.ApiIpInfo;
import kd.bos.service.authorize.model.JwtInfo;

public interface ApiAuthService {

	ApiCommonResult checkIP(ApiIpInfo apiIpInfo);

	String generateJWTToken(JwtInfo<?> jwtInfo);
}
