package jp.gartador.kobeshoes.common.method;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of a news item's images: besides paging, its taps go to the screen's gesture listener
 * (a single tap opens the zoomed view, a double tap puts the pager back).
 */
public class ImagePager extends ViewPager {
    private GestureDetector gestureDetector;

    public ImagePager(Context context) {
        super(context);
    }

    /**
     * Until this is called, touches go straight to the pager and no tap reaches the listener.
     */
    public void setupGesture(Activity activity, GestureDetector.SimpleOnGestureListener listener) {
        gestureDetector = new GestureDetector(activity, listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees every event first and its result is ignored, so taps never stop the
        // pager from paging.
        if (gestureDetector != null) gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
