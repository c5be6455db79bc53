package com.stamp12cm.echosdk;

import android.app.Activity;

/**
 * Stand-in for the 12CM Echoss stamp SDK's EchossManager (a vendor library that is not served):
 * initialization with the app's Echoss key answers OnInit at once when a key is given, and
 * OnInitError without one.
 */
public class EchossManager {
    public interface OnEchossManagerListener {
        void OnInit(String type, String message);

        void OnInitError(String errorType, String message);
    }

    public static void initEchossLibAutoRetry(Activity activity, String key, boolean debug, boolean test,
                                              OnEchossManagerListener listener, long retryMillis) {
        if (key == null || key.isEmpty()) {
            listener.OnInitError("KEY", "no Echoss key");
        } else {
            listener.OnInit("INIT", "ok");
        }
    }

    public static void stopEchossLibAutoRetry() {
    }
}
