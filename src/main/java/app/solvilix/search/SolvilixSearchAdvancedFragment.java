/*
 * Shows a grid of selectable category tiles and a search button that opens a results page filtered
 * by the chosen categories. onCreateView inflates the layout once and starts a thread on this
 * Runnable, which waits 500 ms and then posts loadCategories followed by setupViews to the main
 * thread; setupViews attaches the adapter that loadCategories builds, so the order matters.
 * Tapping a tile flips its selected flag and swaps its background between the on and off images.
 * The search button joins the 1-based positions of the selected tiles with "-" and passes them on
 * as INDUSTRY_CATEGORY. Every image path switches folder when activity.isCouponMode is set.
 */
package app.solvilix.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

public class SolvilixSearchAdvancedFragment extends AbstractCommonFragment implements Runnable {

    protected RootActivityImpl activity;
    LinearLayout contentView;
    GridView categoryGrid;
    ImageView searchButton;
    DisplayMetrics displayMetrics;
    /**
     * Starts at 13, the length of the built-in categoryNames; loadCategories overwrites it when a
     * mode supplies its own name list.
     */
    public int categoryCount = 13;
    String selectedIndustries = "";
    protected TextView titleLabel;

    /**
     * Holds one CategoryItem per tile in grid order, so list index i is both the grid position and
     * category code i + 1.
     */
    ArrayList categoryItems = null;
    CategoryAdapter categoryAdapter = null;
    /**
     * Set on the first tap of the search button so further taps return at once. It is cleared when
     * nothing is selected and again in onResume, which re-enables search after coming back from
     * the results page.
     */
    public boolean searching = false;

    public String[] categoryNames = new String[]{
            "リラク・ボディケア", //0
            "ビューティー", //1
            "医療", //2
            "趣味・教育", //3
            "暮らし・生活", //4
            "グルメ", //5
            "お出かけ・レジャー", //6
            "ショッピング", //7
            "ビジネス", //8
            "ファッション", //9
            "ペット", //10
            "エンターテーメント", //11
            "アプリのあるお店",        //12
    };

    /**
     * The grid position is used directly as an index into categoryItems because CategoryAdapter
     * shows that list in the same order.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    File btnOnImg = null;
                    Bitmap bmp = null;
                    Bitmap scaleBmp = null;
                    if (!((CategoryItem) categoryItems.get(position)).isSelected()) {
                        ((CategoryItem) categoryItems.get(position)).setSelected(true);
                        // The selected background comes from the omiseapp folder; the next
                        // statement replaces the path with the ofurosearch one in coupon mode.
                        btnOnImg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/pop_btn-genre_on.png");
                        if(activity.isCouponMode)
                            btnOnImg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/pop_btn-genre_on.png");

                        bmp = ResourceUtil.loadBitmap(btnOnImg.getAbsolutePath());
                        // Repeats the check inside scaleBitmap, so at a factor of exactly 1.0 the
                        // loaded bitmap is kept as is.
                        if (activity.getScaleFactor() != 1.0f) {
                            scaleBmp = scaleBitmap(bmp);
                        } else {
                            scaleBmp = bmp;
                        }
                        ((CategoryItem) categoryItems.get(position)).setBackground(scaleBmp);
                    } else {
                        ((CategoryItem) categoryItems.get(position)).setSelected(false);
                        // The unselected image is the same off image that loadCategories gives
                        // every tile at the start, so deselecting restores the first look.
                        btnOnImg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/pop_btn-genre_off.png");
                        if(activity.isCouponMode)
                            btnOnImg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/pop_btn-genre_off.png");

                        bmp = ResourceUtil.loadBitmap(btnOnImg.getAbsolutePath());
                        if (activity.getScaleFactor() != 1.0f) {
                            scaleBmp = scaleBitmap(bmp);
                        } else {
                            scaleBmp = bmp;
                        }
                        ((CategoryItem) categoryItems.get(position)).setBackground(scaleBmp);
                    }
                    // Makes the grid call getView again, which reads the new background from the
                    // item.
                    categoryAdapter.notifyDataSetChanged();
                }
            };


    /**
     * Runs on the main thread after loadCategories, because categoryAdapter must already exist
     * when it is set on the grid.
     */
    private void setupViews() {
        //Navigation Bar
        FrameLayout naviLayoutFrame = null;
        naviLayoutFrame = (FrameLayout) contentView.findViewById(R.id.nav);
        categoryGrid = (GridView) contentView.findViewById(R.id.grid_cate);
        searchButton = (ImageView) contentView.findViewById(R.id.search);
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);

