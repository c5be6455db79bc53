/*
 * Shows the user's saved shop list under a navigation bar, with a shop logo and two floating
 * buttons, one for editing the list and one for searching. The view tree is built once in
 * onCreateView from bitmaps loaded from preference-supplied paths, then cached in rootLayout and
 * handed back on later calls until onDestroy clears it. The shop list is decoded from a JSON
 * string in AppPreferences into shopList, which the RecyclerView adapter shares, so reloadShops
 * refills that same list in place. The logo arrives asynchronously through the ImageAccessor
 * callback, and onResume and onDestroy set flags and button modes on the hosting RootActivityImpl.
 */
package app.search;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model.ShopAppInfoParser;
import app.shopedit.ShopListAdapter5;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import com.google.gson.reflect.TypeToken;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

public class MyListShopFragment extends AbstractCommonFragment implements ImageAccessor.ImageCallback {
    RootActivityImpl activity;
    /**
     * Read in onDestroy, where it decides the value written to the activity's isAppRunning flag.
     */
    public boolean keepAlive = false;
    /**
     * Height in pixels of the scaled navigation bar background; used as the top margin of the list
     * so rows start below the bar.
     */
    int navBarHeight;
    FrameLayout rootLayout;
    /**
     * The same list object the adapter was built with; null when the stored JSON decoded to
     * nothing, in which case no list view or adapter is set up.
     */
    private List shopList = null;
    private List cachedList = null;
    /**
     * One design unit in pixels, truncated to an int; the category bar height and the button
     * margins are multiples of it.
     */
    int unitSize;
    FrameLayout categoryFrame;
    TextView categoryTitle;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Text for categoryTitle, read once when the views are first built.
     */
    String title;
    FrameLayout.LayoutParams listLayoutParams;
    ImageAccessor shopAccessor;
    ImageView logoView;
    SelectAppDialog searchDialog;
    private RecyclerView recyclerView;
    private ShopListAdapter5 listAdapter;

    /**
     * For example, at display density 2.0 this holds 20 pixels.
     */
    int tenDp; // 10dp

    /**
     * Refills shopList in place rather than replacing it, because the adapter keeps a reference to
     * this exact list object. Does nothing when no list was loaded at view creation.
     */
    public void reloadShops(){
        if(this.shopList != null){
            this.shopList.clear();
            AppPreferences appPref = AppPreferences.getInstance(getContext());
            String myListShopData = appPref.getArrayShop();
            Object objList = new Gson().fromJson(myListShopData, new TypeToken<List<ShopAppInfoParser>>() {}.getType());
            ArrayList baseList = (ArrayList) objList;
            // On an empty stored string nothing is added, so the list ends up empty.
            if (myListShopData.length() != 0) {
                for (int cnta = 0; cnta < baseList.size(); cnta++) {
                    this.shopList.add((ShopAppInfoParser) baseList.get(cnta));
                }
            }
            // Needs listAdapter, which exists whenever shopList is non-null, since both are set in
            // the same block.
            this.listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scales the downloaded logo to fit a square whose side is 44% of getTouchX() while keeping
     * its aspect ratio, then shows it in logoView.
     */
    @Override
    public void onImageLoaded(Bitmap img, String asPath){

        if (img == null) {
            return ;
        }

        // The int cast truncates before widening to float; for example, a getTouchX() of 500 gives
        // a side of 220.
        float side = (int)(this.activity.getTouchX() * 0.44);

        float wp = side / img.getWidth();
        float hp = side / img.getHeight();
        // The smaller ratio makes the longer edge fit; a 440x220 image gives 0.5 and 1.0, so 0.5
        // is used and the result is 220x110.
        float sw = Math.min(wp, hp);

        Bitmap tBmp = BitmapScaler.scaleBitmap(img,
                img.getWidth() * sw,
                img.getHeight() * sw);

        logoView.setImageBitmap(tBmp);

    }
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentTag = "MyListShopFragment";

        // Requires the host to be a RootActivityImpl; any other activity makes this cast throw
        // ClassCastException.
        this.activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
         displayMetrics = getActivity().getResources().getDisplayMetrics();
        tenDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

    }

    /**
     * Returns the cached tree when one exists; otherwise builds the navigation bar, logo, category
     * bar, list and buttons, in that order, because later steps read navBarHeight and unitSize.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container there is nothing to attach to, so no view is built and nothing is
        // cached.
        if( container == null ){
            return null;
        }

        if( this.rootLayout != null ){

            // Detach the cached layout from its current parent before reusing it
            ViewGroup parent = (ViewGroup) this.rootLayout.getParent();
            if (parent != null) {
                // A View can only have one parent, and adding one that is still attached throws
                // IllegalStateException.
                parent.removeView(this.rootLayout);
            }

            return this.rootLayout;
        }

        // Views are built whenever no cached layout exists, including when state was saved.
        if( this.rootLayout == null ) {

            this.rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_my_list_shop_wagamachi,null);
            this.rootLayout.setBackgroundColor(Color.WHITE);

            this.shopAccessor = new ImageAccessor(getActivity());
            // Registers this fragment so onImageLoaded receives the logo bitmap.
            this.shopAccessor.setCallback(this);

            /*
                Top navigation bar(Item)
             */

            final FrameLayout rNav = (FrameLayout) this.rootLayout.findViewById(R.id.frame_navigation);

            String be = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon()
                        + "wagamachi/nav_bar_bg.png";

            File lad = new File(be);
            Bitmap aIm = ResourceUtil.loadBitmap(lad.getAbsolutePath());
            // When the scale factor is 1 the bitmap is used unscaled.
            Bitmap bm  = (this.activity.getScaleFactor() != 1)?
                    BitmapScaler.scaleBitmap(aIm, (aIm.getWidth() * this.activity.getScaleFactor()), (aIm.getHeight() * this.activity.getScaleFactor())): aIm;

            navBarHeight = bm.getHeight();

            Drawable d = new BitmapDrawable(getResources(), bm);
            rNav.setBackground(d);

            this.logoView = new ImageView(getActivity());
            logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // For example, a getTouchX() of 360 and a density of 2.0 give a 396x72 pixel box
            // centred in the bar.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int)((this.activity.getTouchX() * 0.55) * this.activity.density),
                    (int)((this.activity.getTouchX() * 0.10) * this.activity.density));
            params.gravity = Gravity.CENTER;
            this.logoView.setLayoutParams(params);


