/*
 * Wraps a Context's permission and package queries: direct pass-throughs to Context and
 * PackageManager, plus two checks on the Binder caller. isCallerInstantApp reuses
 * InstantAppChecker for calls from this app's own UID, and isCallingPackage chooses AppOpsManager
 * or a package-list scan by SDK level.
 */
package permission;

import compat.SdkLevel;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

@SuppressWarnings({ "JavaDoc", "deprecation" })
public class PermissionHelper {
	protected final Context context;
	
	public PermissionHelper(final Context _context) {
		this.context = _context;
	}
	
	/**
	 * 実際のCallingパーミッションをチェックする。
	 */
	public int checkCallingPermission(final String _permission) {
		// Outside an incoming IPC call this reports this app's own permission rather than a remote
		// caller's.
		return this.context.checkCallingOrSelfPermission(_permission);
	}
	
	/**
	 * パッケージのパーミッションをチェックする。
	 */
	public int checkPackagePermission(final String _permission, final String _packageName) {
		return this.context.getPackageManager().checkPermission(_permission, _packageName);
	}
	
	/**
	 * {PackageManager#getApplicationInfo}のラッパー.
	 */
	@SuppressLint("InlinedApi")
    // フラグ値をそのまま扱う
	public ApplicationInfo getApplicationInfo2(final String _packageName, final int _flags) throws PackageManager.NameNotFoundException {
		return this.context.getPackageManager().getApplicationInfo(_packageName, _flags);
	}
	
	/**
	 * パッケージ名からラベルを取得する。
	 */
	public CharSequence getApplicationLabel2(final String _packageName) throws PackageManager.NameNotFoundException {
		// Looks up the info with flags 0 first; an unknown package throws NameNotFoundException
		// before any label is read.
		return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(_packageName, 0));
	}
	
	/**
	 * PackageInfoの取得.
	 */
	public PackageInfo getPackageInfo2(final String _packageName, final int _flags) throws PackageManager.NameNotFoundException {
		return this.context.getPackageManager().getPackageInfo(_packageName, _flags);
	}
	
	/**
	 * 呼び出し元アプリがInstantApp上実行しているアプリかどうかを判定します。
	 */
	public boolean isCallerInstantApp() {
		// A call from this app's own UID, including a call not made over IPC, uses the cached
		// own-app check.
		if (Binder.getCallingUid() == Process.myUid()) {
			return InstantAppChecker.isInstantApp2(this.context);
		} else if (SdkLevel.atLeastOreo()) {
			final String packageName = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
			// Below Oreo, or when the UID has no package name, the caller is reported as not
			// instant.
			if (packageName != null) {
				return this.context.getPackageManager().isInstantApp(packageName);
			}
		}
		return false;
	}

    /**
     * 渡したパッケージが指定したUIDの持ち主かどうかを判断します。
     */
	public final boolean isCallingPackage(final int _uid, final String _packageName) {
		if (SdkLevel.atLeastKitKat()) {
			try {
				final AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
				if (appOpsManager == null) {
					throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
				}
				// checkPackage throws SecurityException when the UID does not own the package,
				// which becomes false; the NullPointerException above is not caught here and
				// reaches the caller.
				appOpsManager.checkPackage(_uid, _packageName);
				return true;
			} catch (final SecurityException e) {
				return false;
			}
		} else {
			// Older platforms scan every package sharing the UID; a null name or a null list gives
			// false.
			final String[] packageNames = this.context.getPackageManager().getPackagesForUid(_uid);
			if (_packageName != null && packageNames != null) {
				for (int i = 0; i < packageNames.length; i++) {
					if (_packageName.equals(packageNames[i])) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
