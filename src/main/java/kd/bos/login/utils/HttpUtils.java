/*
 * Sends one HTTP request with the JDK HttpClient and returns the body as a string, whatever the
 * status code.
 */
package kd.bos.login.utils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * HTTP 请求，返回响应内容。
 */
public class HttpUtils {

	public static String request(String url, String method, String body) throws IOException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).method(method,
				body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
		try {
			// Builds a new client on each call, with default settings and no timeout set.
			return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
