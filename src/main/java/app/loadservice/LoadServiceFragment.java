/*
 * Shows a scrollable screen with a header bar image, a title, two message texts, two image buttons
 * and a caution image, all loaded from files under the common URL path and scaled by the
 * activity's scale factor. onCreate turns on the activity's progress indicator. onCreateView
 * inflates and caches the root layout once and starts a thread on this Runnable, which waits 400
 * ms and then posts buildLoadServiceViews to the main thread before hiding the progress indicator.
 * Both buttons call activity.navigate with the same destination and differ only in the TITLE
 * argument. onDestroy clears the cached view, so the next onCreateView inflates and builds it
 * again.
 */
package app.loadservice;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * The fragment is itself the worker-thread body through Runnable, and its ImageCallback method is
 * left empty.
 */
public class LoadServiceFragment extends AbstractCommonFragment implements Runnable, ImageAccessor.ImageCallback {

    /**
     * Set in onCreate and used by view building, both click handlers, run and onResume.
     */
    RootActivityImpl activity;
    /**
     * Cached root view, reused across onCreateView calls until onDestroy sets it to null.
     */
    RelativeLayout rootView;
    /**
     * Filled in onCreate from the host activity.
     */
    Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fragmentTag is the source name passed to navigate from both buttons.
        this.fragmentTag = "LoadServiceCommonFragment";
        // The host activity must be a RootActivityImpl, or this cast throws ClassCastException.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // The indicator stays visible until the task posted from run finishes.
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A View can have only one parent, so the cached view is detached from the old container
        // before it is returned for reattachment.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        } else {
            // With no cached view, the layout is inflated and its views are built on a worker thread.
            if (rootView == null) {
                // Inflated without a parent, so the view is attached only when the framework adds
                // the returned view.
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_loadservice, null);
                rootView.setBackgroundColor(Color.parseColor("#ffffff"));
                // Building is deferred to run, so onCreateView returns the still-empty layout at
                // once.
                Thread thread = new Thread(this);
                thread.start();
            }
        }

        return rootView;
    }

    private void buildLoadServiceViews() {
        // Margin multiplier: a shake level of 1.5 and a scale factor of 2 give 3, so the title's
        // margin of 28 becomes 84 pixels.
        float shakeLevel = activity.getShakeLevel() * activity.getScaleFactor();

        // ScrollView内のLinearLayout取得
        FrameLayout.LayoutParams flp = null;
        // The layout must contain scrollView1 holding a LinearLayout with id loadService_frame.
        // The views built below are appended to it.
        LinearLayout linearLayout = (LinearLayout) ((ScrollView) rootView.findViewById(R.id.scrollView1)).findViewById(R.id.loadService_frame);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ロードサービスバー挿入
        // 			画像読み込み
        String roadserviceBar = AppPreferences.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_bar.png";

        // getAbsolutePath leaves an absolute path unchanged and resolves a relative one against
        // the working directory.
        String mFileFullPath = new File(roadserviceBar).getAbsolutePath();
        Bitmap billingBmp = ResourceUtil.loadBitmap(mFileFullPath);
        // Scaling is skipped at factor 1. At factor 1.5, a 300x40 bitmap is requested as 450x60.
        // The same pattern repeats for every image below.
        if (activity.getScaleFactor() != 1) {
            billingBmp = BitmapScaler.scaleBitmap(billingBmp, billingBmp.getWidth() * activity.getScaleFactor(), billingBmp.getHeight() * activity.getScaleFactor());
        }
        ImageView billingImage = new ImageView(getActivity());
        billingImage.setImageBitmap(billingBmp);

        // The bar is as wide as getTouchX and as tall as the scaled bitmap.
        flp = new FrameLayout.LayoutParams((int) activity.getTouchX(), billingBmp.getHeight());
        billingImage.setLayoutParams(flp);
        linearLayout.addView(billingImage);

        FrameLayout contentFrame = new FrameLayout(getActivity());
        contentFrame.setBackgroundColor(0xffffffff);

        contentFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // タイトルテキスト
        TextView ct_centerText = new TextView(getActivity());
        ct_centerText.setText(R.string.title_load_service);
        ct_centerText.setTextColor(Color.rgb(47, 47, 47));
        // setTextSize(float) uses scaled pixels, so this size is also multiplied by the scale
        // factor.
        ct_centerText.setTextSize(16 * activity.getScaleFactor());
        ct_centerText.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams flparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flparams.gravity = Gravity.CENTER_HORIZONTAL;
        flparams.topMargin = (int) (28 * shakeLevel);
        ct_centerText.setLayoutParams(flparams);
        contentFrame.addView(ct_centerText);

        // メッセージ1テキスト
        TextView phoneText = new TextView(getActivity());
        phoneText.setText(R.string.mess_load_service_1);
        phoneText.setTextColor(Color.rgb(47, 47, 47));
        phoneText.setTextSize(13 * activity.getScaleFactor());

        flparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flparams.gravity = Gravity.CENTER_HORIZONTAL;
        // Vertical positions inside contentFrame are fractions of getTouchX. For 1000, the top
        // margins are 108 and 163 for the messages, 250 and 720 for the buttons, and 1190 for the
        // caution image.
        flparams.topMargin = (int) (activity.getTouchX() * 0.108);
        phoneText.setLayoutParams(flparams);
        contentFrame.addView(phoneText);

        // メッセージ2テキスト
        TextView reacptionText = new TextView(getActivity());
        reacptionText.setText(R.string.mess_load_service_2);
        reacptionText.setTextColor(Color.rgb(47, 47, 47));
        // Unlike the other two texts, this size is a fixed 15 dip and is not multiplied by the
        // scale factor.
        reacptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        flparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flparams.gravity = Gravity.CENTER_HORIZONTAL;
        flparams.topMargin = (int) (activity.getTouchX() * 0.163);
        reacptionText.setLayoutParams(flparams);
        contentFrame.addView(reacptionText);

        // 事故のボタン
        String accidentButton = AppPreferences.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_btn_up.png";

        mFileFullPath = new File(accidentButton).getAbsolutePath();
        Bitmap upBmp = ResourceUtil.loadBitmap(mFileFullPath);
        if (activity.getScaleFactor() != 1) {
            upBmp = BitmapScaler.scaleBitmap(upBmp, upBmp.getWidth() * activity.getScaleFactor(), upBmp.getHeight() * activity.getScaleFactor());
        }
        ImageView upImage = new ImageView(getActivity());
        upImage.setImageBitmap(upBmp);

        // The button is sized exactly to its scaled bitmap.
        flp = new FrameLayout.LayoutParams(upBmp.getWidth(), upBmp.getHeight());
        flp.topMargin = (int) (activity.getTouchX() * 0.25);
        flp.gravity = Gravity.CENTER_HORIZONTAL;
        upImage.setLayoutParams(flp);
        upImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // TITLE is the only value that separates this button's navigation from the other
                // button's.
                args.putString("TITLE", "\u4e8b\u6545");

                // Runs on the main thread at click time. It uses the activity field and
                // fragmentTag set in onCreate.
                activity.navigate(fragmentTag, "move_road_service_common", args);
            }
        });
        contentFrame.addView(upImage);

        // 故障のボタン
        String faultButton = AppPreferences.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_btn_under.png";

        mFileFullPath = new File(faultButton).getAbsolutePath();
        Bitmap underBmp = ResourceUtil.loadBitmap(mFileFullPath);
        if (activity.getScaleFactor() != 1) {
            underBmp = BitmapScaler.scaleBitmap(underBmp, underBmp.getWidth() * activity.getScaleFactor(), underBmp.getHeight() * activity.getScaleFactor());
        }
        ImageView underImage = new ImageView(getActivity());
        underImage.setImageBitmap(underBmp);

        flp = new FrameLayout.LayoutParams(underBmp.getWidth(), underBmp.getHeight());
        flp.topMargin = (int) (activity.getTouchX() * 0.72);
        flp.gravity = Gravity.CENTER_HORIZONTAL;
        underImage.setLayoutParams(flp);
        underImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("TITLE", "\u6545\u969c");
                activity.navigate(fragmentTag, "move_road_service_common", args);
            }
        });
        contentFrame.addView(underImage);

        // 注意書き画像
        String warningButton = AppPreferences.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_input_caution.png";

        mFileFullPath = new File(warningButton).getAbsolutePath();
        Bitmap infoBmp = ResourceUtil.loadBitmap(mFileFullPath);
        if (activity.getScaleFactor() != 1) {
            infoBmp = BitmapScaler.scaleBitmap(infoBmp, infoBmp.getWidth() * activity.getScaleFactor(), infoBmp.getHeight() * activity.getScaleFactor());
        }
        ImageView infoImage = new ImageView(getActivity());
        infoImage.setImageBitmap(infoBmp);

        flp = new FrameLayout.LayoutParams(infoBmp.getWidth(), infoBmp.getHeight());
        flp.gravity = Gravity.CENTER_HORIZONTAL;
        flp.topMargin = (int) (activity.getTouchX() * 1.19);
        // The bottom margin leaves empty space below the last item of the scroll content.
        flp.bottomMargin = (int) (activity.getTouchX() * 0.25);
        infoImage.setLayoutParams(flp);
        contentFrame.addView(infoImage);

        // リニアレイアウトへContent行の追加
        linearLayout.addView(contentFrame);
    }

    @Override
    public void run() {
        try {
            // The pause happens on the worker thread, so the UI keeps running for the 400 ms. An
            // interrupt lands in the catch below, which logs it, and nothing is posted.
            Thread.sleep(400);
            Handler mainHandler = new Handler(Looper.getMainLooper()); //ここのHandler実装部分に、後続処理を書く
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    // View building must run on the main thread, so it is posted there. The null
                    // check skips it if onDestroy cleared rootView during the delay.
                    if (rootView != null) buildLoadServiceViews();
                    activity.showProgress(false);

                    // runInBackground(true) is called only when the activity has a mainFragment.
                    if (activity != null && activity.mainFragment != null)
                        activity.runInBackground(true);
                }
            });
        } catch (Exception ex) {
            // Logged under fragmentTag, the tag set in onCreate.
            SentryLogcatAdapter.e(fragmentTag, "Exception occurred:", ex);
        }
    }


    @Override
    public void onResume() {
        // FooterとNavigationBar用にFragmentを明示的に設定する
        super.onResume();

        if (activity != null) {

            // These run on every resume, not only the first, so returning from a navigated screen
            // resets them too.
            activity.resetBusyFlag();
            activity.callRetryCount = 2;

            if (activity.mainFragment != null) {

                // A negative leftNavigation or rightNavigation means no navigation icon; the left or right button is set up
                // instead.
                if (leftNavigation >= 0) {
                    activity.mainFragment.updateNavIcon(leftNavigation, 0);
                    activity.mainFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    activity.mainFragment.updateLeftButton(0);
                    activity.mainFragment.setLeftClickListener(0);
                }
                if (rightNavigation >= 0) {
                    activity.mainFragment.updateNavIcon(rightNavigation, 1);
                    activity.mainFragment.setNavClickListener(rightNavigation, 1);
                } else {
                    activity.mainFragment.updateRightButton(2);
                    activity.mainFragment.setRightClickListener(2);
                }
            }

            // The footer item is added and the fragment made visible only when mainFragment2
            // exists.
            if (activity.mainFragment2 != null) {
                activity.addFooterItem("POINT,", null);
                activity.setFragmentVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {


        // removeAllViews drops the children added by buildLoadServiceViews before the reference is
        // released.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    /**
     * Left empty. This class gets its bitmaps from ResourceUtil.loadBitmap in
     * buildLoadServiceViews.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String imageUrl) {

    }
}
