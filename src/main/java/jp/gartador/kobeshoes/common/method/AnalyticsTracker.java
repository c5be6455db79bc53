/*
 * Logs events through the FirebaseAnalytics instance the caller passes in. One method builds a
 * screen-view event from a name and class, and the other forwards any named event unchanged.
 */
package jp.gartador.kobeshoes.common.method;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Reports the screens the user opens to the analytics service.
 */
public class AnalyticsTracker {

    /**
     * Both values go under Firebase's standard keys, so the service records this as its own
     * screen_view event.
     */
    public static void trackScreen(FirebaseAnalytics analytics, String screenName, String screenClass) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    public static void logEvent(FirebaseAnalytics analytics, String name, Bundle params) {
        analytics.logEvent(name, params);
    }
}
