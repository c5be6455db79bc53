/*
 * Shows a list of shops decoded from JSON in AppPreferences, under a navigation bar that has a
 * background image and an optional logo loaded through ImageAccessor. onCreateView builds the
 * whole view tree once, keeps it in rootView and hands back the same tree on later calls.
 * loadAllItems and filterByCategory clear and refill the list that was handed to the adapter, then
 * notify it. filterByCategory also reveals a grey category bar and pushes the list down beneath
 * it. Floating edit and search buttons either navigate through the host activity or open a search
 * dialog, and the lifecycle callbacks set flags on that activity.
 */
package app.mylist;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import app.search.SelectAppDialog;
import app.model.ShopAppInfoParser;
import app.shopedit.ShopListAdapter4;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

public class MyListShopFragment extends AbstractCommonFragment implements ImageAccessor.ImageCallback {

    // コンテナとなるレイアウト
    FrameLayout rootView;

    private RecyclerView recyclerView;
    private ShopListAdapter4 listAdapter;
    /**
     * The list given to the adapter; it stays null until onCreateView decodes it, and both reload
     * methods do nothing while it is null.
     */
    private List shopItems = null;
    private List backupItems = null;

    //画像取得API
    ImageAccessor shopAccessor;
    ImageView navImage;
    FrameLayout categoryLayout;
    TextView categoryText;
    /**
     * Despite its name, this holds the RecyclerView's layout params, so showCategoryBar moves the
     * list and not the category bar.
     */
    FrameLayout.LayoutParams categoryParams;

    SelectAppDialog searchFragment;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Ten density-independent pixels in device pixels, for example 30 at density 3.
     */
    int tenDp;

    RootActivityImpl activity;
    /**
     * Integer layout unit used for the bar height and button margins, derived in onCreateView.
     */
    int dpScale;
    /**
     * Height of the scaled navigation-bar background, used as the list's top offset.
     */
    int navBarHeight;
    String categoryName;

    /**
     * Read in onDestroy: when true, the activity's isAppRunning flag is cleared rather than set.
     */
    public boolean keepAlive = false;