        float scaleFactor = activity.getScaleFactor();
        float den = activity.density;

        File naviFile = null;
        Bitmap bmp = null;
        naviFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
        if(activity.isCouponMode)
            naviFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png");

        // The navigation bar background is scaled by the activity scale factor, for example 320×44
        // at 1.5 becomes 480×66.
        bmp = scaleBitmap(ResourceUtil.loadBitmap(naviFile.getAbsolutePath()));
        naviLayoutFrame.setBackground(new BitmapDrawable(getResources(), bmp));

        titleLabel = new TextView(getActivity());
        // The scaled size is truncated to an int, so a factor of 1.25 gives 15 and 1.5 gives 18.
        titleLabel.setTextSize((int) (12 * activity.getScaleFactor())); //フォントサイズ
        titleLabel.setTextColor(Color.rgb(34, 34, 34)); //色の設定
        titleLabel.setText("絞り込み検索");
        FrameLayout.LayoutParams params11 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params11.gravity = Gravity.CENTER;
        titleLabel.setLayoutParams(params11);
        naviLayoutFrame.addView(titleLabel);

        //grid_cate
        categoryGrid.setAdapter(categoryAdapter);
        //クリックイベントを処理する
        categoryGrid.setOnItemClickListener(itemClickListener);

        //検索ボタン
        File btnSearchFile = null;
        Bitmap bmpS = null;
        searchButton = (ImageView) contentView.findViewById(R.id.search);
        // Unlike the tile and nav images, the search button image is read from the getUrlCommon
        // base, not getUrlCommonCommon.
        btnSearchFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_bottom-btn_search.png");
        if(activity.isCouponMode)
            btnSearchFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/pop_bottom-btn_search.png");

        bmpS = scaleBitmap(ResourceUtil.loadBitmap(btnSearchFile.getAbsolutePath()));
        searchButton.setBackground(new BitmapDrawable(getResources(), bmpS));

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //検索ボタンクリック
                if (!searching) {
                    searching = true;
                    activity.showProgress(true);
                } else {
                    return;
                }
                selectedIndustries = "";
                boolean error = false;

