/*
 * Reads and writes boolean and string values in the default SharedPreferences, cached in a static
 * field on first use. Reads fall back to false or null, and writes commit synchronously and return
 * whether the commit succeeded.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class PrefsHelper {
	private static SharedPreferences preferences;
	
	public static boolean getBoolean(Context context, String key) {
		SharedPreferences preferences = PrefsHelper.getPreferences(context);
		return preferences != null ? preferences.getBoolean(key, false) : false;
	}
	
	private static SharedPreferences getPreferences(Context context) {
		if (preferences == null) {
			// Only the first caller's context is used; later contexts are ignored once the field
			// is set.
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return preferences;
	}
	
	public static String getString(Context context, String key) {
		SharedPreferences preferences = PrefsHelper.getPreferences(context);
		return preferences != null ? preferences.getString(key, null) : null;
	}
	
	public static boolean putBoolean(Context context, String key, boolean value) {
		SharedPreferences preferences = PrefsHelper.getPreferences(context);
		boolean result = false;
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(key, value);
			result = editor.commit();
		}
		return result;
	}
	
	public static boolean putString(Context context, String key, String value) {
		SharedPreferences preferences = PrefsHelper.getPreferences(context);
		boolean result = false;
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			// Under Android's Editor rules a null value removes the key, so a later getString
			// returns null.
			editor.putString(key, value);
			result = editor.commit();
		}
		return result;
	}
}
