package kd.bos.login.lang;

import java.util.Map;

import kd.bos.lang.Lang;

/**
 * 登录语言：取请求参数 language，默认简体中文；当前线程的登录语言。
 */
public class LoginLangUtils {

	private static final ThreadLocal<Lang> CURRENT_LANG = ThreadLocal.withInitial(() -> Lang.zh_CN);

	public static Lang getLoginLanguage(Map<String, String> mapReq) {
		return getLang(mapReq == null ? null : mapReq.get("language"));
	}

	public static Lang getLang(String language) {
		for (Lang lang : Lang.values()) {
			if (lang.name().equalsIgnoreCase(language)) {
				return lang;
			}
		}
		return Lang.zh_CN;
	}

	public static void setLang(Lang lang) {
		CURRENT_LANG.set(lang);
	}

	public static Lang getLang() {
		return CURRENT_LANG.get();
	}
}
