/*
 * Shows the shops of one category as a scrollable table, one row per shop with name, thumbnail,
 * description, address, phone, holiday and a favourite star. onCreate prepares the shared activity
 * state and shows progress. onCreateView inflates the layout and starts a thread that waits 400
 * ms, then posts buildShopList to the main thread and hides the progress. buildShopList filters
 * RootActivityImpl.bannerStore's shop list by the category argument and adds a ShopItemRow for
 * each match; each row fetches its thumbnail through ImageAccessor, rescales it off the main
 * thread and sets it back on the main thread. The favourite shop is one "id,name" preference
 * string that onResume and every row read and write.
 */
package jp.gartador.kobeshoes.fragment;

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
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;
import app.model.ShopCategory;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * Serves as its own Runnable for the delayed build started in onCreateView.
 */
public class ShopListFragment extends AbstractCommonFragment implements Runnable{
// ビュー
View rootView;
// ルートアクティビティ
RootActivityImpl activity;

// リソース
Resources resources;

//店舗カテゴリーＩＤ
int categoryId;
//店舗カテゴリー名前
String categoryName;
//お気に入り店舗
String favoriteIds;

/**
 * Created anew by each buildShopList call and added into the shop_frame FrameLayout inside the
 * scroll view.
 */
TableLayout shopTable;
private final int unsetFirstId = -1;
private final int unsetSecondId = -1;

private TableLayout.LayoutParams createTableParams(int p1, int p2) {
TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
    TableLayout.LayoutParams.MATCH_PARENT,
		TableLayout.LayoutParams.MATCH_PARENT);
return lp;
}

/**
 * 店舗リスト作成
 */
private void buildShopList() {
    /* ①スクロールビューの登録 */
float scale = activity.getShakeLevel() * activity.getScaleFactor();
// scale is the activity's shake level times its scale factor, and every layout size below is
// multiplied by it, e.g. at scale 2 the title gets height 200 px and top margin 10 px.
ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
FrameLayout layout = (FrameLayout)scrollView.findViewById(R.id.shop_frame);

// The arguments must carry CATEGORY_ID and CATEGORY_SHOP; a null bundle makes getInt throw
// NullPointerException, and a missing id reads as 0.
Bundle bundle = this.getArguments();
categoryId = bundle.getInt("CATEGORY_ID");
categoryName = bundle.getString("CATEGORY_SHOP");
//タイトルの表示
TextView title = (TextView)rootView.findViewById(R.id.titlecate);
LinearLayout.LayoutParams createParams =
    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(scale*100));
createParams.topMargin = (int)(scale*5);
title.setLayoutParams(createParams);
//店舗カテゴリー名前
title.setText(categoryName);
title.setBackgroundColor(Color.WHITE);
title.setGravity(Gravity.CENTER_VERTICAL);
// At scale 2 this gives padding 20 px left and top, 30 px right and bottom.
title.setPadding((int)(scale * 10), (int)(scale * 10), (int)(scale * 15), (int)(scale * 15));
title.setSingleLine();
title.setTextColor(Color.rgb(64,64,64));
// Text size uses the scale factor only, without the shake level that the layout sizes include.
title.setTextSize(activity.getScaleFactor()*20);


// The list comes from the static bannerStore and must already be loaded when this delayed build
// runs.
ArrayList<ShopCategory> shopLists = RootActivityImpl.bannerStore.getShopList();
/* ②テーブルの作成と登録 */
this.shopTable = new TableLayout( this.getActivity() );
// i is the shop's position in the full list, not in the table; createRow and its click handlers
// use it to read the shop back from bannerStore, so that list must keep its order while the rows
// exist.
for( int i = 0; i <shopLists.size(); i++ ){
    int shopCategoryId= shopLists.get(i).getCategoryId();
    if(shopCategoryId == categoryId){
        ShopItemRow row = new ShopItemRow(this.getActivity());
        this.shopTable.addView( row.createRow( i ), createTableParams( TableLayout.LayoutParams.MATCH_PARENT , TableLayout.LayoutParams.MATCH_PARENT ) );
    }
}
/* ④スクロールビューにテーブルを追加 */
FrameLayout.LayoutParams newParams =
    new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
