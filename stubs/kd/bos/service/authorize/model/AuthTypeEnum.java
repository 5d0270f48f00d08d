/*
 * Stand-in for the open-API module's authentication types.
 */
package kd.bos.service.authorize.model;

public enum AuthTypeEnum {
	AUTH_JWT("jwt");

	private final String id;

	AuthTypeEnum(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
