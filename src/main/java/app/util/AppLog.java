/*
 * Thin wrappers over android.util.Log at the info, debug, error and warning levels, plus a debug
 * flag that init reads once. The wrappers log whatever the flag says, and isDebug reports false
 * until init has run.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Log output over android.util.Log. init reads whether the app is debuggable.
 */
public abstract class AppLog
{
    private static boolean debug;

    public static void init( Context inContext )
    {
        // FLAG_DEBUGGABLE is one bit of the application flags, so the masked value is non-zero
        // only for a debuggable build.
        debug = ( 0 != ( inContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    }

    public static boolean isDebug()
    {
        return debug;
    }

    public static void log( String inTag, String inMessage )
    {
        Log.i( inTag, inMessage );
    }

    public static void debug( String inTag, String inMessage )
    {
        Log.d( inTag, inMessage );
    }

    /**
     * Same output as debug. Likewise error, e and logError all go to Log.e.
     */
    public static void d( String inTag, String inMessage )
    {
        Log.d( inTag, inMessage );
    }

    public static void error( String inTag, String inMessage )
    {
        Log.e( inTag, inMessage );
    }

    public static void e( String inTag, String inMessage )
    {
        Log.e( inTag, inMessage );
    }

    public static void logError( String inTag, String inMessage )
    {
        Log.e( inTag, inMessage );
    }

    public static void logWarning( String inTag, String inMessage )
    {
        Log.w( inTag, inMessage );
    }
}