newParams.gravity = Gravity.TOP;
// At scale 2 the table ends 216 px above the bottom of the frame.
newParams.bottomMargin = (int)(108*scale);
this.shopTable.setLayoutParams(newParams);
layout.addView( this.shopTable );

}


/** エラーダイアログ表示 */
public void showError(String message) {
    // Shows a blocking alert through the activity with the localized title and close text; rows
    // call it when a second favourite is tapped.
    String title = this.getResources().getString(R.string.dialog_error_title);
    String close = this.getResources().getString(R.string.dialog_button_close);
    this.activity.showBlockingAlert(title, message, close);
}

@Override
/* 初期処理 */
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 親クラスのメンバー変数に値を設定
    fragmentTag = "ShopFragment";
    this.getArguments();
    // The fragment must be attached to a RootActivityImpl, otherwise this cast throws
    // ClassCastException.
    this.activity = (RootActivityImpl)this.getActivity();
    // リソース
    this.resources = this.getActivity().getResources();
    // Marks the shared activity as not yet loaded with this fragment active, and clears its busy
    // flag before the progress indicator is shown.
    this.activity.isLoaded = false;
    this.activity.isActiveFragment = true;
    this.activity.resetBusyFlag();
    // プログレス表示
    this.activity.showProgress(true);
}

/**
 * Inflates and starts the build unless there is saved state and rootView already exists; in that
 * case the existing view is returned without building again.
 */
@Override
public View onCreateView( LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
    /* ①画面ロード・無効時動作 */
    if( savedInstanceState == null || this.rootView == null ) {
        /* ②画面描画 */
        this.rootView
        = inflator.inflate( R.layout.fragment_shop_member, container, false );
        // Same colour as the spacer strip placed under each row.
        this.rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
        /* ③スレッドの生成 */
        Thread th = new Thread(this);
        /* ④スレッドの実行 */
        th.start();
    }
    /* ⑤画面表示 */
    return this.rootView;
}

/**
 * Clearing rootView also makes the main-thread task skip buildShopList if it runs after
 * destruction; that task still hides the progress indicator.
 */
@Override
public void onDestroy() {
    /* ①ビュー破棄 */
    if (this.rootView!=null){
        this.rootView=null;
    }
    /* ②ガベージ・コレクタ実行 */
    System.gc();
    super.onDestroy();
}

@Override
public void onPause() {
    super.onPause();
}

@Override
public void onResume() {
    super.onResume();
    // activity is assigned in onCreate, so this guard only fails if onCreate has not run.
    if (this.activity!=null){
        this.activity.resetBusyFlag();

        AppPreferences pref = AppPreferences.getInstance(getContext());
        // createRow calls equals on favoriteIds, so it must be set here before the delayed build
        // runs; it holds one shop as "id,name" or an empty string.
        favoriteIds = pref.getFavouriteMemberShop();

        //ナビゲーションボタンの画像変更
        NavigationFragment nav = null;
        // mainFragment is the activity's navigation fragment; when it is null the tabs are left
        // unchanged.
        if(this.activity.mainFragment != null){
            nav = this.activity.mainFragment;
            // 左タブの変更
            if (this.leftNavigation >= 0){
                nav.updateNavIcon(this.leftNavigation,0);          // アイ コン更新
                nav.setNavClickListener(this.leftNavigation, 0);   // リスナーセット
            } else {
                nav.updateLeftButton(1);
                nav.setLeftClickListener(7);
            }
            // 右タブの変更
            if (rightNavigation >= 0){
                nav.updateNavIcon(rightNavigation,1);
                nav.setNavClickListener(rightNavigation, 1);
            }
        }


        // Google Analytics 画面遷移情報送信
        AnalyticsTracker.trackScreen(this.activity.getFirebaseAnalytics(), getString(R.string.ga_menu), getClass().getName());
    }
}

