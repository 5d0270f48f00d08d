/*
 * Immutable third-party app record: its number and the stored secret hash, which
 * LoginUtils.checkPassword can compare against a plain secret.
 */
package kd.bos.login.thirdapps;

/**
 * 第三方应用：编码与密钥（SHA-256 十六进制）
 */
public class Open3rdapps {

	private final String number;
	private final String syspwd;

	public Open3rdapps(String number, String syspwd) {
		this.number = number;
		this.syspwd = syspwd;
	}

	public String getNumber() {
		return number;
	}

	public String getSyspwd() {
		return syspwd;
	}
}
