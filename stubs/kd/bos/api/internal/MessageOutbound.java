/*
 * Stand-in for the platform's API answer writer: writes a JSON body made by its wrapper.
 */
package kd.bos.api.internal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class MessageOutbound {

	private final HttpServletResponse response;
	private final ResponseDataWrapper wrapper;

	public MessageOutbound(HttpServletResponse response, ResponseDataWrapper wrapper) {
		this.response = response;
		this.wrapper = wrapper;
	}

	public void writeSuccess(Object data) {
		write(wrapper.wrapSuccess(data));
	}

	public void writeError(String errorCode, String errorDesc) {
		write(wrapper.wrapError(errorCode, errorDesc));
	}

	private void write(String body) {
		try {
			response.setContentType("application/json;charset=UTF-8");
			response.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			response.flushBuffer();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
