/*
 * Stand-in for the platform's account types: the cloud passport or self-created accounts.
 */
package kd.bos.dc.mc.tenant;

public enum AccountType {
	YzjPublicCloud, SelfCreate;

	public static AccountType getTypeByString(String name, AccountType defaultType) {
		for (AccountType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return defaultType;
	}
}
