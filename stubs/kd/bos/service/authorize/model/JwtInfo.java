/*
 * Stand-in for the open-API module's JWT content.
 */
package kd.bos.service.authorize.model;

public class JwtInfo<T> {

	private String accountId;
	private String authType;
	private String tenantId;
	private String thirdAppNumber;
	private T data;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getThirdAppNumber() {
		return thirdAppNumber;
	}

	public void setThirdAppNumber(String thirdAppNumber) {
		this.thirdAppNumber = thirdAppNumber;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
