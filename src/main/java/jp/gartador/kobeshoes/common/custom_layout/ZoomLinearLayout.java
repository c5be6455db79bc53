package jp.gartador.kobeshoes.common.custom_layout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Pinch-zooms and drags its first child only. Scale stays between 1 and 4, and translation is
 * clamped so the scaled child never leaves a gap at the layout's edges.
 */
public class ZoomLinearLayout extends LinearLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private enum TouchMode {
        NONE, DRAG, ZOOM;
    }

    private TouchMode mode = TouchMode.NONE;
    private float scale = 1.0f;
    private float lastScaleFactor = 0f;

    // Where the finger first  touches the screen
    private float dragStartX = 0f;
    private float dragStartY = 0f;

    // How much to translate the canvas
    private float translateX = 0f;
    private float translateY = 0f;
    private float savedTranslateX = 0f;
    private float savedTranslateY = 0f;

    private GestureDetector gestureDetector = null;

    public ZoomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures(context);
    }

    /**
     * Assumes at least one child; with none, getChildAt(0) returns null and these calls throw.
     */
    private void applyTransform() {
        getContentView().setScaleX(scale);
        getContentView().setScaleY(scale);
        getContentView().setTranslationX(translateX);
        getContentView().setTranslationY(translateY);
    }

    private View getContentView() {
        return getChildAt(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector only observes here and its result is ignored, so every event still reaches
        // the children through the normal dispatch.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        // A factor whose sign differs from the last accepted one is dropped once and the memory
        // cleared, so the next factor is accepted whatever its sign. A zero lastScaleFactor means
        // there is no previous factor.
        if (!(lastScaleFactor == 0 || (Math.signum(factor) == Math.signum(lastScaleFactor)))) {
            lastScaleFactor = 0;
        } else {
            scale *= factor;
            // Clamps to the range 1 to 4, e.g. scale 3 times factor 1.5 gives 4.5, stored as 4.
            scale = Math.max(1.0f, Math.min(scale, 4.0f));
            lastScaleFactor = factor;
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public void initGestures(Context context) {

        final ScaleGestureDetector scaleDetector =
                new ScaleGestureDetector(context, this);

        // return true to indicate we'll handle everything
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                float maxDx = 0f;
                float maxDy = 0f;

                final int action = ev.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: { // first finger pressed
                        // At 1:1 a single finger starts no drag, so the mode stays as it was.
                        // Subtracting the saved translation lets a new drag continue from where
                        // the last one stopped.
                        if (scale > 1.0f) {
                            mode = TouchMode.DRAG;
                            // These (x,y) are canvas coordinates > screen coordinates because of scale
                            dragStartX = ev.getX() - savedTranslateX;
                            dragStartY = ev.getY() - savedTranslateY;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN: { // second finger pressed
                        mode = TouchMode.ZOOM;
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: { // one of the fingers was lifted (after having touched the screen)
                        // The remaining finger keeps dragging against the same dragStart, which is
                        // not reset here.
                        mode = TouchMode.DRAG;
                        break;
                    }

                    case MotionEvent.ACTION_UP: { // the last finger was lifted (after having touched the screen)
                        mode = TouchMode.NONE;
                        // Saved only when the last finger lifts; this is the clamped value from
                        // the last applied move.
                        savedTranslateX = translateX;
                        savedTranslateY = translateY;
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: { // any finger moved
                        // zooming happens in onScale
                        if (mode == TouchMode.DRAG) {
                            translateX = ev.getX() - dragStartX;
                            translateY = ev.getY() - dragStartY;
                        }
                    }
                }

                // Give the scaleDetector a chance to handle whatever just happened
                scaleDetector.onTouchEvent(ev);

                // Motion has been processed, now apply changes

                if ((mode == TouchMode.DRAG && scale >= 1.0f || mode == TouchMode.ZOOM) && getParent() != null) {

                    // Don't let parent view catch touch events while we're in control here
                    getParent().requestDisallowInterceptTouchEvent(true);

                    // Apply translation constraints, only positive values as minimum is 1:1 scale
                    maxDx = (getContentView().getWidth() - (getContentView().getWidth() / scale)) / 2 * scale;
                    maxDy = (getContentView().getHeight() - (getContentView().getHeight() / scale)) / 2 * scale;
                    // maxDx is width*(scale-1)/2. With width 1000 at scale 2 it is 500, the
                    // overhang on each side when the child scales about its default centre pivot.
                    translateX = Math.min(Math.max(translateX, -maxDx), maxDx);
                    translateY = Math.min(Math.max(translateY, -maxDy), maxDy);

                    applyTransform();
                }
                // Consuming every event keeps the touch stream coming to this listener, including
                // moves and pointer events.
                return true;  // indicate event was handled
            }
        });
    }

    /**
     * Until this is called gestureDetector is null and dispatchTouchEvent skips it. Each call
     * replaces the previous detector.
     */
    public void setupGestureDetector(Activity activity, GestureDetector.SimpleOnGestureListener onGestureListener) {
        // Receives every touch event from dispatchTouchEvent
        gestureDetector = new GestureDetector(activity, onGestureListener);
    }
}
