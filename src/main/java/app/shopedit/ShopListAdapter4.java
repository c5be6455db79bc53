/*
 * Binds a RecyclerView list of ShopAppInfoParser rows. Each row shows an icon fetched over HTTP
 * with Basic authentication, a two-line description, the shop code, a formatted distance, a
 * category icon, an add-or-open button and a divider. onCreateViewHolder captures the context,
 * activity and display metrics and reloads the saved shop list from AppPreferences. bindRow
 * depends on those fields, which are set because RecyclerView creates a holder before binding it.
 * Tapping the icon opens the shop's introduction URL; tapping the button registers the shop and
 * navigates to its app screen, with isRequesting shared by all rows so that only one such tap gets
 * through until it is reset.
 */
package app.shopedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import app.model.AppConfig;
import app.model.ShopAppInfoParser;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import com.google.gson.reflect.TypeToken;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

public class ShopListAdapter4 extends RecyclerView.Adapter {
    private Context context;
    private List shops;
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    /**
     * Saved shop list decoded from preferences, null until a holder is created or when the stored
     * JSON is null; a row whose shop code is found here gets the open button image.
     */
    List<ShopAppInfoParser> favorites = null;
    /**
     * Shared by every row's button: the first tap sets it, and later taps do nothing until
     * onCreateViewHolder or outside code clears it.
     */
    public boolean isRequesting = false;
    /**
     * Pixels per margin unit, recomputed on each bind.
     */
    int unitSize;

    /**
     * Caches the views of shop_list_row so bindRow can restyle them without repeated lookups.
     */
    public class ShopViewHolder extends RecyclerView.ViewHolder{
        LinearLayout rowFrame;
        LinearLayout listFrame;
        LinearLayout shopCodeFrame;
        LinearLayout buttonFrame;
        LinearLayout textFrame;
        TextView detailText;
        TextView shopCodeText;
        TextView distanceText;
        ImageView shopImage;
        ImageView shopCodeImage;
        ImageView categoryImage;
        ImageView buttonImage;
        ImageView lineImage;

        public ShopViewHolder(View v) {
            super(v);
            rowFrame = (LinearLayout)v.findViewById(R.id.list_shop_frame_row);
            listFrame = (LinearLayout)v.findViewById(R.id.list_shop_frame);
            shopCodeFrame = (LinearLayout)v.findViewById(R.id.frame_shopcode);
            buttonFrame = (LinearLayout)v.findViewById(R.id.frame_button);
            textFrame = (LinearLayout)v.findViewById(R.id.frame_text);
            detailText = (TextView) v.findViewById(R.id.text_detail);
            shopCodeText = (TextView) v.findViewById(R.id.text_shop_code);
            distanceText = (TextView) v.findViewById(R.id.text_distance);
            shopImage = (ImageView)v.findViewById(R.id.img_shop);
            shopCodeImage = (ImageView)v.findViewById(R.id.img_shopcode);
            categoryImage = (ImageView)v.findViewById(R.id.img_category);
            buttonImage = (ImageView)v.findViewById(R.id.img_button);
            lineImage = (ImageView)v.findViewById(R.id.img_line);
        }
    }

    /**
     * The list reference is kept as given; its items must be ShopAppInfoParser, or the cast in
     * bindRow throws ClassCastException.
     */
    public ShopListAdapter4(List list) {
        super();
        shops = list;
    }

