/*
 * Builds and caches a shop list screen with three parts: a navigation bar drawn from image files
 * under the activity's common root path, a RecyclerView filled from the static leftNavStore's shop
 * data, and a floating search button. The view tree is built once per fragment instance and
 * returned again on later onCreateView calls until onDestroy drops it. Each button and the paging
 * listener hand a string key to activity.navigate or callback.navigate, passing fragmentTag as the
 * source. The navigating flag blocks repeat taps on the back and map buttons until onResume clears
 * it. Further pages are requested from the scroll listener, and the list is redrawn on a fixed
 * timer rather than when a load finishes.
 */
package app.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.mylist.EndlessScrollListener;
import app.shopedit.ShopListAdapter3;
import app.storage.ResourceUtil;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

public class AppleCarShopListFragment extends AbstractCommonFragment implements ImageAccessor.ImageCallback{
    RootActivityImpl activity;
    FrameLayout rootLayout;
    /**
     * Height in pixels of the nav bar background after any scaling. It becomes the list's top
     * margin so rows start below the bar, and it stays 0 until onCreateView has run.
     */
    int navHeight = 0;
    ImageAccessor accessor;
    ImageView headerImage;
    Resources resources;
    private RecyclerView recyclerView;
    private ShopListAdapter3 adapter;
    private List shopList = null;
    DisplayMetrics displayMetrics;

    /**
     * The back tap sets this and clears it as soon as navigate returns, so it only guards re-entry
     * during that call. The map tap leaves it set until onResume resets it, so further taps while
     * the map screen opens are ignored.
     */
    public boolean navigating=false;