@Override
public void onStart() {
    super.onStart();
}

/**
 * Runs on the thread from onCreateView: sleeps 400 ms, then posts the build to the main looper
 * because views may only be changed on the UI thread.
 */
@Override
public void run() {
    try{
        // 400ms待機
        Thread.sleep( 400 );
        //UIスレッドの生成
        Handler mainThreadHandler = new Handler(Looper.getMainLooper() );
        //UIスレッドの実行
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                /* ①店舗リスト作成 */
                if (rootView != null) {
                    // Runs only while rootView is set; onDestroy clears it.
                    buildShopList();
                }
                /* ②プログレス表示終了 */
                activity.showProgress(false);
            }
        });
    }catch(Exception e){}
}


/**
 * A single table row for one shop; it also receives ImageAccessor callbacks and serves as the
 * Runnable that rescales the downloaded thumbnail off the main thread.
 */
private class ShopItemRow extends TableRow implements ImageAccessor.ImageCallback,Runnable{
    //画像アクセッサ
    ImageAccessor imageLoader;
    //店舗画像
    Bitmap itemBitmap;
    // 画像用ビュー
    ImageView itemImage;
    public  ShopItemRow(Context context) {
        super(context);
        // Each row has its own ImageAccessor, so the callback reaches the row whose itemImage
        // should show the image.
        this.imageLoader = new ImageAccessor(getActivity());
        this.imageLoader.setCallback(this);
    }
    
    /**
     * Builds the row as a FrameLayout of margin-placed children: top line, name, thumbnail, star
     * pair, a vertical text column, bottom line and spacer; index is the shop's position in
     * bannerStore's list.
     */
    private TableRow createRow(final int index ){
        float scale = activity.getShakeLevel() * activity.getScaleFactor();
        // 10dp
        int dp5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
        this.itemImage = new ImageView(getActivity());
        this.itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        activity.getTouchX();
        //行のレイアウトを作成
        FrameLayout item = new FrameLayout(getActivity());
        ImageView image = null;
        FrameLayout.LayoutParams params = null;
        Bitmap line = null;
        Bitmap line2 = null;
        String url="";
        // 枠線の画像を設定する
        AppPreferences pref = AppPreferences.getInstance(activity.getApplicationContext());
        // The line bitmap comes from the getUrlCommonCommon base; when the scale factor is not 1
        // it is stretched to getTouchX() width with its height scaled.
        url = pref.getUrlCommonCommon()+ "common/common_line.png";
        File file = new File(url);
        line = ResourceUtil.loadBitmap( file.getAbsolutePath() );
        if(activity.getScaleFactor() != 1){
            line = BitmapScaler.scaleBitmap(line, activity.getTouchX(), line.getHeight()*activity.getScaleFactor());
        }
        // percent sets both line heights to scale*3 pixels, e.g. 6 px at scale 2.
        int percent = 3;
        image = new ImageView(getActivity());
        image.setImageBitmap(line);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(scale*percent));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        image.setLayoutParams(params);
        item.addView(image);
        
