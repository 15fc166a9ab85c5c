/*
 * Collects device and app facts: storage permission state, app version, locale codes and a
 * user-agent string built from them, plus a sixteen-digit text check. The locale helpers all read
 * through getLocale. buildUserAgent combines getAppVersion, getLanguageCode and getCountryCode
 * with build fields. isJapanese and isRestricted also rest on getLocale, so a null locale counts
 * as not Japanese and therefore as restricted.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 色々なデバイス情報を取得
 */
public abstract class DeviceUtils
{
    /**
     * Storage アクセス権限を保持しているか確認する
     */
    static public boolean ensureStoragePermission( Activity inActivity, boolean inRequestNow )
    {
        // Returns false whenever the permission is missing, even when a request is issued; the
        // user's answer comes later through the activity's permission result callback, so callers
        // must check again then.
        boolean ret = true;

        if ( Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT ) {
            // 両方とも拒否されている場合のみ未許可とみなす
            int permissionCheck
                    = inActivity.checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE )
                    & inActivity.checkSelfPermission( Manifest.permission.READ_MEDIA_IMAGES );
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so -1 & 0 = 0 passes as granted
            // while -1 & -1 = -1 does not.
            if ( PackageManager.PERMISSION_GRANTED != permissionCheck ) {
                if ( true == inRequestNow ) {
                    // Request code 0 identifies this request in the activity's permission result
                    // callback.
                    int requestCode = 0;
                    inActivity.requestPermissions( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_MEDIA_IMAGES }, requestCode );
                }
                ret = false;
            }
        }
        else {
            // Below API 33 only the write permission is checked and requested.
            int permissionCheck
                    = inActivity.checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE );
            if ( PackageManager.PERMISSION_GRANTED != permissionCheck ) {
                if ( true == inRequestNow ) {
                    int requestCode = 0;
                    inActivity.requestPermissions( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
                }
                ret = false;
            }
        }

        return ret;
    }


    /**
     * app version を返す、取得できない場合は空文字列
     * @param inContext アプリ内の任意のコンテキスト
     * @return versionName
     */
    public static String getAppVersion( Context inContext )
    {
        // The empty string is kept when the package is not found, when the PackageManager or
        // package name is null, or when versionName is null.
        String ret = "";

        try
        {
            PackageManager pm = inContext.getPackageManager();
            String packageName = inContext.getPackageName();

            if ( null != pm && null != packageName ) {
                PackageInfo packageInfo = pm.getPackageInfo( packageName, 0 );
                ret = packageInfo.versionName;
                if ( null == ret ) {
                    ret = "";
                }
            }
        }
        catch ( PackageManager.NameNotFoundException e )
        {
        }

        return ret;
    }


    public static String getCountryCode( Context inContext )
    {
        // Empty when no locale is available; Locale.getCountry also returns an empty string for a
        // locale without a region.
        String ret = "";
        Locale current = getLocale( inContext );
        if ( null != current ) {
            ret = current.getCountry();
        }
        return ret;
    }


    public static String getLanguageCode( Context inContext )
    {
        String ret = "";
        Locale current = getLocale( inContext );
        if ( null != current ) {
            ret = current.getLanguage();
        }
        return ret;
    }


    public static Locale getLocale( Context inContext )
    {
        Locale ret = null;
        Resources res = inContext.getResources();
        if ( null != res ) {
            Configuration config = res.getConfiguration();
            if ( null != config ) {
                // Reads the single locale field of the current resource configuration.
                ret = config.locale;
            }
        }
        return ret;
    }


    public static String buildUserAgent( Context inContext )
    {
        String appVersion = getAppVersion(inContext);
        // Only version, language and country are replaced with "unknown"; Build.MODEL and the
        // release string are used as they are.
        if ( 0 == appVersion.length() ) {
            appVersion = "unknown";
        }

        String model = Build.MODEL;
        String androidVersion = "Android " + Build.VERSION.RELEASE;

        String languageCode = getLanguageCode(inContext);
        if ( 0 == languageCode.length() ) {
            languageCode = "unknown";
        }
        String countryCode = getCountryCode(inContext);
        if ( 0 == countryCode.length() ) {
            countryCode = "unknown";
        }

        // The result looks like "DordaVia/1.2(Pixel;Android 14;en-US)", with "unknown" filling any
        // empty version, language or country.
        return "DordaVia" + "/" + appVersion + "(" + model + ";" + androidVersion + ";" + languageCode + "-" + countryCode + ")";
    }


    public static boolean isSixteenDigits( String inText )
    {
        boolean ret = false;
        if ( false == TextUtils.isEmpty( inText ) ) {
            // The anchored pattern needs exactly sixteen ASCII digits, so fifteen digits or digits
            // with spaces give false. Null or empty text returns false without compiling the
            // pattern.
            Pattern p = Pattern.compile( "^[0-9]{16}$" );
            Matcher m = p.matcher( inText );
            ret = m.matches();
        }
        return ret;
    }


    /**
     * 日本語環境かを調べる
     */
    static public boolean isJapanese( Context inContext )
    {
        boolean ret = false;

        Locale loc = DeviceUtils.getLocale( inContext );
        if ( null != loc ) {
            // Only the language part is compared, so ja with any region, or with none, counts as
            // Japanese.
            if ( true == loc.getLanguage().equals( Locale.JAPANESE.getLanguage() ) ) {
                ret = true;
            }
        }
        return ret;
    }


    /**
     * 制限対象の端末（日本語環境以外）かを調べる
     */
    static public boolean isRestricted( Context inContext )
    {
        // A null locale makes isJapanese false, so this returns true.
        return !isJapanese( inContext );
    }
}