                StringBuilder build = new StringBuilder();
                for (int i = 0; i < categoryItems.size(); i++) {
                    if(((CategoryItem) categoryItems.get(i)).isSelected()) {
                        // Positions are written 1-based. For example, with tiles 0, 2 and 5
                        // selected the builder holds "1-3-6-", and the substring below drops the
                        // trailing dash to give "1-3-6".
                        build.append((i + 1) + "-");
                    }
                }
                if (build.length() > 0) {
                    selectedIndustries = build.toString().substring(0, build.length() - 1);
                } else {
                    // With no tile selected, the error dialog is shown and both the flag and the
                    // progress indicator are reset, so the user can pick a category and tap again.
                    String title = getResources().getString(R.string.solvilix_search_no_selected);
                    showErrorDialog(title);
                    searching = false;
                    activity.showProgress(false);
                    error = true;
                }
                if (!error) {
                    //検索ページからの遷移
                    Bundle arg = new Bundle();
                    arg.putString("INDUSTRY_CATEGORY", selectedIndustries);
                    // searching stays true after navigating; onResume clears it when this page is
                    // shown again.
                    callback.navigate(fragmentTag, "search_app_shop_solvilix_search", arg);
                }
            }
        });
    }

    /**
     * Multiplies both sides by the activity scale factor, for example 200×80 at 1.5 gives 300×120.
     * At 1.0 it returns the same bitmap object unchanged.
     */
    private Bitmap scaleBitmap(Bitmap bmp) {
        Bitmap scaleBmp = null;
        if (activity.getScaleFactor() != 1.0f) {
            scaleBmp = BitmapScaler.scaleBitmap(bmp, bmp.getWidth() * activity.getScaleFactor(), bmp.getHeight() * activity.getScaleFactor());
        } else {
            scaleBmp = bmp;
        }
        return scaleBmp;
    }

    /**
     * Picks the category names: isCommonOnly keeps the built-in list; otherwise coupon mode wins
     * over ralmeVexEnabled. With neither set, categoryCount keeps its current value, so it must
     * not exceed categoryNames.length.
     */
    private void loadCategories() {
        // Replaces the list on each call, so previous selections are not carried over.
        categoryItems = new ArrayList();
        if (activity.isCommonOnly) {
            categoryCount = categoryNames.length;
        } else {
            if (activity.isCouponMode){
                categoryNames = getResources().getStringArray(R.array.ofuro_search_catelogy);
                categoryCount  = categoryNames.length;
            }else if (activity.ralmeVexEnabled) {
                categoryNames = getResources().getStringArray(R.array.ralmevex_advanced_search_category);
                categoryCount  = categoryNames.length;
            }
        }

        // Every tile starts in the off state. Icons are looked up by number, pop_icon_1.png up to
        // pop_icon_N.png, where N is categoryCount.
        for (int i = 0; i < categoryCount; i++) {
            File btnOnImg = null;
            btnOnImg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/pop_btn-genre_off.png");
            if(activity.isCouponMode)
                btnOnImg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/pop_btn-genre_off.png");
            Bitmap bmp = ResourceUtil.loadBitmap(btnOnImg.getAbsolutePath());
            bmp = scaleBitmap(bmp);
            File iconFile = null;
            iconFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/pop_icon_" + (i + 1) + ".png");
            if(activity.isCouponMode)
                iconFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/pop_icon_" + (i + 1) + ".png");

            Bitmap icon = ResourceUtil.loadBitmap(iconFile.getAbsolutePath());
            icon = scaleBitmap(icon);
            CategoryItem categoryItem = new CategoryItem(bmp, icon, categoryNames[i], false);
            categoryItems.add(categoryItem);
        }
        // The adapter keeps a reference to this same list, so selection changes made through
        // categoryItems show up on the next redraw.
        categoryAdapter = new CategoryAdapter(categoryItems, R.layout.solvilix_search_category_item);
    }

    /**
     * The argument becomes the dialog message, and the fixed error_title string becomes the title.
     * The only button just dismisses the dialog.
     */
    public void showErrorDialog(String title) {
        final String locOK = getResources().getString(R.string.dialog_button_close);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(getResources().getString(R.string.error_title));
        adb.setMessage(title);
        adb.setPositiveButton(locOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = adb.show();
        // Applied after show, so the dialog can only be closed with its button.
        alert.setCancelable(false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "SolvilixSearchAdvancedSearchFragment";
        // activity and displayMetrics are set on every creation, including a recreation.
        activity = (RootActivityImpl) getActivity();
        displayMetrics = getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nowhere to attach the view, and no load thread is started.
        if (container == null) {
            return null;    // We can't do any work.
        }
        // A retained view is detached from its old parent before being returned, because a view
        // can have only one parent. The load thread is not started again, so categories are built
        // once per fragment instance.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
            return contentView;
        }

        if (contentView == null) {
            contentView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.adv_search_fragment, null);
            contentView.setBackgroundColor(Color.WHITE);
            // The progress indicator is hidden at the end of run's posted block, whether or not
            // the views were built.
            Thread thread = new Thread(this);
            thread.start();
        }


        return contentView;
    }

    @Override
    public void onDestroy() {
        if (contentView != null) {
            // Dropping the view here means only a new fragment instance builds the layout again.
            contentView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.resetBusyFlag();

            if (activity.mainFragment != null) {
                activity.mainFragment.updateLeftButton(3);
                activity.mainFragment.setLeftClickListener(3);

                // In coupon mode the right button is updated a second time and the later value
                // wins. The click listener is set to 5 in both modes.
                activity.mainFragment.updateRightButton(5);
                if(activity.isCouponMode) activity.mainFragment.updateRightButton(12);

                activity.mainFragment.setRightClickListener(5);
            }

            if(activity.mainFragment2!=null){
                activity.setFragmentVisible(false);
            }
            // Clears the guard left set by a search that navigated away, so the button works again
            // on return.
            searching = false;
            activity.isAppRunning = true;

        }
    }

    @Override
    public void run() {
        try {
            // Delays the build by 500 ms off the main thread. If the sleep is interrupted, nothing
            // is posted and only a log entry is written.
            Thread.sleep(500);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips building when onDestroy has already cleared contentView during the
                    // delay.
                    if (contentView != null) {
                        loadCategories();
                        setupViews();
                    }
                    activity.showProgress(false);
                }
            });

        } catch (InterruptedException e) {
            SentryLogcatAdapter.e(fragmentTag, "InterruptedException occurred:", e);
        }
    }

    /**
     * Shows categoryItems in list order using the given row layout. getItem and getItemId are not
     * used by the click path, which reads categoryItems directly.
     */
    private class CategoryAdapter extends BaseAdapter {
        private int layoutResourceId;
        private ArrayList items;
        public CategoryAdapter(ArrayList items, int layoutResourceId) {
            this.items = items;
            this.layoutResourceId = layoutResourceId;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder holder;
            // Inflates a row and caches its three child views in a holder only when there is no
            // view to reuse. A recycled row gets its views back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity.getApplicationContext()).inflate(layoutResourceId, null);
                holder = new CategoryViewHolder();
                holder.rowLayout =(FrameLayout) convertView.findViewById(R.id.row_item);
                holder.iconView = (ImageView) convertView.findViewById(R.id.img_icon);
                holder.labelView = (TextView) convertView.findViewById(R.id.content_icon);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            // One dp in pixels divided by activity.density, truncated to an int. When that density
            // matches the display's, for example 2.0 / 2.0, the unit is 1 px, so the margins below
            // are 10 px and 22 px.
            int itemMargin  = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)/activity.density);
            convertView.setBackgroundColor(Color.WHITE);
            //リスト背景
            holder.rowLayout.setBackground(new BitmapDrawable(getResources(),((CategoryItem)items.get(position)).getBackground()));

            //アイコン
            FrameLayout.LayoutParams param1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            param1.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL ;
            param1.leftMargin = (int) (itemMargin * 10);   //固定10dp
            holder.iconView.setLayoutParams(param1);
            holder.iconView.setImageBitmap(((CategoryItem)items.get(position)).getIcon());

            //ラベル
            FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            param2.gravity = Gravity.CENTER_VERTICAL ;
            // Places the label after the icon. For example, with a unit of 1 and an icon 60 px
            // wide, the left margin is 22 + 60 = 82.
            param2.leftMargin =(int) (itemMargin * 22+ ((CategoryItem)items.get(position)).getIcon().getWidth()) ; //アイコン幅+固定22dp
            param2.rightMargin = (int) (itemMargin * 10);
            holder.labelView.setLayoutParams(param2);
            holder.labelView.setText(((CategoryItem)items.get(position)).getName()) ;
            holder.labelView.setTextSize((int)(11*activity.getScaleFactor())); //フォントサイズ
            holder.labelView.setTypeface(null, Typeface.NORMAL);
            holder.labelView.setTextColor(Color.rgb(34,34,34)); //色の設定

            //リスト
            if(position==items.size()-1){
                //最後のアイテム
                RelativeLayout.LayoutParams param_c = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The last position is checked first, so in a list of one or two items the last
                // tile gets the bottom margin rather than the top one.
                param_c.bottomMargin = (int) (itemMargin * 10);
                holder.rowLayout.setLayoutParams(param_c);
            }else if(position==0||position==1){
                ///最上のアイテム
                RelativeLayout.LayoutParams param_a= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Positions 0 and 1 get the top margin.
                param_a.topMargin = (int) (itemMargin * 10);
                holder.rowLayout.setLayoutParams(param_a);
            }else{
                //中間のアイテム
                RelativeLayout.LayoutParams param_b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Fresh params with no margins clear any margin a recycled row kept from an
                // earlier position.
                holder.rowLayout.setLayoutParams(param_b);
            }
            return convertView;
        }
    }

    private class CategoryViewHolder {
        FrameLayout rowLayout;
        ImageView iconView;
        TextView labelView;
    }

    /**
     * Only selected and background change after construction; name and icon stay fixed.
     */
    private class CategoryItem {
        Bitmap _background;
        String name;
        boolean selected;
        Bitmap _icon;
        public CategoryItem(Bitmap background, Bitmap icon, String name, boolean selected) {
            this._background = background;
            this._icon = icon;
            this.name = name;
            this.selected = selected;
        }
        public Bitmap getBackground() {
            return _background;
        }

        public String getName() {
            return name;
        }

        public Bitmap getIcon() {
            return _icon;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setBackground(Bitmap background) {
            this._background = background;
        }
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

}
