package jp.gartador.kobeshoes.network.accessor;

import jp.gartador.kobeshoes.RootActivityImpl;

/**
 * Routes the server's answers to the activity that asks: the screen that makes a request names
 * itself as the receiver of its answer.
 */
public class AccessorRouter {
    /**
     * Static, so all routers share one receiver. Each new router or request replaces it.
     */
    private static RootActivityImpl receiver;

    public AccessorRouter(RootActivityImpl activity) {
        receiver = activity;
    }

    /** The activity that made the latest request. */
    public static RootActivityImpl getReceiver() {
        return receiver;
    }

    /** Starts the named request of the activity; its answer lands in the activity's stores. */
    public void request(String name, RootActivityImpl activity, android.os.Bundle data, Object unused) {
        // The receiver is set before navigating, so getReceiver already names this activity while
        // the request runs.
        receiver = activity;
        activity.navigate("", name, data);
    }
}
