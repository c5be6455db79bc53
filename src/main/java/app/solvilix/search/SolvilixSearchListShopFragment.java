/*
 * Builds a shop list screen with four parts: a navigation bar holding a back icon, a title and a
 * map or access icon; a RecyclerView of shops taken from the static
 * RootActivityImpl.lowerLimitStore; and a floating refine-search button. onCreateView builds all
 * of it once, loading each image from a folder picked by isCouponMode and scaling it by the
 * activity's scale factor; later calls reuse the kept layout until onDestroy drops it. Scrolling
 * toward the end asks the activity for the next page and refreshes the adapter shortly after. The
 * clicked flag gates the navigation icons and is cleared in onResume, which also sets the
 * activity's isSolvilixMode, while onDestroyView clears it.
 */
package app.solvilix.search;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.mylist.EndlessScrollListener;
import app.shopedit.ShopRowAdapter;

import java.io.File;
import java.util.List;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import app.storage.ResourceUtil;
import app.storage.AppPreferences;

public class SolvilixSearchListShopFragment extends AbstractCommonFragment
    implements ImageAccessor.ImageCallback {

    protected RootActivityImpl activity;

    /** 画像取得. */
    protected ImageAccessor accessor;

    protected DisplayMetrics metrics;

    protected Resources resources;

    protected FrameLayout rootLayout;

    protected ShopRowAdapter adapter;

    /**
     * Scaled height of the navigation bar bitmap, used as the list's top margin so rows start
     * below the bar.
     */
    protected int navHeight = 0;

    protected TextView listTitle;

    /**
     * Set in onCreateView just before createAdapter, which reads it, so it must be assigned first.
     */
    protected List shops = null;

    /** リストビュー. */
    private RecyclerView recyclerView;

    protected ImageView shopImage;
    
    /**
     * Public so it can be read and reset from outside; onResume sets it back to false.
     */
    public boolean clicked = false;

    /**
     * Wraps the current shops list in a new ShopRowAdapter; onCreateView attaches the result to
     * the RecyclerView.
     */
    public void createAdapter() {
        adapter = new ShopRowAdapter(shops);
    }

    /**
     * Fits the bitmap inside a square whose side is 44% of getTouchX, keeping its aspect ratio.
     * With touchX 1080 the side is 475, and a 600×400 image takes the smaller scale 475/600 and
     * becomes about 475×317. A null bitmap leaves shopImage as it was, and url is not used.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String url) {
        if (bitmap != null) {
            int width = (int) (activity.getTouchX() * 0.44);
            float scaleX = (float) width / bitmap.getWidth();
            float scaleY = (float) width / bitmap.getHeight();
            float scale = Math.min(scaleX, scaleY);
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
            shopImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Caches activity, resources and display metrics for onCreateView; the tag set here is passed
     * in every navigate call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "SolvilixSearchListShopFragment";
        activity = (RootActivityImpl) getActivity();
        resources = this.getActivity().getResources();
        metrics = this.getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // レイアウト作成
        if (container == null) {
            return null;
        }
        // A kept layout is detached from its old parent and returned, so nothing below runs again.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;

        }

        if (rootLayout == null) {
            rootLayout = (FrameLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop, container, false);
            rootLayout.setBackgroundColor(Color.WHITE);
            accessor = new ImageAccessor(getActivity());
            accessor.setCallback(this);
            // コンテンツ画像の設定
            int density = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.metrics) * this.activity.getScaleFactor()
                    / this.activity.density);

            FrameLayout navi = (FrameLayout) rootLayout.findViewById(R.id.frame_navigation);

            // Navigation art comes from getUrlCommonCommon and switches folder only for
            // isCouponMode.
            File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
            if (activity.isCouponMode) {
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png");
            }
            String filePath = file.getAbsolutePath();
            Bitmap bitmap = ResourceUtil.loadBitmap(filePath);
            if (this.activity.getScaleFactor() != 1.0F) {
                bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * this.activity.getScaleFactor(), bitmap.getHeight() * this.activity.getScaleFactor());
            }
            // The height is taken after scaling, so the list margin follows the scale factor.
            navHeight = bitmap.getHeight();
            navi.setBackground(new BitmapDrawable(getResources(), bitmap));

            File file2 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_back.png");
            if (activity.isCouponMode) {
                file2 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_icon_back.png");
            }
            filePath = file2.getAbsolutePath();
            bitmap = ResourceUtil.loadBitmap(filePath);
            if (activity.getScaleFactor() != 1.0F) {
                bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());
            }
            ImageView backicon = new ImageView(getActivity());
            backicon.setImageBitmap(bitmap);
            FrameLayout.LayoutParams layout1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layout1.gravity = Gravity.CENTER_VERTICAL;
            // density is 1 dp in pixels times the scale factor, divided by activity.density, then
            // truncated. For example, 3 px, factor 1.0 and activity.density 3.0 give 1, so this
            // margin is 7. Any result below 1 becomes 0 and drops all of these margins.
            layout1.leftMargin = density * 7;
            backicon.setLayoutParams(layout1);
            backicon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // clicked is set and cleared within this one tap, so it only blocks a nested
                    // tap while navigate runs.
                    if (!clicked) {
                        clicked = true;
                        activity.navigate(fragmentTag, "back_solvilix_search_app", null);
                        clicked = false;
                    }
                }

            });

            navi.addView(backicon);
            // タイトルバー
            listTitle = new TextView(getActivity());
            FrameLayout.LayoutParams layout2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layout2.gravity = Gravity.CENTER;
            listTitle.setLayoutParams(layout2);
            listTitle.setText("リストから探す");
            listTitle.setTextSize((int) (14.0F * this.activity.getScaleFactor()));
            listTitle.setTextColor(Color.rgb(34, 34, 34));

            navi.addView(listTitle);

            // In coupon mode a different icon file is loaded, not just the same file from another
            // folder.
            file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_access.png");
            if (activity.isCouponMode) {
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_icon_map.png");
            }
            filePath = file.getAbsolutePath();
            bitmap = ResourceUtil.loadBitmap(filePath);
            if (activity.getScaleFactor() != 1.0F) {
                bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());
            }
            ImageView accessIcon = new ImageView(getActivity());
            accessIcon.setImageBitmap(bitmap);
            FrameLayout.LayoutParams access1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            access1.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            access1.rightMargin = density * 7;

            accessIcon.setLayoutParams(access1);
            accessIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Unlike the back icon, clicked stays true after this tap, so both icons
                    // ignore taps until onResume clears it. The progress indicator turned on here
                    // is turned off again in onResume.
                    if (!clicked) {
                        clicked = true;
                        callback.navigate(fragmentTag, "search_all_app_solvilix_search_map", null);
                        activity.showProgress(true);
                    }
                }

            });
            navi.addView(accessIcon);

            this.recyclerView = (RecyclerView) rootLayout.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
            this.recyclerView.setLayoutManager(layoutManager);
            // Shops come from the static lowerLimitStore and are read once, when the layout is
            // built.
            shops = RootActivityImpl.lowerLimitStore.getShopDataSolvilix2List();
            createAdapter();
            recyclerView.setAdapter(adapter);
            EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager) {

                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // Asks for a page only when it is past the store's current page, so repeated
                    // callbacks for a page already loaded send nothing. The page number travels in
                    // the Bundle under PAGE, and the list is refreshed 10 ms later on the main
                    // thread.
                    if (page > RootActivityImpl.lowerLimitStore.getCurrentPage()) {
                        Bundle b = new Bundle();
                        b.putInt("PAGE", page);
                        activity.navigate(fragmentTag, "load_more_app_shop_solvilix_search", b);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }

                        }, 10);
                    }
                }

            };
            recyclerView.addOnScrollListener(scrollListener);
            FrameLayout.LayoutParams layout3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // Starts the list just below the navigation bar.
            layout3.topMargin = navHeight;
            recyclerView.setLayoutParams(layout3);

            // Refine button art uses getUrlCommon rather than getUrlCommonCommon, with the same
            // coupon-mode switch.
            file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/float_btn_refinesearch.png");
            if (this.activity.isCouponMode) {
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/float_btn_refinesearch.png");
            }
            filePath = file.getAbsolutePath();
            bitmap = ResourceUtil.loadBitmap(filePath);
            if (activity.getScaleFactor() != 1.0F) {
                bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());

            }
            ImageView refineIcon = (ImageView) rootLayout.findViewById(R.id.img_search);
            refineIcon.setImageBitmap(bitmap);
            FrameLayout.LayoutParams searchimage = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            searchimage.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            // Offsets of 10 and 25 density units from the right and bottom edges.
            searchimage.rightMargin = density * 10;
            searchimage.bottomMargin = density * 25;

            refineIcon.setLayoutParams(searchimage);

            // This tap is not gated by clicked.
            refineIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.navigate(fragmentTag, "move_advanced_search", null);
                }

            });
        }
        // Reached only after a fresh build, since a kept layout returns earlier.
        this.activity.runInBackground(false);
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Dropping the layout makes the next onCreateView build everything again.
        if (rootLayout != null) {
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Clears solvilix mode when the view goes away. onResume sets it again.
        activity.isSolvilixMode = false;
        // レイアウトからクリアする
        if (rootLayout != null) {
            // Detaches the layout from its parent and paints the parent white.
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
                parent.setBackgroundColor(Color.WHITE);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the front sets host buttons 3 and 4, ends any advancedSearchFragment
        // search and hides the progress indicator. It also sets isAppRunning and isSolvilixMode,
        // and clears clicked so the icons respond again.
        if (activity != null) {
            activity.resetBusyFlag();
            if (this.activity.mainFragment != null) {
                this.activity.mainFragment.updateLeftButton(3);
                this.activity.mainFragment.setLeftClickListener(3);
                this.activity.mainFragment.updateRightButton(4);
                this.activity.mainFragment.setRightClickListener(4);
            }
            if (activity.mainFragment2 != null) {
                activity.setFragmentVisible(false);
            }
            if (activity.advancedSearchFragment != null) {
                activity.advancedSearchFragment.searching = false;
            }
            activity.showProgress(false);
            activity.isAppRunning = true;
            activity.isSolvilixMode = true;
            clicked = false;
        }
    }
}
