/*
 * Shows a vertically scrolling screen with a title image, a horizontal pager of member cards and
 * an add button. onCreateView inflates the layout once and hands the fragment itself, as a
 * Runnable, to a new thread. That thread waits 400 ms and posts initViews to the main thread, so
 * views are filled after onCreateView returns; later onCreateView calls detach and reuse the same
 * root. initViews fills the pager from the shared store's car list, or from saved ride data in
 * preferences when that list is empty. refreshCards rebuilds the pager or goes to the login
 * screen, and showNotification posts a system notification, plays a sound and opens an alert.
 */
package app.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.model.AccountList;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.common.method.SlideScroller;
import jp.gartador.kobeshoes.common.method.ViewPager;
import jp.gartador.kobeshoes.fragment.NavigationFragment;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

/**
 * Runnable is implemented so onCreateView can pass this fragment to a Thread; the ImageCallback
 * hook is implemented with an empty body.
 */
public class ListMemberCardFragment extends AbstractCommonFragment implements Runnable, ImageAccessor.ImageCallback{
    RootActivityImpl activity;
    Resources resources;

    RelativeLayout rootLayout; //メイン要素全体
    public ViewPager viewPager;
    ScrollView scrollView;
    public CarPagerAdapter adapter;
    SlideScroller slideScroller;

    /**
     * Null until initViews runs; it then points at the same object as newsStore.carList, or at a
     * list parsed from preferences. refreshCards reads it, so it must only run after initViews.
     */
    public ArrayList carList = null;//ViewPagerのData

    //通知領域の表示（自作）
    private Notification notification;
    private NotificationManager notificationManager;
    private MediaPlayer mediaPlayer = null ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "ListMemberCardFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        // The progress indicator stays on until the block posted from run() has called initViews.
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // 既にViewが作成済みの場合は再利用する
        if(rootLayout != null){
            // A view can belong to only one parent, so the cached root is removed from its old
            // container before it is returned for reattachment.
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        // Views are built whenever no earlier view exists, including when state is restored.
        if(rootLayout == null) {
            rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_list_member_car, null);
            rootLayout.setBackgroundColor(Color.rgb(238,238,238));
            // Started only on first inflation; a reused root keeps the pages it already built.
            new Thread(this).start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Clearing the root makes the next onCreateView inflate a new layout and start a new
        // loading thread instead of reusing a detached one.
        if(rootLayout != null){
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.resetBusyFlag();
            // The retry counter is reset to 2 each time the screen returns to the foreground.
            activity.callRetryCount = 2;
            if (activity.mainFragment != null) {
                // A negative navigation index means no configured item, so fixed left and right
                // button codes are used instead of the nav icon slots 0 and 1.
                if (leftNavigation >= 0) {
                    activity.mainFragment.updateNavIcon(leftNavigation,0);
                    activity.mainFragment.setNavClickListener(leftNavigation,0);
                } else {
                    activity.mainFragment.updateLeftButton(1);
                    activity.mainFragment.setLeftClickListener(6);
                }
                if (rightNavigation >= 0) {
                    activity.mainFragment.updateNavIcon(rightNavigation,1);
                    activity.mainFragment.setNavClickListener(rightNavigation,1);
                } else {
                    activity.mainFragment.updateRightButton(2);
                    activity.mainFragment.setRightClickListener(2);
                }
            }
            if(activity.mainFragment2 != null){
                activity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onImageLoaded(Bitmap image, String url) {
    }

    @Override
    public void run() {
        try {
            // The delay runs on the background thread; if it is interrupted, the catch logs the
            // exception and initViews is never posted.
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initViews();
                    activity.showProgress(false);

                    if (activity != null && activity.mainFragment != null) {
                       activity.runInBackground(true);
                    }
                }
            });
        } catch (Exception e) {
            SentryLogcatAdapter.e(fragmentTag, "Exception occurred:", e);
        }
    }

