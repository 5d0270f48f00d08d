/*
 * Lists enabled third-party apps, those with fenable '1', from the login database as pairs of app
 * number and stored secret.
 */
package kd.bos.login.thirdapps;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.login.utils.LoginDBUtils;

/**
 * 数据中心已启用的第三方应用
 */
public class AppsService {

	public static List<Open3rdapps> getAll3rdApps(Account account) {
		return LoginDBUtils.query("SELECT fnumber, fsyspwd FROM t_sec_thirdapp WHERE fenable = '1'").stream()
				.map(row -> new Open3rdapps((String) row.get("fnumber"), (String) row.get("fsyspwd")))
				.collect(Collectors.toList());
	}
}
