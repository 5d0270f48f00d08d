/*
 * Stand-in for the open-API module's IP check request.
 */
package kd.bos.service.authorize.model;

public class ApiIpInfo {

	private String thirdAppNumber;
	private String ip;
	private String accountId;

	public String getThirdAppNumber() {
		return thirdAppNumber;
	}

	public void setThirdAppNumber(String thirdAppNumber) {
		this.thirdAppNumber = thirdAppNumber;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
