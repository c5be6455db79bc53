/*
 * Specialises the shop row adapter for a details list. Each bind prepares the activity's storage
 * directories for the current app id and language and lets the base class fill the row. It then
 * hides the address, distance icon and category, sets a divider image, and recolours the shop code
 * and distance text.
 */
package app.shopedit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import app.model.AppConfig;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import jp.gartador.kobeshoes.common.method.BitmapScaler;

public class ShopDetailAdapter extends ShopRowAdapter {

    public ShopDetailAdapter(List list) {
        super(list);
    }

    @Override
    public void bindShop(ShopRowHolder holder, int position) {
        String str = AppConfig.getInstance().getAppId();
        String language = AppPreferences.getInstance(this.context).getLanguage(str);
        // Storage setup runs on every bind and before super.bindShop; the calls after super
        // override whatever the base set on those same views.
        activity.initStorageDirs(str, language);
        super.bindShop(holder, position);
        bindDividerLine(holder);
        applyTextColors(holder);
    }

    @Override
    public ShopRowHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return super.onCreateViewHolder(parent, viewType);
    }

    public void applyTextColors(ShopRowHolder holder) {
        holder.shopCodeText.setTextColor(Color.rgb(34, 34, 34));
        holder.distanceText.setTextColor(Color.rgb(230, 4, 4));
    }

    public void bindDividerLine(ShopRowHolder holder) {
        holder.addressText.setVisibility(View.GONE);
        holder.distanceImage.setVisibility(View.GONE);
        holder.categoryText.setVisibility(View.GONE);

        // 仕切り線
        File commonLineFile = new File(AppPreferences.getInstance(this.context).getUrlCommonCommon() + "common/common_line.png");
        Bitmap commonLine = ResourceUtil.loadBitmap(commonLineFile.getAbsolutePath());
        // When scaling applies, the divider is stretched to getTouchX() in width and keeps its
        // original height.
        if (activity.getScaleFactor() != 1.0f) {
            commonLine = BitmapScaler.scaleBitmap(commonLine, activity.getTouchX(), commonLine.getHeight());
        }
        holder.lineImage.setImageBitmap(commonLine);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindShop((ShopRowHolder) viewHolder, position);
    }
}
