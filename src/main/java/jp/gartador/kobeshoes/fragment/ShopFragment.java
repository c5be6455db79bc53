/*
 * Shows a scrollable list of shops from the activity's banner store, narrowed to one category, to
 * the user's favorites or, for a map search, to every shop, with a star on each row to add or drop
 * a favorite. onCreate shows a progress indicator, and onCreateView starts a background thread
 * that waits 300 ms and posts finishLoad, which builds the title and a RecyclerView inside the
 * inflated layout; a cached view instead triggers reloadItems after 400 ms. Each row is a
 * ShopItemView rebuilt on every bind, which loads its own shop image off the main thread and
 * scales it to 28.1% of the activity's touch width. Favorites live in two places: a
 * comma-separated id string in AppPreferences when the screen was opened from a category,
 * otherwise the store locator's favorite id list, which is changed through callback navigation and
 * then polled until it shows the change.
 */
package jp.gartador.kobeshoes.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;
import app.model.ShopCategory;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * Runnable is the delayed first load started from onCreateView; ImageCallback serves the
 * fragment-level image queue in pendingImages, which is separate from each row's own loader.
 */
public class ShopFragment extends AbstractCommonFragment implements Runnable, ImageAccessor.ImageCallback {
    /**
     * Set true once the list has been filtered by the store locator's favorite ids; onStarOnClick
     * then removes the row through refilterExcluding instead of only switching its star.
     */
    public boolean favoriteFilter = false;
    /**
     * Consecutive failures for the image at the head of pendingImages; reset whenever the queue is
     * cleared or the head is dropped after five failures.
     */
    public int failCount = 0;
    /**
     * Stop flag for the favorite polling threads: set on the main thread once the store shows the
     * change, and read by the polling loop between its 200 ms sleeps.
     */
    boolean favoriteDone = false;
    /**
     * Taken from the CategoryToShop argument; it selects the AppPreferences favorite string over
     * the store locator list, drops the list's bottom margin, hides the default right button and
     * disables opening shop details.
     */
    boolean fromCategory;
    /**
     * True from onPause until onStart or onResume; while set, the queue stops requesting images
     * and rows ignore images that arrive.
     */
    boolean paused = false;
    /**
     * A negative value means a favorites list; zero or more filters shops by getCategoryId, except
     * in map search where every shop is shown.
     */
    int categoryId;
    View contentView;
    RootActivityImpl activity;
    Resources resources;
    RecyclerView recyclerView;
    String categoryShop;
    String searchType = "";
    ShopAdapter adapter;
    /**
     * Set in setupViews when the list holds only AppPreferences favorites; un-starring a row then
     * removes it from the list instead of just switching the star.
     */
    private boolean categoryFavorites = false;
    /**
     * Image queue for the fragment-level loader; only the head is requested, and it leaves the
     * queue on success or after five failures.
     */
    private ArrayList<PendingImage> pendingImages = new ArrayList<>();
    /**
     * What the adapter shows; setItems copies it, so changes made here reach the screen only after
     * another setItems call.
     */
    List<ShopCategory> filteredItems = new ArrayList<>();
    /**
     * Full shop list from the banner store, read again on every setup and reload.
     */
    ArrayList<ShopCategory> allItems = new ArrayList<>();