        TextView shopName = new TextView(getActivity());
        // Name width is getTouchX() pixels; single-line ellipsizing ends long names with an
        // ellipsis.
        params = new FrameLayout.LayoutParams((int)activity.getTouchX(),LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        params.topMargin = (int)(scale*15);
        shopName.setEllipsize(TextUtils.TruncateAt.END);
        shopName.setLayoutParams(params);
        shopName.setSingleLine();
        shopName.setPadding((int)(scale * 15), (int)(scale * 2), (int)(scale * 15), (int)(scale * 2));
        shopName.setTypeface(null, Typeface.BOLD);
        shopName.setTextColor(Color.parseColor("#646464"));
        // setTextSize takes sp, so dividing by density shrinks the value, e.g. 14*1.5/3 gives 7
        // sp.
        shopName.setTextSize(14*activity.getScaleFactor()/activity.density);
        //店舗名
        shopName.setText(((ShopCategory) RootActivityImpl.bannerStore.getShopList().get(index)).getShopName());
        item.addView(shopName);
        
        //店舗のサムネイルの作成
        
        File img = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "multi/no_img.png");
        // 画像ファイルの取得
        Bitmap scaledBitmap = ResourceUtil.loadBitmap(img.getAbsolutePath());
        if(activity.getScaleFactor() != 1){
            scaledBitmap = BitmapScaler.scaleBitmap(scaledBitmap, scaledBitmap.getWidth()*activity.getScaleFactor(), scaledBitmap.getHeight()*activity.getScaleFactor());
        }
        int h = scaledBitmap.getHeight();
        int w = scaledBitmap.getWidth();
        //画像IDの取得
        String imageId = ((ShopCategory) RootActivityImpl.bannerStore.getShopList().get(index)).getImageId();
        
