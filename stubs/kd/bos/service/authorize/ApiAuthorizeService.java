/*
 * Stand-in for the open-API module's authorization service, found through ServiceLoader.
 */
package kd.bos.service.authorize;

public interface ApiAuthorizeService {

	boolean isEnhanceToken(String appId, String accountId);
}
