package app.util;

import analytics.AppEvent;
import analytics.EventBuilder;
import analytics.EventManager;

import com.dordavia.DordaviaApplication;

/**
 * Thin static wrappers that forward analytics calls to the application-wide event manager.
 */
public abstract class Tracker
{
    public static void reportEvent( String inCategory, String inAction, String inLabel, long inValue )
    {
        EventBuilder builder = new EventBuilder();
        builder.setCategory( inCategory );
        builder.setAction( inAction );
        builder.setLabel( inLabel );
        builder.setValue( inValue );
        DordaviaApplication.getTracker().track( builder.build() );
    }


    public static void reportAction( String inScreenName )
    {
        EventManager tracker = DordaviaApplication.getTracker();
        // The screen name is set on the shared manager, so it stays set for events tracked later.
        tracker.setScreenName( inScreenName );
        tracker.track( new AppEvent().build() );
    }


    public static void setProperty( String key, String value )
    {
        // Passes the key and value straight through to the application's analytics user
        // properties.
        DordaviaApplication.getAnalytics().setUserProperty( key, value );
    }
}
