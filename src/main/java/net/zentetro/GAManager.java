/*
 * Holds one shared Google Analytics tracker that initialize creates once, with a local dispatch
 * period of 1800 seconds (30 minutes). Each report method sets a screen name with its own suffix
 * and sends a screen-view hit. initialize must run before any report call, since the report
 * methods use the tracker without a null check.
 */
package net.zentetro;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GAManager {
    private static Tracker mTracker;

    public static void initialize(Context ctxt) {
        if( mTracker == null ) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(ctxt);
            analytics.setLocalDispatchPeriod(1800);

            mTracker = analytics.newTracker("");
        }
    }

    public static void reportScreenView(String screenName) {
        mTracker.setScreenName(screenName + " Screen View AFV");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void reportBtnTap(String btnName) {
        mTracker.setScreenName(btnName + " Btn Tap AFV");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sends the name exactly as given, with no suffix, also as a screen-view hit.
     */
    public static void reportEvent(String evntName) {
        mTracker.setScreenName(evntName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
