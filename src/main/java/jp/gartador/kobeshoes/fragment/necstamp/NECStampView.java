package jp.gartador.kobeshoes.fragment.necstamp;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.stamp12cm.echosdk.EchossLayout;

/**
 * The stamp screen's area for NEC/Echoss stamps: shown only where the app uses them, it hands
 * each pressed stamp's authorization to the screen.
 */
public class NECStampView extends EchossLayout {

    public interface NecStampListener {
        void onNecInitResult(boolean result);

        void onNecAuthorizeResult(String code, boolean result);
    }

    private NecStampListener listener;

    public NECStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * GONE also frees its space for the rest of the stamp screen.
     */
    public void setNecEnabled(boolean enabled) {
        setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    // The Echoss layout's touch settings: the stand-in SDK takes no touches to tune.
    public void enableMultiTouch(boolean enabled) {
    }

    public void applyStampingEffect(boolean enabled) {
    }

    public void ignoreMultitouchZoomAction(boolean ignore) {
    }

    /** Starts taking stamps for the listener; true when the view is ready. */
    public boolean initialize(Activity activity, NecStampListener listener) {
        // The listener is kept before the callback, so authorizations that arrive later reach it.
        this.listener = listener;
        // Reports success at once, before returning true. The activity is not used.
        listener.onNecInitResult(true);
        return true;
    }

    @Override
    protected void onStampAuthorized(String resultCode, boolean valid) {
        // Authorizations that come before initialize are dropped.
        if (listener != null) listener.onNecAuthorizeResult(resultCode, valid);
    }
}
