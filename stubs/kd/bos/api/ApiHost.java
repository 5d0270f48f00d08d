/*
 * Stand-in for the platform host of this module: starts Jetty on the setting server.port and
 * calls new LoginAPI().<handler>() for /api/<handler>.do with that request's ApiRequestContext
 * current; admits the other MCP paths through McpAuthUtil as the platform's filter does; serves
 * the cloud passport stand-in under /ytxz and registers the FormService stand-in.
 */
package kd.bos.api;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.alibaba.fastjson.JSON;

import cloudpassport.CloudPassportServlet;
import kd.bos.api.internal.MessageInbound;
import kd.bos.api.internal.MessageOutbound;
import kd.bos.api.internal.ResponseDataWrapper;
import kd.bos.login.api.LoginAPI;
import kd.bos.login.utils.McpAuthUtil;
import kd.bos.mservice.FormService;
import kd.bos.mservice.ServiceDispatcher;
import kd.bos.util.SystemProperties;

public class ApiHost extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(SystemProperties.getProperty("server.port", "8080"))).join();
	}

	public static Server start(int port) throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(ApiHost.class, "/*");
		context.addServlet(CloudPassportServlet.class, "/ytxz/*");
		ServiceDispatcher.register("FormService", new FormService());
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getRequestURI();
		if (path.startsWith("/api/") && path.endsWith(".do")) {
			Method handler = findHandler(path.substring(5, path.length() - 3));
			if (handler == null) {
				resp.sendError(404);
				return;
			}
			ApiRequestContext.set(new ApiRequestContext(req, resp, new MessageInbound(req),
					new MessageOutbound(resp, ResponseDataWrapper.DEFAULT)));
			try {
				handler.invoke(new LoginAPI());
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new IOException(e);
			} finally {
				ApiRequestContext.set(null);
			}
		} else if (McpAuthUtil.isMcpRequest(path)) {
			String tokenInfo = McpAuthUtil.validateMcpTokenAndGetInfo(req.getHeader(McpAuthUtil.MCP_TOKEN_HEADER), req);
			if (tokenInfo == null) {
				resp.sendError(401);
				return;
			}
			resp.setContentType("application/json;charset=UTF-8");
			resp.getOutputStream().write(JSON.toJSONString(McpAuthUtil.buildSessionInfo(tokenInfo, req))
					.getBytes(StandardCharsets.UTF_8));
		} else {
			resp.sendError(404);
		}
	}

	private static Method findHandler(String name) {
		for (Method method : LoginAPI.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == 0
					&& Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())) {
				return method;
			}
		}
		return null;
	}
}
