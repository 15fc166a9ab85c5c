/*
 * Keeps seal records as a JSON array string in the app's preferences and reads them back. save
 * loads the whole array, updates the entry with the given id or appends a new one, writes the
 * array back and has PlayHistoryNotification reschedule its alarms. getAll parses every entry into
 * a SealRecord. Missing or unparsable stored text reads as an empty list.
 */
package com.dordavia.play;

import android.content.Context;

import app.config.PrefsHelper;
import httpsession.ContextHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A looked-up seal with its expiry, kept as a JSON array in the app's preferences under
 * "seal_records". A seal is active while it is unpaid and not yet closed.
 */
public class SealRecord
{
    private static final String KEY = "seal_records";

    private String id;
    private String groupKey;
    private Date expireDate;
    private boolean paid;

    private SealRecord(JSONObject obj)
    {
        id = obj.optString("id");
        // The null default means a record stored without a group gives null rather than an empty
        // string.
        groupKey = obj.optString("group", null);
        // Stored as epoch milliseconds. A record without "expire" has no expiry and so can never
        // be active.
        expireDate = obj.has("expire") ? new Date(obj.optLong("expire")) : null;
        paid = obj.optBoolean("paid");
    }

    public String getId()
    {
        return id;
    }

    public String getGroupKey()
    {
        return groupKey;
    }

    public Date getExpireDate()
    {
        return expireDate;
    }

    public boolean isActive()
    {
        // Example: an unpaid seal expiring an hour from now is active. A paid one, or one whose
        // expiry is null or already past, is not.
        return !paid && null != expireDate && expireDate.after(new Date());
    }

    private static JSONArray load(Context context)
    {
        String json = PrefsHelper.getString(context, KEY);
        try
        {
            return (null != json) ? new JSONArray(json) : new JSONArray();
        }
        catch (JSONException e)
        {
            return new JSONArray();
        }
    }

    /**
     * Every stored seal, in the order they were first stored.
     */
    public static List<SealRecord> getAll()
    {
        JSONArray array = load(ContextHolder.getInstance().getAppContext());
        List<SealRecord> list = new ArrayList<SealRecord>();
        for (int i = 0; i < array.length(); i++)
        {
            list.add(new SealRecord(array.optJSONObject(i)));
        }
        return list;
    }

    /**
     * Stores the seal (replacing the record with the same id) and rebuilds the expiry alarms.
     */
    public static void save(Context context, String id, String groupKey, Date expireDate, boolean paid)
    {
        JSONArray array = load(context);
        try
        {
            JSONObject obj = null;
            // Stops at the first entry whose id matches, so only that entry is updated.
            for (int i = 0; i < array.length() && null == obj; i++)
            {
                // id must not be null, since it is the receiver of the comparison with each stored
                // id.
                if (id.equals(array.getJSONObject(i).optString("id")))
                {
                    obj = array.getJSONObject(i);
                }
            }
            if (null == obj)
            {
                obj = new JSONObject();
                array.put(obj);
            }
            obj.put("id", id);
            obj.put("group", groupKey);
            // org.json's put with a null value removes the key, here and for "group" above.
            // Clearing the expiry therefore drops the key, and the constructor reads it back as
            // null.
            obj.put("expire", (null != expireDate) ? Long.valueOf(expireDate.getTime()) : null);
            obj.put("paid", paid);
        }
        catch (JSONException e)
        {
            // A JSON failure returns before anything is written, so neither the preferences nor
            // the alarms change.
            return;
        }
        PrefsHelper.putString(context, KEY, array.toString());
        PlayHistoryNotification.rescheduleAllAlarms(context);
    }
}
