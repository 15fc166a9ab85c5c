/*
 * Builds and runs HTTP requests that share cookies with the WebView cookie store through
 * SessionManager. A connection gets timeouts, device headers, optional gzip and any stored
 * cookies, then executeRequest sends it through HttpResponse.execute and writes each Set-Cookie
 * value back to the store. The connection of the last successful request is kept, and the next
 * request or disconnect closes it, so a response must be read before then.
 */
package httpsession;

import android.content.Context;
import android.webkit.CookieManager;

import app.util.AppLog;
import app.util.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

public class HttpConnector {

	private Context context;
	private boolean useGzip = false;
	private HttpURLConnection currentConnection = null;

	public HttpConnector(Context ctx) {

		this(ctx, true);
	}

	public HttpConnector(Context ctx, boolean gzip) {

		context = ctx.getApplicationContext();
		useGzip = gzip;
	}

	protected HttpURLConnection createConnection(String uri) {

		return createHttpConnection(uri);
	}

	protected HttpURLConnection createHttpConnection(String uri) {

		HttpURLConnection connection = null;

		try {

			URL url = new URL(uri);

			connection = (HttpURLConnection)url.openConnection();

			connection.setConnectTimeout(20 * 1000);
			connection.setReadTimeout(30 * 1000);
			// Redirects are not followed, so a 303 reaches the caller; SessionHttpClient reads
			// that status as an expired session.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("User-Agent", DeviceUtils.buildUserAgent(context));
			connection.setRequestProperty("Accept-Language", DeviceUtils.getLanguageCode(context));
			if (useGzip) connection.setRequestProperty("Accept-Encoding", "gzip,deflate");

			SessionManager sm = SessionManager.getInstance();
			CookieManager cookieManager = sm.getCookieManager();

			// Cookies are looked up by the full request URI, so only those the store matches to
			// that URL are sent.
			String cookie = cookieManager.getCookie(uri);
			if (null != cookie) {

				connection.setRequestProperty("Cookie", cookie);
			}

		} catch (IOException e) {

			// A malformed URL or failed open is logged and yields null, which executeRequest turns
			// into a null response.
			AppLog.error("UrlConnection", "createHttpConnection:" + e.getMessage());
		}

		return connection;
	}

	protected HttpURLConnection createPostConnection(String uri) {

		HttpURLConnection connection = createHttpConnection(uri);

		if (null != connection) {

			try {

				connection.setRequestMethod("POST");
				connection.setDoOutput(true);

			} catch (ProtocolException e) {

				AppLog.error("UrlConnection", "createPostConnection:" + e.getMessage());

				// A failure to set the method also yields null, so no half-configured connection
				// is returned.
				connection = null;
			}
		}

		return connection;
	}

	public void closeResponse(HttpResponse resp) {
		
		if (null != resp) {

			try {

				InputStream is = resp.openStream();
				is.close();

			} catch (IOException e) {

				AppLog.error("UrlConnection", "deleteResponse:" + e.getMessage());
			}
		}
	}

	public void disconnect() {

		if (null != currentConnection) {

			currentConnection.disconnect();

			currentConnection = null;
		}
	}

	public HttpResponse request(String urlstr) {

		HttpURLConnection urlcnc = createConnection(urlstr);
		HttpResponse resp = executeRequest(urlcnc, null);

		return resp;
	}

	public Context getContext() {

		return context;
	}

	protected HttpResponse executeRequest(HttpURLConnection connection, RequestParams params) {

		HttpResponse response = null;

		if (null != connection) {

			try {

				response = HttpResponse.execute(connection, params);

				if (null != response) {

					List<HttpCookie> cookies = response.getCookies();

					if (null != cookies) {

						SessionManager sm = SessionManager.getInstance();

						for (HttpCookie cookie : cookies) {

							sm.setCookie(cookie);
						}
					}
				}

				// The previous connection is closed before this one is remembered, so at most one
				// stays open per connector.
				disconnect();
				currentConnection = connection;

			} catch (IOException e) {

				AppLog.error("UrlConnection", "httpRequest:" + e.getMessage());

				// A failed connection is closed at once and never stored as the current one.
				connection.disconnect();
			}
		}

		return response;
	}
}
