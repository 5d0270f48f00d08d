/*
 * Serves the HTTP endpoints for API login, logout, app-token issue, upgrade-tool login and MCP
 * token login and code exchange. Each public handler takes the thread-bound ApiRequestContext and
 * reads the access token from the query string or the JSON body of the POST. It then resolves an
 * Account for the tenant, checks the caller (app token, app id plus secret, password, openid,
 * upgrade auth or MCP auth) and issues a session id or JWT. It writes a JSON map with success,
 * error_code and error_desc, and most handlers close the context in finally. Handled KDException
 * subclasses become their own error code; other exceptions become code "8", except in the upgrade
 * and openid paths, which use "3".
 */
package kd.bos.login.api;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.api.internal.MessageInbound;
import kd.bos.api.internal.MessageOutbound;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.model.AccessTokenInfo;
import kd.bos.login.model.UserOrgsInfo;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.login.service.IUpgradeAuthService;
import kd.bos.login.service.impl.UpgradeAuthServiceImpl;
import kd.bos.login.service.session.SessionService;
import kd.bos.login.service.session.SessionServiceFactory;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.spi.OpenApiServiceManager;
import kd.bos.login.thirdapps.AppsService;
import kd.bos.login.thirdapps.Open3rdapps;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.thirdauth.impl.SelfCreateAuth;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.McpAuthUtil;
import kd.bos.login.utils.PswStrategyUtils;
import kd.bos.login.utils.RSAUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.utils.log.LoginLogUtils;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.ApiIpInfo;
import kd.bos.service.authorize.model.AuthTypeEnum;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.SystemProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * Successful replies from this class always set success=true, error_code="0" and error_desc=""
 * before adding the token fields.
 */
public class LoginAPI {

	/**
	 * The request header checked by decryptParam; its value must equal DECRYPT_TYPE_RSA exactly
	 * (case-sensitive) before any body field is decrypted.
	 */
	private static final String HEADER_DECRYPT_TYPE = "decryptType";
	private static final String DECRYPT_TYPE_RSA = "rsa";

	/**
	 * Used both as the query/body parameter name read by the logout handlers and as the response
	 * key that carries the new session id.
	 */
	private static final String ACCESS_TOKEN = "access_token";

	// 返回访问状态
	public static final String SUCCESS = "success";
	/**
	 * Clients read error_code as "0" on success; failures carry the code taken from the thrown
	 * exception or a literal such as "2" or "8".
	 */
	public static final String ERROR_CODE = "error_code";
	public static final String ERROR_DESC = "error_desc";

	/**
	 * Project name passed to every ResManager.loadKDString lookup, together with the LOGIN_API_*
	 * resource keys below.
	 */
	public static final String BOS_LOGIN = "bos-login";

	private static final String LOGIN_API_3 = "LoginAPI_3";

	private static final String LOGIN_API_0 = "LoginAPI_0";
	private static final String LOGIN_API_1 = "LoginAPI_1";

	/**
	 * Body key read as the tenant code only inside branches gated by isSupportWayOfOldTenantId;
	 * otherwise the tenant code comes from RevProxyUtil.
	 */
	private static final String HCODE_TENANTID = "tenantid";
	/**
	 * Key in the looked-up user map whose value loginByJDYun converts to a Long for the
	 * password-strategy calls.
	 */
	private static final String HCODE_USERID = "userid";
	/**
	 * Key under which getUserLoginInfo stores the ERP user map, or null when any lookup step
	 * fails.
	 */
	private static final String USERINFO = "userinfo";

	private static final String CANT_GET_TENANT_INFO = "can not get user info。";
	private static final String LOGGER_LOGIN_SUCCESS_WAITE_INFO = "get user info。";

	/**
	 * Misspelled body key still accepted: each handler reads appSecret first and falls back to
	 * this key only when appSecret is blank.
	 */
	private static final String KEY_APPSECURET_STRING = "appSecuret";
	private static final String KEY_APPSECRET_STRING = "appSecret";

	private static final String KEY_APP_ID_STRING = "appId";

	private static final String KEY_ACCOUNT_ID_STRING = "accountId";

	private static final String KEY_USER_STRING = "user";

	private static final String KEY_PASSWORD_STRING = "password";

	private static final String KEY_USERTYPE_STRING = "usertype";

	private static final String KEY_OPENID_STRING = "openid";

	private static final String KEY_TYPE_STRING = "keytype";

	private static final String DESCRIPTION = "can not get user info";

	/**
	 * Reply text for code "8" when isInvokeMserviceError reports that the backing form service
	 * cannot be called.
	 */
	private static final String INVOKE_MSERVICE_ERROR = " Failed to invoke microservices. The node may not be started. Pls wait.";

	// 应用类别
	public static final String JWT = "JWT";

	/**
	 * Key in the map returned by StrategeUtils.getUserId; getByJDYun treats a missing value as an
	 * unknown user.
	 */
	public static final String USER_ID = "userId";

	/** POST请求方式 */
	public static final String POST = "post";
	// 使用openapi接口校验ip
	private static final String MC_GET_ACCESSTOKEN_IPCHECK_BY_OPENAPI = "get_accesstoken_ipcheck_by_openapi";
	
	/**
	 * Content type used for every MCP reply, success or error, because those replies bypass
	 * ctx.writeSuccess/writeError.
	 */
	private static final String MCP_JSON_CONTENT_TYPE = "application/json;charset=UTF-8";

	private static Log logger = LogFactory.getLog(LoginAPI.class);

	/**
	 * System property name read by isOpenIDAllow; only a value Boolean.parseBoolean accepts as
	 * true enables openid login in the legacy path.
	 */
	private static String IS_OPEN_LOGIN_ALLOW = "is_opeid_login_allow";

	/**
	 * Per-instance session creator bound to the API client type; only login's non-JWT branch uses
	 * it.
	 */
	private SessionService sessionService = SessionServiceFactory.createSessionService(LoginClientEnum.API);

	/**
	 * Ends an API session: the token comes from the access_token query parameter, or, for a POST
	 * with a blank query value, from the JSON body. A login log entry is written before the
	 * session is removed. A missing token still yields a success reply, so repeated logouts are
	 * harmless.
	 */
	public void logout() {
		ApiRequestContext ctx = ApiRequestContext.get();
		Account account = LoginAccountFactory.createInstanceByRequestContext(Optional.empty()).getAccount();
		HttpServletRequest req=ctx.getRequest();
        HttpServletResponse resp=ctx.getResponse();
        // Cross-domain headers are added before any body is written, so both success and error
        // replies carry them.
        LoginUtils.allowCrossDomain(req, resp);
		try {
			String accessToken = ctx.getRequest().getParameter(ACCESS_TOKEN);
			if (StringUtils.isBlank(accessToken) && POST.equalsIgnoreCase(ctx.getRequest().getMethod())) {
				String sPostData = ctx.getPostData();
				if (StringUtils.isNotBlank(sPostData)) {
					// A body that does not parse into a map yields null here, which is treated as
					// no token rather than as an error.
					@SuppressWarnings("unchecked")
					Map<String, String> mapReq = (Map<String, String>) ctx.getPostData(HashMap.class);
					if (mapReq != null) {
						accessToken = mapReq.get(ACCESS_TOKEN);
					}
				}
			}
			if (!StringUtils.isBlank(accessToken)) {
				SessionParams params = new SessionParams();
				// The session must be read before removeSession, because its login IP feeds the
				// logout log entry and the session is gone afterwards.
				SessionInfo si = LoginUtils.getSessinInfoBySessionId(accessToken);
				params.setClientEnum(LoginClientEnum.API);
				params.setIP(si.getLoginIP());
				LoginLogUtils.addLog(account,
						LoginLogUtils.initLoginLogInfo(si, params, "logout"));
				SessionManager.removeSession(accessToken);
			}

			// Reached whether or not a token was found, so logout never reports an unknown or
			// blank token as a failure.
			Map<String, Object> mpErpLogin = new HashMap<>();
			mpErpLogin.put(SUCCESS, true);
			mpErpLogin.put(ERROR_CODE, "0");
			mpErpLogin.put(ERROR_DESC, "");
			ctx.writeSuccess(mpErpLogin);
		} catch (KDException e) {
			logger.info("API请求退出失败:" + e.getMessage());
			outputErrorMessage(ctx, e.getErrorCode().getCode(), e.getMessage());
			return;
		} catch (Exception ex) {
			// Non-KD failures are reported as code "8" with the full stack-trace text inserted
			// into the localized message.
			ctx.writeError("8", String.format(
					ResManager.loadKDString("未知错误：%s。", LOGIN_API_3, BOS_LOGIN, new Object[0]),
					ExceptionUtils.getExceptionStackTraceMessage(ex)));
			logger.error("API退出登录失败:" + ex.getMessage());
			return;
		} finally {
			// Runs on every path, including the early returns in the catch blocks, so the context
			// is always released.
			ctx.close();
		}
	}
	/**
	 * Same token lookup and session removal as logout, but without a login log entry. The reply is
	 * serialized with Jackson and streamed directly as text/json in UTF-8 instead of going through
	 * ctx.writeSuccess.
	 */
	public void loginout() {
		ApiRequestContext ctx = ApiRequestContext.get();
		HttpServletRequest req = ctx.getRequest();
		HttpServletResponse resp = ctx.getResponse();
		LoginUtils.allowCrossDomain(req, resp);
		try {
			String accessToken = ctx.getRequest().getParameter(ACCESS_TOKEN);
			if (StringUtils.isBlank(accessToken) && POST.equalsIgnoreCase(ctx.getRequest().getMethod())) {
				String sPostData = ctx.getPostData();
				if (StringUtils.isNotBlank(sPostData)) {
					@SuppressWarnings("unchecked")
					Map<String, String> mapReq = (Map<String, String>) ctx.getPostData(HashMap.class);
					if (mapReq != null) {
						accessToken = mapReq.get(ACCESS_TOKEN);
					}
				}
			}
			if (!StringUtils.isBlank(accessToken)) {
				SessionManager.removeSession(accessToken);
			}

			Map<String, Object> mpErpLogin = new HashMap<>();
			mpErpLogin.put(SUCCESS, true);
			mpErpLogin.put(ERROR_CODE, "0");
			mpErpLogin.put(ERROR_DESC, "");
			resp.setContentType("text/json;charset=utf-8");
			// The writer wraps the servlet output stream; flush and close here push the JSON out
			// before the finally block closes the context.
			OutputStreamWriter writer = new OutputStreamWriter(resp.getOutputStream(),"UTF-8");
			writer.write(new ObjectMapper().writeValueAsString(mpErpLogin));
			writer.flush();
			writer.close();
		} catch (KDException e) {
			logger.error("API请求退出失败:" + e.getMessage());
			outputErrorMessage(ctx, e.getErrorCode().getCode(), e.getMessage());
			return;
		} catch (Exception ex) {
			ctx.writeError("8", String.format(
					ResManager.loadKDString("未知错误：%s。", LOGIN_API_3, BOS_LOGIN, new Object[0]),
					ExceptionUtils.getExceptionStackTraceMessage(ex)));
			logger.error("API退出登录失败:" + ex.getMessage());
			return;
		} finally {
			ctx.close();
		}
	}
	

