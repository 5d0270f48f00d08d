/*
 * Stand-in for the platform's API request reader: the request body, read once as UTF-8.
 */
package kd.bos.api.internal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public class MessageInbound {

	private final HttpServletRequest request;
	private String body;

	public MessageInbound(HttpServletRequest request) {
		this.request = request;
	}

	public String getBody() {
		if (body == null) {
			try {
				body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return body;
	}
}
