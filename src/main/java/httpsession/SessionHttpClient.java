/*
 * HTTP client that sends a request only under a valid session and makes up to three passes,
 * fetching a new session before a pass when the server answered 303 See Other.
 */
package httpsession;

import android.content.Context;

import app.util.HttpUtils;

import java.net.HttpURLConnection;

public class SessionHttpClient extends HttpConnector {

	private static final int MAX_RETRY_COUNT = 3;

	public SessionHttpClient(Context ctx) {

		super(ctx);
	}

	private HttpResponse requestWithRetry(String urlstr, RequestParams params) {

		SessionManager sm = SessionManager.getInstance();
		SessionInfo session = sm.getSession();
		HttpResponse resp = null;

		// Example: pass one uses the cached session; a 303 closes the response and clears the
		// session, so pass two fetches a new one; three such passes end with null.
		for (int i = 0; i < MAX_RETRY_COUNT; i++) {

			if (null == session) session = sm.fetchSession();

			// If no valid session can be fetched, this pass sends nothing and the next one tries
			// again.
			if (sm.isSessionValid(session)) {

				// Non-null params select a POST carrying the form body, otherwise a plain GET.
				HttpURLConnection urlcnc = (null != params) ? createPostConnection(urlstr) : createConnection(urlstr);

				resp = executeRequest(urlcnc, params);

				if (isRetryableResponse(resp)) {

					// セッション無効

					closeResponse(resp);
					resp = null;

				} else {

					break;
				}
			}

			session = null;
		}

		return resp;
	}

	@Override
	public HttpResponse request(String urlstr) {

		return requestWithRetry(urlstr, null);
	}

	protected boolean isRetryableResponse(HttpResponse resp) {

		return (HttpURLConnection.HTTP_SEE_OTHER == HttpUtils.getStatusCode(resp));
	}

	public HttpResponse requestWithParams(String urlstr, RequestParams params) {

		return requestWithRetry(urlstr, params);
	}
}
