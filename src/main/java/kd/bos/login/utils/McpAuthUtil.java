/*
 * Authenticates MCP callers, then issues and checks the tokens they send afterwards. A caller
 * first passes mcpAuth, which compares appId and appSecret with the configured pair, bounds the
 * timeStamp header, refuses a contentSign already seen and verifies an HMAC-SHA256 signature. The
 * caller then gets a token from generateMcpToken, which keeps one reusable token per clusterCode,
 * or from generateMcpTokenWithUser, which makes a new "ul_" token on every call. Both kinds are
 * stored in the same "mcpToken" CacheLoginData namespace, keyed by token with the token-info JSON
 * as value and timed by getMcpTokenTimeOut. Later requests are admitted by validateMcpToken or
 * validateMcpTokenAndGetInfo, and the JSON the latter returns feeds buildSessionInfo.
 */
package kd.bos.login.utils;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.api.APILoginError;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.model.KeyValuePair;
import kd.bos.session.SessionInfo;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.SystemProperties;

/**
 * MCP 服务端鉴权工具类
 * <p>
 * 从环境变量读取 mcp.server.appId / mcp.server.appSecret，与请求参数校验后，
 * 执行 HMAC-SHA256 签名校验（防篡改、防重放）、token 生成与校验。
 *
 */
public class McpAuthUtil {

    // ==================== 常量：配置项 ====================
    private static final String MCP_TOKEN_TIMEOUT = "mcp.token.timeout";   // Token 有效期（秒）
    /**
     * Both credential keys are read through SystemProperties.getWithEnv. The legacy switch and the
     * token timeout are read with getProperty.
     */
    private static final String MCP_APP_ID = "mcp.server.appId";           // MCP Server AppId（环境变量）
    private static final String MCP_APP_SECRET = "mcp.server.appSecret";   // MCP Server AppSecret（环境变量）
    /**
     * When this reads "true", only the signature form that includes clusterCode is accepted. Any
     * other value, or no value, accepts both the standard form and the clusterCode form.
     */
    private static final String MCP_LEGACY_CLUSTER_CODE_SIGN = "mcp.auth.legacyClusterCodeSign"; // 兼容模式开关

    // ==================== 常量：日志与缓存 ====================
    private static final Log logger = LogFactory.getLog(McpAuthUtil.class);

    /**
     * 缓存命名空间
     * <p>
     * 使用独立 namespace 隔离 MCP 相关缓存数据。
     * 签名校验缓存（防重放）。
     */
    private static final String MCP_SIGN_CACHE_NS = "mcpAuth";
    /** 生成的 Token 信息缓存（Token -> 集群信息 JSON）。 */
    private static final String MCP_TOKEN_CACHE_NS = "mcpToken";
    /** 集群编码与 Token 映射实例缓存（clusterCode -> Token）。 */
    private static final String MCP_TOKEN_MAPPING_CACHE_NS = "mcpTokenMapping";

    /** contentSign 签名校验有效期（秒）。 */
    private static final int SIGN_TIMEOUT_SECONDS = 600;

    /** Token 续期阈值比例。当剩余有效时间 < 总有效期 * 1/3 时自动续期。 */
    private static final double RENEW_THRESHOLD_RATIO = 1.0 / 3.0;

    /** 用户登录 Token 前缀，用于区分集群模式和用户模式生成的 Token */
    private static final String USER_TOKEN_PREFIX = "ul_";

    /** 安全随机数生成器，用于生成 Token 的兜底方案。 */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    // ==================== 常量：请求头 ====================

    /**
     * MCP 请求中携带 token 的 header key
     */
    public static final String MCP_TOKEN_HEADER = "cosmic_mcp_token";

    /** 判断请求为 MCP 相关请求的 URL 前缀（用于标识 /mcp/... 控制器下的请求）。 */
    private static final String MCP_PATH_PREFIX = "/mcp/";

    /** mcpLogin API 路径末尾。 */
    private static final String MCP_LOGIN_PATH = "/api/mcpLogin.do";

    /** mcpExchangeToken API 路径末尾。 */
    private static final String MCP_EXCHANGE_TOKEN_PATH = "/api/mcpExchangeToken.do";

    /**
     * All members are static, so no per-instance state exists. Shared state lives only in the
     * CacheLoginData namespaces.
     */
    private McpAuthUtil() {
        // 工具类，禁止实例化
    }

    // ==================== 公开方法：判断 ====================