    public void initViews(){
        // The posted block can run after onDestroy has cleared the root, and then there are no
        // views to fill.
        if (rootLayout == null)
            return;

        scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        FrameLayout mainFrame = (FrameLayout)scrollView.findViewById(R.id.listCar_frame);
        ImageView titleBar = (ImageView)mainFrame.findViewById(R.id.title);
        viewPager = (ViewPager)mainFrame.findViewById(R.id.viewPager);
        ImageView addButton = (ImageView)mainFrame.findViewById(R.id.btn_add_car);

        // ViewPagerのスクロール調整
        Interpolator sInterpolator = new AccelerateInterpolator();
        try {
            // ViewPager keeps its scroller in the private field mScroller, so reflection swaps in
            // a SlideScroller; if the field is missing or inaccessible the exception is ignored
            // and the default scroller stays.
            Field mField = androidx.viewpager.widget.ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            slideScroller = new SlideScroller(viewPager.getContext(), sInterpolator);
            mField.set(viewPager, slideScroller);
        }
        catch (NoSuchFieldException e) {
        }
        catch (IllegalArgumentException e) {
        }
        catch (IllegalAccessException e) {
        }
        // Sets the duration only when the reflective swap above assigned slideScroller.
        if (slideScroller != null) {
            slideScroller.setDuration(80);
        }
        mainFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        //タイトルバー初期化
        Bitmap titleBmp = ResourceUtil.loadBitmap(new File(
                activity.getUserCommonDirPath() + "zuttoride/member_bar.png").getAbsolutePath());
        // Bitmaps are rescaled only when the factor differs from 1.0; for example a 300x60 image
        // with factor 1.5 becomes 450x90.
        if(activity.getScaleFactor() != 1.0f){
            titleBmp = BitmapScaler.scaleBitmap(titleBmp,
                    titleBmp.getWidth()  * activity.getScaleFactor(),
                    titleBmp.getHeight() * activity.getScaleFactor());
        }
        titleBar.setImageBitmap(titleBmp);
        // The title width comes from getTouchX cast to int, and the height from the already scaled
        // bitmap, so the bar matches the scaled image height.
        FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(
                (int)((float)activity.getTouchX()), titleBmp.getHeight()
        );
        titleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleBar.setLayoutParams(titleLayoutParams);

        //ViewPagerコンテナを初期化
        Bitmap carBmp = ResourceUtil.loadBitmap(new File(
                activity.getUserCommonDirPath() + "zuttoride/member_card_bg.png").getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f){
            carBmp = BitmapScaler.scaleBitmap(carBmp,
                    carBmp.getWidth()  * activity.getScaleFactor(),
                    carBmp.getHeight() * activity.getScaleFactor());
        }

        String saveData = AppPreferences.getInstance(getContext()).getRideData();
        carList = RootActivityImpl.newsStore.carList;
        // The saved data is used only when the store's list is empty and the saved string is
        // non-empty. Gson parses the JSON array into CarItem objects, and the cast works because
        // Gson builds a List as an ArrayList.
        if (carList.isEmpty() && !saveData.equals("")){
            Gson gson = new Gson();
            Type type = new TypeToken<List<AccountList.CarItem>>(){}.getType();
            List<AccountList.CarItem> saveCarList = gson.fromJson(saveData, type);
            carList = (ArrayList) saveCarList;
        }

        adapter = new CarPagerAdapter(getActivity(), carList);
        viewPager.setAdapter(adapter);
        // The offscreen limit equals the card count so every card page is kept alive instead of
        // being recreated while swiping.
        viewPager.setOffscreenPageLimit(carList.size()); // ViewPagerの保持数
        viewPager.initPages();
        viewPager.setCurrentItemInCenter(viewPager.getCurrentItem()); // ViewPagerの開始点

        // スクロールイベントの制御(スクロール方向判定)
        int deadZone = 30;
        // Splits each gesture between the pager and the outer scroll view by the dominant
        // direction once movement passes the 30 px dead zone. For example dx 40, dy 10 is
        // horizontal, so the pager's parent may not intercept; dx 20, dy 25 is inside the dead
        // zone in both axes and changes nothing.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            int downX, downY;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
               switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Raw screen coordinates are used, so the offsets stay correct while the
                        // scroll view or pager moves under the finger.
                        downX = (int)event.getRawX();
                        downY = (int)event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        int dx = (int)event.getRawX() - downX;
                        int dy = (int)event.getRawY() - downY;
                        int distanceX = Math.abs(dx);
                        int distanceY = Math.abs(dy);

                        if (distanceY > distanceX && distanceY > deadZone) {
                            viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                        } else if (distanceX > distanceY && distanceX > deadZone) {
                            viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // On release both parents may intercept again, so the next gesture starts
                        // undecided.
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    }
                }
                // Returning false lets the ViewPager still handle every event itself; the listener
                // only adjusts interception.
                return false;
            }
        });

        // Pager height is the card background height plus 7% of getTouchX, and its top margin is
        // 13%; with getTouchX 1080 and a 500 px background that gives 575 px high and a 140 px
        // margin.
        FrameLayout.LayoutParams layoutParamsList = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int)(carBmp.getHeight() + (activity.getTouchX() * 0.07))
        );
        layoutParamsList.topMargin = (int)(activity.getTouchX() * 0.13);
        viewPager.setLayoutParams(layoutParamsList);

        //追加ボタン初期化
        Bitmap addBmp = ResourceUtil.loadBitmap(new File(
                activity.getUserCommonDirPath() + "zuttoride/member_card_addbtn.png").getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f){
            addBmp = BitmapScaler.scaleBitmap(addBmp,
                    addBmp.getWidth()  * activity.getScaleFactor(), addBmp.getHeight() * activity.getScaleFactor());
        }
        addButton.setImageBitmap(addBmp);
        FrameLayout.LayoutParams addLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The add button is placed below the pager by a margin of 1.42 times getTouchX, for
        // example 1533 px when getTouchX is 1080.
        addLayoutParams.topMargin = (int)(activity.getTouchX() * 1.42);
        addLayoutParams.bottomMargin = (int)(activity.getTouchX() * 0.05);
        addButton.setLayoutParams(addLayoutParams);

        // 追加ボタンの制御
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle=new Bundle();
                // ICON_MENU is false here, whereas refreshCards passes true when it navigates
                // because no cards are left.
                bundle.putBoolean("ICON_MENU", false);
                activity.navigate(fragmentTag,"move_zuttoride_member_login",bundle);
            }
        });
    }

    public void refreshCards(){
        // A non-empty list gets a new adapter so removed or added cards appear; an empty list
        // sends the user to the login screen and resets the shared store.
        if (carList.size() != 0){
            adapter = new CarPagerAdapter(getActivity(), carList);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItemInCenter(viewPager.getCurrentItem());
        }else{
            Bundle bundle=new Bundle();
            bundle.putBoolean("ICON_MENU", true);
            activity.navigate(fragmentTag, "move_zuttoride_member_login", bundle);
            RootActivityImpl.newsStore.reset();
        }
    }

    //通知の表示
    private int getNotificationIcon(){
        return R.drawable.ico_push_notification;
    }
    public void showNotification(int position){
        String titleText   = resources.getString(R.string.dialog_notification_title);
        String okButton   = resources.getString(R.string.dialog_button_close);
        String contentMsg  = resources.getString(R.string.notification_zuttoride);
        String contentTitle = resources.getString(R.string.app_name) + resources.getString(R.string.from);
        String contentTicker = contentTitle + resources.getString(R.string.dialog_notification_title);
        //通知タップで開くアクティビティを指定
        Intent intent = new Intent(getActivity(), RootActivityImpl.class);
        // The two flags are distinct bits, so adding them gives the same value as OR-ing them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setType("notification");
        intent.putExtra("title",  titleText);
        intent.putExtra("button", okButton);
        intent.putExtra("message", contentMsg);
        // Android 12 and later require a mutability flag on a PendingIntent. Request code 0 with
        // FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and refresh its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new NotificationCompat.Builder(getActivity(), getActivity().getPackageName() + ".Notification")
                .setContentIntent(pendingIntent) // 通知タップで開くアクティビティ
                .setSmallIcon(getNotificationIcon()) // 通知アイコン
                .setTicker(contentTicker) // 通知が発生した場合にステータスバーに表示されるメッセージ
                .setContentTitle(contentTitle) // 通知メッセージタイトル
                .setContentText(contentMsg)// 通知メッセージ
                .setWhen(System.currentTimeMillis()) // 通知が発生した時間
                .setOngoing(false) // スワイプで消せる通知に
                .setAutoCancel(true) // 通知タップで通知領域から消す
                .build();

        // The pattern is a 0 ms delay, 100 ms vibration, 300 ms pause and 1000 ms vibration.
        notification.vibrate = new long[] {0, 100, 300, 1000}; // 通知のバイブレーションを指定
        notification.defaults |= notification.DEFAULT_LIGHTS; // LED点灯

        // MediaPlayer の作成
        mediaPlayer = MediaPlayer.create(getActivity(),R.raw.push_sound);
        if(!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        // 通知領域に通知を表示
        notificationManager = (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The string resource id serves as the notification id, so each call replaces the previous
        // notification instead of adding another.
        notificationManager.notify(R.string.app_name, notification);
        //通知に合わせてダイアログ表示
        this.activity.showBlockingAlert(titleText, contentMsg, okButton);
        //プッシュ通知ID判定
        AppPreferences.getInstance(getContext()).setOnPush(position, true);
    }
}
