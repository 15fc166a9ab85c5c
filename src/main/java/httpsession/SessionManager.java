/*
 * Process-wide session state for the HTTP layer. A login request posts the stored uuid and, when
 * present, the current access token, then takes the account id and ticket from the JSON body and
 * the session value from a named cookie in the WebView cookie store. fetchSession retries once
 * after clearing the access token and profile when the account is unknown, and only a successful
 * result is stored and broadcast. HttpConnector shares this cookie store, so cookies set here go
 * out with later requests. init must run first, since headers, cookies and broadcasts use its
 * context.
 */
package httpsession;

import app.config.PrefsHelper;
import app.config.ServerUrls;
import app.util.AppLog;
import app.util.DeviceUtils;
import app.util.HttpUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.AccessToken;
import com.facebook.Profile;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

	/**
	 * Receives whatever fetchSession returned, valid or not, through the handler created in init.
	 */
	public interface SessionListener {
		
		public void onSessionReady(SessionInfo session);
	}
		
	private static SessionManager instance = null;
	private Context context = null;
	private Handler handler;
	private android.webkit.CookieSyncManager cookieSyncManager = null;
    private SessionInfo session = null;
	
    
	private SessionManager() {
		
	}
	
	/**
	 * Same setup as HttpConnector connections but without gzip, and in debug mode with default TLS
	 * verification.
	 */
	private HttpURLConnection createConnection(String uri) throws IOException {

		URL url = new URL(uri);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		connection.setConnectTimeout(20 * 1000);
		connection.setReadTimeout(30 * 1000);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("User-Agent", DeviceUtils.buildUserAgent(context));
		connection.setRequestProperty("Accept-Language", DeviceUtils.getLanguageCode(context));

		android.webkit.CookieManager manager = getCookieManager();

		String cookie = manager.getCookie(url.toString());
		if (null != cookie) {

			connection.setRequestProperty("Cookie", cookie);
		}

		if (ServerUrls.isDebugMode()) {

			SslVerification.useDefaultVerification(connection);
		}

		return connection;
	}
	
	public static SessionManager getInstance() {
		
		if (null == instance) {
			
			instance = new SessionManager();
		}
		
		return instance;
	}

	private String getSessionCookie() {
		
		String sessionCookie = null;

		android.webkit.CookieManager manager = getCookieManager();

		String cookie = manager.getCookie(ServerUrls.loginUrl);

		if (null != cookie) {

			// The cookie name depends on debug mode. Example: a stored string "a=1; <name>=abc"
			// yields abc.
			String serverId = ServerUrls.isDebugMode() ? "dordavia_dev" : "dordavia";
			String[] cookies = cookie.split(";");
			
			for (String s : cookies) {

				// Only the text between the first and second = is kept as the value.
				String[] value = s.split("=");
				if (value.length > 1 && serverId.equals(value[0].trim())) {

					sessionCookie = value[1].trim();
					break;
				}
			}
		}
		
		return sessionCookie;
	}

	private void parseSessionResponse(HttpResponse resp, SessionInfo session) {

		if (null != resp && null != session) {

			try {

				String body = HttpUtils.readBodyText(resp);
				JSONObject json = new JSONObject(body);

				// isNull is also true for an absent key, so no message means success and id and
				// ticket must be present; otherwise only the message is stored.
				if (json.isNull("message")) {

					session.setAccountId(json.getString("id"));
					session.setTicket(json.getInt("ticket"));

				} else {

					session.setMessage(json.getString("message"));
				}

			} catch (JSONException e) {

				e.printStackTrace();

				// A malformed body or missing field leaves the account id null, which keeps auth
				// from reaching 0.
				session.setAccountId(null);
			}
		}
	}

	private SessionInfo requestSession() {

		SessionInfo session = new SessionInfo();

		try {

			HttpURLConnection connection = createConnection(ServerUrls.loginUrl);

			// uuid, access_token を送信して、セッション ID を取得する

			RequestParams params = new RequestParams();
			params.put("uuid", PrefsHelper.getString(context, "uuid"));
			// Facebook セッションの accesstoken を利用

			AccessToken fbsession = AccessToken.getCurrentAccessToken();
			if (null != fbsession) {

				params.put("access_token", fbsession.getToken());
				params.put("type", "8");
			}
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);

			HttpResponse response = HttpResponse.execute(connection, params);

			if (null != response) {

				// -2: 失敗
				session.setAuth(-2);

				int status = response.getStatusCode();

				// Auth becomes 0 only when the body gave an account id and the store now holds the
				// session cookie.
				if (HttpURLConnection.HTTP_OK == status) {

					parseSessionResponse(response, session);

					List<HttpCookie> cookies = response.getCookies();

					for (HttpCookie cookie : cookies) {
						
						// Cookies must be stored before getSessionCookie reads the session value
						// back from the store.
						setCookie(cookie);
					}

					String sessionToken = getSessionCookie();
					if (null != sessionToken && null != session.getAccountId()) {

						session.setSid(sessionToken);
						// 0: 成功
						session.setAuth(0);
					}

				} else if (HttpURLConnection.HTTP_NOT_FOUND == status) {

					// 登録されていない FBアカウント

					session.setAuth(-4);

				} else {

					session.setAuth(-2);
				}

			} else {

				// -3: サーバーエラー
				session.setAuth(-3);
			}

		} catch (IOException e) {

			AppLog.error("SessionManager", "requestSession:" + e.getMessage());

			// URL or network failures map to -3, the server-error status.
			session.setAuth(-3);
		}

		return session;
	}

	/**
	 * Stores the session under the instance lock and broadcasts an update intent; needs the
	 * context from init.
	 */
	private synchronized void setSession(SessionInfo s) {

		session = s;

		AppLog.debug("SessionManager", "setSession:" + session);

		Intent intent = new Intent("com.dordavia.net.update_session");
		context.sendBroadcast(intent);
	}
	
	/**
	 * Runs fetchSession on a new thread and posts the result back through the handler, so init
	 * must have created it.
	 */
	public void requestSessionAsync(final SessionListener listener) {
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				final SessionInfo result = fetchSession();
				
				if (null != listener) {
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							
							listener.onSessionReady(result);
						}
					});
				}
			}
		});
		t.start();
	}

	public CookieManager getCookieManager() {

		// getInstance throws IllegalStateException until createInstance has run, so the first call
		// here creates it with the stored context.
		if (null == cookieSyncManager) {

			try {

				cookieSyncManager = CookieSyncManager.getInstance();

			} catch (IllegalStateException e) {

				cookieSyncManager = CookieSyncManager.createInstance(context);
			}
		}

		return CookieManager.getInstance();
	}
	
	public synchronized SessionInfo getSession() { 
		
		return session;
	}
	
	public boolean isSessionValid(SessionInfo s) {

		return (null != s && 0 == s.getAuth());
	}

	public void clearSession() {

		CookieManager cookieManager = getCookieManager();
		// Clears every cookie in the shared store, including the session cookie, then stores and
		// broadcasts a null session.
		cookieManager.removeAllCookie();
		
		setSession(null);
	}

	public SessionInfo fetchSession() {

		SessionInfo session = requestSession();

		// -4 means the server does not know the token's account, so the token and profile are
		// cleared and the second request carries the uuid alone.
		if (-4 == session.getAuth()) {

			AccessToken.setCurrentAccessToken(null);
			Profile.setCurrentProfile(null);

			session = requestSession();
		}

		// Failed results are returned but not stored, so an earlier valid session stays in place.
		if (session.getAuth() == 0) {

			setSession(session);
		}

		return session;
	}

	public void init(Context ctx) {

		context = ctx.getApplicationContext();
		// new Handler() binds to the calling thread's looper, so init must run on a thread that
		// has one.
		handler = new Handler();
	}

	public void setCookie(HttpCookie cookie) {

		if (null != cookie) {

			android.webkit.CookieManager manager = getCookieManager();
			if (null != manager) {

				StringBuilder sb = new StringBuilder(30);
				if (cookie.getSecure()) sb.append("https://");
				else sb.append("http://");
				sb.append(cookie.getDomain());
				sb.append(cookie.getPath());
				String url = sb.toString();

				sb = new StringBuilder(60);
				sb.append(cookie.getName());
				sb.append("=");

				String value = cookie.getValue();
				if (null != value) sb.append(value);

				sb.append("; domain=" + cookie.getDomain());

				manager.setCookie(url, sb.toString());
			}
		}
	}
}