	/**
	 * Upgrade-tool login: rejects an empty body with code "2" and an unreachable form service with
	 * code "8", then delegates to login4Upgrade, which writes its own reply.
	 */
	public void upgradeLogin() {
		ApiRequestContext ctx = ApiRequestContext.get();
		try {

			String sPostData = ctx.getPostData();
			if (StringUtils.isBlank(sPostData)) {
				logger.info("2参数错误，无法获取post数据。");
				ctx.writeError("2",
						ResManager.loadKDString("参数错误，无法获取post数据。", LOGIN_API_0, BOS_LOGIN, new Object[0]));
				return;
			}
			// 首先判断：微服务是否可用
			if (isInvokeMserviceError(ctx)) {
				ctx.writeError("8", INVOKE_MSERVICE_ERROR);
				return;
			}

			login4Upgrade(ctx);
		} catch (Exception ex) {
			ctx.writeError("8", ex.getMessage());
			logger.error(ex);
			return;
		} finally {
			ctx.close();
			logger.info("升级服务API请求登录完成。");
		}
	}
	
	/**
	 * Exchanges a one-time mcp_code, cached by an earlier login step, for an MCP token. The cached
	 * JSON must decode to a map with a non-blank accountId. The reply carries the token, the
	 * cached userName and an absolute expiry in epoch milliseconds.
	 */
	public void mcpExchangeToken() {
		ApiRequestContext ctx = ApiRequestContext.get();
		HttpServletRequest req = ctx.getRequest();
		try {
			// Rejects non-POST requests before the body is read; the rejection surfaces through
			// the KDException catch.
			LoginUtils.forcePOSTSubmitCheck(req);
			String sPostData = ctx.getPostData();
			if (StringUtils.isBlank(sPostData)) {
				ctx.writeError("2",
						ResManager.loadKDString("参数错误，无法获取post数据。", LOGIN_API_0, BOS_LOGIN, new Object[0]));
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, String> mapReq = (Map<String, String>) ctx.getPostData(HashMap.class);
			if (mapReq == null) {
				ctx.writeError("2", ResManager.loadKDString("参数错误:参数需要以JSON格式传入。", LOGIN_API_1, BOS_LOGIN, new Object[0]));
				return;
			}
			String mcpCode = mapReq.get("mcp_code");
			if(StringUtils.isBlank(mcpCode)) {
				ctx.writeError("2", ResManager.loadKDString("参数错误：mcp_code 不能为空。", "LoginAPI_36", BOS_LOGIN, new Object[0]));
				return;
			}
			// 从缓存中获取授权码对应的用户信息
			CacheLoginData cacheLoginData = new CacheLoginData();
			// The code is looked up under the "mcp_code" namespace; a blank result means it was
			// never issued, already used or has expired.
			String codeDataStr = cacheLoginData.getAttribute("mcp_code", mcpCode);
			if(StringUtils.isBlank(codeDataStr)) {
				logger.info("[MCP] ExchangeToken failed, code={} not found or expired", mcpCode);
				ctx.writeError("2", ResManager.loadKDString("授权码无效或已过期，请重新登录获取。", "LoginAPI_37", BOS_LOGIN, new Object[0]));
				return;
			}
			// 授权码只能兑换一次，取出后立即删除
			cacheLoginData.remove("mcp_code", mcpCode);
			Map<String,String> userData = (Map<String,String>) JSONUtils.cast(codeDataStr, HashMap.class);
            if (userData == null || StringUtils.isBlank(userData.get(KEY_ACCOUNT_ID_STRING))) {
                logger.info("[MCP] ExchangeToken failed, userData is invalid for code={}", mcpCode);
                ctx.writeError("2", ResManager.loadKDString("授权码无效或已过期，请重新登录获取。", "LoginAPI_37", BOS_LOGIN, new Object[0]));
                return;
            }
			// The account id taken from the cached data is used here only for the success log
			// line.
			String clusterCode = userData.get(KEY_ACCOUNT_ID_STRING);
			String ip = NetAddressUtils.getRemoteHost(req);
			// 按用户信息生成 MCP Token
			String token = McpAuthUtil.generateMcpTokenWithUser(req, userData);
			
			Map<String, Object> result = new HashMap<>();
			result.put(SUCCESS, true);
			result.put(ERROR_CODE, "0");
			result.put(ERROR_DESC, "");
			result.put("cosmic_mcp_token", token);
			result.put("username", userData.get("userName"));
			int mcpTokenTimeout = McpAuthUtil.getMcpTokenTimeOut();
			// Timeout is in seconds; multiplying by 1000L keeps the arithmetic in long. For
			// example, a 7200 s timeout adds 7,200,000 ms to the current time.
			result.put("expire_time", System.currentTimeMillis() + (mcpTokenTimeout * 1000L));
			ctx.writeSuccess(result);
			logger.info("[MCP] ExchangeToken success, clusterCode={}, ip={}", clusterCode, ip);
		} catch (KDException e) {
			logger.info("MCP ExchangeToken failed: " + e.getMessage());
			outputErrorMessage(ctx, e.getErrorCode().getCode(), e.getMessage());
			return;
		} catch (Exception ex) {
			logger.error(ex);
			ctx.writeError("8", String.format(
					ResManager.loadKDString("未知错误：%s。", LOGIN_API_3, BOS_LOGIN, new Object[0]),
					ExceptionUtils.getExceptionStackTraceMessage(ex)));
			return;
		} finally {
			ctx.close();
			logger.info("MCP ExchangeToken API请求完成。");
		}
	}

	/**
	 * Authenticates an MCP client by appId and secret against the cluster named by the clusterName
	 * setting and returns a cosmic_mcp_token with an absolute expire_time. Every reply, including
	 * errors, is written with writeMcpErrorResponse or LoginUtils.writeResponseResult rather than
	 * the context writers.
	 */
	public void mcpLogin() {
		ApiRequestContext ctx = ApiRequestContext.get();
		HttpServletRequest request = ctx.getRequest();
		HttpServletResponse response = ctx.getResponse();
		try {
			LoginUtils.forcePOSTSubmitCheck(request);
			String sPostData = ctx.getPostData();
			if (StringUtils.isBlank(sPostData)) {
				logger.info("2参数错误，无法获取post数据。");
				writeMcpErrorResponse(response, "2",
						ResManager.loadKDString("参数错误，无法获取post数据。", LOGIN_API_0, BOS_LOGIN, new Object[0]));
				return;
			}

			@SuppressWarnings("unchecked")
			Map<String, String> mapReq = (Map<String, String>) ctx.getPostData(HashMap.class);
			if (mapReq == null) {
				writeMcpErrorResponse(response, "2",
						ResManager.loadKDString("参数错误:参数需要以JSON格式传入。", LOGIN_API_1, BOS_LOGIN, new Object[0]));
				return;
			}
			
			String appId = mapReq.get(KEY_APP_ID_STRING);
			String appSecret = mapReq.get(KEY_APPSECRET_STRING);
			if(StringUtils.isBlank(appSecret)) {
				appSecret = mapReq.get(KEY_APPSECURET_STRING);
			}
			
			// MCP接入时使用当前集群编码
			String clusterCode = SystemProperties.getWithEnv("clusterName");
			if (StringUtils.isBlank(clusterCode)) {
				logger.warn("MCP登录失败：系统参数 {} 未配置，无法获取集群编码。", "clusterName");
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						ResManager.loadKDString("系统参数未配置：无法获取集群编码。", "LoginAPI_34", BOS_LOGIN, new Object[0]));
			}
			
			// MCP认证
			McpAuthUtil.mcpAuth(appId, appSecret, request, clusterCode);
			
			// 生成MCP Token
			String sessionId = McpAuthUtil.generateMcpToken(request, clusterCode);
			
			Map<String, Object> result = new HashMap<>();
			result.put(SUCCESS, true);
			result.put(ERROR_CODE, "0");
			result.put(ERROR_DESC, "");
			result.put("cosmic_mcp_token", sessionId);
			int mcpTokenTimeout = McpAuthUtil.getMcpTokenTimeOut();
			result.put("expire_time", System.currentTimeMillis() + (mcpTokenTimeout * 1000L));
			// A failed write of the success body is only logged, since the response stream itself
			// has failed and no error reply could be sent through it.
			try {
				LoginUtils.writeResponseResult(response, JSONUtils.toString(result), MCP_JSON_CONTENT_TYPE);
			} catch (IOException ioe) {
				logger.error("[MCP] Failed to write success response", ioe);
			}
		} catch (KDException e) {
			logger.info("MCP登录失败：" + e.getMessage());
			writeMcpErrorResponse(response, e.getErrorCode().getCode(), e.getMessage());
			return;
		} catch (Exception ex) {
			logger.error(ex);
			writeMcpErrorResponse(response, "8", String.format(
					ResManager.loadKDString("未知错误：%s。", LOGIN_API_3, BOS_LOGIN, new Object[0]),
					ExceptionUtils.getExceptionStackTraceMessage(ex)));
			return;
		} finally {
			ctx.close();
			logger.info("MCP接入API请求登录完成。");
		}
	}

