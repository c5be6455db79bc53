package app.ctc;

import android.app.Activity;

/**
 * Stand-in for the CTC partner SDK's presenter, which connects to CTC's service and hands back
 * the URL of the member's page. The service can't be had here: start() reports it unreachable.
 */
public class CtcPresenter {
    public interface Callback {
        void onConnected(String s);
        void onDisconnected(String s);
        void onUrlReceived(String s);
        void onError(String s);
        void onCanceled(String s);
        void onTimeout(String s);
    }

    private final Callback callback;

    public CtcPresenter(Activity activity, Callback callback) {
        this.callback = callback;
    }

    public void start() {
        callback.onError("CTC service unavailable");
    }
}