    /**
     * Builds the title and the RecyclerView, fills filteredItems and adds the list to the news
     * frame; called from finishLoad on the main thread once per inflated view.
     */
    private void setupViews() {
        // sf scales every pixel size below; for example shake level 1 and scale factor 1.5 give sf
        // 1.5, so the 100-unit title is 150 px high with a 7 px top margin.
        float sf = this.activity.getShakeLevel() * this.activity.getScaleFactor();
        FrameLayout frameLayout = contentView.findViewById(R.id.scrollView1)
                .findViewById(R.id.news_frame);

        Bundle args = getArguments();
        categoryId = args.getInt("CATEGORY_ID");
        categoryShop = args.getString("CATEGORY_SHOP");

        TextView titleView = contentView.findViewById(R.id.titlecate);

        // Map search ignores CATEGORY_SHOP and shows a fixed string resource at 14 units;
        // otherwise the passed category name is shown at 20 units.
        if (!searchType.equals("search_map")) {

            int pad;
            int px;

            categoryId = args.getInt("CATEGORY_ID");
            categoryShop = args.getString("CATEGORY_SHOP");

            LinearLayout.LayoutParams tp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) (100 * sf));
            tp.topMargin = (int) (5 * sf);
            titleView.setLayoutParams(tp);
            titleView.setText(categoryShop);
            titleView.setBackgroundColor(Color.WHITE);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            pad = (int) (10 * sf);
            px = (int) (15 * sf);
            // Padding is 10 * sf on the left and top and 15 * sf on the right and bottom, e.g. 15
            // and 22 px at sf 1.5.
            titleView.setPadding(pad, pad, px, px);
            titleView.setSingleLine();
            titleView.setTextColor(Color.rgb(64, 64, 64));
            titleView.setTextSize(20f * activity.getScaleFactor());
        } else {
            int pad;
            int px;

            categoryShop = getString(R.string.category_shop);
            LinearLayout.LayoutParams tp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) (100 * sf));
            tp.topMargin = (int) (5 * sf);
            titleView.setLayoutParams(tp);
            titleView.setText(categoryShop);
            titleView.setBackgroundColor(Color.WHITE);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            pad = (int) (10 * sf);
            px = (int) (15 * sf);
            titleView.setPadding(pad, pad, px, px);
            titleView.setSingleLine();
            titleView.setTextColor(Color.rgb(64, 64, 64));
            titleView.setTextSize(14f * activity.getScaleFactor());
        }
        // A later change to the store's list is picked up only by reloadItems, which reads it
        // again.
        allItems = RootActivityImpl.bannerStore.getShopList();

        // The list is created in code rather than taken from the layout, and is added to the frame
        // at the end of this method.
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ShopAdapter();
        recyclerView.setAdapter(adapter);

        // Entries left from an earlier list would point at image views of rows that no longer
        // exist.
        clearPendingImages();
        filteredItems = new ArrayList<>();

        // The map search that shows every shop applies only when categoryId is zero or more; a
        // negative id always takes one of the favorites branches.
        if (categoryId < 0) {
            if (fromCategory) {

                // The preference string holds ids each followed by a comma, e.g. "5,9," splits to
                // ["5","9"] because split drops trailing empty strings; an empty string splits to
                // [""] and matches no shop.
                String favIds =
                        AppPreferences.getInstance(activity.getApplicationContext())
                                .getFavoriteShopIds(activity.appId);
                List<String> idList = new ArrayList<>(Arrays.asList(favIds.split(",")));
                categoryFavorites = true;
                for (int i = 0; i < allItems.size(); i++) {
                    // Each shop id is compared as text against the split strings, so "9" matches a
                    // shop with id 9.
                    if (idList.contains(String.valueOf(RootActivityImpl.bannerStore.getShopList().get(i).getId()))) {
                        filteredItems.add(allItems.get(i));
                    }
                }
            } else {
                // Walks the favorite ids from last to first and appends each matching shop, so ids
                // [3, 7] list shop 7 before shop 3; with a null or empty id list the list stays
                // empty and favoriteFilter keeps its value.
                if (RootActivityImpl.storeLocatorStore.getFavoriteIds() != null
                        && RootActivityImpl.storeLocatorStore.getFavoriteIds().size() != 0) {
                    favoriteFilter = true;
                    for (int f = RootActivityImpl.storeLocatorStore.getFavoriteIds().size() - 1; f >= 0; f--) {
                        for (int i = 0; i < allItems.size(); i++) {
                            if (allItems.get(i).getId()
                                    == RootActivityImpl.storeLocatorStore.getFavoriteIds().get(f)) {
                                filteredItems.add(allItems.get(i));
                            }
                        }
                    }
                }
            }
        } else {
            // Map search shows every shop in store order, regardless of categoryId.
            if (searchType.equals("search_map")) {
                for (int i = 0; i < allItems.size(); i++) {
                    filteredItems.add(allItems.get(i));
                }
            } else {
                for (int i = 0; i < allItems.size(); i++) {
                    if (allItems.get(i).getCategoryId() == categoryId) {
                        filteredItems.add(allItems.get(i));
                    }
                }
            }
        }

        // loadNextImage returns at once when pendingImages is empty, as it is right after the
        // clear above.
        adapter.setItems(filteredItems);
        loadNextImage();

        // The list spans the frame's width, takes its content's height and sits at the top.
        FrameLayout.LayoutParams rp =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        rp.gravity = Gravity.TOP;
        // Outside category mode 108 * sf px stay free below the list, e.g. 162 px at sf 1.5.
        if (fromCategory) {
            rp.bottomMargin = 0;
        } else {
            rp.bottomMargin = (int) (108 * sf);
        }
        recyclerView.setLayoutParams(rp);
        frameLayout.addView(recyclerView);
    }

    /**
     * Linear search by url that returns the first matching entry, or null when the queue has no
     * such entry, which onImageLoaded treats as a result to drop.
     */
    private PendingImage findPendingImage(String url) {
        for (PendingImage pendingImage : pendingImages) {
            if (pendingImage.url.equals(url))
                return pendingImage;
        }
        return null;
    }

    /**
     * Requests only the head of pendingImages; onImageLoaded removes it on success and calls back
     * here, so images load one at a time in queue order.
     */
    private void loadNextImage() {
        if (paused) {
            return;
        }

        try {
            // A fresh ImageAccessor per request, with this fragment as its callback.
            ImageAccessor loader = new ImageAccessor(getActivity());
            loader.setCallback(this);

            // after five failures the image at the head of the queue is skipped
            if (failCount >= 5) {
                // Dropping the head lets the rest of the queue go on instead of retrying one image
                // for ever.
                pendingImages.remove(0);
                failCount = 0;
            }
            if (pendingImages.size() <= 0) {
                return;
            }

            PendingImage pending = pendingImages.get(0);
            // The url is passed twice; the url that comes back in onImageLoaded is matched to its
            // entry with findPendingImage.
            loader.requestImage(getActivity(), pending.url, pending.url);
        } catch (Exception ignored) {
        }
    }

    /**
     * Refilters into the existing adapter after the cached view is shown again, with the same
     * rules as setupViews but without rebuilding views or changing categoryFavorites.
     */
    private void reloadItems() {
        clearPendingImages();
        // Cleared in place; the adapter keeps its own copy until setItems below.
        filteredItems.clear();

        // Read again so the reloaded list reflects the store's current shops.
        allItems = RootActivityImpl.bannerStore.getShopList();

        if (categoryId < 0) {
            if (fromCategory) {
                String favIds =
                        AppPreferences.getInstance(activity.getApplicationContext())
                                .getFavoriteShopIds(activity.appId);
                List<String> idList = new ArrayList<>(Arrays.asList(favIds.split(",")));

                for (int i = 0; i < allItems.size(); i++) {
                    if (idList.contains(String.valueOf(RootActivityImpl.bannerStore.getShopList().get(i).getId()))) {
                        filteredItems.add(allItems.get(i));
                    }
                }
            } else {
                if (RootActivityImpl.storeLocatorStore.getFavoriteIds() != null
                        && RootActivityImpl.storeLocatorStore.getFavoriteIds().size() != 0) {
                    favoriteFilter = true;
                    for (int f = RootActivityImpl.storeLocatorStore.getFavoriteIds().size() - 1; f >= 0; f--) {
                        for (int i = 0; i < allItems.size(); i++) {
                            if (allItems.get(i).getId()
                                    == RootActivityImpl.storeLocatorStore.getFavoriteIds().get(f)) {
                                filteredItems.add(allItems.get(i));
                            }
                        }
                    }
                }
            }
        } else {
            if (searchType.equals("search_map")) {
                for (int i = 0; i < allItems.size(); i++) {
                    filteredItems.add(allItems.get(i));
                }
            } else {
                for (int i = 0; i < allItems.size(); i++) {
                    if (allItems.get(i).getCategoryId() == categoryId) {
                        filteredItems.add(allItems.get(i));
                    }
                }
            }
        }

        adapter.setItems(filteredItems);
        // runInBackground(true) is called only when the activity and its main fragment both exist.
        if (activity != null && activity.mainFragment != null) {
            activity.runInBackground(true);
        }
        loadNextImage();
    }

    /**
     * Waits 400 ms on the calling background thread, then runs reloadItems on the main thread,
     * where views and the adapter may be changed; an interrupt during the sleep skips the reload.
     */
    private void scheduleReload() {
        try {
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(this::reloadItems);
        } catch (Exception ignored) {
        }
    }

    /**
     * Posted to the main thread by run(). Builds the views unless the fragment was destroyed
     * meanwhile, then hides the progress indicator shown in onCreate.
     */
    private void finishLoad() {
        if (contentView != null) {
            setupViews();
        }
        // Runs whether or not setupViews did, so the indicator shown in onCreate is cleared either
        // way.
        activity.showProgress(false);
    }

    /**
     * Drops every row whose id is shopId from the visible list only; the caller updates the
     * preference string.
     */
    private void removeFavoriteFromList(int shopId) {
        // Copying first lets filteredItems be cleared and refilled while the old rows are read.
        List<ShopCategory> source = new ArrayList<>(filteredItems);
        filteredItems.clear();
        int n = source.size();
        for (int i = 0; i < n; i++) {
            if (source.get(i).getId() != shopId) {
                filteredItems.add(source.get(i));
            }
        }
        adapter.setItems(filteredItems);
    }

    /**
     * Removes shopId from the AppPreferences favorite string and writes it back with a comma after
     * each id, e.g. "12,34," without 12 becomes "34,"; an empty string is left as it is.
     */
    private void removeFavoriteFromPrefs(int shopId) {
        String favIds =
                AppPreferences.getInstance(activity.getApplicationContext())
                        .getFavoriteShopIds(activity.appId);
        if (favIds.length() < 1) {
            return;
        }
        List<String> favList = new ArrayList<>(Arrays.asList(favIds.split(",")));
        for (int i = 0; i < favList.size(); i++) {
            if (favList.get(i).equals(String.valueOf(shopId))) {
                favList.remove(i);
            }
        }
        // Removing the last id writes an empty string, the state that the limit checks in
        // onStarOffClick read as no favorites.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < favList.size(); i++) {
            builder.append(favList.get(i));
            builder.append(",");
        }
        AppPreferences.getInstance(activity.getApplicationContext())
                .setFavoriteShopIds(activity.appId, builder.toString());
    }

    /**
     * Also resets failCount so a new queue starts with no failures carried over.
     */
    private void clearPendingImages() {
        pendingImages.clear();
        failCount = 0;
    }

    /**
     * Scales the loaded bitmap to fit a square of 28.1% of the touch width: touch width 1080 gives
     * 303, and a 600x400 image gets ratio min(0.505, 0.7575) = 0.505, so it becomes 303x202.
     */
    @Override
    public void onImageLoaded(final Bitmap bitmap, String url) {
        final PendingImage currentImageData = findPendingImage(url);
        // No entry means the queue was cleared or reloaded since the request, so the result is
        // dropped.
        if (currentImageData == null) {
            return;
        }
        final ImageView imageView = currentImageData.target;
        try {
            float realImageHeight;
            float realImageWidth;
            int limitWidth = (int) (activity.getTouchX() * 0.281);
            float ratio = Math.min(limitWidth / (float) bitmap.getWidth(), limitWidth / (float) bitmap.getHeight());
            Bitmap scaledBitmap;
            // A zero ratio, when limitWidth rounds down to 0, keeps the original bitmap instead of
            // scaling it to nothing.
            if (ratio == 0) {
                scaledBitmap = bitmap;
            } else {
                realImageHeight = ratio * bitmap.getHeight();
                realImageWidth = ratio * bitmap.getWidth();
                scaledBitmap = BitmapScaler.scaleBitmap(bitmap, realImageWidth, realImageHeight);
            }
            if (imageView != null) {
                imageView.setImageBitmap(scaledBitmap);
            }
            // While paused the image is still shown, but the whole queue is dropped, so loading
            // does not carry on after onResume.
            if (paused) {
                clearPendingImages();
                return;
            }
            // Removed by url match, then the next head is requested.
            pendingImages.remove(currentImageData);
            loadNextImage();
        } catch (Exception e) {
            failCount++;
            loadNextImage();
        }
    }

    /**
     * Reads the arguments, marks the activity as loading and shows the progress indicator that
     * finishLoad hides.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentTag = "ShopFragment";
        Bundle args = getArguments();
        // Without arguments the list behaves as not opened from a category and not a map search.
        if (args != null) {
            fromCategory = args.getBoolean("CategoryToShop");
            searchType = args.getString("TYPE_SEARCH", "");
        } else {
            fromCategory = false;
            searchType = "";
        }

        // The cast requires the host activity to be a RootActivityImpl; the reference is kept for
        // all later calls.
        activity = (RootActivityImpl) getActivity();
        activity.isLoaded = false;
        activity.loadRequested = true;
        activity.resetBusyFlag();
        // Must follow the fromCategory assignment above, since it copies that value into the
        // activity.
        syncCategoryFlag();
        resources = getActivity().getResources();
        activity.showProgress(true);
    }


    /**
     * Later calls return the same view so the built list is kept; the first call inflates the
     * layout and starts the delayed load in run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView != null) {
            // A view can have only one parent, so the cached view is detached from its old
            // container before it is returned.
            ViewGroup parent = (ViewGroup) contentView.getParent();

            if (parent != null)
                parent.removeView(contentView);
            // Refilters after 400 ms so the list reflects the current shop list and favorites.
            new Thread(this::scheduleReload).start();
            return contentView;
        }
        // With no cached view, including after a restore, the layout is inflated.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_shop, container, false);
            contentView.setBackgroundColor(Color.parseColor("#f3f0ea"));
            // The thread runs run(), which waits 300 ms and then posts finishLoad.
            Thread thread = new Thread(this);
            thread.start();
        }
        return contentView;
    }

    /**
     * Nulling contentView makes a finishLoad still waiting from run() skip setupViews.
     */
    @Override
    public void onDestroy() {
        if (contentView != null) {
            contentView = null;
        }
        // Only a request to the runtime to collect garbage; it does not wait for the view to be
        // freed.
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the image queue; rows also ignore images that arrive while paused.
        paused = true;

    }

    /**
     * Restores the header buttons for this screen: a leftNavigation or rightNavigation index of
     * zero or more is shown as a nav icon in slot 0 or 1, otherwise the default left button 1 and,
     * unless opened from a category, the right button 2.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (activity != null) {
            activity.resetBusyFlag();

            if (activity.mainFragment != null) {
                if (leftNavigation >= 0) {
                    activity.mainFragment.updateNavIcon(leftNavigation, 0);
                    activity.mainFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    activity.mainFragment.updateLeftButton(1);
                    activity.mainFragment.setLeftClickListener(1);
                }

                if (rightNavigation >= 0) {
                    activity.mainFragment.updateNavIcon(rightNavigation, 1);
                    activity.mainFragment.setNavClickListener(rightNavigation, 1);
                } else {
                    if (!fromCategory) {
                        activity.mainFragment.updateRightButton(2);
                        activity.mainFragment.setRightClickListener(2);
                    }
                }
            }

            // Category mode always calls setFragmentVisible(false); otherwise the fragment is
            // shown when mainFragment2 exists, then hidden again if hideMainFragment is set.
            if (fromCategory) {
                activity.setFragmentVisible(false);
            } else if (activity.mainFragment2 != null) {
                activity.setFragmentVisible(true);
                if (activity.hideMainFragment) {
                    activity.setFragmentVisible(false);
                }
            }

            // Map search refreshes the location and then the shop distances each time the screen
            // resumes.
            if (searchType.equals("search_map")) {
                activity.updateLocation();
                activity.updateShopDistances();
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears paused here as well, before onResume, so image callbacks after a restart are
        // accepted.
        paused = false;
    }

    /**
     * Copies fromCategory into the activity's categoryToShop; onCreate calls it after reading the
     * arguments.
     */
    public void syncCategoryFlag() {
        activity.categoryToShop = fromCategory;
    }

    /**
     * Background entry from onCreateView: waits 300 ms, then builds the views on the main thread
     * via finishLoad; any exception is logged to Sentry under the fragment tag.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(300);
            new Handler(Looper.getMainLooper()).post(this::finishLoad);
        } catch (Exception e) {
            SentryLogcatAdapter.e(fragmentTag, "Exception occurred:", e);
        }
    }

    /**
     * Rebuilds filteredItems from the store locator favorites in the same last-to-first order as
     * setupViews, leaving out excludedId even if the store still lists it.
     */
    public void refilterExcluding(int excludedId) {
        filteredItems.clear();
        for (int f = RootActivityImpl.storeLocatorStore.getFavoriteIds().size() - 1; f >= 0; f--) {
            for (int i = 0; i < allItems.size(); i++) {
                if (allItems.get(i).getId() == RootActivityImpl.storeLocatorStore.getFavoriteIds().get(f)
                        && allItems.get(i).getId() != excludedId
                ) {
                    filteredItems.add(allItems.get(i));
                }
            }
        }
        adapter.setItems(filteredItems);
    }

    /**
     * Shown when the one-favorite limit blocks adding a star; the OK button has no listener and
     * only closes the dialog.
     */
    public void showFavoriteLimitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setMessage(resources.getString(R.string.set_max_text_shop_favorite));
        dialog.setPositiveButton("OK", null);
        dialog.show();
    }

    /**
     * Queue entry pairing an image url with the ImageView to fill; findPendingImage matches
     * entries by url, not by identity.
     */
    private class PendingImage {
        String url;
        ImageView target;

        public PendingImage(String url, ImageView target) {
            this.url = url;
            this.target = target;
        }
    }

    /**
     * One list row: buildItem adds its views and wires its clicks, and the row loads its own shop
     * image through its own ImageAccessor, apart from the fragment queue.
     */
    private class ShopItemView extends TableRow implements ImageAccessor.ImageCallback,
            Runnable {
        /**
         * Image id of the shop now bound to this row; a loaded image is applied only while its url
         * still equals this value.
         */
        String shopCode = "";
        /**
         * Recreated by every buildItem, so a late image is set on the view of the current row
         * content.
         */
        ImageView shopImage;
        ImageAccessor loader;
        /**
         * Handed from onImageLoaded to run, which replaces it with the scaled bitmap.
         */
        Bitmap loadedBitmap;
        // The image id that loadedBitmap was loaded for.
        String loadedCode;

        public ShopItemView(Context context) {
            super(context);
            // One loader per row, made with the row and reused across rebinds.
            loader = new ImageAccessor(getActivity());
            loader.setCallback(this);
        }

        /**
         * Adds one full row layout for shop to this TableRow and wires its clicks; callers must
         * remove old children first, as bind does.
         */
        private TableRow buildItem(final ShopCategory shop) {
            float sf = activity.getShakeLevel() * activity.getScaleFactor();
            int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f,
                    getActivity().getResources().getDisplayMetrics());
            int retryVal;
            Bitmap bmp;
            shopImage = new ImageView(getActivity());

            shopImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            float TabWidth = activity.getTouchX();

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout subPage = new FrameLayout(getActivity());
            // Top divider line, stretched to the touch width when the scale factor is not 1.
            File path = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png");
            bmp = ResourceUtil.loadBitmap(path.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                bmp = BitmapScaler.scaleBitmap(bmp, (activity.getTouchX()), bmp.getHeight() * activity.getScaleFactor());
            }
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bmp);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (2 * sf));
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            imageView.setLayoutParams(layoutParams);
            layout.addView(imageView);
            TextView textView = new TextView(getActivity());
            FrameLayout.LayoutParams tLayoutParams = new FrameLayout.LayoutParams((int) (TabWidth), FrameLayout.LayoutParams.WRAP_CONTENT);
            tLayoutParams.gravity = Gravity.LEFT;
            retryVal = (int) (15 * sf);
            tLayoutParams.topMargin = retryVal;
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setLayoutParams(tLayoutParams);
            textView.setSingleLine();
            textView.setPadding(retryVal, (int) (2 * sf), retryVal, (int) (2 * sf));
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(Color.parseColor("#646464"));
            // The name, description, phone and holiday texts divide their size by
            // activity.density, while the title, address and distance texts do not.
            textView.setTextSize((14f * activity.getScaleFactor()) / activity.density);

            textView.setText(shop.getShopName());
            subPage.addView(textView);

            FrameLayout subPage02 = new FrameLayout(getActivity());
            // Map search with favorites needs the taller 230-unit box so the distance at 190 * sf
            // fits below the star at 136 * sf.
            if (searchType.equals("search_map") && RootActivityImpl.firstLaunchCache.isFavoriteEnabled()) {
                layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (230 * sf));
            } else {
                layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (213 * sf));
            }
            layoutParams.gravity = Gravity.START;
            layoutParams.setMargins((int) (16 * sf), (int) (70 * sf), spacing / 2, spacing);
            subPage02.setLayoutParams(layoutParams);
            // The placeholder's scaled size fixes the image box and, through leftMargin below,
            // where the info column starts.
            path = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "multi/no_img.png");
            bmp = ResourceUtil.loadBitmap(path.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                bmp = BitmapScaler.scaleBitmap(bmp, bmp.getWidth() * activity.getScaleFactor(), bmp.getHeight() * activity.getScaleFactor());
            }

            int loadImageHeight = bmp.getHeight();
            int loadImageWidth = bmp.getWidth();

            // The image id must be null, empty or numeric text; only a positive number requests a
            // download, any other value shows the placeholder.
            shopCode = shop.getImageId();
            int code = 0;
            if (shopCode != null) {
                if (!shopCode.equals("")) {
                    code = Integer.valueOf(shopCode);
                }
            }
            if (code > 0) {
                // The entry only carries the id here; the row's own loader makes the request, and
                // its result comes to this row's onImageLoaded.
                PendingImage pendingImage = new PendingImage(shopCode, shopImage);
                loader.requestImage(getActivity(),
                        pendingImage.url, pendingImage.url);
            } else {
                shopImage.setImageBitmap(bmp);
            }
            layoutParams = new FrameLayout.LayoutParams(loadImageWidth, loadImageHeight);
            shopImage.setLayoutParams(layoutParams);
            subPage02.addView(shopImage);
            ImageView imgStarOff = null, imgStarOn = null;
            // Both stars are added at the same height, 136 * sf from the top, and exactly one is
            // visible; star off shows until the favorite check below says otherwise.
            if (RootActivityImpl.firstLaunchCache.isFavoriteEnabled()) {
                imgStarOff = new ImageView(getActivity());
                Bitmap bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_star_off.png").getAbsolutePath());

                if (activity.getScaleFactor() != 1.0f) {
                    bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());
                }
                FrameLayout.LayoutParams imgParam = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                imgParam.gravity = Gravity.CENTER_HORIZONTAL;
                imgParam.topMargin = (int) (136 * sf);
                imgStarOff.setLayoutParams(imgParam);
                imgStarOff.setImageBitmap(bitmap);
                subPage02.addView(imgStarOff);

                imgStarOn = new ImageView(getActivity());
                bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_star_on.png").getAbsolutePath());
                if (activity.getScaleFactor() != 1.0f) {
                    bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());
                }
                imgParam = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                imgParam.topMargin = (int) (136 * sf);
                imgStarOn.setLayoutParams(imgParam);
                imgStarOn.setImageBitmap(bitmap);
                subPage02.addView(imgStarOn);
                imgStarOn.setVisibility(View.GONE);
                imgStarOff.setVisibility(View.VISIBLE);

                // Category mode checks the AppPreferences id string; otherwise the store locator
                // list, which leaves star off showing when that list is null or empty.
                if (fromCategory) {
                    String favIds = AppPreferences.getInstance(activity.getApplicationContext()).getFavoriteShopIds(activity.appId);
                    List<String> idList = new ArrayList(Arrays.asList(favIds.split(",")));
                    if (idList.contains(String.valueOf(shop.getId()))) {
                        imgStarOn.setVisibility(View.VISIBLE);
                        imgStarOff.setVisibility(View.GONE);
                    } else {
                        imgStarOn.setVisibility(View.GONE);
                        imgStarOff.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (RootActivityImpl.storeLocatorStore.getFavoriteIds() != null && RootActivityImpl.storeLocatorStore.getFavoriteIds().size() != 0) {
                        if (RootActivityImpl.storeLocatorStore.getFavoriteIds().contains(shop.getId())) {
                            imgStarOn.setVisibility(View.VISIBLE);
                            imgStarOff.setVisibility(View.GONE);
                        } else {
                            imgStarOn.setVisibility(View.GONE);
                            imgStarOff.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // The distance is formatted with two decimals in the default locale, e.g. 1.234
            // becomes "1.23", followed by a smaller km label in the same blue.
            if (searchType.equals("search_map")) {
                LinearLayout layoutKm = new LinearLayout(getActivity());
                layoutKm.setOrientation(LinearLayout.HORIZONTAL);
                layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                // Sits below the star at 190 * sf when favorites are on, or takes the star's 136 *
                // sf place when they are off.
                layoutParams.topMargin = (int) ((RootActivityImpl.firstLaunchCache.isFavoriteEnabled() ? 190 : 136) * sf);
                layoutKm.setLayoutParams(layoutParams);

                String distance = String.format("%.2f", shop.getDistance());

                TextView km = new TextView(getActivity());
                km.setTextSize(14f * activity.getScaleFactor());

                km.setText(distance);
                km.setTypeface(Typeface.DEFAULT_BOLD);
                km.setTextColor(Color.rgb(7, 140, 216));
                FrameLayout.LayoutParams params01 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutKm.addView(km);

                km = new TextView(getActivity());
                km.setTextSize(11f * activity.getScaleFactor());
                km.setText("km");
                km.setTextColor(Color.rgb(7, 140, 216));
                params01 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutKm.addView(km);

                subPage02.addView(layoutKm);
            }

            subPage.addView(subPage02);

            LinearLayout subPageInfo = new LinearLayout(getActivity());
            layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = (int) (61 * sf);
            // The info column starts 30 * sf right of the image box, e.g. a 200 px placeholder at
            // sf 1.5 gives 245 px.
            layoutParams.leftMargin = (int) (30 * sf + loadImageWidth);
            subPageInfo.setLayoutParams(layoutParams);
            subPageInfo.setOrientation(LinearLayout.VERTICAL);

            TextView explain = new TextView(getActivity());
            // The description gets 70% of the touch width and ends with an ellipsis after two
            // lines.
            explain.setLayoutParams(new FrameLayout.LayoutParams((int) (TabWidth * 0.7), LayoutParams.WRAP_CONTENT));
            explain.setEllipsize(TextUtils.TruncateAt.END);
            explain.setMaxLines(2);
            explain.setPadding(0, 0, retryVal, retryVal);
            explain.setTextColor(Color.parseColor("#9b9b9b"));
            explain.setTextSize((12f * activity.getScaleFactor()) / activity.density);

            explain.setText(shop.getExplain());
            subPageInfo.addView(explain);

            LinearLayout addressLayout = new LinearLayout(getActivity());
            addressLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addressLayout.setOrientation(LinearLayout.HORIZONTAL);
            ImageView addressImg = new ImageView(getActivity());
            Bitmap addressBm = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_address.png").getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                addressBm = BitmapScaler.scaleBitmap(addressBm, addressBm.getWidth() * activity.getScaleFactor(), addressBm.getHeight() * activity.getScaleFactor());
            }
            addressImg.setLayoutParams(new FrameLayout.LayoutParams(
                    addressBm.getWidth(), addressBm.getHeight()));
            addressImg.setImageBitmap(addressBm);
            addressLayout.addView(addressImg);

            TextView address = new TextView(getActivity());
            // The address, phone and holiday lines each pair a scaled icon with text 60% of the
            // touch width wide.
            address.setLayoutParams(new FrameLayout.LayoutParams((int) ((double) TabWidth * 0.6), LayoutParams.WRAP_CONTENT));
            address.setEllipsize(TextUtils.TruncateAt.END);
            address.setMaxLines(2);
            address.setPadding(retryVal, 0, retryVal, (int) (5 * sf));
            address.setTextColor(Color.parseColor("#9b9b9b"));
            address.setTextSize(11f * activity.getScaleFactor());
            address.setLineSpacing(0.1f, 1.2f);
            address.setText(shop.getAddress());
            addressLayout.addView(address);
            subPageInfo.addView(addressLayout);

            LinearLayout telLayout = new LinearLayout(getActivity());
            telLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            telLayout.setOrientation(LinearLayout.HORIZONTAL);
            ImageView telImg = new ImageView(getActivity());
            Bitmap telBm = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_tel.png").getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                telBm = BitmapScaler.scaleBitmap(telBm, telBm.getWidth() * activity.getScaleFactor(), telBm.getHeight() * activity.getScaleFactor());
            }
            telImg.setLayoutParams(new FrameLayout.LayoutParams(
                    telBm.getWidth(), telBm.getHeight()));
            telImg.setImageBitmap(telBm);
            telLayout.addView(telImg);
            TextView tel = new TextView(getActivity());
            tel.setLayoutParams(new FrameLayout.LayoutParams((int) ((double) TabWidth * 0.6), LayoutParams.WRAP_CONTENT));
            tel.setEllipsize(TextUtils.TruncateAt.END);
            tel.setSingleLine();
            tel.setPadding(retryVal, 0, retryVal, (int) (10 * sf));
            tel.setTextColor(Color.parseColor("#9b9b9b"));
            tel.setTextSize((11f * activity.getScaleFactor()) / activity.density);

            tel.setText(shop.getTel());
            telLayout.addView(tel);
            subPageInfo.addView(telLayout);

            LinearLayout holidayLayout = new LinearLayout(getActivity());
            holidayLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            holidayLayout.setOrientation(LinearLayout.HORIZONTAL);
            ImageView holidayImg = new ImageView(getActivity());
            Bitmap holidayBm = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_holiday.png").getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                holidayBm = BitmapScaler.scaleBitmap(holidayBm, holidayBm.getWidth() * activity.getScaleFactor(), holidayBm.getHeight() * activity.getScaleFactor());
            }
            holidayImg.setLayoutParams(new FrameLayout.LayoutParams(
                    holidayBm.getWidth(), holidayBm.getHeight()));
            holidayImg.setImageBitmap(holidayBm);
            holidayLayout.addView(holidayImg);
            TextView holiday = new TextView(getActivity());
            holiday.setLayoutParams(new FrameLayout.LayoutParams((int) ((double) TabWidth * 0.6), LayoutParams.WRAP_CONTENT));
            holiday.setEllipsize(TextUtils.TruncateAt.END);
            holiday.setSingleLine();
            holiday.setPadding(retryVal, 0, retryVal, (int) (10 * sf));
            holiday.setTextColor(Color.parseColor("#9b9b9b"));
            holiday.setTextSize((11f * activity.getScaleFactor()) / activity.density);

            holiday.setText(shop.getHoliday());
            holidayLayout.addView(holiday);
            subPageInfo.addView(holidayLayout);

            subPage.addView(subPageInfo);

            layout.addView(subPage);
            // Bottom divider, built like the top one, then a 10 * sf strip in the page background
            // colour as spacing between rows.
            bmp = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                bmp = BitmapScaler.scaleBitmap(bmp, (activity.getTouchX()), bmp.getHeight() * activity.getScaleFactor());
            }
            imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bmp);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (2 * sf));
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            imageView.setLayoutParams(layoutParams);
            layout.addView(imageView);
            View view = new View(getActivity());
            view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (10 * sf)));
            view.setBackgroundColor(Color.parseColor("#f3f0ea"));
            layout.addView(view);

            addView(layout);

            // Star listeners are set only when favorites are enabled; the two ImageViews are
            // copied to final locals so the lambdas can capture them.
            if (imgStarOff != null && imgStarOn != null) {
                ImageView finalImgStarOff = imgStarOff;
                ImageView finalImgStarOn = imgStarOn;
                imgStarOff.setOnClickListener(v -> onStarOffClick(shop, finalImgStarOff, finalImgStarOn, v));
            }

            if (imgStarOff != null && imgStarOn != null) {
                ImageView finalImgStarOff = imgStarOff;
                ImageView finalImgStarOn = imgStarOn;
                imgStarOn.setOnClickListener(v -> onStarOnClick(shop, finalImgStarOff, finalImgStarOn, v));
            }
            // A tap on the whole row opens details; a star tap goes to that star's own listener.
            this.setOnClickListener(v -> openShopDetail(shop, v));
            setBackgroundColor(Color.WHITE);
            return this;
        }

        /**
         * Adds shop as a favorite. Category mode writes the AppPreferences string at once;
         * otherwise the change is sent through callback navigation and the star switches only once
         * the store locator list contains the id.
         */
        private void onStarOffClick(ShopCategory shop,
                                    ImageView finalImgStarOff, ImageView finalImgStarOn, View v) {

            if (fromCategory) {
                // With the limit on, a favorite is added only while the string is empty, so there
                // is at most one, e.g. "" becomes "42,"; any existing favorite shows the limit
                // dialog.
                if (activity.isMaxShopEnabled) {
                    String favIds = AppPreferences.getInstance(activity.getApplicationContext()).getFavoriteShopIds(activity.appId);
                    if (favIds.length() < 1) {
                        favIds += shop.getId() + ",";
                        AppPreferences.getInstance(activity.getApplicationContext()).setFavoriteShopIds(activity.appId, favIds);
                        finalImgStarOff.setVisibility(View.GONE);
                        finalImgStarOn.setVisibility(View.VISIBLE);
                    } else {
                        showFavoriteLimitDialog();
                    }
                } else {
                    int shopId = shop.getId();
                    String favoriteIds = AppPreferences.getInstance(activity.getApplicationContext()).getFavoriteShopIds(activity.appId);
                    // Appended without a duplicate check, e.g. "5," plus 9 becomes "5,9,".
                    favoriteIds += shopId + ",";
                    AppPreferences.getInstance(activity.getApplicationContext()).setFavoriteShopIds(activity.appId, favoriteIds);
                    finalImgStarOff.setVisibility(View.GONE);
                    finalImgStarOn.setVisibility(View.VISIBLE);
                }
            } else {
                if (activity.isMaxShopEnabled) {
                    String favIds = AppPreferences.getInstance(activity.getApplicationContext()).getFavoriteShopIds(activity.appId);

                    // Limit mode adds only when both the preference string and the store locator
                    // list are empty.
                    if (favIds.length() < 1 && RootActivityImpl.storeLocatorStore.getFavoriteIds().size() < 1) {
                        // new Handler() binds to the looper of the calling thread; this listener
                        // runs on the main thread, so posts from the polling thread run there too.
                        Handler favHandler = new Handler();

                        String message = resources.getString(R.string.dialog_load_message);
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(message);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        Bundle args = new Bundle();
                        args.putBoolean("FAVORITE_REGIST", true);
                        int shopId = shop.getId();
                        args.putInt("FAVORITE_ID", shopId);
                        // Asks the host to register the favorite; the result is seen only by
                        // polling the store below.
                        callback.navigate(fragmentTag, "FAVORITE_CHANGE", args);
                        favoriteDone = false;
                        // Polls the store every 200 ms, up to 100 times, like the path below.
                        new Thread(() -> {
                            for (int i = 0; i < 100 && !favoriteDone; i++) {
                            favHandler.post(() -> {
                                if (RootActivityImpl.storeLocatorStore.getFavoriteIds().contains(shopId)) {
                                    favoriteDone = true;
                                    progressDialog.dismiss();
                                    finalImgStarOff.setVisibility(View.GONE);
                                    finalImgStarOn.setVisibility(View.VISIBLE);
                                }
                            });
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ignored) {
                            }
                            }
                            // Posted after the loop so the dialog closes even when the id never
                            // appears.
                            favHandler.post(progressDialog::dismiss);
                        }).start();
                    } else {
                        showFavoriteLimitDialog();
                    }
                } else {
                    // Without the limit the request is sent straight away, with the same dialog
                    // and polling as the limited path.
                    Handler favHandler = new Handler();

                    String message = resources.getString(R.string.dialog_load_message);
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(message);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    Bundle args = new Bundle();
                    args.putBoolean("FAVORITE_REGIST", true);
                    int shopId = shop.getId();
                    args.putInt("FAVORITE_ID", shopId);
                    callback.navigate(fragmentTag, "FAVORITE_CHANGE", args);
                    favoriteDone = false;
                    // Polls the store every 200 ms, up to 100 times (about 20 s). The check runs
                    // on the main thread, and favoriteDone set there ends the loop early. If the
                    // id never appears, the dialog is dismissed when the polling ends.
                    new Thread(() -> {
                        for (int i = 0; i < 100; i++) {
                            if (favoriteDone) {
                                break;
                            }
                            favHandler.post(() -> {
                                if (RootActivityImpl.storeLocatorStore.getFavoriteIds().contains(shopId)) {
                                    favoriteDone = true;
                                    progressDialog.dismiss();
                                    finalImgStarOff.setVisibility(View.GONE);
                                    finalImgStarOn.setVisibility(View.VISIBLE);
                                }
                            });
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        favHandler.post(progressDialog::dismiss);
                    }).start();
                }
            }
        }

        /**
         * Removes shop from favorites. Category mode edits the preference string at once;
         * otherwise it asks for removal through callback navigation and polls until the store
         * locator list no longer holds the id.
         */
        private void onStarOnClick(ShopCategory shop,
                                   ImageView finalImgStarOff, ImageView finalImgStarOn, View v) {
            if (fromCategory) {
                int shopId = shop.getId();
                String favIds = AppPreferences.getInstance(activity.getApplicationContext()).getFavoriteShopIds(activity.appId);
                List<String> favList = new ArrayList(Arrays.asList(favIds.split(",")));
                // Same removal and rebuild as removeFavoriteFromPrefs, done inline.
                for (int i = 0; i < favList.size(); i++) {
                    if (favList.get(i).equals(String.valueOf(shopId))) {
                        favList.remove(i);
                    }
                }
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < favList.size(); i++) {
                    builder.append(favList.get(i));
                    builder.append(",");
                }
                AppPreferences.getInstance(activity.getApplicationContext()).setFavoriteShopIds(activity.appId, builder.toString());

                // In a favorites-only list the row disappears; in a category list only the star
                // switches.
                if (categoryFavorites) {
                    removeFavoriteFromList(shopId);
                } else {
                    finalImgStarOff.setVisibility(View.VISIBLE);
                    finalImgStarOn.setVisibility(View.GONE);
                }
            } else {
                Handler favHandler = new Handler();

                String message = resources.getString(R.string.dialog_load_message);
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.show();

                Bundle args = new Bundle();
                args.putBoolean("FAVORITE_REGIST", false);
                int shopId = shop.getId();

                // In limit mode the id is also removed from the preference string that
                // onStarOffClick checks.
                if (activity.isMaxShopEnabled) {
                    removeFavoriteFromPrefs(shopId);
                }
                args.putInt("FAVORITE_ID", shopId);
                callback.navigate(fragmentTag, "FAVORITE_CHANGE", args);
                favoriteDone = false;
                new Thread(() -> {
                    for (int i = 0; i < 100; i++) {
                        if (favoriteDone) {
                            break;
                        }
                        favHandler.post(() -> {
                            if (!RootActivityImpl.storeLocatorStore.getFavoriteIds().contains(shopId)) {
                                // A favorites list loses the row through refilterExcluding; any
                                // other list only switches the star.
                                if (favoriteFilter) {
                                    refilterExcluding(shopId);
                                    favoriteDone = true;
                                } else {
                                    finalImgStarOff.setVisibility(View.VISIBLE);
                                    finalImgStarOn.setVisibility(View.GONE);
                                }
                                progressDialog.dismiss();
                            }
                        });
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ignored) {
                        }

                    }
                    // Posted after the loop so the dialog closes even when the store never drops
                    // the id.
                    favHandler.post(progressDialog::dismiss);
                }).start();
            }
        }

        /**
         * Shop details open only outside category mode; the bundle carries the shop id and the
         * is_from_shop flag.
         */
        private void openShopDetail(ShopCategory shop, View v) {
            Bundle bdl = new Bundle();
            bdl.putInt("shop_id", shop.getId());
            bdl.putBoolean("is_from_shop", true);
            if (!fromCategory) {
                callback.navigate(fragmentTag, "move_access", bdl);
            }
        }

        /**
         * Gets results from this row's loader. The url "maintenance" navigates to the maintenance
         * screen; other results are kept only if they match the current shopCode, are not null and
         * the fragment is not paused, and are then scaled on a new thread.
         */
        @Override
        public void onImageLoaded(Bitmap bmp, String url) {
            if (url.equals("maintenance")) {
                callback.navigate(fragmentTag, "maintenance", null);
            } else if (shopCode.equals(url)) {
                if (bmp == null) {
                    return;
                }
                if (paused) {
                    return;
                }
                // loadedCode records which id this bitmap belongs to, so the main-thread post can
                // tell whether the row has been rebound.
                loadedBitmap = bmp;
                loadedCode = url;
                Thread thread = new Thread(this);
                thread.start();
            }
        }

        /**
         * Scales loadedBitmap off the main thread to fit a square of 28.1% of the touch width,
         * with the same math as the fragment's onImageLoaded, then sets it on the main thread.
         */
        @Override
        public void run() {
            try {
                float TabWidth = (int) (activity.getTouchX() * 0.281);
                float ratio = TabWidth / (float) loadedBitmap.getWidth();
                if (TabWidth / (float) loadedBitmap.getHeight() < ratio)
                    ratio = TabWidth / (float) loadedBitmap.getHeight();
                // A zero ratio keeps the bitmap unscaled; any exception skips the update and
                // leaves the current image.
                if (ratio != 0) {
                    loadedBitmap = BitmapScaler.scaleBitmap(loadedBitmap, loadedBitmap.getWidth() * ratio, loadedBitmap.getHeight() * ratio);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A row rebound to another shop meanwhile keeps that shop's image.
                        if (shopImage != null && shopCode.equals(loadedCode))
                            shopImage.setImageBitmap(loadedBitmap);
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds its own copy of the shop list; each position is drawn by a ShopItemView that is
     * rebuilt on every bind.
     */
    private class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopViewHolder> {
        private List<ShopCategory> items = new ArrayList<>();

        @Override
        public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ShopItemView v = new ShopItemView(parent.getContext());
            // Each holder owns one ShopItemView, which bind casts back from itemView.
            return new ShopViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ShopViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Redraws all rows without changing items.
         */
        public void refresh() {
            notifyDataSetChanged();
        }

        /**
         * Clears its own list, copies the given items in and redraws every row; the caller's list
         * is not changed.
         */
        public void setItems(List<ShopCategory> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        private class ShopViewHolder extends RecyclerView.ViewHolder {

            public ShopViewHolder(View v) {
                super(v);
            }

            /**
             * Recycled rows keep their old children, so they are removed before the row is rebuilt
             * for the new position; buildItem also resets shopCode, so a late image for the
             * previous shop is ignored.
             */
            public void bind(int position) {
                ((ShopItemView) itemView).removeAllViews();
                ((ShopItemView) itemView).buildItem(items.get(position));

                // Nudges the fragment image queue on every bind; it returns at once when paused or
                // when the queue is empty.
                loadNextImage();
            }
        }
    }
}
