/*
 * Stand-in for the platform's API request reader: the request body, read as UTF-8 when the
 * message comes in (before anything can take it as form parameters).
 */
package kd.bos.api.internal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public class MessageInbound {

	private final String body;

	public MessageInbound(HttpServletRequest request) {
		try {
			body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getBody() {
		return body;
	}
}