            // ShopLogo(logoView)
            String imgSolvilix = AppPreferences.getInstance(getContext()).getImageSolvilix();
            int id = 0;
            if (imgSolvilix != null && !imgSolvilix.equals("")) {
                // The stored value must be a decimal integer string; any other text makes
                // Integer.valueOf throw NumberFormatException.
                id = Integer.valueOf(imgSolvilix);
            }
            // An id of zero or less, or an empty or null value, skips the request, so logoView
            // stays empty.
            if ( id > 0 ) {
                this.shopAccessor.requestImage(getActivity(),
                        imgSolvilix,
                        imgSolvilix);
            }

            rNav.addView(this.logoView);


            /*
                カテゴリバー
                カテゴリーnameを出す場合
             */

            this.unitSize =  (int) ( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,this.displayMetrics) * this.activity.getScaleFactor() / this.activity.density);

            this.categoryFrame = (FrameLayout) this.rootLayout.findViewById(R.id.frame_category);
            this.categoryFrame.setBackgroundColor(Color.rgb(241, 241, 241));

            // Loads and scales the navigation bar image a second time only to read its height,
            // which becomes the category bar's top margin.
            lad = new File(be);
            aIm = ResourceUtil.loadBitmap(lad.getAbsolutePath());
            if( this.activity.getScaleFactor() != 1 ){
                aIm = BitmapScaler.scaleBitmap(
                    aIm,
                    (aIm.getWidth() * this.activity.getScaleFactor()),
                    (aIm.getHeight() * this.activity.getScaleFactor()));
            }

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,this.unitSize * 34);
            layoutParams.topMargin = aIm.getHeight(); // まずImage.height分だけマージンとる
            this.categoryFrame.setLayoutParams(layoutParams);
            // カテゴリタイトル
            this.categoryTitle = new TextView(getActivity());
            this.categoryTitle.setText(this.title);
            this.categoryTitle.setTextSize(12 * this.activity.getScaleFactor());
            this.categoryTitle.setTextColor(Color.rgb(34,34,34));

            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams
                                                            (ViewGroup.LayoutParams.WRAP_CONTENT,
                                                              ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.gravity = Gravity.CENTER_VERTICAL;
            params1.leftMargin = this.unitSize * 10;
            this.categoryTitle.setLayoutParams(params1);

            this.categoryFrame.addView(this.categoryTitle);
            // The bar keeps its space in the layout but is not drawn.
            this.categoryFrame.setVisibility(View.INVISIBLE);

            // Read the saved shop list
            AppPreferences appPref = AppPreferences.getInstance(getContext());
            String myListShopData = appPref.getArrayShop();
            Object objList = new Gson().fromJson(myListShopData, new TypeToken<List<ShopAppInfoParser>>() {}.getType());
            // Gson returns null for an empty string, which leaves shopList null and skips the list
            // setup below.
            this.shopList = (List<ShopAppInfoParser>) objList;
            if( this.shopList != null ) {

                this.recyclerView = (RecyclerView) this.rootLayout.findViewById(R.id.recycler_view);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                this.recyclerView.setLayoutManager(layoutManager);

                // create adapter
                this.listAdapter = new ShopListAdapter5(this.shopList);

                this.recyclerView.setAdapter(this.listAdapter);

                /*
                    ナビゲーションバーの分だけずらすため
                    Marginをセットする
                 */
                this.listLayoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // Uses the navigation bar height set above, so the list starts just below the bar.
                this.listLayoutParams.topMargin = navBarHeight;

                this.recyclerView.setLayoutParams(listLayoutParams);
            }
            // Reads from getUrlCommon, a different preference getter from the getUrlCommonCommon
            // used for the navigation bar image.
            bm = ResourceUtil.loadBitmap(
                    new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "wagamachi/list_btn_edit.png")
                            .getAbsolutePath());

            if( this.activity.getScaleFactor() != 1 ){
                bm = BitmapScaler.scaleBitmap(bm,
                        (bm.getWidth() * this.activity.getScaleFactor()),
                        (bm.getHeight() * this.activity.getScaleFactor()));
            }


            ImageView imgEdit = (ImageView) this.rootLayout.findViewById(R.id.img_edit);
            imgEdit.setImageBitmap(bm);

            FrameLayout.LayoutParams btnLayout1 = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT );
            btnLayout1.gravity = Gravity.LEFT|Gravity.BOTTOM;
            btnLayout1.leftMargin = this.unitSize * 10;
            btnLayout1.bottomMargin = this.unitSize * 25;

            imgEdit.setLayoutParams(btnLayout1);
            imgEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves the navigation to the activity, passing this fragment's tag and the
                    // "move_edit_shop" action.
                    MyListShopFragment.this.activity.navigate(MyListShopFragment.this.fragmentTag, "move_edit_shop", null);
                }
            });

            bm = ResourceUtil.loadBitmap(
                    new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "wagamachi/float_btn_search.png")
                            .getAbsolutePath());

            if( this.activity.getScaleFactor() != 1 ){
                bm = BitmapScaler.scaleBitmap(bm,
                        (bm.getWidth() * this.activity.getScaleFactor()),
                        (bm.getHeight() * this.activity.getScaleFactor()));
            }

            ImageView imgSearch = (ImageView) this.rootLayout.findViewById(R.id.img_search);
            imgSearch.setImageBitmap(bm);

            FrameLayout.LayoutParams btnLayout2 = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            btnLayout2.gravity = Gravity.RIGHT|Gravity.BOTTOM;
            btnLayout2.rightMargin = this.unitSize * 10;
            btnLayout2.bottomMargin = this.unitSize * 25;

            imgSearch.setLayoutParams(btnLayout2);
            imgSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show dialog box
                    FragmentTransaction transaction = MyListShopFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                    Bundle args = new Bundle();
                    // The dialog receives "mylist" under TYPE_SEARCH in its arguments.
                    args.putString("TYPE_SEARCH", "mylist");
                    // A new dialog is created on every tap, and the field keeps only the latest
                    // one.
                    MyListShopFragment.this.searchDialog = SelectAppDialog.newInstance();
                    MyListShopFragment.this.searchDialog.setArguments(args);
                    MyListShopFragment.this.searchDialog.show(transaction, "Tag");
                }
            });

        }

    	return this.rootLayout;
    }

    public void onDestroy(){


        if( this.rootLayout != null ){
            // Dropping the cached tree means the next onCreateView builds every view again.
            this.rootLayout=null;
        }

        this.activity.isDialogShown = false;

        // isAppRunning ends up as the opposite of keepAlive.
        if (!this.keepAlive) {
            this.activity.isAppRunning = true;
        } else {
            this.activity.isAppRunning = false;
        }

        super.onDestroy();

    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        if (this.activity != null) {
            this.activity.isFirstGuideShown = false;

            // Resets the activity's busy state and retry count each time this screen comes to the
            // front.
            this.activity.resetBusyFlag();
            this.activity.callRetryCount = 0;
            this.activity.runInBackground(false);


            // With no dialog shown, all four main buttons are hidden; otherwise they are given
            // modes 3 and 5, whose meanings are defined by mainFragment.
            if(!this.activity.isDialogShown){
                this.activity.mainFragment.setLeftButtonMode(View.INVISIBLE);
                this.activity.mainFragment.setLeftSubButtonMode(View.INVISIBLE);
                this.activity.mainFragment.setRightButtonMode(View.INVISIBLE);
                this.activity.mainFragment.setRightSubButtonMode(View.INVISIBLE);
            }else{
                this.activity.mainFragment.setLeftButtonMode(3);
                this.activity.mainFragment.setLeftSubButtonMode(3);
                this.activity.mainFragment.setRightButtonMode(5);
                this.activity.mainFragment.setRightSubButtonMode(5);
            }

            // When a second main fragment exists, the activity is told to hide it while this list
            // is visible.
            if( this.activity.mainFragment2 != null ){
                this.activity.setFragmentVisible(false);
            }
        }
        // Runs after the null check, so it dereferences activity even when the block above was
        // skipped.
        this.activity.isAppRunning = true;
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

}
