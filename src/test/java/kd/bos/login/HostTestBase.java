/*
 * Sets the system properties the handlers read, starts ApiHost once on a free port in a static
 * initializer and records its base URL. Subclasses call send and post for HTTP and seed the
 * in-memory database with user and app. withProperty changes a property only for one block.
 * Because every test class shares this server, database and cache, state left by one test is
 * visible to the next.
 */
package kd.bos.login;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.alibaba.fastjson.JSON;

import kd.bos.api.ApiHost;
import kd.bos.login.utils.LoginDBUtils;

/** Starts the host stand-in once for all tests, with the settings the handlers need. */
public abstract class HostTestBase {

	protected static final String BASE;

	static {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive when no connection is open, so
		// seeded rows survive between calls.
		System.setProperty("login.db.url", "jdbc:h2:mem:logintest;DB_CLOSE_DELAY=-1");
		System.setProperty("clusterName", "test-cluster");
		System.setProperty("mcp.server.appId", "mcp-app");
		System.setProperty("mcp.server.appSecret", "mcp-secret");
		System.setProperty("YTXZClient_ID", "client");
		System.setProperty("YTXZClient_Secret", "client-secret");
		System.setProperty("ytxz.accounts", "cloudwang:cloudPass1:70001,nobody:cloudPass1:70099");
		System.setProperty("bos.svc.login.api.nonPasswordLogin", "true");
		System.setProperty("openapi.jwt.secret", "jwt-test-secret");
		System.setProperty("mc.upgrade.user", "upgrade");
		System.setProperty("mc.upgrade.password", "upgrade-secret");
		try {
			// Port 0 lets the system pick a free port; the actual port is read back from the first
			// connector.
			Server server = ApiHost.start(0);
			BASE = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		} catch (Exception e) {
			// A static initializer cannot throw checked exceptions; wrapping them makes every
			// subclass fail to load with the cause attached.
			throw new ExceptionInInitializerError(e);
		}
		// Set after start because the URL needs the chosen port; it points the YTXZ client at this
		// same server.
		System.setProperty("YTXZHost", BASE + "/ytxz");
	}

	protected static HttpResponse<String> send(String method, String path, String body, String... headers)
			throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path)).method(method,
				body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// Headers come as name/value pairs; an odd count makes headers[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * POSTs the body as curl -d does (form content type) with the tenant header "t1", plus the given
	 * headers, and parses the JSON answer.
	 */
	protected static Map<String, Object> post(String path, String body, String... headers) throws Exception {
		// Fixed headers fill slots 0 to 3 and the caller's pairs follow, so one extra pair such as
		// timeStamp gives an array of 6.
		String[] all = new String[headers.length + 4];
		all[0] = "tenantid";
		all[1] = "t1";
		all[2] = "Content-Type";
		all[3] = "application/x-www-form-urlencoded";
		System.arraycopy(headers, 0, all, 4, headers.length);
		return JSON.parseObject(send("POST", path, body, all).body());
	}

	protected static String sha256(String text) throws Exception {
		// Stored passwords and app secrets are this lowercase hex SHA-256 of the plain text.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** A user with user name, phone and email derived from the name; password Passw0rd1. */
	protected static void user(long id, String name, String enable, Long uid) throws Exception {
		// MERGE on fid makes reseeding update the row and reset fwrongtimes to 0 and flocktime to
		// NULL. For id 2001 and name x, the phone is 1392001 and the openid open-x.
		LoginDBUtils.execute("MERGE INTO t_sec_user (fid, fusername, fphone, femail, ftruename, fopenid, fuid, fenable, "
				+ "fpassword, fwrongtimes, flocktime) KEY (fid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, NULL)", id, name,
				"139" + id, name + "@example.com", "T-" + name, "open-" + name, uid, enable, sha256("Passw0rd1"));
	}

	protected static void app(String number, String secret) throws Exception {
		// Apps are stored enabled; merging on fnumber replaces an existing secret.
		LoginDBUtils.execute("MERGE INTO t_sec_thirdapp (fnumber, fsyspwd, fenable) KEY (fnumber) VALUES (?, ?, '1')",
				number, sha256(secret));
	}

	/**
	 * A null value clears the property for the block. The finally restores the old value, or
	 * clears the property if there was none, even when the block throws.
	 */
	protected static void withProperty(String key, String value, ThrowingRunnable body) throws Exception {
		String old = System.getProperty(key);
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
		try {
			body.run();
		} finally {
			if (old == null) {
				System.clearProperty(key);
			} else {
				System.setProperty(key, old);
			}
		}
	}

	/**
	 * Lets withProperty blocks throw checked exceptions.
	 */
	protected interface ThrowingRunnable {
		void run() throws Exception;
	}
}
