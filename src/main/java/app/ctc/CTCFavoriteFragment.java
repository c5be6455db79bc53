/*
 * Shows a list of the user's saved shops, built from the activity's shared reservation data and
 * shop catalogue, under a title image and a separator line. onCreateView inflates the container
 * once and starts a worker thread (run) that waits 400 ms and then posts buildListView to the main
 * thread; buildListView fills items, attaches ShopListAdapter and hides the progress indicator
 * shown in onCreate. The adapter draws row artwork from files under the app's common URL folders,
 * switching to "coopdeli" variants when the activity is invite-launched and to "chirashi" button
 * art when isAd is set. It requests each shop picture through ImageAccessor, whose callback
 * matches bitmaps back to rows by tag and image id. onResume sets the navigation buttons, footer
 * item and fragment visibility according to memberToShop and isAd.
 */
package app.ctc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.fragment.NavigationFragment;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import app.model.ShopCategory;
import app.model.ReserveData2;

import app.storage.ResourceUtil;
import app.storage.AppPreferences;

/**
 * The fragment is its own Runnable so that onCreateView can start run() on a worker thread with
 * new Thread(this).
 */
public class CTCFavoriteFragment extends AbstractCommonFragment implements Runnable {
    /**
     * Cached in onCreate; every asset path, the scale factor, the bottom bar height and the invite
     * flag are read through it.
     */
    private RootActivityImpl activity;
    /**
     * Root view kept across onCreateView calls so the same built list is reattached instead of
     * rebuilt; cleared in onDestroy.
     */
    private
    LinearLayout container;
    ArrayList cachedItems;
    private Resources resources;
    private ShopListAdapter adapter;
    /**
     * Row data in reverse order of the stored reservations; the adapter's count and the image
     * callback both read this list rather than the adapter's own storage.
     */
    private ArrayList items;
    private boolean shouldRestore = true;
    private ListView listView;
    private int pendingPosition = 0;
    /**
     * Read from the "memberToShop" argument; it decides activity.isLoaded, the default navigation
     * buttons, and whether the fragment is shown with a footer item.
     */
    public boolean memberToShop;
    /**
     * True between onPause and the next onStart.
     */
    boolean paused = false;
    /**
     * Read from the "isAD" argument; selects the "extension1" link and chirashi button art when
     * true, and the "extension2" link and news button art when false.
     */
    boolean isAd = false;
    int retryCount = 0;
    int scrollOffset;
    /**
     * Per-row state: key is the string later set as the image view's tag, and imageView is
     * reassigned on every bind so an image that arrives later goes to the view that currently
     * shows this row.
     */
    public class ShopItem{
        private String key;
        private ImageView imageView;
        private ShopCategory shop;
        /**
         * Link text looked up when the list is built; a non-empty value makes the button visible
         * in a freshly inflated row.
         */
        private String extensionText;
    }

    /**
     * Adapter over items that also receives ImageAccessor results, so image loading and row
     * binding share the same row objects.
     */
    public class ShopListAdapter extends ArrayAdapter implements ImageAccessor.ImageCallback {
        private LayoutInflater inflater;
        private ImageAccessor imageAccessor;

        /**
         * One ImageAccessor is created per adapter and reports back to this adapter's
         * onImageLoaded.
         */
        public ShopListAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageAccessor = new ImageAccessor(getActivity());
            imageAccessor.setCallback(this);
        }

        @Override
        public void onImageLoaded(Bitmap bitmap, String s) {
            // A null bitmap is ignored; otherwise only the first matching row is updated, even if
            // several shops share the same image id.
            if(bitmap != null) {
                Iterator<ShopItem> iterator = items.iterator();
                while (iterator.hasNext()) {
                    ShopItem item = (ShopItem)iterator.next();
                    // The tag check skips a row whose image view has since been recycled for
                    // another row. Example: row key "3" whose view still carries tag "3" and whose
                    // shop image id equals s gets the bitmap.
                    if (item.imageView != null && item.shop != null && item.key.equals(item.imageView.getTag()) && item.shop.getImageId().equals(s)) {
                        item.imageView.setImageBitmap(bitmap);
                        break;
                    }
                }
            }
        }

