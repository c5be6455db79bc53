/*
 * Shows a list of shops as RecyclerView rows, with each row built entirely in code from a
 * ShopAppInfoParser item. onCreateViewHolder inflates the row and captures the hosting activity
 * and its display metrics into fields. It also reloads the saved list of opened shops from
 * preferences. bindRow then reads one item and lays out the row: a remote or placeholder shop
 * image, detail text, shop code, formatted distance, category icon, an add-or-open button and a
 * divider line. The button's image depends on whether the item's shop code appears in the saved
 * list. Tapping the button registers the shop and navigates away, and the shared loadingShop flag
 * blocks repeat taps until a new holder is created.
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
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import app.model.AppConfig;
import app.model.ShopAppInfoParser;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

public class ShopListAdapter5 extends RecyclerView.Adapter {

	/**
	 * Set from the parent's context in onCreateViewHolder; bindRow and both click listeners use it
	 * for scale factor, base density, navigation and shop registration, so binding needs at least
	 * one prior holder creation.
	 */
	RootActivityImpl activity;

	DisplayMetrics displayMetrics ;
	/**
	 * Integer pixels-per-dp multiplier, recomputed on every bind; every margin in the row is
	 * written as N*density.
	 */
	int density;
	private Context context;

	/**
	 * Shops saved in preferences, reparsed on each holder creation and shared by all rows; only
	 * read to decide whether a row shows the open or the add button.
	 */
	List openShops = null;

    /**
     * Blocks repeated button taps: the first tap sets it, and it is cleared again only when a view
     * holder is created or by outside code, since it is public.
     */
    public boolean loadingShop = false;

	/**
	 * Every element must be a ShopAppInfoParser, because bindRow casts without checking.
	 */
	private List items;

	public ShopListAdapter5(List items) {
		this.items = items;
	}

	@Override
	public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// attachToRoot is false because RecyclerView attaches the row itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_row, parent, false);
		context = parent.getContext();
		activity = (RootActivityImpl)context;

		displayMetrics= context.getResources().getDisplayMetrics();

		Gson gson = new Gson();
		// Gson returns null for a null or empty JSON string, which is why bindRow checks openShops
		// for null before looping.
		String shopArray = AppPreferences.getInstance(context).getArrayShop();
        Type type = new TypeToken<List<ShopAppInfoParser>>(){}.getType();
		openShops =  gson.fromJson(shopArray, type);
        // Each new holder re-enables the button so a later list can navigate again.
        loadingShop = false;


        return new ShopViewHolder(view);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int p2) {
       // All binding work lives in bindRow, which takes the concrete holder type.
       bindRow((ShopViewHolder)viewHolder,p2);
	}

	public void bindRow(ShopViewHolder holder, final int position) {
		final ShopAppInfoParser shopItem = (ShopAppInfoParser) items.get(position);

		// pixels per dp, relative to the activity's base density
		float densityAdjustment = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
		// The cast truncates, so a ratio such as 2.75 becomes a multiplier of 2 and 10dp margins
		// become 20px.
		density = (int) (densityAdjustment/activity.density);

		// The placeholder is loaded on every bind; its scaled width also fixes the shop image's
		// width, so remote and placeholder images occupy the same column.
		Bitmap defaultImage =
				ResourceUtil.loadBitmap(
                        new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png").getAbsolutePath());
		// Scaling is skipped at exactly 1.0 to avoid a needless bitmap copy; at 1.5 a 200x150
		// image becomes 300x225.
		if (activity.getScaleFactor() != 1.0f){
			defaultImage = BitmapScaler.scaleBitmap(defaultImage
					, defaultImage.getWidth() * activity.getScaleFactor()
					, defaultImage.getHeight() * activity.getScaleFactor());
		}


        LinearLayout.LayoutParams rowFrameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.rowFrame.setLayoutParams(rowFrameParams);

        //まとめ枠
        LinearLayout.LayoutParams shopFrameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // With a multiplier of 3 this gives a 30px margin on each side of the shop frame.
        shopFrameParams.setMargins(10*density,10*density,10*density,10*density);
        holder.shopFrame.setLayoutParams(shopFrameParams);

        //店画像
        LinearLayout.LayoutParams shopImageParams = new LinearLayout.LayoutParams(
                defaultImage.getWidth(),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        shopImageParams.gravity = Gravity.CENTER_HORIZONTAL;
        holder.shopImage.setLayoutParams(shopImageParams);

		String imageId = String.valueOf(shopItem.getIconFilesId());
		// An icon id of 0 means the shop has no image, so the placeholder is shown instead of a
		// network load.
		if(shopItem.getIconFilesId() != 0) {
			// Basic auth header built from the configured user and password; NO_WRAP keeps the
			// Base64 value on one line, as an HTTP header needs.
			String credentials = AppConfig.getInstance().getBasicAuthUser() + ":" + AppConfig.getInstance().getBasicAuthPassword();
			String auth = "Basic "
					+ Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
			// The image URL is the API host, then the API path, then "id/" and the numeric icon
			// id.
			String imageUrl = AppConfig.getInstance().getApiHost() + AppConfig.getInstance().getApiPath() + "id/";
			imageUrl = imageUrl + imageId;
			GlideUrl glideUrl = new GlideUrl(
					imageUrl,
					new LazyHeaders.Builder()
							.addHeader("Authorization", auth)
							.build());

			// The memory cache is bypassed, and the download is resized to the placeholder's size
			// so rows stay uniform.
			Glide.with(context)
                    .load(glideUrl)
                    .skipMemoryCache(true)
					.override(defaultImage.getWidth(),defaultImage.getHeight())
					.into(holder.shopImage);
		}else{
			// Clearing first cancels any Glide request still pending from the holder's previous
			// row; otherwise it could later overwrite the placeholder.
			Glide.with(context).clear(holder.shopImage);
			holder.shopImage.setImageBitmap(defaultImage);
		}

		//画像クリック時
		holder.shopImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The image opens the shop's introduction URL through the activity.
				activity.openSolvilixWeb(shopItem.getIntroductionUrl());
			}
		});

		//テキスト
        LinearLayout.LayoutParams textFrameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			textFrameParams.leftMargin = 10*density;
        holder.textFrame.setLayoutParams(textFrameParams);

		String detail = shopItem.getAppDetail();
		// All text sizes are multiplied by the activity's scale factor, e.g. 14 at 1.5 becomes 21.
		holder.detailText.setTextSize(14.0f * activity.getScaleFactor());
			holder.detailText.setTypeface(null,Typeface.BOLD);
			holder.detailText.setTextColor(Color.rgb(34,34,34));
			holder.detailText.setText(detail);
			// Detail text is capped at two lines and ends with an ellipsis when longer.
			holder.detailText.setMaxLines(2);
			holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams detailTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		holder.detailText.setLayoutParams(detailTextParams);
			holder.detailText.invalidate();

        LinearLayout.LayoutParams shopCodeFrameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        shopCodeFrameParams.topMargin = 8*density;
        holder.shopCodeFrame.setLayoutParams(shopCodeFrameParams);

		//ショップコード
		Bitmap shopcodeImage = null;
		// Title image shown before the shop code, scaled the same way as the placeholder.
		shopcodeImage = ResourceUtil.loadBitmap(
                new File(AppPreferences.getInstance(context).getUrlCommon() + "wagamachi/shopcode-ttl.png").getAbsolutePath());

		if (activity.getScaleFactor() != 1.0f) {
			shopcodeImage = BitmapScaler.scaleBitmap(shopcodeImage
					, shopcodeImage.getWidth() * activity.getScaleFactor()
					, shopcodeImage.getHeight() * activity.getScaleFactor()
			);
		}
			holder.shopCodeImage.setImageBitmap(shopcodeImage);
        LinearLayout.LayoutParams shopCodeImageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        shopCodeImageParams.gravity = Gravity.CENTER_VERTICAL;
        holder.shopCodeImage.setLayoutParams(shopCodeImageParams);

        String shopCode = shopItem.getShopCode();
			// The leading space separates the code from the title image beside it.
			holder.shopCodeText.setText(" " + shopCode);
			holder.shopCodeText.setTextColor(Color.rgb(87, 196, 235));
			holder.shopCodeText.setTextSize(16.0f * activity.getScaleFactor());
			holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams shopCodeTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.shopCodeText.setLayoutParams(shopCodeTextParams);

		String distanceStr = shopItem.getDistance();
		// The distance string must parse as a float, or a NumberFormatException escapes the bind;
		// "1500" shows as "1.50km", while "850" shows as "850.00m".
		float distance = Float.parseFloat(distanceStr);
		if(distance >= 1000){
			distance = distance/1000;
			distanceStr = String.format("%.2fkm", distance);
		}else{
			distanceStr = String.format("%.2fm", distance);
		}
			holder.distanceText.setText(distanceStr);
			holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
			holder.distanceText.setTextSize(16.0f * activity.getScaleFactor());
			holder.distanceText.setTextColor(Color.rgb(244, 128, 18));
        LinearLayout.LayoutParams distanceTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        distanceTextParams.gravity = Gravity.LEFT;
        distanceTextParams.topMargin = 8*density;
        holder.distanceText.setLayoutParams(distanceTextParams);

        //ボタン枠
        LinearLayout.LayoutParams buttonFrameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.buttonFrame.setLayoutParams(buttonFrameParams);

		//カテゴリーアイコン
		String category = shopItem.getIndustryType();
		String imageName = null;
		// Industry types are matched by exact string, and each of the nine known values selects
		// its own icon file under the wagamachi folder.
		if(category.equals("リラク・ボディケア")) {
			imageName = "list_cate_1_relax.png";
		}else if(category.equals("ビューティ")) {
			imageName = "list_cate_2_beauty.png";
		}else if(category.equals("医療")) {
			imageName = "list_cate_3_medi.png";
		}else if(category.equals("趣味・教育")) {
			imageName = "list_cate_4_edu.png";
		}else if(category.equals("暮らし・生活")) {
			imageName = "list_cate_5_life.png";
		}else if(category.equals("グルメ")) {
			imageName = "list_cate_6_meal.png";
		}else if(category.equals("お出かけ・レジャー")) {
			imageName = "list_cate_7_out.png";
		}else if(category.equals("ショッピング")) {
			imageName = "list_cate_8_shop.png";
		}else if(category.equals("ビジネス")) {
			imageName = "list_cate_9_business.png";
		}
		Bitmap categoryImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(context).getUrlCommon() + "wagamachi/" +  imageName).getAbsolutePath());
			holder.categoryImage.setImageBitmap(categoryImage);
        LinearLayout.LayoutParams imgCategoryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        imgCategoryParams.gravity = Gravity.BOTTOM|Gravity.LEFT;
        imgCategoryParams.topMargin = 8*density;
        holder.categoryImage.setLayoutParams(imgCategoryParams);

		//ボタン画像部分
		Bitmap buttonImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(context).getUrlCommon() + "wagamachi/btn_add.png").getAbsolutePath());
		if(openShops != null && !openShops.equals("")) {
			for (int i = 0; i < openShops.size(); i++) {
				if (shopItem.getShopCode().equals(((ShopAppInfoParser) openShops.get(i)).getShopCode())) {
					buttonImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(context).getUrlCommon() + "wagamachi/btn_open.png").getAbsolutePath());
				}
			}
		}

		// Whichever button image was chosen is then scaled by the activity's factor.
		if (activity.getScaleFactor() != 1.0f) {
			buttonImage = BitmapScaler.scaleBitmap(buttonImage
					, buttonImage.getWidth() * activity.getScaleFactor()
					, buttonImage.getHeight() * activity.getScaleFactor()
			);
		}
			holder.buttonImage.setImageBitmap(buttonImage);
        LinearLayout.LayoutParams imgButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		holder.buttonImage.setLayoutParams(imgButtonParams);
		holder.buttonImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
                //アプリを開く処理
                if( !loadingShop ) {
                    loadingShop = true;

					// The order is register the shop, count the navigation, then navigate with
					// SHOP_ID in the bundle.
					activity.registerShop(shopItem.getId(), shopItem.getShopCode());

					activity.navigationCount++;
                    Bundle params = new Bundle();
                    params.putInt("SHOP_ID", shopItem.getId());
                    activity.navigate("ShopSolvilixAdapter", "load_app_solvilix", params);
                }
			}
		});

		// When scaled, the divider is stretched to getTouchX pixels wide and keeps its height;
		// FIT_XY below fills the view regardless.
		Bitmap lineImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(context).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
		if (activity.getScaleFactor() != 1.0f) {
			lineImage = BitmapScaler.scaleBitmap(lineImage, activity.getTouchX(), lineImage.getHeight());
		}
		holder.lineImage.setImageBitmap(lineImage);
        LinearLayout.LayoutParams imgLineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                density*2);
        imgLineParams.gravity = Gravity.BOTTOM;
        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(imgLineParams);


		// The last row gets a large bottom margin so it can scroll clear of whatever sits at the
		// bottom of the screen.
		if(items.size() == position + 1){
            LinearLayout.LayoutParams imgLineParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    density*2);
			imgLineParams2.gravity = Gravity.BOTTOM;
			imgLineParams2.bottomMargin = 120 * density;
			// The margin depends on getTouchX: 160dp at 540 or less, 150dp at 1440 or more,
			// otherwise 120dp.
			if(activity.getTouchX() <= 540.0f){
				imgLineParams2.bottomMargin = 160 * density;
			}else if(activity.getTouchX() >= 1440.0f){
				imgLineParams2.bottomMargin = 150 * density;
			}
            holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.lineImage.setLayoutParams(imgLineParams2);
		}
	}

	/**
	 * Holds the row's views, looked up once when the holder is created so binds avoid repeated
	 * findViewById calls.
	 */
	public class ShopViewHolder extends RecyclerView.ViewHolder {

		LinearLayout rowFrame, shopFrame,  shopCodeFrame, buttonFrame, textFrame;
		TextView detailText, shopCodeText, distanceText;
		ImageView shopImage, shopCodeImage, categoryImage, buttonImage, lineImage;

		public ShopViewHolder(View v) {
			super(v);
			// The ids must exist in shop_list_row, because bindRow uses every field without a null
			// check.
			rowFrame = (LinearLayout) v.findViewById(R.id.list_shop_frame_row);
			shopFrame = (LinearLayout) v.findViewById(R.id.list_shop_frame);
			shopCodeFrame = (LinearLayout) v.findViewById(R.id.frame_shopcode);
			buttonFrame = (LinearLayout) v.findViewById(R.id.frame_button);
			textFrame = (LinearLayout) v.findViewById(R.id.frame_text);
			detailText = (TextView) v.findViewById(R.id.text_detail);
			shopCodeText = (TextView) v.findViewById(R.id.text_shop_code);
			distanceText = (TextView) v.findViewById(R.id.text_distance);
			shopImage = (ImageView) v.findViewById(R.id.img_shop);
			shopCodeImage = (ImageView) v.findViewById(R.id.img_shopcode);
			categoryImage = (ImageView) v.findViewById(R.id.img_category);
			buttonImage = (ImageView) v.findViewById(R.id.img_button);
			lineImage = (ImageView) v.findViewById(R.id.img_line);

		}
	}
}
