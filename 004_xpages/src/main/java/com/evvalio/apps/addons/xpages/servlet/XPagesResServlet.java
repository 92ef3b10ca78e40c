/*
 * Relays a resource request to this same server's command endpoint and echoes the reply. GET is
 * handled exactly as POST. POST takes the path info after its leading slash as the resource id and
 * posts it as "id" to a command URL built on the local address. It then prints the returned text
 * as the response body.
 */
package com.evvalio.apps.addons.xpages.servlet;

import com.evvalio.bpms.util.UtilURL;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XPagesResServlet extends HttpServlet {
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	
	public static String getBathPath(HttpServletRequest request) {
		String path = request.getContextPath();
		
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + path + "/";
	}

	/**
	 * Uses the local interface address and port instead of the client-facing ones. An IPv6 literal
	 * such as ::1 becomes [::1], so the colon before the port stays unambiguous.
	 */
	private static String getLocalBasePath(HttpServletRequest request) {
		String host = request.getLocalAddr();
		if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
			host = "[" + host + "]";
		}
		return request.getScheme() + "://" + host + ":" + request.getLocalPort() + request.getContextPath() + "/";
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pageInfo = request.getPathInfo();
		// Path info must be non-null and start with "/", so "/abc" yields id "abc".
		String resId = pageInfo.substring(1);
		String basePath = getLocalBasePath(request);
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", resId);
		String url = basePath + "/r/w?cmd=com.evvalio.apps.addons.xpages_res";
		String rostr = UtilURL.post(url, params);
		PrintWriter out = response.getWriter();
		out.println(rostr);
	}

}