    public void bindRow(final ShopViewHolder holder, int position) {
        final int list_position = position;
        final ShopAppInfoParser shop = (ShopAppInfoParser) shops.get(list_position);

        // One dip in pixels divided by activity.density and truncated, e.g. 3.0 / 3.0 gives 1; a
        // ratio below 1 truncates to 0 and collapses every margin and the divider height.
        unitSize = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.density);
        // Fresh LayoutParams are built for each view on every bind, so nothing set for a
        // previously bound row stays on a recycled holder.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.rowFrame.setLayoutParams(layoutParams);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(unitSize * 10, unitSize * 10, unitSize * 10, unitSize * 10);
        holder.listFrame.setLayoutParams(layoutParams);
        File noImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png");
        Bitmap noImage = ResourceUtil.loadBitmap(noImageFile.getAbsolutePath());
        // 画像縮小
        if (activity.getScaleFactor() != 1.0f) {
            noImage = BitmapScaler.scaleBitmap(noImage, (noImage.getWidth()) * activity.getScaleFactor(), noImage.getHeight() * activity.getScaleFactor());
        }
        // The icon width follows the scaled placeholder, so rows with and without a server icon
        // line up.
        LinearLayout.LayoutParams shopImageLayout = new LinearLayout.LayoutParams(noImage.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        shopImageLayout.gravity = Gravity.CENTER;
        holder.shopImage.setLayoutParams(shopImageLayout);
        String url = String.valueOf(shop.getIconFilesId());
        // An id of 0 means there is no server icon; any other id is fetched from apiHost + apiPath
        // + "id/" + id, e.g. id 42 ends in "id/42".
        if (shop.getIconFilesId() != 0) {
            String userPassword = AppConfig.getInstance().getBasicAuthUser() + ":" + AppConfig.getInstance().getBasicAuthPassword();
            // The credentials are joined as user:password and Base64-encoded without line breaks,
            // since the Authorization header value must be a single line.
            String encoding = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
            String apiUrl = AppConfig.getInstance().getApiHost() + AppConfig.getInstance().getApiPath();
            String imageUrl = apiUrl + "id/" + url;
            GlideUrl glideUrl = new GlideUrl(imageUrl, new LazyHeaders.Builder()
                    .addHeader("Authorization", "Basic " + encoding)
                    .build());

            // Skipping the memory cache makes each bind fetch the image again instead of reusing
            // an in-memory copy; override makes Glide deliver it at the placeholder's size.
            Glide.with(context)
                    .load(glideUrl)
                    .skipMemoryCache(true)//メモリキャッシュを無力化する
                    .override(noImage.getWidth(), noImage.getHeight()) //画像サイズを指定
                    .into(holder.shopImage);

        } else {
            // Clearing cancels any Glide request still pending for this recycled holder, so an
            // earlier row's icon cannot replace the placeholder after it is set.
            Glide.with(context).clear(holder.shopImage);
            holder.shopImage.setImageBitmap(noImage);
        }
        // The shop is captured per bind, so each listener opens its own row's introduction URL.
        holder.shopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openSolvilixWeb(shop.getIntroductionUrl());
            }
        });

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = unitSize * 10;
        holder.textFrame.setLayoutParams(layoutParams);
        String detail = shop.getAppDetail();
        holder.detailText.setTextSize(14 * activity.getScaleFactor());
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        holder.detailText.setText(detail);
        // The description is limited to two lines and cut with an ellipsis at the end.
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.detailText.setLayoutParams(layoutParams);
        holder.detailText.invalidate();

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = unitSize * 8;
        holder.shopCodeFrame.setLayoutParams(layoutParams);

        // These images come from getUrlCommon(), while the placeholder and divider come from
        // getUrlCommonCommon().
        File shopCodeImageFile = new File(AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/shopcode-ttl.png");
        Bitmap shopCodeImage = ResourceUtil.loadBitmap(shopCodeImageFile.getAbsolutePath());
        // 画像縮小
        if (activity.getScaleFactor() != 1.0f) {
            shopCodeImage = BitmapScaler.scaleBitmap(shopCodeImage, shopCodeImage.getWidth() * activity.getScaleFactor(), shopCodeImage.getHeight() * activity.getScaleFactor());
        }
        holder.shopCodeImage.setImageBitmap(shopCodeImage);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        holder.shopCodeImage.setLayoutParams(layoutParams);

        String shopCode = shop.getShopCode();
        // The leading space separates the code from the title image beside it.
        holder.shopCodeText.setText(" " + shopCode);
        holder.shopCodeText.setTextColor(Color.rgb(53, 141, 174));
        holder.shopCodeText.setTextSize(16 * activity.getScaleFactor());
        holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.shopCodeText.setLayoutParams(layoutParams);

        // The distance arrives as a string, and a non-numeric value throws NumberFormatException.
        // From 1000 it shows kilometres, e.g. "1500" gives "1.50km"; below that it shows metres
        // with two decimals, e.g. "850" gives "850.00m".
        float distance = Float.parseFloat(shop.getDistance());
        String str = "";
        if (distance >= 1000) {
            str = String.format("%.2fkm", distance / 1000);
        } else {
            str = String.format("%.2fm", distance);
        }
        holder.distanceText.setText(str);
        holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.distanceText.setTextSize(16 * activity.getScaleFactor());
        holder.distanceText.setTextColor(Color.rgb(235, 104, 104));
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT;
        layoutParams.topMargin = unitSize * 8;
        holder.distanceText.setLayoutParams(layoutParams);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.buttonFrame.setLayoutParams(layoutParams);
        // カテゴリ小画像
        String imageFile = null;
        // Maps each of nine industry labels to the file name of its category icon.
        String industryType = shop.getIndustryType(); // 業種
        if (industryType.equals("リラク・ボディケア")) {
            imageFile = "list_cate_1_relax.png";
        } else if (industryType.equals("ビューティ")) {
            imageFile = "list_cate_2_beauty.png";
        } else if (industryType.equals("医療")) {
            imageFile = "list_cate_3_medi.png";
        } else if (industryType.equals("趣味・教育")) {
            imageFile = "list_cate_4_edu.png";
        } else if (industryType.equals("暮らし・生活")) {
            imageFile = "list_cate_5_life.png";
        } else if (industryType.equals("グルメ")) {
            imageFile = "list_cate_6_meal.png";
        } else if (industryType.equals("お出かけ・レジャー")) {
            imageFile = "list_cate_7_out.png";
        } else if (industryType.equals("ショッピング")) {
            imageFile = "list_cate_8_shop.png";
        } else if (industryType.equals("ビジネス")) {
            imageFile = "list_cate_9_business.png";
        }

        File categoryImageFile = new File(AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/" + imageFile);
        Bitmap categoryImage = ResourceUtil.loadBitmap(categoryImageFile.getAbsolutePath());
        holder.categoryImage.setImageBitmap(categoryImage);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        layoutParams.topMargin = unitSize * 8;
        holder.categoryImage.setLayoutParams(layoutParams);

        File btn = new File(AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/btn_add.png");
        Bitmap addBtn = ResourceUtil.loadBitmap(btn.getAbsolutePath());
        // The default add image is replaced by the open image when the row's shop code matches any
        // saved shop.
        if (this.favorites != null && !this.favorites.equals("")) {
            for (int i = 0; i < this.favorites.size(); i++) {
                if (shop.getShopCode().equals(favorites.get(i).getShopCode())) {
                    btn = new File(AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/btn_open.png");
                    addBtn = ResourceUtil.loadBitmap(btn.getAbsolutePath());
                }
            }
        }
        // 画像縮小
        if (activity.getScaleFactor() != 1.0f) {
            addBtn = BitmapScaler.scaleBitmap(addBtn, addBtn.getWidth() * activity.getScaleFactor(), addBtn.getHeight() * activity.getScaleFactor());
        }
        holder.buttonImage.setImageBitmap(addBtn);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.buttonImage.setLayoutParams(layoutParams);
        holder.buttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registering, bumping the navigation count and opening the app screen happen once
                // per reset of isRequesting, so repeated taps in any row are dropped meanwhile.
                if (!isRequesting) {
                    isRequesting = true;
                    activity.registerShop(shop.getId(), shop.getShopCode());
                    // プロパティにカウント数保持
                    activity.navigationCount = activity.navigationCount + 1;
                    Bundle bundle = new Bundle();
                    bundle.putInt("SHOP_ID", shop.getId());
                    activity.navigate("ShopSolvilixAdapter", "load_app_solvilix", bundle);
                }
            }
        });
        File lineFile = new File(AppPreferences.getInstance(context).getUrlCommonCommon()+"common/common_line.png");
        Bitmap line = ResourceUtil.loadBitmap(lineFile.getAbsolutePath());
        // 画像縮小
        if (activity.getScaleFactor() != 1.0f) {
            line = BitmapScaler.scaleBitmap(line, activity.getTouchX(), line.getHeight());
        }
        holder.lineImage.setImageBitmap(line);
        // Every row gets a divider 2 units high, stretched to the row width; resetting it here
        // also clears the larger bottom margin a recycled last row had.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,unitSize * 2);
        layoutParams.gravity = Gravity.BOTTOM;
        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(layoutParams);
        // Only the last row adds a bottom margin under its divider: 120 units normally, 160 when
        // getTouchX() is at most 540, and 150 when it is at least 1440; e.g. 800 gives 120.
        if(shops.size() == position + 1) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,unitSize * 2);
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.bottomMargin = unitSize * 120;
            if(activity.getTouchX() <= 540) {
                layoutParams.bottomMargin = unitSize * 160;
            } else if(activity.getTouchX() >= 1440) {
                layoutParams.bottomMargin = unitSize * 150;
            }
            holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.lineImage.setLayoutParams(layoutParams);
        }
    }

    @Override
    public ShopViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_row, parent, false);
        // Context, activity and metrics are taken from the parent each time a holder is created,
        // so the parent's context must be a RootActivityImpl.
        context = parent.getContext();
        activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
        Gson gson = new Gson();
        String json = AppPreferences.getInstance(context).getArrayShop();
        // Favourites are re-read only here, so rows bound to existing holders use the list from
        // the latest holder creation.
        favorites = new Gson().fromJson(json, new TypeToken<List<ShopAppInfoParser>>() {
        }.getType());
        // Creating a holder also re-enables button taps.
        isRequesting = false;
        ShopViewHolder vh = new ShopViewHolder(v);
        return vh;
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    /**
     * Binding always goes through bindRow, casting to this adapter's holder type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindRow((ShopViewHolder) viewHolder, position);
    }
}
