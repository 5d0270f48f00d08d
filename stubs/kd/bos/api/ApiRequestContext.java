/*
 * Stand-in for the platform's API request context: the request and response of one API call,
 * made current for the thread by the host while a handler runs.
 */
package kd.bos.api;

import com.alibaba.fastjson.JSON;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.internal.MessageInbound;
import kd.bos.api.internal.MessageOutbound;

public class ApiRequestContext {

	private static final ThreadLocal<ApiRequestContext> CURRENT = new ThreadLocal<>();

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final MessageInbound inbound;
	private final MessageOutbound outbound;

	public ApiRequestContext(HttpServletRequest request, HttpServletResponse response, MessageInbound inbound,
			MessageOutbound outbound) {
		this.request = request;
		this.response = response;
		this.inbound = inbound;
		this.outbound = outbound;
	}

	public static ApiRequestContext get() {
		return CURRENT.get();
	}

	static void set(ApiRequestContext ctx) {
		if (ctx == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(ctx);
		}
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public String getPostData() {
		return inbound.getBody();
	}

	public <T> T getPostData(Class<T> clazz) {
		try {
			return JSON.parseObject(getPostData(), clazz);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public void writeSuccess(Object data) {
		outbound.writeSuccess(data);
	}

	public void writeError(String errorCode, String errorDesc) {
		outbound.writeError(errorCode, errorDesc);
	}

	public void close() {
		if (CURRENT.get() == this) {
			CURRENT.remove();
		}
	}
}