    @Override
    public void onImageLoaded(Bitmap source, String imageId) {
        // A null bitmap leaves the header image unchanged.
        if(source!=null){

            // The bitmap is fitted inside a square whose side is 44% of activity.getTouchX(),
            // keeping its aspect ratio by using the smaller of the two ratios. For example, touchX
            // 1000 gives a side of 440; an 880x440 image then gets ratios 0.5 and 1.0 and is
            // scaled by 0.5 to 440x220.
            float scale = 0;
            int scaleSize = (int) (activity.getTouchX()*0.44);
            float scaleWidth = scaleSize / (float) source.getWidth();
            float scaleHeight = scaleSize / (float) source.getHeight();
            scale = Math.min(scaleWidth, scaleHeight);
            source = BitmapScaler.scaleBitmap(source, source.getWidth() * scale, source.getHeight() * scale);
            headerImage.setImageBitmap(source);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // This tag is passed as the source to every navigate call made from this screen.
        fragmentTag = "AppleCarListShopFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }

        // 以前にインスタンスが生成されている場合、複数生成されるのを防ぐ
        if (rootLayout != null) {
            // A view can have only one parent, and Android throws if a view that still has one is
            // added elsewhere. The cached view is therefore detached before being returned.
            ViewGroup parent = (ViewGroup) rootLayout.getParent();

            // 表示されている場合、削除する
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }
        // Views are built whenever there is no cached rootLayout, including after a restore.
        if (rootLayout == null) {
            // The view is inflated against the container so its XML layout params resolve, but it
            // is not attached; the fragment machinery adds the returned view itself.
            rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop, container, false);
            rootLayout.setBackgroundColor(Color.WHITE);

            // This fragment is registered as the accessor's callback, so bitmaps the accessor
            // delivers reach onImageLoaded.
            accessor =new ImageAccessor(getActivity());
            accessor.setCallback(this);

            int margin = 1;
            // The pixel size of 1 dp is divided by activity.density and truncated. For example,
            // 3.0 / 1.5 gives 2, so every "finalMargin * n" below is 2n pixels; a result below 1
            // truncates to 0 and removes those margins.
            float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, displayMetrics);
            int finalMargin = (int)(scale/activity.density);
            FrameLayout nav = (FrameLayout) rootLayout.findViewById(R.id.frame_navigation);
            Bitmap bitmapBg = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "omiseapp/"+"nav_bar_bg.png").getAbsolutePath());
            // The nav background is scaled only on API 24 and above, while the icons are scaled on
            // every version. Below API 24, navHeight is therefore the file's unscaled height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (activity.getScaleFactor() != 1.0f) {
                    bitmapBg = BitmapScaler.scaleBitmap(bitmapBg, bitmapBg.getWidth() * activity.getScaleFactor(), bitmapBg.getHeight() * activity.getScaleFactor());
                }
            }
            navHeight = bitmapBg.getHeight();
            nav.setBackground(new BitmapDrawable(getResources(), bitmapBg));
            Bitmap navBack = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "omiseapp/"+"nav_icon_back.png").getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                navBack = BitmapScaler.scaleBitmap(navBack, navBack.getWidth() * activity.getScaleFactor(), navBack.getHeight() * activity.getScaleFactor());
            }
            ImageView backImage = new ImageView(getActivity());
            backImage.setImageBitmap(navBack);
            FrameLayout.LayoutParams lpBack = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpBack.gravity = Gravity.CENTER_VERTICAL;
            // The back and map icons are both inset base (7) units from their own edge.
            int base = 7;
            lpBack.leftMargin = finalMargin * base;
            backImage.setLayoutParams(lpBack);
            backImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navigating) {
                        return;
                    }
                    navigating = true;
                    activity.navigate(fragmentTag,"back_apple_car_app",null);
                    navigating = false;
                }
            });
            nav.addView(backImage);

            TextView navigationTitle = new TextView(getActivity());
            FrameLayout.LayoutParams lpTitle = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpTitle.gravity = Gravity.CENTER;
            navigationTitle.setLayoutParams(lpTitle);
            navigationTitle.setText("リストから探す");
            navigationTitle.setTypeface(null, Typeface.BOLD);
            navigationTitle.setTextSize(14*activity.getScaleFactor());
            navigationTitle.setTextColor(Color.rgb(255, 255, 255));
            nav.addView(navigationTitle);

            Bitmap bitmapMap = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "omiseapp/"+"nav_icon_access.png").getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                bitmapMap = BitmapScaler.scaleBitmap(bitmapMap, bitmapMap.getWidth() * activity.getScaleFactor(), bitmapMap.getHeight() * activity.getScaleFactor());
            }
            ImageView mapImage = new ImageView(getActivity());
            mapImage.setImageBitmap(bitmapMap);
            FrameLayout.LayoutParams lpMap = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpMap.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            lpMap.rightMargin = finalMargin * base;
            mapImage.setLayoutParams(lpMap);
            mapImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navigating) {
                        return;
                    }
                    navigating = true;
                    // This tap goes through callback rather than activity and turns the progress
                    // indicator on; navigating stays true until onResume.
                    callback.navigate(fragmentTag, "search_all_app_apple_car_map", null);
                    activity.showProgress(true);
                }
            });
            nav.addView(mapImage);
            recyclerView = rootLayout.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            // The list comes from the static leftNavStore, so the adapter shows whatever shop data
            // the store holds when the view is built.
            shopList = RootActivityImpl.leftNavStore.getShopDataAppleCar();
            adapter = new ShopListAdapter3((ArrayList) shopList);
            recyclerView.setAdapter(adapter);

            EndlessScrollListener listener = new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int current_page, int totalItemsCount, RecyclerView view) {
                    // Only pages beyond the store's current page trigger a request. For example,
                    // with the store on page 2, page 3 sends "load_more_app_shop_apple_car" with
                    // PAGE=3, while a repeat call for page 2 does nothing.
                    if (current_page > RootActivityImpl.leftNavStore.getCurrentPage()) {
                        activity.showProgress(true);
                        Bundle bundle = new Bundle();
                        bundle.putInt("PAGE", current_page);
                        activity.navigate(fragmentTag, "load_more_app_shop_apple_car", bundle);

                        // The redraw is not tied to the load finishing. After a fixed 800 ms the
                        // adapter is told its data changed and the progress indicator is hidden.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                                activity.showProgress(false);
                            }
                        }, 800);

                    }
                }

            };

            recyclerView.addOnScrollListener(listener);
            FrameLayout.LayoutParams paramsSolvilix = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pushes the list down by the nav bar's height so the bar does not cover the first
            // rows.
            paramsSolvilix.topMargin = navHeight;
            recyclerView.setLayoutParams(paramsSolvilix);

            // Unlike the nav bar images, the floating button image is read from the user common
            // directory.
            String refinedSearchFloatButton = activity.getUserCommonDirPath() + "omiseapp/" + "float_btn_refinesearch.png";
            Bitmap resizedSearch = ResourceUtil.loadBitmap(new File(refinedSearchFloatButton).getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                resizedSearch = BitmapScaler.scaleBitmap(resizedSearch, resizedSearch.getWidth() * activity.getScaleFactor(), resizedSearch.getHeight() * activity.getScaleFactor());
            }
            ImageView search = rootLayout.findViewById(R.id.img_search);
            search.setImageBitmap(resizedSearch);
            FrameLayout.LayoutParams lpSearch = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpSearch.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            // The floating button sits 10 units from the right edge and 25 units from the bottom.
            lpSearch.rightMargin = finalMargin * 10;
            lpSearch.bottomMargin = finalMargin * 25;
            search.setLayoutParams(lpSearch);
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navigate(fragmentTag, "move_advanced_search_apple_car", null);
                }
            });
        }

        // Runs only when the view was just built, because the cached path returns before reaching
        // this line.
        activity.runInBackground(false);

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Dropping the cached view makes the next instance's onCreateView build a fresh tree.
        // isAppRunning is cleared here and set again in onResume.
        if (rootLayout != null) {
            rootLayout = null;
        }
        activity.isAppRunning = false;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Leaves solvilix mode when the view is torn down; onResume turns it back on.
        activity.isSolvilixMode=false;
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
                // The former parent is repainted white once this screen's view is removed from it.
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
        // activity is set in onCreate; without it none of the shared screen state below can be
        // updated.
        if (activity == null) {
            return;
        }
        activity.resetBusyFlag();
        // Sets the shared main fragment's header and footer modes for this screen.
        if (activity.mainFragment != null) {
            activity.mainFragment.setHeaderLeftMode(3);
            activity.mainFragment.setHeaderRightMode(3);
            activity.mainFragment.setFooterLeftMode(4);
            activity.mainFragment.setFooterRightMode(4);
        }
        if (activity.mainFragment2 != null) {
            // When a second main fragment exists, the activity is told to hide it while this list
            // is shown.
            activity.setFragmentVisible(false);
        }
        if (activity.appInfo != null) {
            activity.appInfo.active = false;
        }
        activity.showProgress(false);
        activity.isAppRunning=true;
        activity.isSolvilixMode=true;
        // Re-enables the back and map buttons after returning to this screen.
        navigating = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