    public void loadAllItems() {

        // The list is refilled in place instead of being replaced, so the adapter created in
        // onCreateView keeps its reference to it.
        if (shopItems != null) {
            shopItems.clear();

            String arrayShop = AppPreferences.getInstance(getContext()).getArrayShop();
            ArrayList<ShopAppInfoParser> items = new Gson().fromJson(arrayShop, new TypeToken<List<ShopAppInfoParser>>() {
            }.getType());
            // Uses the raw JSON length to guard the copy loop, so an empty stored string adds
            // nothing and leaves the list empty.
            if (arrayShop.length() != 0) {
                for (int i = 0; i < items.size(); i++) {
                    shopItems.add(items.get(i));
                }
            }
            listAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The category is stored even when the list is still null, so showCategoryBar and a later
     * onCreateView can still display its name.
     */
    public void filterByCategory(String category) {

        categoryName = category;
        if (shopItems != null) {
            shopItems.clear();

            String arrayShop =AppPreferences.getInstance(getContext()).getArrayShop();
            ArrayList<ShopAppInfoParser> items = new Gson().fromJson(arrayShop, new TypeToken<List<ShopAppInfoParser>>() {
            }.getType());
            if (arrayShop.length() != 0) {

                for (int i = 0; i < items.size(); i++) {
                    // equals gives an exact, case-sensitive match on the industry type, so a shop
                    // whose type differs only in case or spacing is left out.
                    if(items.get(i).getIndustryType().equals(category)) {
                        shopItems.add(items.get(i));
                    }
                }

            }
            listAdapter.notifyDataSetChanged();
        }

        // Runs after the list is filtered so the bar and the list offset update together.
        this.showCategoryBar();
    }

    public void showCategoryBar() {

        categoryLayout.setVisibility(View.VISIBLE);
        categoryText.setText(this.categoryName);
        // リストの位置を移動
        if(shopItems != null)
            categoryParams.topMargin = this.navBarHeight + (dpScale * 34);
    }

    //画像読込後のイベント
    @Override
    public void onImageLoaded(Bitmap bitmap, String imgser) {
        //画像表示処理
        if (bitmap != null) {
            // Target box edge is 44% of the activity's getTouchX value; ratio is the smaller of
            // the two fits, so the whole image stays inside a square. For example, with size 440
            // and an 800×200 bitmap, ratio = min(0.55, 2.2) = 0.55, which gives 440×110.
            int size = (int)(activity.getTouchX() * 0.44);
            float ratio = Math.min((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());

            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * ratio, bitmap.getHeight() * ratio);
            navImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // 生成
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "MyListShopFragment";
        // The cast requires the host to be RootActivityImpl; every later use of activity depends
        // on it.
        activity = (RootActivityImpl) this.getActivity();
        resources = this.getActivity().getResources();
        displayMetrics = this.getActivity().getResources().getDisplayMetrics();

        int pixel = 10;
        // For example, at density 2.0 this gives 20 pixels.
        tenDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixel, this.getActivity().getResources().getDisplayMetrics());
    }

    // フラグメントのUI部分（View）
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no parent container, no view is built and rootView stays null.
        if (container == null) { return null; }
        if (rootView != null) {

            // A view tree that is kept must be detached from its old parent before it is returned,
            // because a view can have only one parent.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) { parent.removeView(rootView); }
            return rootView;
        }
        if (rootView == null) {

            LayoutInflater libuiInflater = this.getActivity().getLayoutInflater();
            // Inflated without a parent, so the layout params set in code below decide the
            // placement.
            rootView = (FrameLayout) libuiInflater.inflate(R.layout.fragment_my_list_shop, null);
            rootView.setBackgroundColor(Color.WHITE);

            shopAccessor = new ImageAccessor(this.getActivity());
            shopAccessor.setCallback(this);

            // ナビゲーションバー
            FrameLayout navLayout = (FrameLayout) rootView.findViewById(R.id.frame_navigation);
            // ナビゲーションバーの背景をセット
            File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
            Bitmap imgNavbarBgBitmap = ResourceUtil.loadBitmap(file.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f ) {
                imgNavbarBgBitmap = BitmapScaler.scaleBitmap(imgNavbarBgBitmap, imgNavbarBgBitmap.getWidth() * activity.getScaleFactor(), imgNavbarBgBitmap.getHeight() * activity.getScaleFactor());
            }
            // The scaled height becomes the list's top margin, which keeps the list clear of the
            // bar.
            this.navBarHeight = imgNavbarBgBitmap.getHeight();
            BitmapDrawable aBitmapDrawable = new BitmapDrawable(getResources(), imgNavbarBgBitmap);
            navLayout.setBackground(aBitmapDrawable);

            navImage = new ImageView(this.getActivity());
            navImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Logo box is 55% × 10% of getTouchX, multiplied by the activity's density.
            FrameLayout.LayoutParams navImageParams = new FrameLayout.LayoutParams((int)(activity.getTouchX() * 0.55 * activity.density), (int)(activity.getTouchX() * 0.10 * activity.density));
            navImageParams.gravity = Gravity.CENTER;
            navImage.setLayoutParams(navImageParams);
            String omNum = AppPreferences.getInstance(getContext()).getImageSolvilix();
            // An absent or empty setting counts as 0, so no request is made; a non-numeric value
            // makes Integer.valueOf throw NumberFormatException.
            int imgser = (omNum != null && !omNum.equals("")) ? Integer.valueOf(omNum) : 0;
            if (imgser > 0) {
                // The result comes back asynchronously in onImageLoaded, which scales it and sets
                // it on navImage.
                shopAccessor.requestImage(this.getActivity(), omNum, omNum);
            }
            navLayout.addView(navImage);

            // カテゴリーバー
            this.dpScale = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getScaleFactor() / activity.density);
            this.categoryLayout = (FrameLayout) rootView.findViewById(R.id.frame_category);
            this.categoryLayout.setBackgroundColor(Color.rgb(241, 241, 241));
            // Loads the navigation-bar background again only to measure it, so the category bar's
            // top margin equals the nav bar height.
            Bitmap categoryBar = ResourceUtil.loadBitmap(file.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f ) {
                categoryBar = BitmapScaler.scaleBitmap(categoryBar, categoryBar.getWidth() * activity.getScaleFactor(), categoryBar.getHeight() * activity.getScaleFactor());
            }
            // This local variable hides the field of the same name; it sizes the category bar
            // only, while the field is set to the list's params below.
            FrameLayout.LayoutParams categoryParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpScale * 34);
            categoryParams.topMargin = categoryBar.getHeight();
            this.categoryLayout.setLayoutParams(categoryParams);
            // テキスト
            this.categoryText = new TextView(this.getActivity());
            this.categoryText.setText(this.categoryName);
            this.categoryText.setTextSize(activity.getScaleFactor() * 12);
            this.categoryText.setTextColor(Color.rgb(34, 34, 34));
            FrameLayout.LayoutParams categorytextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            categorytextParams.gravity = Gravity.CENTER_VERTICAL;
            categorytextParams.leftMargin = dpScale * 10;
            this.categoryText.setLayoutParams(categorytextParams);
            this.categoryLayout.addView(this.categoryText);
            // Hidden until showCategoryBar runs, which filterByCategory calls.
            this.categoryLayout.setVisibility(View.INVISIBLE);

            // 保存済みのJSONから店舗リスト（このページのデータソース）を読み込む
            String arrayShop = AppPreferences.getInstance(getContext()).getArrayShop();
            this.shopItems = new Gson().fromJson(arrayShop, new TypeToken<List<ShopAppInfoParser>>() {}.getType());
            // If the stored JSON decodes to null, no adapter is created, and the list, adapter and
            // field params stay null.
            if (this.shopItems != null) {

                recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getActivity());
                this.recyclerView.setLayoutManager(linearLayoutManager);
                // アダプター生成
                this.listAdapter = new ShopListAdapter4(this.shopItems);

                this.recyclerView.setAdapter(this.listAdapter);
                this.categoryParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Without a category the list starts directly below the navigation bar;
                // showCategoryBar adds the bar height later.
                this.categoryParams.topMargin = this.navBarHeight;
                this.recyclerView.setLayoutParams(this.categoryParams);
            }

