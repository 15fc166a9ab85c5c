/*
 * Fetches information for one scanned code, passed as params[0], in the background and hands
 * either a Ticket or a redirect URI to a PurigaInfoListener. requestInfo chooses the list URL or,
 * in ticket-use mode, the ticket-using URL, and fetchPlayInfo classifies the response with
 * validateResponse. fillPlayInfo parses a successful JSON body into the Ticket and saves a
 * SealRecord; when there is no error, the ticket count is copied into the current session. A 302
 * with a location becomes a ContentUriException that requestInfo turns into onRedirect; other
 * failures are recorded as error codes and messages on the Ticket.
 */
package com.dordavia.play;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import app.config.ServerUrls;
import app.ticket.Ticket;
import app.util.AppLog;
import app.util.HttpUtils;
import app.util.JsonUtils;
import httpsession.HttpConnector;
import httpsession.HttpResponse;
import httpsession.SessionHttpClient;
import httpsession.SessionInfo;
import httpsession.SessionManager;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurigaInfoTask extends AsyncTask {
    public static interface PurigaInfoListener {
        public void onInfoLoaded(Ticket info);
        public void onRedirect(Uri uri);
    }

    private static final int MODE_USE_TICKET = 1;
    private PurigaInfoListener listener;
    private Context context;
    /**
     * Result built by requestInfo on the worker thread and read by deliverInfo afterwards; not
     * assigned when a redirect occurs.
     */
    private Ticket info;
    /**
     * Set only when the server asks for a redirect.
     */
    private Uri redirectUri;
    /**
     * Only MODE_USE_TICKET selects the ticket-using URL; every other value selects the list URL.
     */
    private int type;


    public PurigaInfoTask(Context context, int type) {
        // Keeps only the application context, so the task holds no reference to the caller's
        // context.
        this.context = context.getApplicationContext();
        this.type = type;
    }

    /**
     * A null response, or any status other than 200 and 302, gives RESPONSE_INVALID_CONTENT. A 200
     * with a content type code other than 2 or 0 also gives RESPONSE_INVALID_CONTENT.
     */
    private int validateResponse(HttpResponse response) {
        int result = RESPONSE_INVALID_CONTENT;
        if(null != response) {
            int type = HttpUtils.getContentTypeCode(response);
            switch(response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                if(2 == type) {
                    result = RESPONSE_SUCCESS;
                } else if(0 == type){
                    result = RESPONSE_ALERT;
                }
                break;
            case HttpURLConnection.HTTP_MOVED_TEMP:
                result = RESPONSE_REDIRECT;
                break;
            }
        }
        return result;
    }

    /**
     * The first 19 characters follow yyyy-MM-dd HH:mm:ss. A longer string is read as a separator
     * at index 19 followed by a time zone ID from index 20, and an unknown ID falls back to GMT.
     * parse stops after the seconds, so the suffix does not make it fail. A missing key or a
     * failed parse returns null.
     */
    private Date parseClosedDate(JSONObject obj) {
        Date closed = null;
        try {
            String dateString = obj.getString("closed");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if(19 < dateString.length()) {
                String tz = dateString.substring(20);
                formatter.setTimeZone(TimeZone.getTimeZone(tz));
            }
            closed = formatter.parse(dateString);
        } catch(ParseException e) {
            AppLog.error("PurigaInfoTask", "Failed to parse date closed" + e.getMessage());
        } catch(JSONException e) {}
        return closed;
    }

    /**
     * Always returns a list: empty when the tags key is missing, and holding the tags read so far
     * if an element fails.
     */
    private ArrayList parseTags(JSONObject obj) {
        ArrayList items = new ArrayList();
        try {
            JSONArray array = obj.getJSONArray("tags");
            int count = array.length();
            for(int i = 0; i < count; i++) {
                String tag = array.getString(i);
                items.add(tag);
            }
        } catch(JSONException e){
        }
        return items;
    }

    /**
     * Returns an empty list when the images key is missing.
     */
    private ArrayList parseImages(JSONObject obj) {
        ArrayList items = new ArrayList();
        try {
            JSONArray arr = obj.getJSONArray("images");
            int count = arr.length();
            for(int i = 0; i < count; i++) {
                String name = (String)arr.get(i);
                items.add(name);
            }
        } catch(JSONException e){
        }
        return items;
    }

    /**
     * Follows the same date and time zone rules as parseClosedDate, applied to the played key.
     */
    private Date parsePlayedDate(JSONObject obj) {
        Date played = null;
        try {
            String dateString = obj.getString("played");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if(19 < dateString.length()) {
                String tz = dateString.substring(20);
                formatter.setTimeZone(TimeZone.getTimeZone(tz));
            }
            played = formatter.parse(dateString);
        } catch(ParseException e) {
            AppLog.error("PurigaInfoTask", "Failed to parse date played" + e.getMessage());
        } catch(JSONException e) {}
        return played;
    }

    private Ticket fetchPlayInfo(HttpConnector connector, String url, String qr) throws ContentUriException {
        Ticket info = new Ticket(qr);
        HttpResponse response = connector.request(url);
        if(null != response) {
            // The body text is read before the status is judged, so an alert can use the server's
            // body as its message.
            String body = HttpUtils.readBodyText(response);
            int responseType = validateResponse(response);
            switch(responseType) {
            case RESPONSE_SUCCESS:
                // fillPlayInfo returns true even when the server reports an error, so the session
                // ticket count is updated only when hasError reports none.
                if(fillPlayInfo(body, info)) {
                    if(!info.hasError()) {
                        SessionInfo session = SessionManager.getInstance().getSession();
                        if(null != session) {
                            session.setTicket(info.getTicket());
                        }
                    }
                } else {
                    info.setError("INVALID CONTENT");
                    info.setErrorMsg(context.getString(R.string.dialog_msg_invalid));
                }
                break;
            case RESPONSE_REDIRECT:
                String location = HttpUtils.getRedirectLocation(response);
                if(null != location) {
                    // Thrown so that requestInfo drops the Ticket and reports a redirect instead.
                    throw new ContentUriException(Uri.parse(location));
                } else {
                    info.setError("INVALID CONTENT");
                    info.setErrorMsg(context.getString(R.string.dialog_msg_invalid));
                }
                break;
            case RESPONSE_ALERT:
                info.setError("ALERT");
                info.setErrorMsg(null == body ? context.getString(R.string.dialog_msg_invalid) : body);
                break;
            case RESPONSE_INVALID_CONTENT:
            default:
                info.setError("NETWORK");
                info.setErrorMsg(context.getString(R.string.dialog_msg_network));
                break;
            }
        } else {
            info.setError("NETWORK");
            info.setErrorMsg(context.getString(R.string.dialog_msg_network));
        }
        return info;
    }

    /**
     * Accepts an int array or a single int under selected, so [2,5] gives {2,5} and 3 gives {3}.
     * If neither form reads, it returns null.
     */
    private int[] parseSelected(JSONObject obj) {
        int[] selected;
        try {
            JSONArray arr = obj.getJSONArray("selected");
            int len = arr.length();
            selected = new int[len];
            for(int i = 0; i < len; i++) {
                selected[i] = arr.getInt(i);
            }
        } catch(JSONException ex) {
            try {
                int value = obj.getInt("selected");
                selected = new int[]{value};
            } catch(JSONException e) {
                selected = null;
            }
        }
        return selected;
    }

    /**
     * Returns true whenever the JSON parses, whether it carries data or a server error; an error
     * key skips every field and stores only the error and its message. Missing fields take the
     * defaults shown, so required_ticket defaults to 1. A JSONException partway through keeps the
     * fields already set and returns false.
     */
    private boolean fillPlayInfo(String json, Ticket info) {
        boolean done = false;
        if(null != json && null != info) {
            try {
                JSONObject obj = new JSONObject(json);
                String error = JsonUtils.optString(obj, "error", null);
                if(null == error) {
                    info.setSetId(JsonUtils.optString(obj, "set_id", null));
                    info.setImages(parseImages(obj));
                    info.setType(JsonUtils.optInt(obj, "received", 0));
                    info.setPlayed(parsePlayedDate(obj));
                    info.setClosed(parseClosedDate(obj));
                    info.setSelected(parseSelected(obj));
                    info.setPaid(JsonUtils.optInt(obj, "paid", 0));
                    info.setGame(JsonUtils.optString(obj, "game", null));
                    info.setSerialNo(JsonUtils.optString(obj, "serial_no", null));
                    info.setItems(parseTags(obj));
                    info.setTicket(JsonUtils.optInt(obj, "ticket", 0));
                    info.setQuantity(JsonUtils.optInt(obj, "required_ticket", 1));
                    JSONObject notification = JsonUtils.optJSONObject(obj, "notification");
                    if(null != notification) {
                        info.setNotificationUrl(JsonUtils.optString(notification, "url", null));
                        info.setNotificationBannerUrl(JsonUtils.optString(notification, "banner", null));
                    }
                    // Stores the seal's set id, closing time and paid flag locally once the fields
                    // are filled.
                    SealRecord.save(context, info.getSealId(), JsonUtils.optString(obj, "set_id", null), info.getClosed(), info.isPaid());
                } else {
                    info.setError(error);
                    info.setErrorMsg(JsonUtils.optString(obj, "message", null));
                }
                done = true;
            } catch(JSONException e) {
            }
        }
        return done;
    }

    /**
     * Runs on the worker thread. The connector is disconnected in finally, also on redirect, and
     * the returned code reaches deliverInfo through onPostExecute.
     */
    protected Integer requestInfo(String... params) {
        int status = RESULT_OK;
        String qr = params[0];
        HttpConnector connector = new SessionHttpClient(context);
        String url;
        if(MODE_USE_TICKET != type) {
            url = ServerUrls.listUrl;
            url = ServerUrls.appendQueryParameter(url, "id", qr);
        } else {
            url = ServerUrls.ticketUsingUrl;
            url = ServerUrls.appendQueryParameter(url, "id", qr);
        }
        try {
            info = fetchPlayInfo(connector, url, qr);
        } catch(ContentUriException e) {
            redirectUri = e.getUri();
            status = RESULT_REDIRECT;
        } finally {
            connector.disconnect();
        }
        return Integer.valueOf(status);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return requestInfo((String) params[0]);
    }

    protected void deliverInfo(Integer info) {
        if(null != listener) {
            // Every code other than RESULT_REDIRECT delivers the Ticket, which carries its own
            // error details.
            if(RESULT_REDIRECT != info) {
                listener.onInfoLoaded(this.info);
            } else {
                listener.onRedirect(redirectUri);
            }
        }
    }

    public void setListener(PurigaInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        // A cancelled task reports a null Ticket, so onInfoLoaded must accept null.
        if(null != listener) {
            listener.onInfoLoaded(null);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverInfo((Integer)result);
    }

    /**
     * URL information loading result code indicating that the process has been completed.
     */
    private static final int RESULT_OK = 0;

    /**
     * URL information loading result code indicating that the process has been aborted due to a redirect request from the server.
     */
    private static final int RESULT_REDIRECT = 2;

    /**
     * HTTP response code indicating success. Note that as an additional check, the response type is also examined.
     */
    private static final int RESPONSE_SUCCESS = 0;

    /**
     * HTTP response code indicating a redirection is requested by the server.
     */
    private static final int RESPONSE_REDIRECT = 2;

    /**
     * HTTP response code indicating an application-level problem ( a logical or internal error within the server) has been reported via alert,
     * with the error message specified as the response body.
     */
    private static final int RESPONSE_ALERT = 3;

    /**
     * HTTP response code indicating that the server didn't return a valid content (for example, due to a severe network problem, configuration error,
     * or internal server error).
     */
    private static final int RESPONSE_INVALID_CONTENT = 1;
}
