/*
 * Keeps one process-wide on/off flag, stores it first and then refreshes ServerUrls with the given
 * context each time it is set.
 */
package app.config;

import android.content.Context;

public abstract class FeatureGate {
	private static boolean enabled = false;
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static void setEnabled(Context context, boolean enabled) {
		FeatureGate.enabled = enabled;
		ServerUrls.refreshUrls(context);
	}
}