    /**
     * 判断请求是否为 MCP 端请求。
     * <p>
     * 通过请求 URL 中的标识判断。
     *
     * @param path 请求路径
     * @return true 表示为 MCP 请求
     */
    public static boolean isMcpRequest(String path) {
        // A path matches when "/mcp/" appears anywhere in it, not only at the start, or when it
        // ends with either API suffix. For example, "/ierp/mcp/tools" and "/x/api/mcpLogin.do"
        // both return true.
        return path.contains(MCP_PATH_PREFIX) || isMcpLoginPath(path) || isMcpExchangeTokenPath(path);
    }

    /**
     * 判断请求路径是否为 MCP 的 ExchangeToken 交换接口。
     */
    public static boolean isMcpExchangeTokenPath(String path) {
        // This is a suffix match, so any context path in front of "/api/mcpExchangeToken.do" is
        // accepted.
        return path.endsWith(MCP_EXCHANGE_TOKEN_PATH);
    }

    /**
     * 判断请求路径是否为 MCP 登录接口。
     */
    public static boolean isMcpLoginPath(String path) {
        return path.endsWith(MCP_LOGIN_PATH);
    }

    // ==================== 公开方法：签名鉴权 ====================

    /**
     * MCP 端签名鉴权逻辑。
     * <p>
     * 鉴权流程：
     * <ol>
     *   <li>从环境变量读取 appId/appSecret 与请求参数对比；</li>
     *   <li>从请求头读取 contentSign 和 timeStamp；</li>
     *   <li>进行时间戳校验和防重放校验；</li>
     *   <li>计算 HMAC-SHA256 签名并与请求中的签名比对</li>
     *   <li>签名校验采用兼容策略：优先标准口径（不含 clusterCode），失败后回退兼容口径（含 clusterCode），以兼容旧调用端。</li>
     * </ol>
     *
     * @param appId       请求中的 appId（明文）
     * @param appSecret   请求中的 appSecret（可能加密）
     * @param request     HTTP 请求对象
     * @param clusterCode 集群标识
     */
    public static void mcpAuth(String appId, String appSecret, HttpServletRequest request, String clusterCode) {
        // 1. 校验参数不为空
        if (kd.bos.util.StringUtils.isEmpty(appId) || kd.bos.util.StringUtils.isEmpty(appSecret)) {
            // Missing credentials are rejected before any configuration, header or cache is read,
            // so an empty call never reaches the signature steps.
            logger.warn("[McpAuth] appId or appSecret is blank, authentication denied.");
            throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, "appId or appSecret is blank.");
        }

        // 2. 从环境变量读取 MCP Server 配置
        String configuredAppId = SystemProperties.getWithEnv(MCP_APP_ID);
        String configuredAppSecret = SystemProperties.getWithEnv(MCP_APP_SECRET);