	/**
	 * Builds the three standard keys with success=false and writes them as JSON with the MCP
	 * content type. A write failure is logged and swallowed so callers in catch blocks never throw
	 * again.
	 */
	private void writeMcpErrorResponse(HttpServletResponse response, String errorCode, String errorDesc) {
		Map<String, Object> errResult = new HashMap<>(4);
		errResult.put(SUCCESS, false);
		errResult.put(ERROR_CODE, errorCode);
		errResult.put(ERROR_DESC, errorDesc);
		try {
			LoginUtils.writeResponseResult(response, JSONUtils.toString(errResult), MCP_JSON_CONTENT_TYPE);
		} catch (IOException e) {
			logger.error("[MCP] Failed to write error response", e);
		}
	}



	/**
	 * Probes service availability by invoking FormService.checkGuestAccess for a fixed form id.
	 * The call's result is ignored: any exception counts as unavailable, a normal return counts as
	 * available.
	 */
	private boolean isInvokeMserviceError(ApiRequestContext ctx) {
		try {
			String billFormId = "pc_main_console";
			DispatchServiceHelper.invokeBOSService("FormService", "checkGuestAccess", new Object[] { billFormId });
		} catch (Exception e) {
			logger.error(e);
			return true;
		}
		return false;
	}

	/**
	 * Issues an app token for appId and secret. It requires a JSON body and a tenant code from the
	 * reverse-proxy headers, and sets the login language for the thread first. It replies with
	 * app_token and an expire_time derived from the tenant's token timeout.
	 */
	public void getAppToken() {
		ApiRequestContext ctx = ApiRequestContext.get();
		HttpServletRequest req = ctx.getRequest();
		HttpServletResponse resp = ctx.getResponse();
		LoginUtils.allowCrossDomain(req, resp);
		try {
			String sPostData = ctx.getPostData();
			if (StringUtils.isBlank(sPostData)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						ResManager.loadKDString("参数错误，无法获取post数据。", LOGIN_API_0, BOS_LOGIN, new Object[0]));
			}

			@SuppressWarnings("unchecked")
			Map<String, String> mapReq = (Map<String, String>) ctx.getPostData(HashMap.class);
			if (mapReq == null) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						ResManager.loadKDString("参数错误:参数需要以JSON格式传入。", LOGIN_API_1, BOS_LOGIN, new Object[0]));
			}
			// The language is set thread-wide before the lookups below, so localized messages from
			// later calls use the caller's language.
			Lang lang = LoginLangUtils.getLoginLanguage(mapReq);
			LoginLangUtils.setLang(lang);
			String accountIdParameter = mapReq.get(KEY_ACCOUNT_ID_STRING);
			String tenantNo = RevProxyUtil.getTenantCode(req);
			if (StringUtils.isBlank(tenantNo)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						ResManager.loadKDString("参数错误:tenantid不能获取，请联系系统管理员 。", "LoginAPI_2", BOS_LOGIN,
								new Object[0]));
			}
			String appId = mapReq.get(KEY_APP_ID_STRING);
			String appSecuret = mapReq.get(KEY_APPSECRET_STRING);
			if (StringUtils.isBlank(appSecuret)) {
				appSecuret = mapReq.get(KEY_APPSECURET_STRING);
			}

			// The account id from the body may be blank; the factory resolves the Account from
			// that value and the tenant code.
			Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountIdParameter, tenantNo).getAccount();

			String appToken = ThirdAPIAPPUtils.getAppToken(currentCenter, lang.name(), appId, appSecuret);

			Map<String, Object> mpERPLogin = new HashMap<>();
			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");
			mpERPLogin.put("app_token", appToken);

			// The expiry is computed from the resolved account's tenant id, so it follows that
			// tenant's configured token timeout.
			long expireTime = getExpiredTime(currentCenter.getTenantId());
			mpERPLogin.put("expire_time", expireTime);

			ctx.writeSuccess(mpERPLogin);
		} catch (KDException e) {
			logger.info(e.getMessage());
			outputErrorMessage(ctx, e.getErrorCode().getCode(), e.getMessage());
			return;
		} catch (Exception ex) {
			ctx.writeError("8", String.format(
					ResManager.loadKDString("未知错误：%s。", LOGIN_API_3, BOS_LOGIN, new Object[0]), ex.getMessage()));
			logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
			return;
		} finally {
			ctx.close();
		}
	}

	/**
	 * Thin wrapper kept so every handler reports KD errors through the same call.
	 */
	private void outputErrorMessage(ApiRequestContext ctx, String errorCode, String message) {
		ctx.writeError(errorCode, message);
	}

	/**
	 * Produces the structured error used for APIKDException: state, status, errorCode, errorMsg,
	 * message and an errorDetail map holding the API-specific code. This structure is serialized
	 * with fastjson and written as the message of a new context that uses APIResponseDataWrapper,
	 * under error code "-999".
	 */
	private void outputAPIErrorMessage(ApiRequestContext ctx, APIErrorCode apiErrorCode, String message) {
		ErrorCode errorCode = apiErrorCode.getErrorCode();
		Map<String, Object> result = new HashMap<>();
		result.put("state", "error");
		result.put("status", false);
		result.put("errorCode", errorCode.getCode());
		result.put("errorMsg", message);
		result.put("message", message);

		Map<String, String> errorDetails = new HashMap<>();
		errorDetails.put("code", apiErrorCode.getCode());
		result.put("errorDetail", errorDetails);
		MessageInbound inbound = new MessageInbound(ctx.getRequest());
		MessageOutbound outbound = new MessageOutbound(ctx.getResponse(), APIResponseDataWrapper.instance);
		ApiRequestContext apiRequestContext = new ApiRequestContext(ctx.getRequest(), ctx.getResponse(), inbound,
				outbound);
		apiRequestContext.writeError("-999", JSON.toJSONString(result));
	}

	/**
	 * Adds the tenant's token timeout (seconds) to the local time and converts it to epoch
	 * milliseconds in the system zone. For example, a 3600 s timeout at 10:00 local gives the
	 * millisecond value for 11:00 local.
	 */
	private long getExpiredTime(String tenantId) {
		LocalDateTime now = LocalDateTime.now();

		now = now.plusSeconds(ThirdAPIAPPUtils.getTokenTimeout(tenantId));
		return now.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * Replaces one body field with its decrypted value in place, so later reads of mapReq see
	 * plaintext. The field name comes from a tenant property and defaults to "password". It is
	 * decrypted only when the decryptType header is exactly "rsa" and the key is present;
	 * otherwise mapReq is left unchanged.
	 */
	private void decryptParam(HttpServletRequest req, Map<String, String> mapReq, Account currentCenter) {
		String param = SystemPropertyUtils.getProptyByTenant("bos.svc.login.api.decryptParam",
				currentCenter.getTenantId());
		if (param == null) {
			param = "password";
		}
		if (req.getHeader(HEADER_DECRYPT_TYPE) != null && DECRYPT_TYPE_RSA.equals(req.getHeader(HEADER_DECRYPT_TYPE))
				&& mapReq.containsKey(param)) {
			String paramValue = mapReq.get(param);
			String origValue = getOriginPwd(req, currentCenter, mapReq, paramValue);
			mapReq.put(param, origValue);
		}
	}

	/**
	 * Main API login. After the POST check and body parse, the account is resolved and RSA fields
	 * are decrypted before anything reads them. The caller is authenticated by appToken or by
	 * appId plus secret, then enhanced-token and IP rules are applied. The user is found by
	 * password, by a non-password user lookup or by openid. The reply is a JWT or a new session id
	 * with its expiry.
	 */
	public void login() {
		ApiRequestContext ctx = ApiRequestContext.get();
		HttpServletRequest req = ctx.getRequest();
		HttpServletResponse resp = ctx.getResponse();
		try {
			LoginUtils.forcePOSTSubmitCheck(req);
			String sPostData = ctx.getPostData();
			if (StringUtils.isBlank(sPostData)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						ResManager.loadKDString("参数错误，无法获取post数据。", LOGIN_API_0, BOS_LOGIN, new Object[0]));
			}
			@SuppressWarnings("unchecked")
			Map<String, String> mapReq = (Map<String, String>) ctx.getPostData(HashMap.class);
			if (mapReq == null) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						ResManager.loadKDString("参数错误:参数需要以JSON格式传入。", LOGIN_API_1, BOS_LOGIN, new Object[0]));
			}
			String accountIdParameter = mapReq.get(KEY_ACCOUNT_ID_STRING);
			String tenantNo = RevProxyUtil.getTenantCode(req);
			// The account must be resolved before decryptParam, which needs the tenant id to
			// choose the field and the decryption settings.
			Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountIdParameter, tenantNo).getAccount();

			// 按请求头解密RSA加密的参数
			decryptParam(req, mapReq, currentCenter);

			Lang lang = LoginLangUtils.getLoginLanguage(mapReq);

			LoginLangUtils.setLang(lang);

			String appToken = mapReq.get("apptoken");
			String appId = mapReq.get(KEY_APP_ID_STRING);
			String appSecuret = mapReq.get(KEY_APPSECRET_STRING);
			if (StringUtils.isBlank(appSecuret)) {
				appSecuret = mapReq.get(KEY_APPSECURET_STRING);
			}

			// The request uses the token-based protocol when an appToken is given, or when both
			// appId and secret are present; for example, an appId without a secret does not count.
			boolean isNew = StringUtils.isNotBlank(appToken)
					|| (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(appSecuret));

			// Requests without app credentials fall back to the legacy password flow unless the
			// system property turns it off; that flow writes its own reply, so login just returns.
			if (!isNew && isSupportOldInterface()) {
				loginByPassword(mapReq);
				return;
			}
			if (!isNew) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						ResManager.loadKDString("参数错误，请输入appToken。", "LoginAPI_5", BOS_LOGIN, new Object[0]));
			}
			// A supplied appToken must validate for this account and language; appId plus secret
			// requests skip this check.
			if (StringUtils.isNotBlank(appToken)
					&& !ThirdAPIAPPUtils.checkAppTokenValidation(currentCenter, lang.name(), appToken)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						ResManager.loadKDString("appToken无效或已经过期。", "LoginAPI_6", BOS_LOGIN, new Object[0]));
			}
			// 检查第三方系统token认证方式
			checkEnhanceToken(appToken, appId, currentCenter);
			// 狭义的开放式权限管理范畴的ip访问控制
			checkIPForOpenApi(appToken, appId, currentCenter);
			// 校验第三方系统应用账号
			if (StringUtils.isBlank(appToken)) {
				String accountId = currentCenter.getAccountId();
				boolean islock = StrategeUtils.checkAPPIdAndSecretErrorTimesIsLock(accountId, appId);
				boolean isValid = checkAPPIdAndSecret(currentCenter, appId, appSecuret);
				if (islock && isValid) {
					// The lock duration in seconds is inserted into the localized message; the
					// message text itself cites three consecutive errors.
					String lockTime = LoginUtils.thirdAppIdLockTime() + "";
					throw new APIKDException(APIErrorCode.LOCK_APPID_BUT_VALID_PASS,
							String.format(ResManager.loadKDString("第三方应用ID或应用密钥的访问错误已连续3次，请在%s秒后重试。",
									"ThirdAPIAPPUtils_2", BOS_LOGIN, new Object[0]), lockTime));
				}
				if (islock) {
					String lockTime = LoginUtils.thirdAppIdLockTime() + "";
					throw new APIKDException(APIErrorCode.LOCK_APPID,
							String.format(ResManager.loadKDString("第三方应用ID或应用密钥的访问错误已连续3次，请在%s秒后重试。",
									"ThirdAPIAPPUtils_2", BOS_LOGIN, new Object[0]), lockTime));
				}
				if (!isValid) {
					// 记录应用ID或密钥的错误次数
					StrategeUtils.setCheckAPPIdAndSecretErrorTimesLogic(accountId, appId);
					throw new APIKDException(APIErrorCode.ERROR_APPID_OR_APPSECURET,
							ResManager.loadKDString("第三方应用ID或应用密钥不正确。", "ThirdAPIAPPUtils_0", BOS_LOGIN, new Object[0]));
				}
				StrategeUtils.clearCheckAPPIdAndSecretErrorTimesLogic(accountId, appId);
			}
			// When this returns true, login ends here without creating an API context or writing a
			// token reply of its own.
			if (APIMediaHandler.doHanleDonotNeedAuthtication(ctx)) {
				return;
			}
			// 创建API上下文
			if (StringUtils.isNotBlank(appToken)) {
				String appID = ThirdAPIAPPUtils.getAppIdByAppToken(currentCenter, appToken);
				ThirdAPIAPPUtils.createApiContext(appID, currentCenter);
			} else if (StringUtils.isNotBlank(appId)) {
				ThirdAPIAPPUtils.createApiContext(appId, currentCenter);
			}
			Map<String, String> userInfo = null;
			String userType = mapReq.get(KEY_USERTYPE_STRING);
			String password = mapReq.get(KEY_PASSWORD_STRING);
			// A non-blank password selects the password flow (getPasswordResult). Otherwise the
			// tenant must allow non-password user login, and the error message tells the appId and
			// appToken forms apart.
			if (StringUtils.isNotBlank(password)) {
				userInfo = getPasswordResult(mapReq);
			} else {
				boolean isEnabled = APIUtils.isSupportNonPasswordUserLogin(tenantNo);
				if (!isEnabled) {
					if (StringUtils.isNotBlank(appId)) {
						throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
								ResManager.loadKDString("AppId+user的非密码方式不支持。", "LoginAPI_33", BOS_LOGIN, new Object[0]));
					} else {
						throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, ResManager
								.loadKDString("不支持AppToken+user的非密码登录方式。", "LoginAPI_29", BOS_LOGIN, new Object[0]));

					}
				}
				// With no usertype given, the user string is looked up as a Mobile-type
				// identifier.
				if (StringUtils.isBlank(userType)) {
					userType = "Mobile";
				}
				// 非密码方式需要传入用户
				if (mapReq.containsKey(KEY_USER_STRING) && !StringUtils.isBlank(tenantNo)) {
					String user = mapReq.get(KEY_USER_STRING);
					if (StringUtils.isBlank(user)) {
						// 您的账号在系统中不存在
						throw new KDException(LoginErrorCode.loginBizException, ResManager.loadKDString("您的账号在系统中不存在。",
								"LoginFilter_10", BOS_LOGIN, new Object[0]));
					}
					UserAuthResult uar = new UserAuthResult();
					// An unrecognized usertype string maps to null and is rejected as a parameter
					// error.
					UserProperType aType = UserProperType.getUserProperTypeByString(userType);
					if (aType == null) {
						throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, "usertype is wrong");
					}
					uar.setUserType(aType);
					uar.setThirdType(mapReq.get("thirdType"));
					userInfo = LoginUtils.getUserInfoByUserResultByType(lang, currentCenter, uar, user, isNew);
				}
			}
			// 未取到用户时按openID登录
			if (mapReq.containsKey(KEY_OPENID_STRING) && userInfo == null) {
				logger.error("use_openid_login");
				String sOpenID = mapReq.get(KEY_OPENID_STRING);
				if (StringUtils.isBlank(sOpenID)) {
					throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
							ResManager.loadKDString("参数错误，openID不能为空。", "LoginAPI_7", BOS_LOGIN, new Object[0]));
				}
				userInfo = LoginUserService.getErpUserInfo(currentCenter, sOpenID, lang.name());
			}
			if (userInfo == null) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						ResManager.loadKDString("参数错误:形式应该为 用户账号、appToken、租户代码、登录类型和accountId。", "LoginAPI_11", BOS_LOGIN,
								new Object[0]));
			}
			// The looked-up map must hold a non-blank fid; an empty or partial map from a lookup
			// is reported as "user does not exist".
			String userId = userInfo.get("fid");
			// 有可能账号信息有问题查询不到账号
			if (StringUtils.isBlank(userId)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						ResManager.loadKDString("参数错误，用户不存在。", "LoginAPI_8", BOS_LOGIN, new Object[0]));
			}
			String fenable = userInfo.get("fenable");
			// Only an explicit value equal to Constants.NO blocks login; a blank or missing
			// fenable is allowed.
			if (!StringUtils.isBlank(fenable) && Constants.NO.equals(fenable)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						ResManager.loadKDString("用户已经被禁用。", "LoginAPI_28", BOS_LOGIN, new Object[0]));
			}
			// An optional accCompanyId is copied into the user map, so it travels into the session
			// or JWT payload.
			String accCompanyId = mapReq.get("accCompanyId");
			if (StringUtils.isNotBlank(accCompanyId)) {
				userInfo.put("accCompanyId", accCompanyId);
			}
			String keyType = mapReq.get(KEY_TYPE_STRING);
			String sessionId = "";
			// JWT mode encodes the account id, tenant code, app id and user map in a token and
			// creates no server session; the else branch stores a session with the tenant's
			// timeout.
			if (JWT.equals(keyType)) {
				sessionId = generateJWTToken(appId, currentCenter.getAccountId(), tenantNo, userInfo);
			} else {
				SessionParams sessionParams = new SessionParams();
				sessionParams.setClientEnum(LoginClientEnum.API);
				sessionParams.setMpUser(userInfo);
				sessionParams.setLang(lang);
				sessionParams.setIP(NetAddressUtils.getRemoteHost(req));
				sessionParams.setCopyToClient(true);
				sessionParams.setTimeOut(ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
				sessionId = sessionService.getSession(req, resp, currentCenter, sessionParams);

				// For appToken logins the session id is cached against the app token; appId+secret
				// logins skip this.
				if (StringUtils.isNotBlank(appToken)) {
					ThirdAPIAPPUtils.setAccessAndAppTokenCach(currentCenter, sessionId, appToken);
				}
			}
			Map<String, Object> mpERPLogin = new HashMap<>();
			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");
			mpERPLogin.put(ACCESS_TOKEN, sessionId);
			// The expiry here is derived from the tenant code read from the request, while the
			// session timeout above uses the account's tenant id.
			mpERPLogin.put("expire_time", getExpiredTime(tenantNo));
			ctx.writeSuccess(mpERPLogin);
		} catch (APIKDException apiEx) {
			logger.info(apiEx.getMessage());
			outputAPIErrorMessage(ctx, apiEx.getApiErrorCode(), apiEx.getMessage());
			return;
		} catch (OpenApiException openEx) {
			logger.info(openEx.getMessage());
			outputErrorMessage(ctx, openEx.getCode(), openEx.getMessage());
			return;
		} catch (KDException e) {
			logger.info(e.getMessage());
			outputErrorMessage(ctx, e.getErrorCode().getCode(), e.getMessage());
			return;
		} catch (Exception ex) {
			logger.error(ex);
			ctx.writeError("8", String.format(
					ResManager.loadKDString("未知错误：%s。", LOGIN_API_3, BOS_LOGIN, new Object[0]),
					ExceptionUtils.getExceptionStackTraceMessage(ex)));
			return;
		} finally {
			ctx.close();
		}
	}

	/**
	 * 检查第三方应用是否启用了增强Token认证
	 * 
	 * @param appToken
	 * @param appId
	 * @param currentCenter
	 */
	public void checkEnhanceToken(String appToken, String appId, Account currentCenter) {
		String appIdForWhiteList = appId;
		if (StringUtils.isBlank(appId) && StringUtils.isNotBlank(appToken)) {
			appIdForWhiteList = ThirdAPIAPPUtils.getAppIdByAppToken(currentCenter, appToken);
		}
		boolean enhanceToken = OpenApiServiceManager.getApiAuthorizeService().isEnhanceToken(appIdForWhiteList,
				currentCenter.getAccountId());
		if (enhanceToken) {
			throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, ResManager.loadKDString(
					"第三方应用,已启用了增强Token认证，请使用/kapi/oauth2/getToken接口获取Token。", "LoginAPI_40", BOS_LOGIN, new Object[0]));
		}
	}

	/**
	 * 狭义的开放式权限管理范畴的ip访问控制
	 * 
	 * @param appToken
	 * @param appId
	 * @param currentCenter
	 */
	private void checkIPForOpenApi(String appToken, String appId, Account currentCenter) {
		// 是否支持使用openapi接口校验ip
		String checkIPFormMC = SystemPropertyUtils.getProptyByTenant(MC_GET_ACCESSTOKEN_IPCHECK_BY_OPENAPI,
				currentCenter.getTenantId());
		if (StringUtils.isBlank(checkIPFormMC) || Boolean.FALSE.toString().equals(checkIPFormMC)) {
			return;
		}
		String appIdForWhiteList = appId;
		if (StringUtils.isBlank(appId) && StringUtils.isNotBlank(appToken)) {
			appIdForWhiteList = ThirdAPIAPPUtils.getAppIdByAppToken(currentCenter, appToken);
		}
		if (StringUtils.isNotBlank(appIdForWhiteList)) {
			ApiIpInfo apiIpInfo = new ApiIpInfo();
			apiIpInfo.setThirdAppNumber(appIdForWhiteList);
			apiIpInfo.setIp(NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()));
			apiIpInfo.setAccountId(currentCenter.getAccountId());
			ApiCommonResult apiCommonResult = OpenApiServiceManager.getApiAuthService().checkIP(apiIpInfo);
			// A null result from the auth service passes; only an explicit false status becomes a
			// KDException carrying the service's own code and message.
			if (apiCommonResult != null && !apiCommonResult.getStatus()) {
				throw new KDException(new ErrorCode(apiCommonResult.getErrorCode(), apiCommonResult.getMessage()));
			}
		}
	}

	/**
	 * In login the second argument receives the resolved account's id and the third the request's
	 * tenant code; the user map becomes the token's data and AUTH_JWT sets its type.
	 */
	private String generateJWTToken(String appId, String accountIdParameter, String tenantId,
			Map<String, String> userInfo) {

		JwtInfo<Map> jwtInfo = new JwtInfo<>();
		jwtInfo.setAccountId(accountIdParameter);
		jwtInfo.setAuthType(AuthTypeEnum.AUTH_JWT.getId());
		jwtInfo.setTenantId(tenantId);
		jwtInfo.setThirdAppNumber(appId);
		jwtInfo.setData(userInfo);
		return OpenApiServiceManager.getApiAuthService().generateJWTToken(jwtInfo);
	}

	/**
	 * Scans every third-party app of the account and returns true as soon as one with a matching
	 * number also accepts the secret. When several apps share a number, any one match is enough;
	 * no match gives false.
	 */
	private boolean checkAPPIdAndSecret(Account currentCenter, String appId, String appSecuret) {
		boolean returnValue = false;
		List<Open3rdapps> allList = AppsService.getAll3rdApps(currentCenter);
		for (Open3rdapps apps : allList) {
			if (!appId.equals(apps.getNumber())) {
				continue;
			}
			if (LoginUtils.checkPassword(appSecuret, apps.getSyspwd())) {
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}

	/**
	 * Password flow for login; it returns the user map instead of writing a reply. Both user and
	 * password keys must be present. A logintype matching YzjPublicCloud (also the fallback when
	 * it cannot be parsed) goes to the external passport lookup; SelfCreate and any other type use
	 * local accounts. Non-KD failures are wrapped as parameter errors.
	 */
	private Map<String, String> getPasswordResult(Map<String, String> mapReq) {
		ApiRequestContext ctx = ApiRequestContext.get();
		String loginType = null;
		try {
			if (mapReq == null) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						ResManager.loadKDString("参数错误:参数需要以JSON格式传入。", LOGIN_API_1, BOS_LOGIN, new Object[0]));
			}
			Map<String, String> userInfo = null;
			loginType = mapReq.get("logintype");
			if (mapReq.containsKey(KEY_USER_STRING) && mapReq.containsKey(KEY_PASSWORD_STRING)) {
				AccountType aType = AccountType.getTypeByString(loginType, AccountType.YzjPublicCloud);
				switch (aType) {
					case YzjPublicCloud :
						userInfo = getByUserInfo(ctx, mapReq);
						break;
					case SelfCreate :
					default :
						userInfo = getByJDYun(ctx, mapReq);
						break;
				}
			}
			if (userInfo == null) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						ResManager.loadKDString("参数错误，请填写正确的用户账号、密码、登录类型和数据中心ID。", "LoginAPI_12", BOS_LOGIN,
								new Object[0]));
			}
			return userInfo;
		} catch (KDException e) {
			throw e;
		} catch (Exception ex) {
			throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
					ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
	}

	/**
	 * Constant false, so tenant codes in this class always come from RevProxyUtil rather than the
	 * request body.
	 */
	private boolean isSupportWayOfOldTenantId() {
		return false;
	}

	/**
	 * The legacy flow is on by default. Only a trimmed, case-insensitive "false" in
	 * login.api.supprted.old turns it off; for example " FALSE " disables it, while "no" leaves it
	 * enabled.
	 */
	private boolean isSupportOldInterface() {
		boolean isSupported = true;

		String supportString = System.getProperty("login.api.supprted.old");

		if (supportString != null) {
			if ("false".equalsIgnoreCase(supportString.trim())) {
				isSupported = false;
			}
		}

		return isSupported;
	}

	/**
	 * Verifies the upgrade tool through the upgrade auth service, which gets the account and
	 * request. On success it creates a session for a fixed placeholder user (fid and org "0",
	 * userType "1") with the tenant's timeout. A failed check replies "7", KD errors keep their
	 * code and others reply "3".
	 */
	private void login4Upgrade(ApiRequestContext ctx) {

		try {

			@SuppressWarnings("unchecked")
			Map<String, String> req = (Map<String, String>) ctx.getPostData(HashMap.class);
			// The account comes from the POST request itself rather than explicit accountId and
			// tenant parameters.
			Account currentCenter = LoginAccountFactory.createInstanceByPostRequest(ctx.getRequest(), ctx.getResponse(),
					Optional.empty()).getAccount();

			IUpgradeAuthService upgradeAuthService = new UpgradeAuthServiceImpl();
			boolean flag = upgradeAuthService.mcUpgradeAuth(currentCenter, ctx.getRequest());
			if (!flag) {
				String msg = ResManager.loadKDString("升级服务认证失败。", "LoginAPI_100", BOS_LOGIN, new Object[0]);
				ctx.writeError("7", msg);
				return;
			}
			// 升级工具创建固定的session用户信息
			Map<String, String> user = new HashMap<>();
			user.put("forgid", "0");
			user.put("fid", "0");
			user.put("ftruename", "");
			user.put("fopenid", "");
			user.put("userType", "1");

			String sessionid = SessionUtils.createNewSession4WS(currentCenter, LoginLangUtils.getLoginLanguage(req),
					NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()), user, LoginClientEnum.API,
					ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));

			Map<String, Object> mpERPLogin = new HashMap<>();
			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");
			mpERPLogin.put(ACCESS_TOKEN, sessionid);
			// The session id is returned under both access_token and KERPSESSIONID, the same pair
			// the legacy login paths return.
			mpERPLogin.put("KERPSESSIONID", sessionid);

			ctx.writeSuccess(mpERPLogin);
		} catch (KDException e) {
			ErrorCode code = e.getErrorCode();
			ctx.writeError(code.getCode(), e.getMessage());
			return;
		} catch (Exception ex) {
			logger.error(ex);
			ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));
		}

	}

	/**
	 * Legacy login that writes its own reply and closes the context. User and password keys route
	 * by logintype as in getPasswordResult. Otherwise openid login is used only when isOpenIDAllow
	 * permits it and an openid key is present, and anything else gets code "1".
	 */
	public void loginByPassword(Map<String, String> mapReq) {

		ApiRequestContext ctx = ApiRequestContext.get();
		String loginType = null;
		try {
			if (mapReq == null) {
				ctx.writeError("2", ResManager.loadKDString("参数错误:参数需要以JSON格式传入。", LOGIN_API_1, BOS_LOGIN, new Object[0]));
				return;
			}
			loginType = mapReq.get("logintype");
			if (mapReq.containsKey(KEY_USER_STRING) && mapReq.containsKey(KEY_PASSWORD_STRING)) {
				AccountType aType = AccountType.getTypeByString(loginType, AccountType.YzjPublicCloud);
				switch (aType) {
					case YzjPublicCloud :
						loginByUserInfo(ctx, mapReq);
						return;
					case SelfCreate :
					default :
						loginByJDYun(ctx, mapReq);
						return;
				}
			} else if (isOpenIDAllow() && mapReq.containsKey(KEY_OPENID_STRING)) {
				logger.error("use_openid_login");
				loginByOpenID(ctx, mapReq);
			} else {
				ctx.writeError("1", ResManager.loadKDString("参数错误，请填写正确的用户账号、密码、租户代码、登录类型和数据中心ID。",
						"LoginAPI_14", BOS_LOGIN, new Object[0]));
			}
		} catch (KDException e) {
			logger.info(e.getMessage());
			ErrorCode code = e.getErrorCode();
			ctx.writeError(code.getCode(), e.getMessage());
			return;
		} catch (Exception ex) {
			ctx.writeError("8", String.format(
					ResManager.loadKDString("未知错误：%s。", LOGIN_API_3, BOS_LOGIN, new Object[0]),
					ExceptionUtils.getExceptionStackTraceMessage(ex)));
			logger.error(ex.getMessage());
			return;
		} finally {

			ctx.close();

		}
	}

	/**
	 * Off by default; reads the system property and returns true only when Boolean.parseBoolean
	 * accepts the value, i.e. "true" in any letter case.
	 */
	public static boolean isOpenIDAllow() {
		boolean isAllow = false;
		if (System.getProperty(IS_OPEN_LOGIN_ALLOW) != null) {
			String allowString = System.getProperty(IS_OPEN_LOGIN_ALLOW);
			if (allowString != null) {
				try {
					isAllow = Boolean.parseBoolean(allowString);
				} catch (Exception e) {
					logger.error("isOpenIDAllow:", e);
				}
			}
		}
		return isAllow;
	}

	/**
	 * Legacy openid login: openid and tenant code must be non-blank (else code "1"). The ERP user
	 * is looked up by openid, and a "0" success marker gives code "6". A blank session id gives
	 * "7"; otherwise the session id is returned under both token keys.
	 */
	private void loginByOpenID(ApiRequestContext ctx, Map<String, String> mpReq) {
		String sOpenID = null;
		String tenantNo = null;
		try {
			sOpenID = mpReq.get(KEY_OPENID_STRING);
			tenantNo = RevProxyUtil.getTenantCode(ctx.getRequest());
			if (isSupportWayOfOldTenantId()) {
				tenantNo = mpReq.get(HCODE_TENANTID);
			}
			if (StringUtils.isBlank(sOpenID) || StringUtils.isBlank(tenantNo)) {
				ctx.writeError("1",
						ResManager.loadKDString("参数错误，openID不能为空。", "LoginAPI_15", BOS_LOGIN, new Object[0]));
				return;
			}
			String accountIdParameter = mpReq.get(KEY_ACCOUNT_ID_STRING);
			Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountIdParameter, tenantNo).getAccount();
			Lang lang = LoginLangUtils.getLang(mpReq.get("language"));
			Map<String, String> mpErpUser = LoginUserService.getErpUserInfo(currentCenter, sOpenID, lang.name());

			String sessionid = null;
			if ("0".equals(mpErpUser.get("success"))) {
				logger.error(String.format("无法获取租户中指定用户的登录信息，租户=%s,用户Openid=%s。", tenantNo, sOpenID));
				ctx.writeError("6", ResManager.loadKDString("您的账号在系统中不存在，请联系管理员。", "LoginAPI_16", BOS_LOGIN, new Object[0]));
				return;
			} else {
				sessionid = SessionUtils.createNewSession4WS(currentCenter, LoginLangUtils.getLoginLanguage(mpReq),
						NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()), mpErpUser,
						LoginClientEnum.API, ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
			}

			if (StringUtils.isBlank(sessionid)) {
				ctx.writeError("7", ResManager.loadKDString("登录失败，无法创建系统会话信息。", "LoginAPI_17", BOS_LOGIN, new Object[0]));
				return;
			}

			Map<String, Object> mpERPLogin = new HashMap<>();
			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");
			mpERPLogin.put(ACCESS_TOKEN, sessionid);
			mpERPLogin.put("KERPSESSIONID", sessionid);
			ctx.writeSuccess(mpERPLogin);
		} catch (KDException e) {
			ErrorCode code = e.getErrorCode();
			ctx.writeError(code.getCode(), e.getMessage());
			return;
		} catch (Exception ex) {
			ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));
			return;
		}
	}

	/**
	 * 自建账号登录
	 * 
	 * @param ctx
	 * @param mpReq
	 */
	private void loginByJDYun(ApiRequestContext ctx, Map<String, String> mpReq) {
		String sUserNum = null;
		String sPassword = null;
		String tenantId = null;
		try {
			sUserNum = mpReq.get(KEY_USER_STRING);
			sPassword = mpReq.get(KEY_PASSWORD_STRING);
			tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());
			if (isSupportWayOfOldTenantId()) {
				tenantId = mpReq.get(HCODE_TENANTID);
			}

			Lang lang = LoginLangUtils.getLoginLanguage(mpReq);

			LoginLangUtils.setLang(lang);

			if (StringUtils.isBlank(sUserNum) || StringUtils.isBlank(sPassword)) {
				logger.error("请求参数错误，用户名、密码、租户必须全部输入。");
				ctx.writeError("1", ResManager.loadKDString("参数错误，用户名和密码不能为空。", "LoginAPI_18", BOS_LOGIN, new Object[0]));
				return;
			}
			String accountIdParameter = mpReq.get(KEY_ACCOUNT_ID_STRING);
			Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountIdParameter, tenantId).getAccount();

			// 无帐方式：手机号
			Map<String, String> userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, sUserNum, lang.name());

			// 无帐方式：用户名
			if (userInfo != null && userInfo.size() == 0) {
				userInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, sUserNum, lang.name());
			}

			// 无帐方式：邮箱
			if (userInfo != null && !userInfo.containsKey("fid")) {
				userInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, sUserNum, lang.name());
			}
			
			if (userInfo == null || userInfo.size()==0) {
                LoginUtils.checkUserEnable(currentCenter, sUserNum);
                throw new APIKDException(APIErrorCode.ERROR_USER_OR_PASSWD,
                        ResManager.loadKDString("用户名或密码错误。", "LoginAction_10", BOS_LOGIN, new Object[0]));
            }
			String userId = userInfo.get("fid");
			if (StringUtils.isBlank(userId)) {
                throw new APIKDException(APIErrorCode.ERROR_USER_OR_PASSWD,
                        ResManager.loadKDString("用户名或密码错误。", "LoginAction_10", BOS_LOGIN, new Object[0]));
            }
			// The lock check runs before the password is tested, so the lock state is checked
			// before each password attempt.
			PswStrategyUtils.isLocked(currentCenter, userId);
			UserAuthResult uar = SelfCreateAuth.loginByUserAndPassword(sUserNum, sPassword, currentCenter, userInfo);
			if(uar==null || uar.getUserType() == UserProperType.Unknown || !uar.isSucess()) {
	            String resp = ResManager.loadKDString("系统无法验证账号信息。", "LoginAPI_19", BOS_LOGIN, new Object[0]);
	            if(uar!=null && !StringUtils.isBlank(uar.getErrDesc())) {
	                resp = uar.getErrDesc();
	            }
	            PswStrategyService.insertDefaultPSW(currentCenter);
	            // A failed password adds one wrong attempt, recorded under the WEB client type.
	            // The message from handleAfterLogon then replaces the earlier error text as the
	            // reply description.
	            StrategeUtils.addPasswordWrongTimes(currentCenter, userId, LoginClientEnum.WEB.toString());
	            resp = PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(userInfo.get(HCODE_USERID)), false,
	                    NetAddressUtils.getRemoteHost(ctx.getRequest()));
	            throw new APIKDException(APIErrorCode.ERROR_USER_OR_PASSWD_DEPRECATED, resp);
			}
			// A correct password can still be refused when the strategy check returns a message,
			// such as a password that no longer meets the tenant's rules.
			String verifyPSWStrategyMsg = PswStrategyUtils.verifyPSWStrategy(currentCenter, Long.parseLong(userId), sPassword);
            if (StringUtils.isNotBlank(verifyPSWStrategyMsg)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, verifyPSWStrategyMsg);
            }
			PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(userInfo.get(HCODE_USERID)),
					true, NetAddressUtils.getRemoteHost(ctx.getRequest()));
			String sessionid="";
			if (userInfo != null) {
				sessionid = SessionUtils.createNewSession(ApiRequestContext.get().getRequest(),
						ApiRequestContext.get().getResponse(), currentCenter, lang,
						NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()), userInfo, LoginClientEnum.API);
			}

			Map<String, Object> mpERPLogin = new HashMap<>();
			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");
			mpERPLogin.put(ACCESS_TOKEN, sessionid);
			mpERPLogin.put("KERPSESSIONID", sessionid);

			ctx.writeSuccess(mpERPLogin);
		} catch (KDException e) {
			throw e;
		} catch (Exception ex) {
			logger.error(ex);
			ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
	}

	/**
	 * Local-account variant used by login's password path; it returns a user map instead of
	 * writing a session reply. The user id comes from StrategeUtils.getUserId. Lock, password,
	 * error counting and strategy rules are applied as in loginByJDYun, and the map is built from
	 * the auth result's user.
	 */
	private Map<String, String> getByJDYun(ApiRequestContext ctx, Map<String, String> mpReq) {
		String sUserNum = null;
		String sPassword = null;
		String tenantId = null;
		try {
			sUserNum = mpReq.get(KEY_USER_STRING);
			sPassword = mpReq.get(KEY_PASSWORD_STRING);
			tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());
			if (isSupportWayOfOldTenantId()) {
				tenantId = mpReq.get(HCODE_TENANTID);
			}

			Lang lang = LoginLangUtils.getLoginLanguage(mpReq);

			LoginLangUtils.setLang(lang);

			if (StringUtils.isBlank(sUserNum) || StringUtils.isBlank(sPassword)) {
				logger.error("请求参数错误，用户名、密码、租户必须全部输入。");
				throw new KDException(new ErrorCode("1",
						ResManager.loadKDString("参数错误，用户名和密码不能为空。", "LoginAPI_18", BOS_LOGIN, new Object[0])));
			}
			String accountIdParameter = mpReq.get(KEY_ACCOUNT_ID_STRING);
			Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountIdParameter, tenantId).getAccount();

			UserAccount userAccount = new UserAccount(sUserNum, sPassword);
			// 按账号查找用户ID
			Map<String, Object> userInfo = StrategeUtils.getUserId(ctx.getRequest(), sUserNum, currentCenter);
			String userId = null;
			if (userInfo == null || userInfo.size() == 0 || userInfo.get(USER_ID) == null) {
				LoginUtils.checkUserEnable(currentCenter, sUserNum);
				throw new APIKDException(APIErrorCode.ERROR_USER_OR_PASSWD,
						ResManager.loadKDString("用户名或密码错误。", "LoginAction_10", BOS_LOGIN, new Object[0]));
			}
			userId = userInfo.get(USER_ID).toString();
				
			PswStrategyUtils.isLocked(currentCenter, userId);
			UserAuthResult uar = SelfCreateAuth.loginByUserAndPassword(userAccount, currentCenter);
			if(uar==null || uar.getUserType() == UserProperType.Unknown || !uar.isSucess()) {
	            String resp = ResManager.loadKDString("系统无法验证账号信息。", "LoginAPI_19", BOS_LOGIN, new Object[0]);
	            if(uar!=null && !StringUtils.isBlank(uar.getErrDesc())) {
	                resp = uar.getErrDesc();
	            }
	            StrategeUtils.addPasswordWrongTimes(currentCenter, userId, LoginClientEnum.WEB.toString());
	            resp = PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(userId), false,
	                    NetAddressUtils.getRemoteHost(ctx.getRequest()));
	            throw new APIKDException(APIErrorCode.ERROR_USER_OR_PASSWD_DEPRECATED, resp);
			}
			String verifyPSWStrategyMsg = PswStrategyUtils.verifyPSWStrategy(currentCenter, Long.parseLong(userId), sPassword);
            if (StringUtils.isNotBlank(verifyPSWStrategyMsg)) {
                throw new KDException(LoginErrorCode.loginBizException, verifyPSWStrategyMsg);
            }
			PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(userId),
					true, NetAddressUtils.getRemoteHost(ctx.getRequest()));
			// The user value of the successful auth result, turned into a string, drives the final
			// user-map lookup.
			String user = String.valueOf(uar.getUser());
			return LoginUtils.getUserInfoByUserResult(lang, currentCenter, uar, user);
		} catch (KDException e) {
			throw e;
		} catch (Exception ex) {
			// A non-KD failure is written as code "3" and then rethrown, so the caller still sees
			// the exception.
			ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));
			throw ex;
		}
	}

	/**
	 * Legacy login through the external passport: it gets a token and uid, then the user's org and
	 * ERP info, then creates a session with the tenant's timeout. Failure maps from the passport
	 * steps are sent back through writeSuccess so their own error_code reaches the client.
	 */
	private void loginByUserInfo(ApiRequestContext ctx, Map<String, String> mpReq) {
		String sUserNum = null;
		String sPassword = null;
		String tenantId = null;
		try {
			sUserNum = mpReq.get(KEY_USER_STRING);
			sPassword = mpReq.get(KEY_PASSWORD_STRING);
			tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());
			if (isSupportWayOfOldTenantId()) {
				tenantId = mpReq.get(HCODE_TENANTID);
			}

			Lang lang = LoginLangUtils.getLoginLanguage(mpReq);

			LoginLangUtils.setLang(lang);

			if (StringUtils.isBlank(sUserNum) || StringUtils.isBlank(sPassword)) {
				logger.error("请求参数错误，应该为三个参数或者部分参数没有赋值。");
				ctx.writeError("1",
						ResManager.loadKDString("参数错误，用户名和密码不能为空。", "LoginAPI_20", BOS_LOGIN, new Object[0]));
				return;
			}
			Map<String, Object> mpYTXZ = getYTXZAccessToken(sUserNum, sPassword);
			if (!(Boolean) mpYTXZ.get(SUCCESS)) {
				ctx.writeSuccess(mpYTXZ);
				return;
			}
			String sAccessToken = mpYTXZ.get(ACCESS_TOKEN).toString();
			// Only reached when success is true, where uid was set from the passport's data and is
			// parsed as a long user id.
			long userid = Long.parseLong(mpYTXZ.get("uid").toString());

			Map<String, Object> mpUserLogininfo = getUserLoginInfo(ctx.getRequest(), sAccessToken, userid,
					lang.name());

			String sessionid = null;
			if (!(Boolean) mpUserLogininfo.get(SUCCESS)) {
				logger.error(String.format("无法获取租户中指定用户的登录信息，租户=%s,用户=%s。", tenantId, userid));
				ctx.writeSuccess(mpUserLogininfo);// 尽可能透传 MC 的错误代码
				return;
			} else {
				String accountIdParameter = mpReq.get(KEY_ACCOUNT_ID_STRING);
				Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountIdParameter, tenantId).getAccount();
				sessionid = SessionUtils.createNewSession4WS(currentCenter, lang,
						NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()),
						(Map<String, String>) mpUserLogininfo.get(USERINFO), LoginClientEnum.API,
						ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
			}
			if (StringUtils.isBlank(sessionid)) {
				ctx.writeError("7", "Unable to create session information of ERP system.");
				return;
			}
			Map<String, Object> mpERPLogin = new HashMap<>();
			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");

			mpERPLogin.put(ACCESS_TOKEN, sessionid);
			mpERPLogin.put("KERPSESSIONID", sessionid);
			ctx.writeSuccess(mpERPLogin);
		} catch (KDException e) {
			ErrorCode code = e.getErrorCode();
			ctx.writeError(code.getCode(), e.getMessage());
			return;
		} catch (Exception ex) {
			ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));
			return;
		}

	}

	/**
	 * Throwing variant of loginByUserInfo for login's password path: passport token, then user
	 * lookup by uid in the tenant. It returns the ERP user map, and non-KD failures become
	 * loginBizException.
	 */
	private Map<String, String> getByUserInfo(ApiRequestContext ctx, Map<String, String> mpReq) {
		String sUserNum = null;
		String sPassword = null;
		String tenantId = null;
		try {
			sUserNum = mpReq.get(KEY_USER_STRING);
			sPassword = mpReq.get(KEY_PASSWORD_STRING);
			tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());
			if (isSupportWayOfOldTenantId()) {
				tenantId = mpReq.get(HCODE_TENANTID);
			}

			Lang lang = LoginLangUtils.getLoginLanguage(mpReq);

			LoginLangUtils.setLang(lang);

			if (StringUtils.isBlank(sUserNum) || StringUtils.isBlank(sPassword)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						ResManager.loadKDString("参数错误，用户名和密码不能为空。", "LoginAPI_20", BOS_LOGIN, new Object[0]));
			}
			Map<String, Object> mpYTXZ = getYTXZAccessToken(sUserNum, sPassword);
			if (!(Boolean) mpYTXZ.get(SUCCESS)) {
				logger.error(mpYTXZ.toString());
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						"Unable to acquire Cloud passport, returned Map is null. ");
			}

			String sAccessToken = mpYTXZ.get(ACCESS_TOKEN).toString();
			long userid = Long.parseLong(mpYTXZ.get("uid").toString());
			Map<String, String> mpUserLogininfo = getNewUserLoginInfo(sAccessToken, userid, tenantId, lang.name());
			return mpUserLogininfo;
		} catch (KDException e) {
			throw e;
		} catch (Exception ex) {
			throw new KDException(LoginErrorCode.loginBizException, ex.getMessage());
		}
	}

	/**
	 * POSTs the user name, password and client id/secret from system properties, form-encoded, to
	 * the passport host's access-token path. A blank reply, an unparsable body, missing data or a
	 * non-zero errcode each give a failure map with code "3" and an empty token. Success returns
	 * the token and uid.
	 */
	public static Map<String, Object> getYTXZAccessToken(String userNum, String password) throws IOException {
		Map<String, Object> mpYTXZ = new HashMap<>();
		String ytxzHost = System.getProperty("YTXZHost");
		String ytxzClient_ID = System.getProperty("YTXZClient_ID");
		String ytxzClient_Secret = System.getProperty("YTXZClient_Secret");
		Map<String, String> mpHeader = new HashMap<>();

		mpHeader.put("Content-Type", "application/x-www-form-urlencoded");

		Map<String, Object> mpBody = new HashMap<>();
		mpBody.put("username", userNum);
		mpBody.put("password", password);
		mpBody.put("client_id", ytxzClient_ID);
		mpBody.put("client_secret", ytxzClient_Secret);

		String sURL = new StringBuilder().append(ytxzHost).append("/")
				.append("auth/user/access_token").toString();

		String jsonTxzAccessToken = HttpClientUtils.post(sURL, mpHeader, mpBody);

		if (StringUtils.isBlank(jsonTxzAccessToken)) {
			mpYTXZ.put(SUCCESS, false);
			mpYTXZ.put(ERROR_CODE, "3");
			mpYTXZ.put(ERROR_DESC,
					ResManager.loadKDString("无法获取云通行证AccessToken，原因：远程服务不可用，或者用户名与密码不匹配。",
							"LoginAPI_23", BOS_LOGIN, new Object[0]));
			mpYTXZ.put(ACCESS_TOKEN, "");
			mpYTXZ.put("uid", "0");
			return mpYTXZ;
		}

		// The third argument is passed to JSONUtils.cast along with the body; any null or failed
		// parse falls through to the failure map below.
		AccessTokenInfo ati = JSONUtils.cast(jsonTxzAccessToken, AccessTokenInfo.class, true);
		if ((ati != null) && (ati.getData() != null) && (ati.getErrcode() == 0)) {
			mpYTXZ.put(SUCCESS, true);
			mpYTXZ.put(ERROR_CODE, "0");
			mpYTXZ.put(ERROR_DESC, "");
			mpYTXZ.put(ACCESS_TOKEN, ati.getData().getAccess_token());
			mpYTXZ.put("uid", ati.getData().getUid());
			return mpYTXZ;
		}
		mpYTXZ.put(SUCCESS, false);
		mpYTXZ.put(ERROR_CODE, "3");
		mpYTXZ.put(ERROR_DESC,
				ResManager.loadKDString("无法获取云通行证AccessToken，原因：远程服务不可用，或者用户名与密码不匹配。",
						"LoginAPI_23", BOS_LOGIN, new Object[0]));
		mpYTXZ.put(ACCESS_TOKEN, "");
		mpYTXZ.put("uid", 0);
		return mpYTXZ;
	}

	/**
	 * Fetches the user's orgs from the passport with the token, only to confirm the call succeeds
	 * (code "5" otherwise). It then looks up the ERP user by numeric id in the account resolved
	 * from the request. Code "6" is returned unless that map is non-empty and its success marker
	 * is "1".
	 */
	private Map<String, Object> getUserLoginInfo(HttpServletRequest request, String accessToken, long userID,
			String language) throws IOException {
		Map<String, Object> mpUserAccessToken = new HashMap<>(8);
		String ytxzHost = System.getProperty("YTXZHost");

		String sURL = new StringBuilder().append(ytxzHost).append("/").append("passport/user/orgs")
				.append("?access_token=").append(accessToken).toString();

		String jsonTxzUserOrgs = HttpUtils.request(sURL, "GET", null);

		if (StringUtils.isBlank(jsonTxzUserOrgs)) {
			mpUserAccessToken.put(SUCCESS, false);
			mpUserAccessToken.put(ERROR_CODE, "5");
			mpUserAccessToken.put(ERROR_DESC,
					ResManager.loadKDString("无法获取用户的云之家工作圈。",
							"LoginAPI_24", BOS_LOGIN, new Object[0]));

			mpUserAccessToken.put(ACCESS_TOKEN, "");
			mpUserAccessToken.put(USERINFO, null);
			return mpUserAccessToken;
		}
		UserOrgsInfo orgsInfo = JSONUtils.cast(jsonTxzUserOrgs, UserOrgsInfo.class, true);
		if ((orgsInfo == null) || (orgsInfo.getData() == null) || (orgsInfo.getErrcode() != 0)) {
			mpUserAccessToken.put(SUCCESS, false);
			mpUserAccessToken.put(ERROR_CODE, "5");
			mpUserAccessToken.put(ERROR_DESC, "Failed to acquire work cycle of Cloud Hub joined by the user.");
			mpUserAccessToken.put(ACCESS_TOKEN, "");
			mpUserAccessToken.put(USERINFO, null);
			return mpUserAccessToken;
		}
		// The account is resolved from the HTTP request, not from the accountId and tenant
		// parameters used elsewhere in the legacy flow.
		Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
		Map<String, String> mpErpUser = LoginUserService.getErpUserInfo(currentCenter, userID, language);

		if (mpErpUser == null || mpErpUser.size() == 0) {

			mpUserAccessToken.put(SUCCESS, false);
			mpUserAccessToken.put(ERROR_CODE, "6");
			mpUserAccessToken.put(ERROR_DESC, CANT_GET_TENANT_INFO);
			mpUserAccessToken.put(ACCESS_TOKEN, "");
			mpUserAccessToken.put(USERINFO, null);
			return mpUserAccessToken;
		}
		if ("1".equalsIgnoreCase(mpErpUser.get("success"))) {
			mpUserAccessToken.put(SUCCESS, true);
			mpUserAccessToken.put(ERROR_CODE, 0);
			mpUserAccessToken.put(ERROR_DESC, "");
			mpUserAccessToken.put(ACCESS_TOKEN, "");
			mpUserAccessToken.put(USERINFO, mpErpUser);
		} else {
			mpUserAccessToken.put(SUCCESS, false);
			mpUserAccessToken.put(ERROR_CODE, "6");
			mpUserAccessToken.put(ERROR_DESC, CANT_GET_TENANT_INFO);

			mpUserAccessToken.put(ACCESS_TOKEN, "");
			mpUserAccessToken.put(USERINFO, null);
			logger.error(DESCRIPTION);
		}
		return mpUserAccessToken;
	}

	/**
	 * Throwing counterpart of getUserLoginInfo: same org fetch and ERP user lookup, raising
	 * KDException codes "5" and "6" instead of returning failure maps. It resolves the account
	 * with the factory's default for the given tenant code.
	 */
	private Map<String, String> getNewUserLoginInfo(String accessToken, long userID, String tenantId, String language)
			throws IOException {
		String ytxzHost = System.getProperty("YTXZHost");
		String sURL = new StringBuilder().append(ytxzHost).append("/").append("passport/user/orgs")
				.append("?access_token=").append(accessToken).toString();
		String jsonTxzUserOrgs = HttpUtils.request(sURL, "GET", null);

		if (StringUtils.isBlank(jsonTxzUserOrgs)) {
			throw new KDException(new ErrorCode("5",
					ResManager.loadKDString("无法获取用户的云之家工作圈。", "LoginAPI_24", BOS_LOGIN, new Object[0])));
		}

		UserOrgsInfo orgsInfo = JSONUtils.cast(jsonTxzUserOrgs, UserOrgsInfo.class, true);
		if ((orgsInfo == null) || (orgsInfo.getData() == null) || (orgsInfo.getErrcode() != 0)) {
			throw new KDException(new ErrorCode("5", "Failed to acquire work cycle of Cloud Hub joined by the user."));
		}
		// The org list size only decides whether an info line is logged; which orgs are returned
		// does not affect the result.
		if (orgsInfo.getData().size() > 0) {
			logger.info(LOGGER_LOGIN_SUCCESS_WAITE_INFO);
		}
		Account currentCenter = LoginAccountFactory.createInstanceByDefault(tenantId).getAccount();
		Map<String, String> mpErpUser = LoginUserService.getErpUserInfo(currentCenter, userID, language);

		if (mpErpUser == null || mpErpUser.size() == 0) {
			throw new KDException(new ErrorCode("6", CANT_GET_TENANT_INFO));
		}
		if (!"1".equalsIgnoreCase(mpErpUser.get("success"))) {
			throw new KDException(new ErrorCode("6", DESCRIPTION));
		}
		return mpErpUser;
	}


	/**
	 * Recovers the plaintext of an encrypted body field. It first tries
	 * LoginUtils.getDecryptedPassword with the user name and access key from the body. If that
	 * throws, it falls back to the RSA private key stored in the bos.svc.login.api.pkey tenant
	 * property and Base64 RSA decryption.
	 */
	private String getOriginPwd(HttpServletRequest req, Account currentCenter, Map<String, String> mapReq,
			String paramValue) {
		String origValue = "";
		try {
			String userName = mapReq.get(KEY_USER_STRING);
			String accessKey = mapReq.get(Constants.LOGIN_ACCESS_KEY);
			origValue = LoginUtils.getDecryptedPassword(req,paramValue, userName, accessKey,currentCenter.getAccountId());
			return origValue;
		} catch (Exception e) {
			logger.info("decryptParam", e);
			String pkey;
			try {
				// This lookup uses the tenant code from the request headers; a failure to read it
				// becomes a parameter error with a localized message.
				pkey = SystemPropertyUtils.getProptyByTenant("bos.svc.login.api.pkey", RevProxyUtil.getTenantCode(req));
			} catch (Exception ex) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, String
						.format(ResManager.loadKDString("RSA私钥获取失败。", "LoginAPI_32", BOS_LOGIN, new Object[0])));
			}
			PrivateKey privateKey = RSAUtils.getPrivateKey(pkey);
			// Decryption needs only the private key, so the pair is built with a null public half.
			KeyPair keyPair = new KeyPair(null, privateKey);
			origValue = RSAUtils.decryptBase64(paramValue, keyPair);
			return origValue;
		}
	}

}
