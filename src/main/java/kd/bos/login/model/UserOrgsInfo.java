/*
 * Bean for the user organizations reply: an errcode and a list of untyped JSON objects, one map
 * per entry.
 */
package kd.bos.login.model;

import java.util.List;
import java.util.Map;

/**
 * 云通行证用户工作圈接口的返回
 */
public class UserOrgsInfo {

	private int errcode;
	private List<Map<String, Object>> data;

	public int getErrcode() {
		return errcode;
	}

	public void setErrcode(int errcode) {
		this.errcode = errcode;
	}

	public List<Map<String, Object>> getData() {
		return data;
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}
}
