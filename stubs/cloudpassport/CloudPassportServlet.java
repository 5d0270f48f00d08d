/*
 * Stand-in for the cloud passport server, a sign-in service the login module calls at YTXZHost.
 * Its accounts come from the setting ytxz.accounts ("user:password:uid", comma separated); the
 * client it accepts is YTXZClient_ID / YTXZClient_Secret. It hands out random access tokens and
 * remembers them; a wrong password, client or token answers an errcode other than 0.
 */
package cloudpassport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;

import kd.bos.util.SystemProperties;

public class CloudPassportServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> uidByToken = new ConcurrentHashMap<>();

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (!"/auth/user/access_token".equals(req.getPathInfo())) {
			resp.sendError(404);
			return;
		}
		boolean clientOk = Objects.equals(req.getParameter("client_id"), System.getProperty("YTXZClient_ID"))
				&& Objects.equals(req.getParameter("client_secret"), System.getProperty("YTXZClient_Secret"));
		for (String account : SystemProperties.getProperty("ytxz.accounts", "").split(",")) {
			String[] parts = account.trim().split(":");
			if (clientOk && parts.length == 3 && parts[0].equals(req.getParameter("username"))
					&& parts[1].equals(req.getParameter("password"))) {
				String token = UUID.randomUUID().toString();
				uidByToken.put(token, parts[2]);
				write(resp, Map.of("errcode", 0, "data", Map.of("access_token", token, "uid", parts[2])));
				return;
			}
		}
		write(resp, Map.of("errcode", 10001, "description", "wrong user, password or client"));
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String uid = uidByToken.get(String.valueOf(req.getParameter("access_token")));
		if (!"/passport/user/orgs".equals(req.getPathInfo())) {
			resp.sendError(404);
		} else if (uid == null) {
			write(resp, Map.of("errcode", 10002, "description", "invalid access_token"));
		} else {
			write(resp, Map.of("errcode", 0, "data", Collections.singletonList(Map.of("uid", uid))));
		}
	}

	private static void write(HttpServletResponse resp, Object body) throws IOException {
		resp.setContentType("application/json;charset=UTF-8");
		resp.getOutputStream().write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
	}
}
