/*
 * HTTP client that POSTs a UTF-8 XML body with SOAP headers through HttpURLConnection and returns
 * the reply body as a UTF-8 string.
 */
package com.evvalio.apps.coe.pal.datamigration.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 集成接口的HTTP客户端
 */
public class UtilUrl {

	/**
	 * 以SOAP方式POST一段XML，返回应答内容；请求失败时返回空串
	 * @param url 接口地址
	 * @param xml 请求报文
	 * @param soapAction SOAPAction头，可为空
	 */
	public String doPostSoap(String url, String xml, String soapAction) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The connection waits up to 30 s to connect and 60 s for each read. A timeout is an
			// IOException, so it ends in the empty-string return.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
			conn.setRequestProperty("SOAPAction", soapAction == null ? "" : soapAction);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(xml.getBytes(StandardCharsets.UTF_8));
			}
			// For status 400 and above, getInputStream would throw. Reading the error stream
			// instead returns a fault body to the caller.
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// getErrorStream can return null when the server sent no body, and the result is then
			// the empty string.
			if (in != null) {
				try (InputStream is = in) {
					byte[] b = new byte[4096];
					int n;
					// The loop stops at end of stream, where read returns -1.
					while ((n = is.read(b)) > 0) {
						buf.write(b, 0, n);
					}
				}
			}
			return new String(buf.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
