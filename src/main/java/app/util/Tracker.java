package app.util;

import com.google.android.gms.analytics.HitBuilders;

import com.dordavia.DordaviaApplication;

/**
 * Thin static wrappers that forward analytics calls to the application-wide analytics tracker.
 */
public abstract class Tracker
{
    public static void reportEvent( String inCategory, String inAction, String inLabel, long inValue )
    {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory( inCategory );
        builder.setAction( inAction );
        builder.setLabel( inLabel );
        builder.setValue( inValue );
        DordaviaApplication.getTracker().send( builder.build() );
    }


    public static void reportAction( String inScreenName )
    {
        com.google.android.gms.analytics.Tracker tracker = DordaviaApplication.getTracker();
        // The screen name is set on the shared tracker, so it stays set for events sent later.
        tracker.setScreenName( inScreenName );
        tracker.send( new HitBuilders.ScreenViewBuilder().build() );
    }


    public static void setProperty( String key, String value )
    {
        // Passes the key and value straight through to the application's analytics user
        // properties.
        DordaviaApplication.getAnalytics().setUserProperty( key, value );
    }
}