        /**
         * @method
         * @brief データ数を返す
         */
        @Override
        public int getCount() {
            // Same list as the one passed to super, so getItem(position) and this count agree.
            return items.size();
        }

        /**
         * @method
         * @brief 各カラム要素を返す
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getItem reads the list handed to the constructor, which is items.
            ShopItem item = (ShopItem)getItem(position);
            View view;
            // Styling, placeholder art and button layout are applied only when a new view is
            // inflated; a recycled view keeps what it was given then.
            if (convertView == null) {
                view = inflater.inflate(R.layout.ctc_layout, null);
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 10.0f, resources.getDisplayMetrics());

                try {
                    // ショップ名
                    TextView tvShopName = (TextView) view.findViewById(R.id.ctc_shop_name);
                    // Base size 13 times the activity's scale factor; a factor of 1.5 gives 19.5.
                    tvShopName.setTextSize(13.0f * activity.getScaleFactor());
                    tvShopName.setTypeface(null, Typeface.BOLD); // <item name="android:textStyle">bold</item>
                    tvShopName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    tvShopName.setTextColor(Color.parseColor("#3F3F3F"));

                    // 点線画像
                    File fileCtc = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/favorite_list_line.png");
                    // Invite-launched screens use the coopdeli folder; the dotted line comes from
                    // getUrlCommonCommon, not getUrlCommon like the other row art.
                    File fileDot = activity.isFromInvite ?
                            new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/favorite_list_line.png") :
                            fileCtc;

                    Bitmap bmpDot = ResourceUtil.loadBitmap(fileDot.getAbsolutePath());
                    // Scaling is skipped only at exactly 1.0; otherwise both sides are multiplied,
                    // so a 300x4 bitmap at 1.5 becomes 450x6.
                    if (activity.getScaleFactor() != 1.0f) {
                        bmpDot = BitmapScaler.scaleBitmap(bmpDot, activity.getScaleFactor() * bmpDot.getWidth(), activity.getScaleFactor() * bmpDot.getHeight());
                    }
                    ((ImageView)view.findViewById(R.id.ctc_dot_image)).setImageBitmap(bmpDot);

                    File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "shop/favorite_list_noimg.png");
                    File file2 = activity.isFromInvite ?
                            new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/favorite_list_noimg.png") :
                            file;

                    Bitmap bmpNoImg = ResourceUtil.loadBitmap(file2.getAbsolutePath());
                    if (activity.getScaleFactor() != 1.0f) {
                        bmpNoImg = BitmapScaler.scaleBitmap(bmpNoImg, activity.getScaleFactor() * bmpNoImg.getWidth(), activity.getScaleFactor() * bmpNoImg.getHeight());
                    }
                    ImageView imageView = (ImageView)view.findViewById(R.id.ctc_shop_image);
                    // The placeholder stays until onImageLoaded supplies the shop picture or the
                    // row is rebound.
                    item.imageView = imageView;
                    item.imageView.setImageBitmap(bmpNoImg);

                    // ボタン
                    Button btnShop = (Button) view.findViewById(R.id.ctc_shop_button);
                    File fileBtn = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "shop/favorite_list_btn_news.png");
                    if (activity.isFromInvite) {
                        fileBtn = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/favorite_list_btn_news.png");
                    }
                    // Ad mode replaces the news button art with chirashi art, again using the
                    // coopdeli variant when invite-launched.
                    if (isAd) {
                        fileBtn = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "shop/favorite_list_btn_chirashi.png");
                        if (activity.isFromInvite) {
                            fileBtn = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/favorite_list_btn_chirashi.png");
                        }
                    }

                    Bitmap bitmapBtn = ResourceUtil.loadBitmap(fileBtn.getAbsolutePath());
                    if (activity.getScaleFactor() != 1.0f) {
                        bitmapBtn = BitmapScaler.scaleBitmap(bitmapBtn, activity.getScaleFactor() * bitmapBtn.getWidth(), activity.getScaleFactor() * bitmapBtn.getHeight());
                    }
                    // The button is drawn entirely by the bitmap, so its text is cleared.
                    BitmapDrawable bd = new BitmapDrawable(getResources(), bitmapBtn);
                    btnShop.setText("");
                    btnShop.setBackground(bd);

                    // ボタンのマージンを固定とする
                    int paddingTopYPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, resources.getDisplayMetrics());
                    int paddingRightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, resources.getDisplayMetrics());
                    LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(bitmapBtn.getWidth(), bitmapBtn.getHeight());
                    buttonLayout.topMargin = paddingTopYPx;
                    buttonLayout.leftMargin = paddingRightPx;
                    buttonLayout.rightMargin = paddingRightPx;
                    buttonLayout.bottomMargin = paddingTopYPx;
                    btnShop.setLayoutParams(buttonLayout);

                    // This visibility only holds for rows without a shop; for rows with a shop it
                    // is replaced below by the link check.
                    if(item.extensionText != null && item.extensionText.length() > 0) {
                        btnShop.setVisibility(View.VISIBLE);
                    }else{
                        btnShop.setVisibility(View.INVISIBLE);
                    };
                } catch (NullPointerException innerE) {
                    SentryLogcatAdapter.d(fragmentTag, innerE.toString());
                }
            } else {
                // A recycled view is reused as is; only the data-dependent parts below are
                // rebound.
                view = convertView;
            }

            // ショップ名をセットする
            TextView tvShopName = (TextView) view.findViewById(R.id.ctc_shop_name);

            // ボタンのクリックイベン処理
            Button btnShop = (Button) view.findViewById(R.id.ctc_shop_button);
            // ショップ名をセットする
            // データが有る場合のみ実行
            if(item.shop != null) {

                // Rows whose shop was not found in the catalogue skip all rebinding and keep the
                // name, image and listener left on the view.
                tvShopName.setText(item.shop.getShopName());

                // 画像が設定されている場合
                item.imageView = (ImageView) view.findViewById(R.id.ctc_shop_image);
                // The tag ties this view to the row key so that onImageLoaded can confirm the view
                // still belongs to this row.
                item.imageView.setTag(item.key);
                // A positive image id starts an asynchronous request whose result arrives in
                // onImageLoaded; otherwise the placeholder is shown straight away.
                if(Integer.valueOf(item.shop.getImageId()).intValue() > 0) {
                    this.imageAccessor.requestImage(getActivity(), item.shop.getImageId(), item.shop.getImageId());
                }else{
                    File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "shop/favorite_list_noimg.png");
                    File file2 = activity.isFromInvite ?
                            new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/favorite_list_noimg.png") :
                            file;

                    Bitmap bmpNoImg = ResourceUtil.loadBitmap(file2.getAbsolutePath());
                    // On this path a placeholder that fails to load leaves the previous image in
                    // place.
                    if(bmpNoImg != null){
                        if (activity.getScaleFactor() != 1.0f) {
                            bmpNoImg = BitmapScaler.scaleBitmap(bmpNoImg, activity.getScaleFactor() * bmpNoImg.getWidth(), activity.getScaleFactor() * bmpNoImg.getHeight());
                        }
                        item.imageView.setImageBitmap(bmpNoImg);
                    }
                }

                ShopCategory shop = item.shop;
                // Same choice as in buildListView: extension1 in ad mode, extension2 otherwise.
                String linkUrl = shop.getExtensionString(shop.getId(), "extension1");
                if(!isAd) {
                    linkUrl = shop.getExtensionString(shop.getId(), "extension2");
                }

                if(linkUrl != null && linkUrl.length() > 0){
                    btnShop.setVisibility(View.VISIBLE);
                }else{
                    btnShop.setVisibility(View.INVISIBLE);
                };

                // ボタンのクリックイベント実装
                btnShop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The link is looked up again at click time, not captured from the bind.
                        ShopCategory shop = item.shop;
                        String linkUrl = shop.getExtensionString(shop.getId(), "extension1");
                        if(!isAd) {
                            linkUrl = shop.getExtensionString(shop.getId(), "extension2");
                        }
                        // 設定されているURLに遷移
                        Bundle args = new Bundle();
                        args.putString("MOVE_URL", linkUrl);
                        args.putString("ACCESS", "1");
                        // Navigation goes through the host callback to the "move_web" destination
                        // with the URL and ACCESS "1".
                        callback.navigate(fragmentTag, "move_web", args);
                    }
                });
            }

            return view;
        }
    }


    /**
     * Must run on the main thread, as run() ensures by posting it; adds the title image, a
     * separator line and the list to the container in that order.
     */
    private void buildListView() {
        try {

            // CTCロゴ設置
            ImageView imageViewTitle = new ImageView(this.getActivity());
            // topの画像を設置
            File fileCtc = new File(
                    AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "shop/favorite_list_title.png"
            );
            // The title art follows the same invite-based folder choice as the row art.
            File fileCtcTitle = activity.isFromInvite ?
                    new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/favorite_list_title.png") :
                    fileCtc;

            Bitmap ctcBmp = ResourceUtil.loadBitmap(fileCtcTitle.getAbsolutePath());
            if (this.activity.getScaleFactor() != 1.0f) {
                ctcBmp = BitmapScaler.scaleBitmap(ctcBmp, this.activity.getScaleFactor() * ctcBmp.getWidth(), this.activity.getScaleFactor() * ctcBmp.getHeight());
            }
            // The title view is sized to the scaled bitmap in pixels.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ctcBmp.getWidth(), ctcBmp.getHeight());
            layoutParams.gravity = Gravity.TOP;
            imageViewTitle.setLayoutParams(layoutParams);
            imageViewTitle.setImageBitmap(ctcBmp);
            this.container.addView(imageViewTitle);

            // 下ラインを設置
            View lineView = new View(this.getActivity());
            lineView.setBackgroundColor(Color.rgb(226, 226, 226));
            // Full-width separator exactly 1 px high.
            lineView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
            this.container.addView(lineView);

            // リストの作成
            this.listView = new ListView(this.getActivity());
            // Each change of scroll state invalidates the list; per-scroll callbacks do nothing.
            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    view.invalidate();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int monthColumn) {

                }
            });
            this.listView.setDivider(new ColorDrawable(Color.rgb(226, 226, 226)));
            this.listView.setDividerHeight(1);

            LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            listView.setLayoutParams(topLayoutParams);

            // Reservations are read from last to first, and the key is the index plus one, so keys
            // are unique; three reservations give rows keyed "3", "2", "1".
            this.items = new ArrayList();
            for (int i = RootActivityImpl.reserveData.getItems().size() - 1; i >= 0; i--) {
                ReserveData2.ReserveItem reserveItem = (ReserveData2.ReserveItem)RootActivityImpl.reserveData.getItems().get(i);
                // The shop may be absent from the catalogue; the row is still added, with a null
                // shop.
                ShopCategory shop = RootActivityImpl.shopCategory.findShopById(reserveItem.getShopsId());
                ShopItem item = new ShopItem();

                if(isAd){
                    item.extensionText = RootActivityImpl.shopCategory.getExtensionString(reserveItem.getShopsId(), "extension1");
                }else{
                    item.extensionText = RootActivityImpl.shopCategory.getExtensionString(reserveItem.getShopsId(), "extension2");
                }

                item.shop = shop;
                item.key = String.valueOf(i + 1);// キーの設定
                this.items.add(item);
            }
            // Resource id 0 is passed because getView inflates its own layout.
            adapter = new ShopListAdapter(getActivity(), 0, items);


            listView.setAdapter(adapter);

            // リストの表示
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            // The list keeps a bottom margin equal to the bottom bar's height, so its end sits
            // above the bar.
            ll.bottomMargin = (int) this.activity.mainFragment2.getBottomBarHeight();
            listView.setLayoutParams(ll);
            this.container.addView(listView);
        } catch (NullPointerException e) {
            // A NullPointerException at any step is logged, and the views not yet added stay
            // missing.
            SentryLogcatAdapter.d(this.fragmentTag, e.toString());
        }
    }
    /**
     * Mirrors memberToShop into the activity's isLoaded flag; called from onResume.
     */
    public void syncMemberToShop(){
        if(memberToShop){
            this.activity.isLoaded = true;
        }else{
            this.activity.isLoaded = false;
        }
    }

    /**
     * getArguments() is dereferenced directly, so arguments must be supplied; absent keys leave
     * memberToShop and isAd false.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.fragmentTag = "CTCFavoriteFragment";

        Bundle args = getArguments();
        if (args.containsKey("memberToShop")) {
            this.memberToShop = args.getBoolean("memberToShop");
        }
        if (args.containsKey("isAD")) {
            this.isAd = args.getBoolean("isAD");
        }
        this.activity = (RootActivityImpl) getActivity();
        // These activity flags and the progress indicator are set before the view exists; the
        // indicator is hidden after buildListView runs.
        this.activity.hasPendingUpdate = true;
        this.activity.resetBusyFlag();
        this.resources = getActivity().getResources();
        this.activity.showProgress(true);
    }

    /**
     * A view can have only one parent, so on later calls the kept container is detached from its
     * old parent before being returned, and the list is not rebuilt.
     */
    @Override
    public View onCreateView(LayoutInflater newFragment, ViewGroup container, Bundle savedInstanceState) {
        // Reuse the existing view, detaching it from its old parent first.
        if (this.container != null) {
            final ViewGroup parent = (ViewGroup)this.container.getParent();
            if (parent != null) {
                parent.removeView(this.container);
            }
            return this.container;
        }

        // If we don't have a view stored, we create a new one.
        if (this.container == null)  {
            // Create the view.
            this.container = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_ctcfavorite, null);
            this.container.setBackgroundColor(Color.rgb(242, 240, 235));

            // list add
            Thread t = new Thread(this);
            // The worker thread only delays and posts; the view building itself happens on the
            // main thread.
            t.start();
        }

        return this.container;
    }


    /**
     * Dropping the container means the next onCreateView inflates and builds everything again.
     */
    @Override
    public void onDestroy() {
        if (cachedItems != null) {
            this.cachedItems = null;
        }
        if (this.container != null) {
            this.container = null;
        }

        System.gc();
        super.onDestroy();
    }

    /**
     * Marks the fragment as paused until onStart clears the flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    /**
     * A negative leftNavigation or rightNavigation means "use the default button". Left defaults
     * to 1 for memberToShop and 0 otherwise; right defaults to 2, and only when not memberToShop.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.resetBusyFlag();
            syncMemberToShop();

            // ナビアイコン更新
            if (activity.mainFragment != null) {
                // ナビゲーションボタンの状態を更新
                // 左ボタン
                if (this.leftNavigation >= 0) {
                    // アイコン
                    activity.mainFragment.updateNavIcon(this.leftNavigation, 0);
                    // リスナ
                    activity.mainFragment.setNavClickListener(this.leftNavigation, 0);
                }else{
                    if(memberToShop) {
                        activity.mainFragment.updateLeftButton(1);
                        activity.mainFragment.setLeftClickListener(1);
                    }else{
                        activity.mainFragment.updateLeftButton(0);
                        activity.mainFragment.setLeftClickListener(0);
                    }
                }

                // 右ボタン
                if (this.rightNavigation >= 0) {
                    // アイコン
                    activity.mainFragment.updateNavIcon(this.rightNavigation, 1);
                    // リスナ
                    activity.mainFragment.setNavClickListener(this.rightNavigation, 1);
                } else {
                    if(!memberToShop) {
                        activity.mainFragment.updateRightButton(2);
                        activity.mainFragment.setRightClickListener(2);
                    }
                }
            }
            // In memberToShop mode the fragment is hidden. Otherwise the "AD," or "SHOPNEWS,"
            // footer item is added and the fragment shown, but only when mainFragment2 exists.
            if(memberToShop){
                activity.setFragmentVisible(false);
            }else{
                if (activity.mainFragment2 != null) {
                    if(this.isAd){
                        activity.addFooterItem("AD,",null);
                    }else {
                        activity.addFooterItem("SHOPNEWS,",null);
                    }
                    activity.setFragmentVisible(true);
                }
            }
        }
    }
    /**
     * Clears the paused flag set in onPause.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.paused = false;
    }


    /**
     * Sleeps 400 ms on the worker thread, then posts list building to the main looper, since views
     * must be touched on the UI thread. Any exception ends the thread without posting.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(400);
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override

                public void run() {
                    buildListView();
                    activity.showProgress(false);
                    // Background mode is switched on only when the activity's mainFragment exists.
                    if (activity != null && activity.mainFragment != null) {
                        activity.runInBackground(true);
                    }
                }
            });
        }catch(java.lang.Exception e){

        }

    }
}
