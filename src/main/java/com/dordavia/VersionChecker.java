/*
 * Fetches the app's version list from a server URL on a background thread and hands the parsed
 * VersionInfo to a callback on the main thread. The response must be OK, carry content type code 2
 * and parse as JSON with a versions array and a url. Any failure reaches the callback as null, not
 * as an exception.
 */
package com.dordavia;

import app.config.ServerUrls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import httpsession.HttpConnector;
import httpsession.HttpResponse;

import app.util.HttpUtils;
import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/************************************************************************
 * バージョンチェッカー
 ***********************************************************************/
public class VersionChecker  {

    /**
     * レスポンスデータのパースを行い、バージョン情報への変換を行う。
     *
     * @param res レスポンスデータ
     * @return バージョン情報
     */
    private VersionInfo parseVersionInfo(HttpResponse res) {
        // A null or non-OK response gives null, and so does a JSON error, so callers only test for
        // null.
        if ((null == res) || ! HttpUtils.isOk(res)) {
            return null;
        }

        // Only content type code 2 is parsed; any other code gives null.
        if (2 != HttpUtils.getContentTypeCode(res)) {
            return null;
        }

        String jsonStr = HttpUtils.readBodyText(res);
        try {
            JSONObject json = new JSONObject(jsonStr);
            // getJSONArray and getString throw JSONException for missing keys, which the catch
            // turns into null.
            JSONArray versions = json.getJSONArray("versions");

            List entries = new ArrayList();
            int size = versions.length();
            for (int i = 0; i < size; ++i) {
                JSONObject entry = versions.getJSONObject(i);
                String version = entry.getString("version");
                String explain = entry.getString("explain");
                // A missing "update" field counts as false, unlike "version" and "explain", which
                // must be present.
                boolean update = JsonUtils.optBoolean(entry, "update", false);
                // Entries with an empty version or explain are skipped rather than failing the
                // whole response.
                if (TextUtils.isEmpty(version) || TextUtils.isEmpty(explain)) {
                    continue;
                }

                entries.add(new VersionInfo.VersionEntry(version, explain, update));
            }
            String url = json.getString("url");
            // Null is returned when no entry survives or the url is empty: a response with two
            // versions that both lack text gives null.
            if (entries.isEmpty() || TextUtils.isEmpty(url)) {
                return null;
            }

            return new VersionInfo(entries, url);
        } catch (JSONException e) {
            // Malformed JSON is reported the same way as a failed request.
            return null;
        }
    }

    /**
     * 非同期でバージョン情報を取得する。
     *
     * @param context  　Context
     * @param callback コールバック
     */
    public void fetchVersionInfo(final Context context, final VersionCallback callback) {
        // The request runs on a new thread, so this method returns at once and the result comes
        // later.
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpConnector connector = new HttpConnector(context);
                HttpResponse res = connector.request(ServerUrls.versionUrl);
                // Parsing happens before disconnect so the body is read while the connection is
                // still open.
                VersionInfo info = parseVersionInfo(res);
                connector.disconnect();
                // The result is posted to the main looper so the callback can touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        // A null callback is allowed; the result is then discarded.
                        if (null != callback) {
                            callback.onResult(info);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * バージョン取得コールバック
     */
    public interface VersionCallback {

        /**
         * 取得処理終了時のコールバック
         *
         * @param info バージョン情報
         */
        void onResult(VersionInfo info);
    }
}
