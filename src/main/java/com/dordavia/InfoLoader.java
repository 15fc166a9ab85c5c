/*
 * Fetches the news data from ServerUrls.newsUrl on a background thread, turns its JSON into an
 * AdInfo and hands that object to a listener on the UI thread. doInBackground runs the request,
 * and applyJson fills the object through three field parsers. onPostExecute then passes the result
 * to deliver. setListener has to be called before the task finishes, or the result is dropped.
 */
package com.dordavia;

import app.config.AdInfo;
import app.config.ServerUrls;
import app.util.HttpUtils;
import httpsession.HttpResponse;
import httpsession.SessionHttpClient;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせとして表示する情報を読み取るタスク
 */
public class InfoLoader extends AsyncTask<Integer, Integer, AdInfo> {

    /**
     * Created in the constructor and disconnected at the end of doInBackground; an AsyncTask runs
     * only once, so each instance makes one request.
     */
    private SessionHttpClient client;

    /**
     * 読み込み状態のリスナー
     */
    public interface InfoListener {

        /**
         * 読み込み状態の通知
         *
         * @param info 個々の情報
         */
        void onLoaded(AdInfo info);
    }

    private InfoListener listener;

    /**
     * コンストラクタ
     *
     */
    public InfoLoader(Context context) {
        super();
        client = new SessionHttpClient(context);
    }

    /**
     * お知らせのバナー情報を解析する。
     *
     * @param json JSONデータ
     * @return バナーの画像URL
     */
    private String parseBanner(JSONObject json) {
        try {
            // A missing "banner" key lands in the catch, and the method returns null.
            return json.getString("banner");
        } catch (JSONException e) {
            //
        }
        return null;
    }

    /**
     * お知らせのURL情報を解析する。
     *
     * @param json JSONデータ
     * @return 情報のURL
     */
    private ArrayList<String> parseUrls(JSONObject json) {
        // Returns an empty list, not null, when the "url" key is missing or is not an array.
        ArrayList<String> urls = new ArrayList<String>();
        try {

            JSONArray ja = json.getJSONArray("url");
            int size = ja.length();

            //パスIDの解析
            for (int n = 0; n < size; n++) {
                urls.add((String) ja.get(n));
            }

        } catch (JSONException e) {
            //
        }
        return urls;
    }

    /**
     * お知らせの外部情報URLを解析する。
     *
     * @param json JSONデータ
     * @return 情報のURL
     */
    private String parseInfoUrl(JSONObject json) {
        try {
            return json.getString("info_url");
        } catch (JSONException e) {
            //
        }
        return null;
    }

    /**
     * JSONデータを保持する情報の内容に適用する
     *
     * @param data JSONデータの文字列
     * @param info 情報
     * @return {@code true}適用に成功。{@code false}適用に失敗。
     */
    private boolean applyJson(String data, AdInfo info) {
        // Each field is parsed on its own, so a missing key leaves only that field null or empty.
        // False comes back for null input, or for text that is not a JSON object, and then info is
        // not changed.
        if ((null == data) || (null == info)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(data);

            String infoUrl = parseInfoUrl(json);
            ArrayList<String> urls = parseUrls(json);
            String banner = parseBanner(json);

            info.setInfo(infoUrl);
            info.setImages(urls);
            info.setBanner(banner);

        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    @Override
    protected AdInfo doInBackground(Integer... params) {
        AdInfo info = null;

        //情報の読み込み
        HttpResponse response = client.request(ServerUrls.newsUrl);
        // A null response gives a null result. Any other response gives an AdInfo, which stays
        // unfilled unless the status is 200 and the content-type code is 2.
        if (null != response) {
            info = new AdInfo();
            if (200 == response.getStatusCode()) {
                if (2 == HttpUtils.getContentTypeCode(response)) {
                    String data = HttpUtils.readBodyText(response);
                    // applyJson's result is ignored here, so a body that fails to parse still
                    // returns the default AdInfo.
                    applyJson(data, info);
                }
            }
        }

        //接続資源の解放
        client.disconnect();

        return info;
    }

    @Override
    protected void onPostExecute(AdInfo info) {
        // Runs on the UI thread after doInBackground, so onLoaded may touch views; info is null
        // when no response came back.
        deliver(info);
    }

    /**
     * 読み込み状態をリスナーに伝える。
     */
    protected void deliver(AdInfo info) {
        // With no listener set, the result is discarded.
        if (null != listener) {
            listener.onLoaded(info);
        }
    }

    /**
     * リスナーを設定する。
     *
     * @param l 読み込み状態のリスナー
     */
    public void setListener(InfoListener l) {
        listener = l;
    }

}
