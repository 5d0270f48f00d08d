/*
 * Checks a self-built account. It finds an enabled user by phone, then user name, then email
 * through LoginUtils. It then reads that user's stored hash from t_sec_user and compares it with
 * the plain password. The result carries the match type, the login name, the success flag and, on
 * a wrong password, an error text.
 */
package kd.bos.login.thirdauth.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.utils.LoginDBUtils;
import kd.bos.login.utils.LoginUtils;

/**
 * 自建账号认证：按手机号、用户名、邮箱找到启用的用户，校验保存的密码散列。
 */
public class SelfCreateAuth {

	public static UserAuthResult loginByUserAndPassword(UserAccount userAccount, Account account) {
		UserAuthResult uar = new UserAuthResult();
		uar.setUser(userAccount.getUser());
		// Uses the language stored on the current request; findUserByAnyType also records the
		// match type in uar.
		Map<String, String> userInfo = LoginUtils.findUserByAnyType(LoginLangUtils.getLang(), account, uar,
				userAccount.getUser());
		// With no enabled user, the result is unsuccessful and carries no error text.
		if (userInfo.isEmpty()) {
			return uar;
		}
		List<Map<String, Object>> rows = LoginDBUtils.query("SELECT fpassword FROM t_sec_user WHERE fid = ?",
				Long.valueOf(userInfo.get("fid")));
		uar.setSucess(LoginUtils.checkPassword(userAccount.getPassword(), (String) rows.get(0).get("fpassword")));
		if (!uar.isSucess()) {
			// Set only for a wrong password, so this text never reveals whether the name exists.
			uar.setErrDesc(ResManager.loadKDString("用户名或密码错误。", "SelfCreateAuth_0", "bos-login", new Object[0]));
		}
		return uar;
	}

	public static UserAuthResult loginByUserAndPassword(String user, String password, Account account,
			Map<String, String> userInfo) {
		return loginByUserAndPassword(new UserAccount(user, password), account);
	}
}
