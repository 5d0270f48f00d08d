/*
 * Resolves the login language from the request's language parameter and stores it as an attribute
 * on the current API request. Later code, such as SelfCreateAuth, then reads it from the request
 * without needing the parameter map.
 */
package kd.bos.login.lang;

import java.util.Map;

import kd.bos.api.ApiRequestContext;
import kd.bos.lang.Lang;

/**
 * 登录语言：取请求参数 language，默认简体中文；当前请求的登录语言。
 */
public class LoginLangUtils {

	private static final String CURRENT_LANG = "login.lang";

	public static Lang getLoginLanguage(Map<String, String> mapReq) {
		return getLang(mapReq == null ? null : mapReq.get("language"));
	}

	public static Lang getLang(String language) {
		for (Lang lang : Lang.values()) {
			// Matches the enum name without regard to case, so "ZH_cn" finds zh_CN; null or an
			// unknown name matches nothing and falls back to zh_CN.
			if (lang.name().equalsIgnoreCase(language)) {
				return lang;
			}
		}
		return Lang.zh_CN;
	}

	public static void setLang(Lang lang) {
		ApiRequestContext ctx = ApiRequestContext.get();
		if (ctx != null) {
			ctx.getRequest().setAttribute(CURRENT_LANG, lang);
		}
	}

	public static Lang getLang() {
		ApiRequestContext ctx = ApiRequestContext.get();
		Object lang = ctx == null ? null : ctx.getRequest().getAttribute(CURRENT_LANG);
		// Outside an API request, or before setLang has run, this yields zh_CN.
		return lang instanceof Lang ? (Lang) lang : Lang.zh_CN;
	}
}
