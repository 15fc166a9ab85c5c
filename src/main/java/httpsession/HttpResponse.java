/*
 * Wraps a connection after its request has run, exposing status, headers, cookies and the body
 * stream. execute logs the request headers, connects, writes any encoded form parameters, waits
 * for the status code, then logs the response headers with the elapsed time.
 */
package httpsession;

import app.util.AppLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpResponse {

	private HttpURLConnection connection = null;
	private int statusCode = 0;

	private HttpResponse(HttpURLConnection url, int code) {

		connection = url;
		statusCode = code;
	}

	public String getContentEncoding() { return connection.getContentEncoding(); }
	public String getContentType() { return connection.getContentType(); }

	public List getCookies() {

		// The list is never null: it is empty when no Set-Cookie header is present.
		List cookies = new ArrayList();

		List value = getHeader("Set-Cookie");
		if (null != value) {

			for (String v : (List<String>)value) {

				try {

					// Each header line is parsed on its own; a line HttpCookie cannot parse is
					// logged and skipped, so the other lines still count.
					cookies.addAll(HttpCookie.parse(v));

				} catch (IllegalArgumentException e) {

					AppLog.error("HttpResponse", "getCookies:" + e.getMessage());
				}
			}
		}

		return cookies;
	}

	public static HttpResponse execute(HttpURLConnection url, RequestParams params) throws IOException {

		long start = System.currentTimeMillis();

		AppLog.debug("HttpResponse", "<------ request:" + url.getURL());
		// Request headers are read before connect, because HttpURLConnection refuses
		// getRequestProperties once connected.
		Map<String, List<String>> hprops = url.getRequestProperties();
		for (String key : hprops.keySet()) {

			List<String> vlist = hprops.get(key);
			AppLog.debug("HttpResponse", key + ":" + vlist);
		}
		AppLog.debug("HttpResponse", "------>");

		url.connect();

		// A null params means no body is written and the method already set on the connection
		// stands.
		if (null != params) {

			byte[] data = params.encode();

			DataOutputStream dos = new DataOutputStream(url.getOutputStream());
			try {
				dos.write(data, 0, data.length);
				dos.flush();
			} finally {
				dos.close();
			}
		}

		// getResponseCode blocks until the status line arrives, so workTime spans the whole
		// exchange up to the headers.
		int responseCode = url.getResponseCode();

		long workTime = System.currentTimeMillis() - start;

		AppLog.debug("HttpResponse", "<------ response:" + url.getURL() + " code:" + responseCode + " time:" + workTime + "msec");
		hprops = url.getHeaderFields();
		for (String key : hprops.keySet()) {

			List<String> vlist = hprops.get(key);
			AppLog.debug("HttpResponse", key + ":" + vlist);
		}
		AppLog.debug("HttpResponse", "------>");

		return new HttpResponse(url, responseCode);
	}

	public List getHeader(String key) {

		Map m = getHeaders();
		return (null != m) ? (List)m.get(key) : null;
	}

	public Map getHeaders() {

		return connection.getHeaderFields();
	}

	public InputStream openStream() throws IOException {

		return connection.getInputStream();
	}

	public int getStatusCode() {

		return statusCode;
	}

}