            // 編集ボタン
            File editButtonFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/list_btn_edit.png");
            Bitmap editButtonBitmap = ResourceUtil.loadBitmap(editButtonFile.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                // リサイズ
                editButtonBitmap = BitmapScaler.scaleBitmap(editButtonBitmap, editButtonBitmap.getWidth() * activity.getScaleFactor(), editButtonBitmap.getHeight() * activity.getScaleFactor());
            }

            ImageView imageView = (ImageView) rootView.findViewById(R.id.img_edit);
            imageView.setImageBitmap(editButtonBitmap);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Bottom-left, 10 units in from the side and 25 up, mirroring the search button on the
            // right.
            params.gravity = Gravity.BOTTOM| Gravity.LEFT;
            params.leftMargin = dpScale * 10;
            params.bottomMargin = dpScale * 25;
            imageView.setLayoutParams(params);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation is handed to the activity by this fragment's tag and an action
                    // key.
                    activity.navigate(fragmentTag, "move_edit_shop", null);
                }
            });

            // 検索
            File searchButtonFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/float_btn_search.png");
            Bitmap searchButtonBitmap = ResourceUtil.loadBitmap(searchButtonFile.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                // リサイズ
                searchButtonBitmap = BitmapScaler.scaleBitmap(searchButtonBitmap, searchButtonBitmap.getWidth() * activity.getScaleFactor(), searchButtonBitmap.getHeight() * activity.getScaleFactor());
            }

            ImageView imageView1 = (ImageView) rootView.findViewById(R.id.img_search);
            imageView1.setImageBitmap(searchButtonBitmap);
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params1.gravity = Gravity.BOTTOM| Gravity.RIGHT;
            params1.rightMargin = dpScale * 10;
            params1.bottomMargin = dpScale * 25;
            imageView1.setLayoutParams(params1);

            imageView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Bundle bundle = new Bundle();
                    // Tells the shared search dialog which screen opened it; the dialog is kept in
                    // searchFragment.
                    bundle.putString("TYPE_SEARCH", "mylist");

                    searchFragment = SelectAppDialog.newInstance();
                    searchFragment.setArguments(bundle);
                    searchFragment.show(ft, "Tag");
                }
            });
        }
        return rootView;
    }

    // フラグメントの破棄
    @Override
    public void onDestroy() {
        // Dropping the kept tree means a new fragment instance builds its view from scratch.
        if (rootView != null) {
            rootView = null;
        }

        activity.isDialogShown = false;

        // isAppRunning ends up as the inverse of keepAlive.
        if (!keepAlive) {
            activity.isAppRunning = true;
        } else {
            activity.isAppRunning = false;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only delegates; rootView is kept after view destruction so the next onCreateView can
        // reattach it instead of rebuilding it.
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            activity.isFirstGuideShown = false;

            // Clears activity state that might otherwise carry over from the screen shown before
            // this one.
            activity.resetBusyFlag();

            // リトライ回数をリセット
            activity.callRetryCount = 0;

            // アプリが最前面
            activity.runInBackground(false);

            // ボタン表示(ダイアログが表示されていないとき)
            if (!activity.isDialogShown) {
                // No dialog is showing, so all four header buttons are hidden.
                activity.mainFragment.setLeftButtonMode(View.INVISIBLE);
                activity.mainFragment.setLeftSubButtonMode(View.INVISIBLE);
                activity.mainFragment.setRightButtonMode(View.INVISIBLE);
                activity.mainFragment.setRightSubButtonMode(View.INVISIBLE);
            } else {
                // While a dialog is showing, the buttons get these activity-defined mode codes
                // instead of being hidden.
                activity.mainFragment.setLeftButtonMode(3);
                activity.mainFragment.setLeftSubButtonMode(3);
                activity.mainFragment.setRightButtonMode(5);
                activity.mainFragment.setRightSubButtonMode(5);
            }

            // The secondary fragment's presence decides whether setFragmentVisible(false) is
            // called.
            if (activity.mainFragment2 != null) {
                activity.setFragmentVisible(false);
            }
        }

        // Set on every resume, whatever keepAlive holds.
        activity.isAppRunning = true;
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
