/*
 * Builds the app's server endpoint URLs as static strings from a base chosen in refreshUrls. A
 * saved "server_url" preference wins when it is non-empty; otherwise debugMode picks a production
 * or development host. Both flag setters store the flag and then rerun refreshUrls, so the public
 * fields follow the latest flags. In debug mode, buildUrl adds a country code and a timestamp
 * query to each URL.
 */
package app.config;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.util.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class ServerUrls {

    /**
     * The public URL fields are null until refreshUrls first runs; after that, each refresh
     * reassigns all of them together.
     */
    public static String loginUrl;
    public static String newsUrl;
    public static String imageUrl;
    public static String thumbUrl;
    public static String movieDownloadUrl;
    public static String listUrl;
    public static String ticketUsingUrl;
    public static String ticketPurchaseUrl;
    public static String ticketSelectUrl;
    public static String processesUrl;
    public static String manualUrl;
    public static String termsUrl;
    public static String privacyPolicyUrl;
    public static String denyUrl;
    public static String versionUrl;
    public static String socialsUrl;
    public static String locationUrl;

    private static boolean debugMode;
    private static boolean locationDebug;
    private static String serverUrl;

    public static String appendQueryParameter(String url, String key, String value) {
        Uri.Builder b = Uri.parse(url).buildUpon();
        b.appendQueryParameter(key, value);
        return b.build().toString();
    }

    public static boolean isLocationDebug() {
        return locationDebug;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * The two fixed hosts match anywhere in url, but a saved serverUrl must be a prefix. An empty
     * or unset serverUrl is not checked. A null url throws NullPointerException.
     */
    public static boolean isOwnServerUrl(String url) {
        return url.contains("https://photo-service.example/") || url.contains("https://dev.photo-service.example/")
                || (!TextUtils.isEmpty(serverUrl) && url.startsWith(serverUrl));
    }

    /**
     * Outside debug mode, the URL comes back as Uri parsed it. In debug mode with country "JP",
     * base + "1.3/list" becomes ".../1.3/list?ccd=JP&DEBUG_TIME=" followed by 14 digits.
     */
    private static String buildUrl(Context context, String url) {
        Uri.Builder b = Uri.parse(url).buildUpon();
        if (debugMode) {
            String countryCode = DeviceUtils.getCountryCode(context);
            // ccd is left out when DeviceUtils returns no country code.
            if (!TextUtils.isEmpty(countryCode)) {
                b.appendQueryParameter("ccd", countryCode);  // デバッグ用の Country Code付与
            }
            // The time is taken again on each call, so URLs built in one refresh can differ by a
            // second, and every refresh changes them.
            b.appendQueryParameter("DEBUG_TIME", new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()));
        }

        return b.build().toString();
    }

    /**
     * Rebuilds every URL, not just locationUrl, because buildUrl reads current state for all of
     * them.
     */
    public static void setLocationDebug(Context context, boolean isLocationDebug) {
        locationDebug = isLocationDebug;
        refreshUrls(context);
    }

    /**
     * Switching modes moves the default host between production and development and turns the
     * debug query parameters on or off.
     */
    public static void setDebugMode(Context context, boolean isDebugMode) {
        debugMode = isDebugMode;
        refreshUrls(context);
    }

    public static void refreshUrls(Context context) {
        // The preference is read on every refresh, so a changed saved server takes effect only at
        // the next refresh.
        serverUrl = PrefsHelper.getString(context, "server_url");
        // A saved server outranks debugMode. For example, with no saved server and debugMode true,
        // the base is the development host.
        String baseUrl = !TextUtils.isEmpty(serverUrl) ? serverUrl : !debugMode ? "https://photo-service.example/" : "https://dev.photo-service.example/";

        loginUrl = buildUrl(context, baseUrl + "1.3/app/login");
        newsUrl = buildUrl(context, baseUrl + "news/info/");
        imageUrl = buildUrl(context, baseUrl + "1.3/image");
        thumbUrl = buildUrl(context, baseUrl + "1.3/thumb");
        movieDownloadUrl = buildUrl(context, baseUrl + "1.3/movie/download");
        listUrl = buildUrl(context, baseUrl + "1.3/list");

        ticketUsingUrl = buildUrl(context, baseUrl + "1.3/ticket/using");
        ticketPurchaseUrl = buildUrl(context, baseUrl + "1.3/ticket/purchase");
        ticketSelectUrl = buildUrl(context, baseUrl + "ticket/select");

        processesUrl = buildUrl(context, baseUrl + "pages/processes");
        manualUrl = buildUrl(context, baseUrl + "pages/manual");
        termsUrl = buildUrl(context, baseUrl + "pages/terms");
        privacyPolicyUrl = buildUrl(context, baseUrl + "pages/privacy_policy");
        denyUrl = buildUrl(context, baseUrl + "1.3/deny");
        // The version endpoint has its own production and development hosts, but a saved server
        // still replaces both.
        versionUrl = buildUrl(context, (!TextUtils.isEmpty(serverUrl) ? serverUrl : !debugMode ? "https://app.version-service.example/" : "https://dev-app.version-service.example/") + "version/");

        socialsUrl = buildUrl(context, baseUrl + "socials/");
        // "?DEBUG" is added only when both flags are set; debugMode alone leaves it off. In that
        // case buildUrl also runs in debug mode, so its parameters follow with "&":
        // ".../location/index/?DEBUG&ccd=...&DEBUG_TIME=...".
        locationUrl = buildUrl(context, isLocationDebug() && isDebugMode() ? baseUrl + "location/index/?DEBUG" : baseUrl + "location/index/");
    }
}
