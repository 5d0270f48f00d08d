/*
 * Bean for the token reply, whose property names match its JSON keys so a JSON binder can fill it:
 * errcode plus a nested data object holding access_token and uid.
 */
package kd.bos.login.model;

/**
 * 云通行证 access_token 接口的返回
 */
public class AccessTokenInfo {

	private int errcode;
	private TokenData data;

	public int getErrcode() {
		return errcode;
	}

	public void setErrcode(int errcode) {
		this.errcode = errcode;
	}

	public TokenData getData() {
		return data;
	}

	public void setData(TokenData data) {
		this.data = data;
	}

	/**
	 * Static nested class, so a binder can create it without an outer instance.
	 */
	public static class TokenData {

		private String access_token;
		private String uid;

		public String getAccess_token() {
			return access_token;
		}

		public void setAccess_token(String access_token) {
			this.access_token = access_token;
		}

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}
	}
}