        int imageIdNum = 0;
        // A null or empty imageId gives 0 and the placeholder; a non-numeric one makes
        // Integer.valueOf throw NumberFormatException.
        if(imageId != null && !imageId.equals("") ){
            imageIdNum = Integer.valueOf(imageId).intValue();
        }
        // Positive ids are requested asynchronously with imageId for both arguments; itemImage
        // stays empty until onImageLoaded delivers a bitmap.
        if(imageIdNum > 0){
            //imageLoaderをもとにimageBitmap取得
            imageLoader.requestImage(getActivity(), imageId, imageId);
        }else{
            //登録されていなければ、noimgを表示
            itemImage.setImageBitmap(scaledBitmap);
        }
        params = new FrameLayout.LayoutParams(
                (int)w,(int)h);
        //画像のマージン
        params.setMargins((int)(scale*10),(int)(scale*70), dp5/2, dp5);
        itemImage.setLayoutParams(params);
        item.addView(itemImage);
        //お気に入りボタン
        final ImageView star_off = new ImageView(getActivity());
        // Star images come from the getUrlCommon base, while the lines use getUrlCommonCommon.
        Bitmap success = ResourceUtil.loadBitmap(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_star_add_off.png");
        if(activity.getScaleFactor() != 1){
            success = BitmapScaler.scaleBitmap(success, success.getWidth()*activity.getScaleFactor(), success.getHeight()*activity.getScaleFactor());
        }
        params = new FrameLayout.LayoutParams(success.getWidth(), success.getHeight());
        params.gravity = Gravity.LEFT;
        params.leftMargin = (int)(scale * 10);
        // Both stars sit at the same spot below the thumbnail, e.g. h 150 at scale 2 gives top 330
        // px, so visibility alone decides which is seen.
        params.topMargin = (int)(h + scale * 90);
        star_off.setLayoutParams(params);
        star_off.setImageBitmap(success);
        item.addView(star_off);
        
        final ImageView star_on = new ImageView(getActivity());
        Bitmap alert = ResourceUtil.loadBitmap(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_star_add_on.png");
        if(activity.getScaleFactor() != 1){
            alert = BitmapScaler.scaleBitmap(alert, alert.getWidth()*activity.getScaleFactor(), alert.getHeight()*activity.getScaleFactor());
        }
        params = new FrameLayout.LayoutParams(alert.getWidth(), alert.getHeight());
        params.gravity = Gravity.LEFT;
        params.leftMargin = (int)(scale * 10);
        params.topMargin = (int)(h + scale * 90);
        star_on.setLayoutParams(params);
        star_on.setImageBitmap(alert);
        item.addView(star_on);
        
        // Default is the off star; the check below swaps them when this shop is the stored
        // favourite.
        star_on.setVisibility(View.GONE);
        star_off.setVisibility(View.VISIBLE);
        
        // Only the first comma field of the stored string is compared, e.g. "12,Shop" marks the
        // shop whose getId() is 12; an empty string keeps the off star.
        if(!favoriteIds.equals("")){
            int shopId = Integer.valueOf(favoriteIds.split(",")[0]).intValue();
            if(shopId == ((ShopCategory) RootActivityImpl.bannerStore.getShopList().get(index)).getId()){
                star_on.setVisibility(View.VISIBLE);
                star_off.setVisibility(View.GONE);
            }
            else{
                star_on.setVisibility(View.GONE);
                star_off.setVisibility(View.VISIBLE);
            }
        }
        
        //店舗の説明情報
        LinearLayout newlinearLayout = new LinearLayout(getActivity());
        params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int)(scale*61);
        // The text column starts right of the thumbnail at 30*scale plus w, e.g. 60+200 = 260 px.
        params.leftMargin = (int)(scale*30 + w);
        newlinearLayout.setLayoutParams(params);
        newlinearLayout.setOrientation(LinearLayout.VERTICAL);
        
        //店舗説明
        TextView shopExplain = new TextView(getActivity());
        // Text widths are fractions of getTouchX(): 0.7 for the description, 0.6 for address,
        // phone and holiday.
        params = new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.7),LinearLayout.LayoutParams.WRAP_CONTENT);
        shopExplain.setLayoutParams(params);
        shopExplain.setEllipsize(TextUtils.TruncateAt.END);
        shopExplain.setMaxLines(2);
        shopExplain.setPadding(0, 0, (int)(scale * 15), (int)(scale * 15));
        shopExplain.setTextColor(Color.parseColor("#9b9b9b"));
        shopExplain.setTextSize(12*activity.getScaleFactor()/activity.density);
        shopExplain.setText(((ShopCategory) RootActivityImpl.bannerStore.getShopList().get(index)).getExplain());
        newlinearLayout.addView(shopExplain);
        
        //住所
        LinearLayout addressLayout = new LinearLayout(getActivity());
        params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addressLayout.setLayoutParams(params);
        addressLayout.setOrientation(LinearLayout.HORIZONTAL);
        final ImageView address = new ImageView(getActivity());
        File addImg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_address.png");     
        Bitmap addBMap = ResourceUtil.loadBitmap(addImg.getAbsolutePath());
        if(activity.getScaleFactor() != 1){
            addBMap = BitmapScaler.scaleBitmap(addBMap, addBMap.getWidth()*activity.getScaleFactor(), addBMap.getHeight()*activity.getScaleFactor());
        }
        params = new FrameLayout.LayoutParams(addBMap.getWidth(), addBMap.getHeight());
        address.setLayoutParams(params);
        address.setImageBitmap(addBMap);
        addressLayout.addView(address);
        
        TextView addressExplain = new TextView(getActivity());
        params = new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.6),LinearLayout.LayoutParams.WRAP_CONTENT);
        addressExplain.setLayoutParams(params);
        addressExplain.setEllipsize(TextUtils.TruncateAt.END);
        addressExplain.setMaxLines(2);
        addressExplain.setPadding((int)(scale * 15), 0, (int)(scale * 15), (int)(scale * 5));
        addressExplain.setTextColor(Color.parseColor("#9b9b9b"));
        addressExplain.setTextSize(11*activity.getScaleFactor());
        // Adds 0.1 px and multiplies the line height by 1.2 for the two-line address.
        addressExplain.setLineSpacing(0.1f, 1.2f);
        //住所説明
        addressExplain.setText(((ShopCategory) RootActivityImpl.bannerStore.getShopList().get(index)).getAddress());
        addressLayout.addView(addressExplain);
        newlinearLayout.addView(addressLayout);
        
        //電話番号
        LinearLayout telLayout = new LinearLayout(getActivity());
        params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        telLayout.setLayoutParams(params);
        telLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        final ImageView tel = new ImageView(getActivity());
        File telImg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_tel.png");     
        Bitmap telBMap = ResourceUtil.loadBitmap(telImg.getAbsolutePath());
        if(activity.getScaleFactor() != 1){
            telBMap = BitmapScaler.scaleBitmap(telBMap, telBMap.getWidth()*activity.getScaleFactor(), telBMap.getHeight()*activity.getScaleFactor());
        }
        params = new FrameLayout.LayoutParams(telBMap.getWidth(), telBMap.getHeight());
        tel.setLayoutParams(params);
        tel.setImageBitmap(telBMap);
        telLayout.addView(tel);
        
        TextView telExplain = new TextView(getActivity());
        params = new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.6),LinearLayout.LayoutParams.WRAP_CONTENT);
        telExplain.setLayoutParams(params);
        telExplain.setEllipsize(TextUtils.TruncateAt.END);
        telExplain.setSingleLine();
        telExplain.setPadding((int)(scale * 15), 0, (int)(scale * 15), (int)(scale * 10));
        telExplain.setTextColor(Color.parseColor("#9b9b9b"));
        telExplain.setTextSize(11*activity.getScaleFactor()/activity.density);
        //電話説明
        telExplain.setText(((ShopCategory) RootActivityImpl.bannerStore.getShopList().get(index)).getTel());
        telLayout.addView(telExplain);
        newlinearLayout.addView(telLayout);
        
        //休業日
        LinearLayout holidayLayout = new LinearLayout(getActivity());
        params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holidayLayout.setLayoutParams(params);
        holidayLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        final ImageView holiday = new ImageView(getActivity());
        File holidayImg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_list_holiday.png");     
        Bitmap holidayBMap = ResourceUtil.loadBitmap(holidayImg.getAbsolutePath());
        if(activity.getScaleFactor() != 1){
            holidayBMap = BitmapScaler.scaleBitmap(holidayBMap, holidayBMap.getWidth()*activity.getScaleFactor(), holidayBMap.getHeight()*activity.getScaleFactor());
        }
        params = new FrameLayout.LayoutParams(holidayBMap.getWidth(), holidayBMap.getHeight());
        holiday.setLayoutParams(params);
        holiday.setImageBitmap(holidayBMap);
        holidayLayout.addView(holiday);
        
        TextView holidayExplain = new TextView(getActivity());
        params = new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.6),LinearLayout.LayoutParams.WRAP_CONTENT);
        holidayExplain.setLayoutParams(params);
        holidayExplain.setEllipsize(TextUtils.TruncateAt.END);
        holidayExplain.setSingleLine();
        holidayExplain.setPadding((int)(scale * 15), 0, (int)(scale * 15), (int)(scale * 10));
        holidayExplain.setTextColor(Color.parseColor("#9b9b9b"));
        holidayExplain.setTextSize(11*activity.getScaleFactor()/activity.density);
        // 休業日説明
        holidayExplain.setText(((ShopCategory) RootActivityImpl.bannerStore.getShopList().get(index)).getHoliday());
        holidayLayout.addView(holidayExplain);
        newlinearLayout.addView(holidayLayout);
        item.addView(newlinearLayout);
        
        
        //線
        // 枠線の画像を設定する
        line2 = ResourceUtil.loadBitmap( new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "common/common_line.png").getAbsolutePath() );
        if(activity.getScaleFactor() != 1){
            line2 = BitmapScaler.scaleBitmap(line2, activity.getTouchX(), line2.getHeight()*activity.getScaleFactor());
        }
        image = new ImageView(getActivity());
        image.setImageBitmap(line2);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(scale*percent));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // The bottom line sits at h+170*scale and the 10*scale spacer at h+173*scale, e.g. h 150
        // and scale 2 put the line at 490 px and the spacer from 496 to 516 px.
        params.topMargin = (int)(h+scale*170);
        image.setLayoutParams(params);
        item.addView(image);
        
        
        //線ビック
        View view = new View(getActivity());
        params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(scale * 10));
        params.topMargin = (int)(h+scale*173);
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.parseColor("#f3f0ea"));
        item.addView(view);
        this.addView(item);
        star_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rereads the preference rather than the field, since another row may have changed
                // it; only one favourite is allowed, so a second tap elsewhere shows the error
                // dialog.
                favoriteIds = AppPreferences.getInstance(getContext()).getFavouriteMemberShop(); 
                if(favoriteIds.equals("")){
                    int shopId = ((ShopCategory) RootActivityImpl.bannerStore.getShopList().get(index)).getId();
                    String shopName = ((ShopCategory) RootActivityImpl.bannerStore.getShopList().get(index)).getShopName();
                    // Stores id and name joined by a comma, the format whose first field createRow
                    // compares.
                    AppPreferences.getInstance(getContext()).setFavouriteMemberShop(shopId +","+shopName);
                    star_off.setVisibility(View.GONE);
                    star_on.setVisibility(View.VISIBLE);
                }
                else{
                    String error = resources.getString(R.string.set_max_text_shop_favorite);
                    showError(error);
                }
            }
        });
        
        star_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star_on.setVisibility(View.GONE);
                star_off.setVisibility(View.VISIBLE);
                // Clearing the whole value removes the favourite, since at most one is stored.
                AppPreferences.getInstance(getContext()).setFavouriteMemberShop("");
            }
        });
        this.setBackgroundColor(Color.WHITE);
        // Returns the row itself so buildShopList can add it to the table.
        return this;
    }
    
    
    @Override
    public void onImageLoaded(Bitmap dispBitmap, String url) {
        // A "maintenance" url sends the fragment to the maintenance screen through
        // AbstractCommonFragment's callback instead of showing an image.
        if(url.equals("maintenance") ){
            //メンテナンスの場合
            callback.navigate(fragmentTag,"maintenance",null);
            return;
        }
        //画像ロード時に呼ばれる
        // 読み込みイメージ無し
        if( dispBitmap == null ) {
            // 空の画像データ
            return;
        }
        // 表示イメージ更新(Bitmap)
        this.itemBitmap = dispBitmap;
        // Scaling runs on a new thread with this row as Runnable; a null bitmap returns before
        // this, leaving itemImage as it was.
        Thread rth = new Thread(this);
        rth.start();
    }
    
    
    @Override
    public void run() {
        // Fits the bitmap into a square of side w = 0.281*getTouchX() using the smaller ratio,
        // e.g. getTouchX() 1000 gives w 281, and a 562x400 bitmap has ratios 0.5 and 0.7025, so it
        // becomes 281x200; smaller bitmaps are enlarged.
        try {
            // ビットマップサイズ
            int w = (int)(activity.getTouchX()*0.281);
            //比率計算
            float rw = (float)w / itemBitmap.getWidth();
            float rh = (float)w / itemBitmap.getHeight();
            // 拡縮率は縦横で違っていてもいいが、求められるのは大きくない方
            float rate = Math.min(rw, rh);
            
            // rate is 0 only when w rounds to 0, i.e. getTouchX() below about 3.6; then the bitmap
            // keeps its size.
            if (rate != 0 ) {
                itemBitmap = BitmapScaler.scaleBitmap( itemBitmap,itemBitmap.getWidth() * rate,itemBitmap.getHeight() * rate);
            }
            //UIスレッドの生成
            Handler mainThreadHandler = new Handler( Looper.getMainLooper() );
            //UIスレッドの実行
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                //店舗画像に設定
                if(itemImage != null){
                    // The view is changed here on the main thread, since views may only be touched
                    // there.
                    itemImage.setImageBitmap( itemBitmap );
                }
                }
            });
        } catch( Exception e ) {}
    }
    
}
}
