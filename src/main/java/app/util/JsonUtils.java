/*
 * Reads typed values from a JSONObject and logs the JSONException when the key is missing or its
 * value has the wrong type, returning the caller's default instead, or null for objects. Only
 * JSONException is caught, so inJson must not be null.
 */
package app.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject の取得 API を例外なしで使えるようラップする
 */
public abstract class JsonUtils
{

    /**
     * JSONObject から bool を取得
     */
    static public boolean optBoolean( JSONObject inJson, String inKey, boolean inDefault )
    {
        boolean ret = inDefault;
        try {
            ret = inJson.getBoolean( inKey );
        }
        catch ( JSONException e ) {
            AppLog.e( "JsonUtils", e.getMessage() );
        }
        return ret;
    }


    /**
     * JSONObject から int を取得
     */
    static public int optInt( JSONObject inJson, String inKey, int inDefault )
    {
        int ret = inDefault;
        try {
            // getInt coerces numbers and numeric strings, so 3.7 becomes 3.
            ret = inJson.getInt( inKey );
        }
        catch ( JSONException e ) {
            AppLog.e( "JsonUtils", e.getMessage() );
        }
        return ret;
    }


    /**
     * JSONObject から JSONObject を取得
     */
    static public JSONObject optJSONObject( JSONObject inJson, String inKey )
    {
        JSONObject ret = null;

        try {
            // A missing key or a value that is not an object leaves the result null.
            ret = inJson.getJSONObject( inKey );
        }
        catch ( JSONException e ) {
            AppLog.e( "JsonUtils", e.getMessage() );
        }

        return ret;
    }


    /**
     * JSONObject から string を取得
     */
    static public String optString( JSONObject inJson, String inKey, String inDefault )
    {
        String ret = inDefault;

        try {
            ret = inJson.getString( inKey );
        }
        catch ( JSONException e ) {
            AppLog.e( "JsonUtils", e.getMessage() );
        }

        return ret;
    }
}
