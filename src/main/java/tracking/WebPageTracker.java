package tracking;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/** Follows which web page is on screen and for how long; a page left is logged with its time. */
public class WebPageTracker {
    private static WebPageTracker instance;
    private String currentUrl;
    private long shownAt;

    public static synchronized WebPageTracker getInstance(Context context) {
        if (instance == null) instance = new WebPageTracker();
        return instance;
    }

    /** The page now shown is url (null when the screen is paused or closed). */
    public synchronized void onPageChanged(String url, boolean paused, boolean closed) {
        // The same page reported again while shown is ignored, so its timer keeps running from
        // when it was first shown.
        if (url != null && url.equals(currentUrl) && !paused && !closed) return;
        if (currentUrl != null) {
            // elapsedRealtime is not moved by clock changes. Shown at 10000 and left at 13500 logs
            // 3500 ms.
            Log.d("WebPageTracker", currentUrl + " shown " + (SystemClock.elapsedRealtime() - shownAt) + " ms");
        }
        // A pause or close clears the page, so the time away is never counted toward the next
        // page.
        currentUrl = paused || closed ? null : url;
        shownAt = SystemClock.elapsedRealtime();
    }

    public synchronized void reset() {
        // This drops the page without logging its time.
        currentUrl = null;
    }
}