        // If either configured value is absent, every caller is refused. The log reports only
        // whether each value is present, never the value itself.
        if (kd.bos.util.StringUtils.isEmpty(configuredAppId) || kd.bos.util.StringUtils.isEmpty(configuredAppSecret)) {
            logger.warn("[McpAuth] MCP credentials not configured, appId configured={}, appSecret configured={}",
                    kd.bos.util.StringUtils.isNotEmpty(configuredAppId),
                    kd.bos.util.StringUtils.isNotEmpty(configuredAppSecret));
            throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
                    "MCP credentials are not configured on this cluster.");
        }

        // 3. 比对 appId
        if (!appId.equals(configuredAppId)) {
            // The appId comparison is exact and case-sensitive.
            logger.warn("[McpAuth] appId is not authorized for this cluster, appId={}", appId);
            throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, "appId is not authorized for this cluster.");
        }

        // 4. 比对 appSecret（可能加密，需解密后比对）
        String normalizedInputSecret = Encrypters.isEncrypted(appSecret) ? Encrypters.decode(appSecret) : appSecret;
        // Each side is decoded only when Encrypters reports it as encrypted. An encrypted input
        // therefore matches a plain configured secret when both decode to the same text, and
        // everything after this, including the HMAC key, uses the decoded input.
        String normalizedConfigSecret = Encrypters.isEncrypted(configuredAppSecret)
                ? Encrypters.decode(configuredAppSecret) : configuredAppSecret;

        if (!normalizedInputSecret.equals(normalizedConfigSecret)) {
            logger.warn("[McpAuth] appSecret is not authorized for this cluster, appId={}", appId);
            throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, "appSecret is not authorized for this cluster.");
        }

        // 5. 读取请求头中的 contentSign 和 timeStamp
        String contentSign = request.getHeader("contentSign");
        // timeStamp is not checked here. checkDateTime rejects it later when it is empty,
        // non-numeric or out of range.
        String timeStamp = request.getHeader("timeStamp");

        if (kd.bos.util.StringUtils.isEmpty(contentSign)) {
            logger.warn("[McpAuth] contentSign header is missing.");
            throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, "contentSign header is missing.");
        }

        // 6. 时间戳校验（防止签名过期）
        checkDateTime(timeStamp);

        // 7. 防重放校验（同一个 sign 不能重复使用）
        String cachedSign = CacheLoginData.getAttribute(MCP_SIGN_CACHE_NS, contentSign);
        // The replay lookup uses the raw contentSign as the cache key and runs before any HMAC
        // work. A sign is cached only after a successful check, so failed attempts do not use up a
        // sign.
        if (kd.bos.util.StringUtils.isNotEmpty(cachedSign)) {
            logger.warn("[McpAuth] Replay attack detected, sign={}", contentSign);
            throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, "sign is already used.");
        }

        // 8. 计算签名并校验
        // 非兼容模式下先按 appId + timeStamp 校验；
        // 若校验失败（或处于兼容模式），再按 appId + clusterCode + timeStamp 校验。
        byte[] secretBytes = normalizedInputSecret.getBytes(StandardCharsets.UTF_8);
        // getProperty defaults to "false", so Boolean.parseBoolean yields true only for the text
        // "true", in any letter case.
        boolean isLegacyMode = Boolean.parseBoolean(
                SystemProperties.getProperty(MCP_LEGACY_CLUSTER_CODE_SIGN, "false"));
        // signVerified is set only by a match in either stage, and the rejection after the finally
        // block depends on it alone.
        boolean signVerified = false;
        try {
            // 阶段 1：标准模式（优先）
            // 签名参数按 key 升序拼接后进行 HMAC-SHA256。
            if (!isLegacyMode) {
                // timeStamp is part of the signed text. A caller therefore cannot change the
                // timestamp to pass checkDateTime without invalidating the sign.
                List<KeyValuePair> newParams = Arrays.asList(
                        new KeyValuePair("appId", appId),
                        new KeyValuePair("timeStamp", timeStamp)
                );

                String expectedSign = computeExpectedSign(secretBytes, newParams);
                // The comparison ignores letter case, so the same signature sent in upper or lower
                // case is accepted.
                if (contentSign.equalsIgnoreCase(expectedSign)) {
                    signVerified = true;
                }
            }

            // 阶段 2：兼容模式（含 clusterCode）
            // 前向兼容：兼容旧版调用方（签名参数包含 clusterCode）。
            // 若标准模式校验失败，则回退到 legacyParams 再校验一次；任一通过即放行。
            if (!signVerified) {
                // This stage runs when legacy mode is on or stage 1 did not match. clusterCode is
                // the value passed in here, so a sign computed for a different cluster code fails.
                List<KeyValuePair> legacyParams = Arrays.asList(
                        new KeyValuePair("appId", appId),
                        new KeyValuePair("clusterCode", clusterCode),
                        new KeyValuePair("timeStamp", timeStamp)
                );

                String expectedSign = computeExpectedSign(secretBytes, legacyParams);
                if (contentSign.equalsIgnoreCase(expectedSign)) {
                    signVerified = true;
                }
            }
        } finally {
            // 使用完毕后立即覆写，防止 appSecret 在内存中残留
            Arrays.fill(secretBytes, (byte) 0x80);
        }

        // A failure in either stage ends in the same message, so the caller cannot tell which form
        // was tried.
        if (!signVerified) {
            logger.warn("[McpAuth] Signature mismatch, appId={}, clusterCode={}, legacyMode={}",
                    appId, clusterCode, isLegacyMode);
            throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, "contentSign is not correct.");
        }

        // 9. 签名校验通过，将 sign 写入缓存防重放（有效期 = 签名有效期）
        CacheLoginData.setAttribute(MCP_SIGN_CACHE_NS, contentSign, contentSign, SIGN_TIMEOUT_SECONDS);
        // The sign was just cached for SIGN_TIMEOUT_SECONDS, the same 600 s window that
        // checkDateTime allows, so repeating it within that time is refused by the replay check.
        logger.info("[McpAuth] Authentication passed, appId={}, clusterCode={}", appId, clusterCode);
    }

    // ==================== 公开方法：Token 生成 ====================

    /**
     * 为指定集群生成 MCP Token（支持复用已有 Token）。
     * <p>
     * Token 生成策略：使用 HMACSHA256StrByKey(Token 信息 JSON, UUID 随机盐) 生成不可逆 Token。
     * Token 与集群信息（clusterCode、ip、lang）的映射关系缓存到 CacheLoginData。
     * Token 超时时间从 mcp.token.timeout 配置读取（秒），默认 7200 秒。
     * <p>
     * 复用逻辑：
     * - 若该集群已生成过 Token（存在于 mcpTokenMapping + mcpToken 中），直接返回原 Token；
     * - 每次复用时自动续期 mcpToken 和 mcpTokenMapping 的 TTL；
     * - 若该集群从未生成过 Token，生成新 Token 并缓存两份（mcpTokenMapping + mcpToken）。
     *
     * @param request     HTTP 请求对象（用于获取客户端 IP）
     * @param clusterCode 集群编码
     * @return MCP Token 字符串
     */
    public static String generateMcpToken(HttpServletRequest request, String clusterCode) {
        // The IP is recorded only in new token info and in logs. Neither validation method
        // compares it with the address of later requests.
        String clientIp = NetAddressUtils.getRemoteHost(request);
        // The timeout is read once per call, so the reuse renewal and the new entries get the same
        // value.
        int tokenTimeout = getMcpTokenTimeOut();

        // Token复用：检查该集群是否已有有效token
        String existingToken = CacheLoginData.getAttribute(MCP_TOKEN_MAPPING_CACHE_NS, clusterCode);
        // Reuse needs both entries: the cluster mapping and the token's own info. If the mapping
        // outlives its token entry, a new token is generated below and the mapping is overwritten.
        if (kd.bos.util.StringUtils.isNotEmpty(existingToken)) {
            String cachedTokenInfo = CacheLoginData.getAttribute(MCP_TOKEN_CACHE_NS, existingToken);
            if (kd.bos.util.StringUtils.isNotEmpty(cachedTokenInfo)) {
                // 已有有效token，续期后直接返回
                CacheLoginData.setAttribute(MCP_TOKEN_CACHE_NS, existingToken, cachedTokenInfo, tokenTimeout);
                // Both TTLs are reset to the full timeout on every reuse, so a cluster that keeps
                // calling keeps the same token. The stored info is written back unchanged, so the
                // first request's ip and lang stay in effect.
                CacheLoginData.setAttribute(MCP_TOKEN_MAPPING_CACHE_NS, clusterCode, existingToken, tokenTimeout);
                // Logs show at most the first six characters followed by "***". A token of six or
                // fewer characters is logged whole.
                logger.info("[McpAuth] Reusing and renewing existing MCP token, clusterCode={}, ip={}, token prefix={}",
                        clusterCode, clientIp, existingToken.length() > 6 ? existingToken.substring(0, 6) + "***" : existingToken);
                return existingToken;
            }
        }

        // 无有效token，生成新的
        Map<String, Object> tokenInfo = new HashMap<>();
        tokenInfo.put("clusterCode", clusterCode);
        tokenInfo.put("ip", clientIp);
        tokenInfo.put("lang", LoginLangUtils.getLang().toString());

        // Cluster tokens carry fixed identity values: orgid and userId 0, truename "mcp", an empty
        // openId and userType 1. They have no tenantId, accountId, userOpenId or uid, so
        // buildSessionInfo turns those into empty strings.
        tokenInfo.put("orgid", 0);
        tokenInfo.put("userId", 0);
        tokenInfo.put("truename", "mcp");
        tokenInfo.put("openId", "");
        tokenInfo.put("userType", 1);

        // 生成 Token 信息 JSON
        String tokenInfoJson = JSON.toJSONString(tokenInfo);
        // The salt is a random UUID without dashes. It is used as the HMAC key and never stored,
        // so two calls with identical info still produce different tokens.
        String salt = UUID.randomUUID().toString().replace("-", "");
        String mcpToken;
        try {
            // If the HMAC call throws, generateSecureRandomToken supplies a 64-hex-character
            // random token instead, so token creation does not fail on this path.
            mcpToken = ShaSignUtils.HMACSHA256StrByKey(tokenInfoJson, salt);
        } catch (Exception e) {
            logger.warn("[McpAuth] HMAC-SHA256 token generation failed, fallback to SecureRandom, cause={}",
                    e.getMessage());
            mcpToken = generateSecureRandomToken();
        }

        // 缓存 Token 信息
        CacheLoginData.setAttribute(MCP_TOKEN_CACHE_NS, mcpToken, tokenInfoJson, tokenTimeout);
        // 缓存 clusterCode -> Token 映射关系
        CacheLoginData.setAttribute(MCP_TOKEN_MAPPING_CACHE_NS, clusterCode, mcpToken, tokenTimeout);

        // Both cache entries were written with the same timeout, so the mapping and its token
        // normally expire together.
        logger.info("[McpAuth] New MCP token generated, clusterCode={}, ip={}, lang={}, token prefix={}",
                clusterCode, clientIp, tokenInfo.get("lang"), mcpToken.length() > 6 ? mcpToken.substring(0, 6) + "***" : mcpToken);
        return mcpToken;
    }

    /**
     * 生成用户登录模式的 MCP Token（缓存在全局 CacheLoginData 中）。
     * <p>
     * 与 generateMcpToken（集群模式）共存，互不影响：
     * <ul>
     *   <li>集群模式 Token：由 generateMcpToken 生成，缓存在 mcpToken namespace</li>
     *   <li>用户登录模式 Token：由本方法生成（前缀 ul_），缓存在 mcpToken namespace</li>
     * </ul>
     *
     * @param request     HTTP 请求对象（用于获取客户端 IP）
     * @param userData    用户信息 Map（accountId, tenantId, userId, userName, orgId, uid, userOpenId, userType）
     * @return MCP Token 字符串
     */
    public static String generateMcpTokenWithUser(HttpServletRequest request, Map<String, String> userData) {
        // No clusterCode mapping is written in this mode. Each call therefore issues a new token,
        // and earlier tokens stay valid until their own TTL ends.
        String ip = NetAddressUtils.getRemoteHost(request);
        int tokenTimeout = getMcpTokenTimeOut();

        long now = System.currentTimeMillis();
        // 构建 Token 信息 Map
        Map<String, Object> tokenInfo = new HashMap<>();
        // clusterCode is filled from accountId, so log lines that print clusterCode for these
        // tokens, including the renewal logs, show the account.
        tokenInfo.put("clusterCode", userData.get("accountId"));
        tokenInfo.put("ip", ip);
        tokenInfo.put("lang", LoginLangUtils.getLang().toString());
        // 用户信息字段
        tokenInfo.put("tenantId", userData.get("tenantId"));
        tokenInfo.put("accountId", userData.get("accountId"));
        tokenInfo.put("userId", userData.get("userId"));
        tokenInfo.put("truename", userData.get("userName"));
        tokenInfo.put("userOpenId", userData.get("userOpenId"));
        tokenInfo.put("userType", userData.get("userType"));
        tokenInfo.put("orgid", userData.get("orgId"));
        tokenInfo.put("uid", userData.get("uid"));
        // authMode is stored only in the JSON. Within this class, user tokens are recognised by
        // the "ul_" prefix that isUserLoginToken checks, not by this field.
        tokenInfo.put("authMode", "userLogin");
        // 续期需要数据，仅用户登录模式携带
        tokenInfo.put("createTime", now);
        // createTime and lastRenewTime start at the same instant. Only these tokens carry
        // lastRenewTime, which validateMcpTokenAndGetInfo reads to decide on renewal.
        tokenInfo.put("lastRenewTime", now);

        // 生成 Token：前缀 ul_(user login) + HMAC-SHA256(Token 信息 JSON, UUID 随机盐)
        String tokenInfoJson = JSON.toJSONString(tokenInfo);
        String randonSalt = UUID.randomUUID().toString().replace("-", "");
        String rawToken;
        try {
            rawToken = ShaSignUtils.HMACSHA256StrByKey(tokenInfoJson, randonSalt);
        } catch (Exception e) {
            logger.warn("[McpAuth] HMAC-SHA256 token generation failed, fallback to SecureRandom, cause={}",
                    e.getMessage());
            rawToken = generateSecureRandomToken();
        }
        // The prefix separates user tokens from cluster tokens inside the shared namespace. For
        // example, a raw value "a1b2c3" becomes "ul_a1b2c3".
        String token = USER_TOKEN_PREFIX + rawToken;

        // 缓存 Token 信息到全局 CacheLoginData（mcpToken namespace）
        CacheLoginData.setAttribute(MCP_TOKEN_CACHE_NS, token, tokenInfoJson, tokenTimeout);

        // The masked prefix here includes "ul_", so only three characters of the raw value appear
        // in the log.
        logger.info("[McpAuth] New MCP token generated (with user), clusterCode={}, ip={}, userId={}, token prefix={}",
                userData.get("accountId"), ip, tokenInfo.get("userId"), token.length() > 6 ? token.substring(0, 6) + "***" : token);
        return token;
    }

    // ==================== 公开方法：Token 校验 ====================

    /**
     * 校验请求中的 MCP Token 是否有效。
     * <p>
     * 从请求头 cosmic_mcp_token 中读取 Token，查询缓存判断是否存在且有效。
     * 仅当 Token 存在于缓存中且未过期时，才允许放行。
     *
     * @param request HTTP 请求对象
     * @return true 表示 Token 有效，false 表示无效或缺失
     */
    public static boolean validateMcpToken(HttpServletRequest request) {
        // This check only tests whether the token is present in the cache. It never parses, renews
        // or returns the stored info.
        String mcpToken = request.getHeader(MCP_TOKEN_HEADER);
        String clientIp = NetAddressUtils.getRemoteHost(request);

        if (kd.bos.util.StringUtils.isEmpty(mcpToken)) {
            logger.info("[MCP] Request from ip={} missing cosmic_mcp_token header, rejected.", clientIp);
            return false;
        }

        // 查询 Token 是否存在且有效
        String cachedValue = CacheLoginData.getAttribute(MCP_TOKEN_CACHE_NS, mcpToken);
        // An expired entry and a token that was never issued look the same here, because the cache
        // returns nothing for both.
        if (kd.bos.util.StringUtils.isEmpty(cachedValue)) {
            logger.info("[MCP] Request from ip={} token invalid or expired, rejected.", clientIp);
            return false;
        }

        logger.info("[MCP] Request from ip={} authenticated successfully.", clientIp);
        return true;
    }

    /**
     * 校验 MCP Token 并返回缓存的 Token 信息。
     * <p>
     * 本方法与 validateMcpToken(HttpServletRequest) 的区别：
     * - 接收已提取的 mcpToken 字符串（由调用方决定 Token 来源）；
     * - 返回缓存中的 tokenInfo JSON 字符串（供调用方后续处理使用）；
     * - 校验通过时按需对 Token 续期。
     *
     * @param mcpToken MCP Token 值
     * @param request  HTTP 请求对象（用于获取客户端 IP）
     * @return 缓存的 tokenInfo JSON 字符串；mcpToken 为空或无效时返回 null
     */
    public static String validateMcpTokenAndGetInfo(String mcpToken, HttpServletRequest request) {
        String clientIp = NetAddressUtils.getRemoteHost(request);

        // Unlike validateMcpToken, this method returns null instead of false, and callers
        // distinguish acceptance by a non-null result.
        if (kd.bos.util.StringUtils.isBlank(mcpToken)) {
            logger.info("[MCP] Request from ip={} missing cosmic_mcp_token header, rejected.", clientIp);
            return null;
        }

        // 查询 Token 是否存在且有效
        String cachedValue = CacheLoginData.getAttribute(MCP_TOKEN_CACHE_NS, mcpToken);
        if (kd.bos.util.StringUtils.isBlank(cachedValue)) {
            logger.info("[MCP] Request from ip={} token invalid or expired, rejected.", clientIp);
            return null;
        }
        // Token 续期：当剩余有效时间 < 总有效期 * 1/3 时自动续期
        // 仅携带 lastRenewTime 的 Token（用户登录模式）会续期，集群模式 Token 不在此续期
        try {
            // With a timeout of 7200 s, thresholdMs is 7200 * 1000 / 3 = 2,400,000 ms. A token
            // last renewed 5,000 s ago has 2,200 s remaining, which is below 2,400 s, so it is
            // renewed. One renewed 4,000 s ago has 3,200 s left and is not.
            int tokenTimeout = getMcpTokenTimeOut();
            long thresholdMs = (long)(tokenTimeout * 1000L * RENEW_THRESHOLD_RATIO);
            Map<String, Object> tokenInfo = JSON.parseObject(cachedValue, Map.class);
            String clusterCode = tokenInfo != null ? (String) tokenInfo.get("clusterCode") : null;
            // Cluster tokens have no lastRenewTime, so this stays 0. The lastRenewTime > 0 test
            // then skips renewal, and their TTL moves only when generateMcpToken reuses them.
            long lastRenewTime = 0L;
            if (tokenInfo != null && tokenInfo.get("lastRenewTime") instanceof Number) {
                lastRenewTime = ((Number) tokenInfo.get("lastRenewTime")).longValue();
            }
            // remaining is computed from the stored lastRenewTime, not from the cache's own TTL.
            long elapsed = System.currentTimeMillis() - lastRenewTime;
            long remaining = tokenTimeout * 1000L - elapsed;
            if (lastRenewTime > 0 && remaining < thresholdMs) {
                // Renewal writes a new lastRenewTime into the JSON and resets the cache TTL to the
                // full timeout. The updated JSON is what gets returned.
                tokenInfo.put("lastRenewTime", System.currentTimeMillis());
                cachedValue = JSON.toJSONString(tokenInfo);
                CacheLoginData.setAttribute(MCP_TOKEN_CACHE_NS, mcpToken, cachedValue, tokenTimeout);
                logger.info("[MCP] Token renewed, ip={}, clusterCode={}, remaining={}s, threshold={}s, timeout={}s",
                        clientIp, clusterCode, remaining / 1000, thresholdMs / 1000, tokenTimeout);
            } else {
                logger.debug("[MCP] Token renewal not needed, ip={}, clusterCode={}, remaining={}s, threshold={}s",
                        clientIp, clusterCode, remaining / 1000, thresholdMs / 1000);
            }
        } catch (Exception e) {
            // 续期失败不影响校验通过语义，记录告警日志
            logger.warn("[MCP] Token renewal failed, ip={}, cause={}", clientIp, e.getMessage());
        }

        // Any exception from parsing or renewal is logged and ignored, so a token found in the
        // cache is still accepted with its unchanged JSON.
        logger.info("[MCP] Request from ip={} authenticated successfully.", clientIp);
        return cachedValue;
    }

    /**
     * 从 Token 缓存信息构建 SessionInfo。
     * <p>
     * 从缓存的 tokenInfo JSON 中提取租户标识、用户标识、客户端信息等。
     *
     * @param tokenInfoJson Token 缓存中存储的用户信息 JSON 字符串
     * @param request       HTTP 请求对象（用于获取客户端 IP）
     * @return SessionInfo
     */
    public static SessionInfo buildSessionInfo(String tokenInfoJson, HttpServletRequest request) {
        // 从缓存信息中提取用户信息
        Map<String, Object> tokenInfo = JSON.parseObject(tokenInfoJson, Map.class);
        // The SessionInfo is built from the given JSON alone, with no cache lookup or token check.
        SessionInfo si = new SessionInfo();
        // Each field goes through getStringValue, so a missing key becomes "" and a number such as
        // userId 0 becomes "0".
        si.setTenantId(getStringValue(tokenInfo, "tenantId"));
        si.setAccountId(getStringValue(tokenInfo, "accountId"));
        si.setUserId(getStringValue(tokenInfo, "userId"));
        si.setUserName(getStringValue(tokenInfo, "truename"));
        si.setUserOpenId(getStringValue(tokenInfo, "userOpenId"));
        si.setUserType(getStringValue(tokenInfo, "userType"));
        si.setOrgId(getStringValue(tokenInfo, "orgid"));
        si.setUid(getStringValue(tokenInfo, "uid"));
        // 客户端信息
        si.setLoginIP(NetAddressUtils.getRemoteHost(request));
        // The language comes from the lang stored when the token was created. loginIP comes from
        // the current request, which may differ from the stored ip.
        si.setLanguage(getStringValue(tokenInfo, "lang"));
        si.setClient("mcp");
        // 时间信息
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The login time is the moment of this call in the JVM default time zone, not the token's
        // createTime. A new SimpleDateFormat per call avoids sharing that non-thread-safe class
        // between requests.
        si.setLoginTime(df.format(new Date()));
        logger.info("[MCP] SessionInfo built, userId={}, userName={}, tenantId={}, accountId={}",
                si.getUserId(), si.getUserName(), si.getTenantId(), si.getAccountId());
        return si;
    }

    // ==================== 内部工具方法 ====================

    /**
     * 按规则拼接参数并计算期望签名。
     *
     * @param secretBytes 密钥字节数组
     * @param params      待签名参数（按 key 升序拼接）
     * @return HMAC-SHA256 签名
     */
    private static String computeExpectedSign(byte[] secretBytes, List<KeyValuePair> params) {
        // KeyValueUtils.arrayAscToString joins the params into one string. That string is encoded
        // as UTF-8 and MACed with secretBytes, which the caller owns and overwrites after both
        // stages.
        return ShaSignUtils.hmacSHA256(KeyValueUtils.arrayAscToString(params).getBytes(StandardCharsets.UTF_8), secretBytes);
    }

    /**
     * 使用 SecureRandom 安全随机数生成器生成 Token。
     * 作为 HMACSHA256StrByKey 异常时的兜底方案。
     *
     * @return 64 字符的十六进制 Token 字符串
     */
    private static String generateSecureRandomToken() {
        // 32 random bytes become 64 hex characters, two per byte, through "%02x". For example,
        // byte -1 is formatted as "ff" and byte 10 as "0a".
        byte[] randomBytes = new byte[32];
        SECURE_RANDOM.nextBytes(randomBytes);
        StringBuilder sb = new StringBuilder(64);
        for (byte b : randomBytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * 从 Map 中安全获取字符串值。
     *
     * @param map   数据 Map
     * @param key   键名
     * @return 字符串值，不存在时返回空字符串
     */
    private static String getStringValue(Map<String, Object> map, String key) {
        // A null map yields "" for every key, so buildSessionInfo still fills every field.
        if (map == null) return "";
        Object value = map.get(key);
        return value != null ? value.toString() : "";
    }

    /**
     * 判断 Token 是否为用户登录模式生成的 Token（前缀 ul_）。
     *
     * @param mcpToken cosmic_mcp_token 值
     * @return true 表示用户登录模式 Token
     */
    public static boolean isUserLoginToken(String mcpToken) {
        // Null and empty tokens return false. Tokens from generateMcpTokenWithUser always start
        // with the prefix.
        return kd.bos.util.StringUtils.isNotEmpty(mcpToken) && mcpToken.startsWith(USER_TOKEN_PREFIX);
    }

    // ==================== 时间戳校验与 Token 有效期 ====================

    /**
     * 校验时间戳是否在有效期内。
     * <p>
     * 调用方要求时间戳单位为毫秒（{@link System#currentTimeMillis()}），有效期由
     * {@link #SIGN_TIMEOUT_SECONDS} 控制。该逻辑用于防止过期签名重放。
     *
     * @param timeStamp 请求传入的时间戳（毫秒字符串）
     * @throws KDException 时间戳为空、非法或超出有效期
     */
    private static void checkDateTime(String timeStamp) {
        // Only empty or non-numeric input is rejected here. The value is then read as milliseconds
        // since the epoch.
        if (kd.bos.util.StringUtils.isEmpty(timeStamp) || !kd.bos.util.StringUtils.isNumeric(timeStamp)) {
            logger.warn("[McpAuth] timeStamp is blank or not numeric: {}", timeStamp);
            throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, "timeStamp is null or timeStamp is not correct.");
        }

        long now = System.currentTimeMillis();
        long stamp = Long.parseLong(timeStamp);
        // The difference is absolute, so future timestamps are limited as well as past ones.
        // Integer division truncates: a gap of 600,999 ms counts as 600 s and passes, while
        // 601,000 ms counts as 601 s and is rejected.
        long diffSeconds = Math.abs(now - stamp) / 1000;

        if (diffSeconds > SIGN_TIMEOUT_SECONDS) {
            logger.warn("[McpAuth] timeStamp expired, diff={}s, limit={}s", diffSeconds, SIGN_TIMEOUT_SECONDS);
            throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
                    "timeStamp is expired. diff=" + diffSeconds + "s, limit=" + SIGN_TIMEOUT_SECONDS + "s.");
        }
    }

    /**
     * 读取 MCP Token 有效期（秒）。
     * <p>
     * 配置项 {@code mcp.token.timeout}。
     * 读取失败或值无效时统一回退到默认值 7200 秒。
     *
     * @return Token 超时时间（秒）
     */
    public static int getMcpTokenTimeOut() {
        int timeout;
        try {
            // The value defaults to "7200" when unset. An unparsable, zero or negative value also
            // falls back to 7200, so callers always get a positive number of seconds.
            timeout = Integer.parseInt(SystemProperties.getProperty(MCP_TOKEN_TIMEOUT, "7200"));
            if (timeout <= 0) {
                logger.warn("[McpAuth] mcp.token.timeout={} is invalid (must be > 0), using default 7200", timeout);
                timeout = 7200;
            }
        } catch (NumberFormatException e) {
            logger.warn("[McpAuth] mcp.token.timeout is not a valid integer, using default 7200");
            timeout = 7200;
        }
        return timeout;
    }
}
