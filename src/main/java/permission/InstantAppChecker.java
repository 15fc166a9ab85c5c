/*
 * Decides whether the app runs as an Instant App and caches the answer per application context in
 * static fields, guarded by the class-level synchronized lock.
 */
package permission;

import compat.SdkLevel;

import android.content.Context;

/**
 * Instant Appかどうかを判定します。
 */
public abstract class InstantAppChecker {
	private static Boolean cachedInstantApp;
	private static Context cachedContext;
	
	/**
	 * 現在の実行環境でInstantAppsかどうかを判定します。
	 */
	public static synchronized boolean isInstantApp2(final Context _context) {
		final Context applicationContext = _context.getApplicationContext();
		// A different application context discards the cache and recomputes.
		if (cachedContext != null && cachedInstantApp != null && cachedContext == applicationContext) {
			return cachedInstantApp.booleanValue();
		}
		cachedInstantApp = null;
		if (SdkLevel.atLeastOreo()) {
			cachedInstantApp = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
		} else {
			try {
				// Before Oreo, the answer is whether this runtime class can be loaded through the
				// given context's class loader.
				_context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
				cachedInstantApp = Boolean.TRUE;
			} catch (final ClassNotFoundException e) {
				cachedInstantApp = Boolean.FALSE;
			}
		}
		cachedContext = applicationContext;
		return cachedInstantApp.booleanValue();
	}
}
