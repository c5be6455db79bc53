package jp.gartador.kobeshoes.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import app.messagedialog.MessageDialog;
import app.storage.AppPreferences;
import app.xml.BaseXmlParser;

import kotlin.Unit;

import widget.DrawerItemView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.omiseapp.SolvilixAppApplication;
import jp.gartador.kobeshoes.omiseapp.data.repository.MessageRepository;

/**
 * setCallback must be called before any logging or navigation, because every forwarding method
 * calls callback directly.
 */
public abstract class AbstractCommonFragment extends Fragment {

    public interface CommonFragmentListener {
        void navigate(String tag, DrawerItemView data);

        void navigate(String tag, String action, Object data);

        void logMessage(String tag, String message, Object value);

        void logWithValue(String tag, String message, Object value);
    }

    public String fragmentTag;
    protected int leftNavigation = -1;
    protected int rightNavigation = -1;

    public CommonFragmentListener callback;

    public void logMessage(String message) {
        callback.logMessage(fragmentTag, message, -1);
    }

    public void logMessageWithTag(String tag, String message) {
        logWithValue(tag, message, -1);
    }

    public void setCallback(AbstractCommonFragment.CommonFragmentListener listener) {
        this.callback = listener;
    }

    // Waits up to about 10 seconds for the parser to finish, then shows an error dialog
    public boolean waitForResult(Object mXmlParser) {
        int count = 0;
        // A non-null argument that is not a BaseXmlParser throws here. A null one returns false
        // without showing the dialog.
        BaseXmlParser parser = (BaseXmlParser) mXmlParser;
        if (parser == null) {
            return false;
        }

        // Sleeps on the calling thread in 1-second steps, up to 10 of them. Call it off the main
        // thread, since the timeout dialog is posted to the main looper.
        while (count < 10) {
            if (parser.parsed) {
                return true;
            }
            try {
                Thread.sleep(1000);
                count++;
            } catch (InterruptedException exception) {
                // An interrupted sleep does not count as a step, so interrupts make the wait
                // longer.
                SentryLogcatAdapter.e(fragmentTag, "InterruptedException occurred:", exception);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                //if alive activity
                RootActivityImpl activity = (RootActivityImpl) getActivity();
                // Skipped when the fragment is no longer attached to an activity.
                if (activity != null) {
                    activity.showBlockingAlert(
                            activity.getResources().getString(R.string.dialog_confirm_title),
                            activity.getResources().getString(R.string.dialog_error_mes),
                            activity.getResources().getString(R.string.dialog_button_close));
                }
            }
        });
        return false;
    }

    public void showDialogAsync(FragmentActivity activity, List triggers) {
        // The message lookup runs on the common pool, and the dialog is shown through the main
        // looper.
        CompletableFuture.runAsync(() -> showMessageDialog(triggers, activity));
    }

    private void showMessageDialog(List triggers, FragmentActivity activity) {
        // When no message matches the triggers, no dialog is shown.
        if (SolvilixAppApplication.database.messageListDao().findTopMessage(triggers) == null) {
            return;
        }

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageDialog dialog = new MessageDialog();
                dialog.getLifecycle().addObserver(new LifecycleObserver() {
                    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                    void onResume(LifecycleOwner source) {
                        RootActivityImpl rootActivity = (RootActivityImpl) getActivity();
                        String userId = AppPreferences.getInstance(getActivity()).getUserId(rootActivity.appId);
                        Activity activity = getActivity();
                        activity.runOnUiThread(() -> dialog.loadMessagesByTriggers(getActivity(), rootActivity.appId, userId, triggers));
                    }
                });
                dialog.callback = (String destination, Integer messageId) -> handleAction(activity, dialog, destination, messageId);
                dialog.show(activity.getSupportFragmentManager(), "message_dialog");
            }
        });
    }

    /**
     * Known page names open that page, and "close" navigates with no page set. Any other
     * destination is opened as a web page with the destination as its URL. Unit is returned for
     * the Kotlin callback type.
     */
    private Unit handleAction(FragmentActivity activity, MessageDialog dialog, String destination, Integer messageId) {
        DrawerItemView data = new DrawerItemView(activity);
        switch (destination) {
            case "news":
                data.setTarget("news", DrawerItemView.NavigationType.NAVIGATION_NONE);
                break;
            case "coupon":
                data.setTarget("coupon", DrawerItemView.NavigationType.NAVIGATION_NONE);
                break;
            case "stamp":
                data.setTarget("stamp", DrawerItemView.NavigationType.NAVIGATION_NONE);
                break;
            case "setting":
                data.setTarget("setting", DrawerItemView.NavigationType.NAVIGATION_NONE);
                break;
            case "close":
                break;
            default:
                data.setTarget("web", DrawerItemView.NavigationType.NAVIGATION_NONE);
                data.url = destination;
                break;
        }
        activity.runOnUiThread(() -> navigate(data));
        // Ids of 0 or below are not marked as clicked.
        if (messageId > 0) {
            activity.runOnUiThread(() -> markMessageClicked(activity, messageId));
        }
        // Runs before the posted navigation and marking, which execute later on the UI thread.
        dialog.dismiss();
        return Unit.INSTANCE;
    }

    private void markMessageClicked(FragmentActivity activity, Integer messageId) {
        RootActivityImpl rootActivity = (RootActivityImpl) activity;
        if (rootActivity == null) {
            return;
        }
        String userId = AppPreferences.getInstance(rootActivity).getUserId(rootActivity.appId);
        MessageRepository repository = MessageRepository.INSTANCE;
        repository.markClicked(rootActivity, rootActivity.appId, userId, messageId.toString());
    }

    private void navigate(DrawerItemView data) {
        callback.navigate("", data);
    }

    public void logWithValue(String tag, String message, Object value) {
        callback.logWithValue(tag, message, value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, so any logging before onCreate passes a null tag.
        fragmentTag = "AbstractCommonFragment";
        Bundle bundle = this.getArguments();
        if (bundle == null) {
            return;
        }
        // Keys that are absent leave the default of -1.
        if (bundle.containsKey("LEFT_NAVIGATION")) {
            leftNavigation = bundle.getInt("LEFT_NAVIGATION");
        }
        if (bundle.containsKey("RIGHT_NAVIGATION")) {
            rightNavigation = bundle.getInt("RIGHT_NAVIGATION");
        }
    }
}
