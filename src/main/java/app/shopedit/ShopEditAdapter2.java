/*
 * Drives the editable shop list. onCreateViewHolder inflates each row and resets context and
 * activity from the parent. bindEditRow sizes the row from the density ratio and scale factor,
 * loads icons whose folder depends on isCouponMode, and wires the row's listeners. A swiped-open
 * row shows a reload button, which reopens the shop through activity.navigate, and a delete button
 * whose DeleteClickListener checks isDuplicateApp and ends in removeItem. Drag moves swap entries
 * and report the new order to orderSaver.
 */
package app.shopedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.Collections;
import java.util.List;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import app.model.ShopAppInfoParser;
import app.recycler.OnDataUpdatedListener;
import app.recycler.ViewHolderSelectListener;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

/**
 * Adapter for the editable shop list: rows can be reordered by dragging the handle, and swiped
 * open to show reload and delete buttons. Items must all be ShopAppInfoParser; the list is shared with
 * the caller and changed in place.
 */
public class ShopEditAdapter2 extends RecyclerSwipeAdapter implements ItemActionListener {
    RootActivityImpl activity;
    Context context;
    DisplayMetrics metrics;
    int unitSize;
    List items;
    public boolean selectionEnabled = false;
    private ViewHolderSelectListener dragController;
    private OnDataUpdatedListener orderSaver;

    public ShopEditAdapter2(List items, Context ctx, ViewHolderSelectListener dragController, OnDataUpdatedListener listener) {
        this.items = items;
        this.dragController = dragController;
        this.orderSaver = listener;
        this.activity = ((RootActivityImpl) ctx);
        this.metrics = ctx.getResources().getDisplayMetrics();
    }

    // True when another entry uses the same app id under a different shop code.
    final boolean isDuplicateApp(String excludedShopCode, int appId) {
        // For example, with entries ("A", 5) and ("B", 5), asking about "A" and 5 finds B and
        // returns true. With only ("A", 5), the sole match is excluded and it returns false. An
        // entry with the same code and the same id never counts.
        for (ShopAppInfoParser shopDetail : (List<ShopAppInfoParser>) this.items) {
            if (shopDetail.getId() == appId && !shopDetail.getShopCode().equals(excludedShopCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds one row's views; buttonLayout wraps the reload and delete buttons revealed by swiping.
     */
    public static class EditViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        public final SwipeLayout swipeLayout;
        public final FrameLayout rowFrame;
        public final LinearLayout buttonLayout;
        public final FrameLayout reloadFrame;
        public final FrameLayout deleteFrame;
        public final TextView deleteText;
        public final ImageView minusIcon;
        public final FrameLayout textFrame;
        public final TextView shopNameText;
        public final ImageView handleIcon;
        public final FrameLayout lineView;

        public EditViewHolder(View view) {
            super(view);
            this.swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            this.rowFrame = (FrameLayout) view.findViewById(R.id.frame_row_edit_shop);
            this.buttonLayout = (LinearLayout) view.findViewById(R.id.liner_button);
            this.reloadFrame = (FrameLayout) view.findViewById(R.id.frame_reload);
            this.deleteFrame = (FrameLayout) view.findViewById(R.id.frame_delete);
            this.deleteText = (TextView) view.findViewById(R.id.text_delete);
            this.minusIcon = (ImageView) view.findViewById(R.id.img_icon_minus);
            this.textFrame = (FrameLayout) view.findViewById(R.id.frame_text);
            this.shopNameText = (TextView) view.findViewById(R.id.text_shop_name);
            this.handleIcon = (ImageView) view.findViewById(R.id.handle);
            this.lineView = (FrameLayout) view.findViewById(R.id.line);
        }

        @Override
        public void highlight() {
            // Drag highlight color; clearHighlight sets 0, fully transparent.
            this.itemView.setBackgroundColor(-3355444);
        }

        @Override
        public void clearHighlight() {
            this.itemView.setBackgroundColor(0);
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_layout;
    }

    /**
     * Empty, so rows leave the list only through removeItem.
     */
    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public void onItemMove(int from, int to) {
        // Exchanges only the two positions, leaving rows in between in place. orderSaver sees the
        // list after the swap and before the view is notified.
        Collections.swap(this.items, from, to);
        this.orderSaver.onDataUpdated(this.items);
        notifyItemMoved(from, to);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void bindEditRow(final EditViewHolder vh, int position) {
        final ShopAppInfoParser shopData;
        shopData = (ShopAppInfoParser) this.items.get(position);
        // Unit 1 is COMPLEX_UNIT_DIP, so this is display density divided by the activity's density
        // field, truncated. For example, 3.0 / 1.5 = 2 gives a 132 px row, while a ratio of 1.3
        // gives 1.
        this.unitSize = (int) (TypedValue.applyDimension(1, 1.0f, this.metrics) / this.activity.density);
        vh.rowFrame.setLayoutParams(new FrameLayout.LayoutParams(-1, 66 * this.unitSize));
        // Tapping the row closes its swipe; tapping the minus icon below opens it.
        vh.rowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vh.swipeLayout.close();
            }
        });
        // Icons come from the common URL's omiseapp folder, or from ofurosearch in coupon mode.
        // Each is scaled only when the scale factor isn't exactly 1; for example, 1.5 turns 40×40
        // into 60×60.
        File minusIcon = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/edit_icon_minus.png");
        if (this.activity.isCouponMode) {
            minusIcon = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/edit_icon_minus.png");
        }
        Bitmap loadBitmap = ResourceUtil.loadBitmap(minusIcon.getAbsolutePath());
        if (((double) this.activity.getScaleFactor()) != 1.0d) {
            loadBitmap = BitmapScaler.scaleBitmap(loadBitmap, (float) (((double) loadBitmap.getWidth()) * ((double) this.activity.getScaleFactor())), (float) (((double) loadBitmap.getHeight()) * ((double) this.activity.getScaleFactor())));
        }
        vh.minusIcon.setImageBitmap(loadBitmap);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
        // -2 is WRAP_CONTENT and gravity 16 is Gravity.CENTER_VERTICAL; the icon sits 10 units
        // from the left edge.
        layoutParams.gravity = 16;
        layoutParams.leftMargin = 10 * this.unitSize;
        vh.minusIcon.setLayoutParams(layoutParams);
        vh.minusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vh.swipeLayout.open();
            }
        });
        // Width is three quarters of touchX, e.g. 1080 gives 810 px. The left margin is 26 units
        // plus the scaled icon width, so with unit 1 and a 60 px icon the text starts at 86, which
        // is 16 px past the icon's right edge.
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams((int) (((double) this.activity.getTouchX()) * 0.75d), -2);
        layoutParams2.gravity = 16;
        layoutParams2.leftMargin = (26 * this.unitSize) + loadBitmap.getWidth();
        vh.textFrame.setLayoutParams(layoutParams2);
        // Size is in sp: 14 times the scale factor, bold, on one line ending in an ellipsis.
        float scaleFactor = 14.0f * this.activity.getScaleFactor();
        vh.shopNameText.setTextSize(scaleFactor);
        vh.shopNameText.setTypeface(Typeface.DEFAULT_BOLD);
        vh.shopNameText.setText(shopData.getAppName());
        vh.shopNameText.setMaxLines(1);
        vh.shopNameText.setEllipsize(TextUtils.TruncateAt.END);
        vh.shopNameText.setTextColor(Color.rgb(34, 34, 34));
        vh.shopNameText.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        File changeFile = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/edit_icon_change.png");
        if (this.activity.isCouponMode) {
            changeFile = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/edit_icon_change.png");
        }
        Bitmap loadBitmap2 = ResourceUtil.loadBitmap(changeFile.getAbsolutePath());
        if (((double) this.activity.getScaleFactor()) != 1.0d) {
            loadBitmap2 = BitmapScaler.scaleBitmap(loadBitmap2, (float) (((double) loadBitmap2.getWidth()) * ((double) this.activity.getScaleFactor())), (float) (((double) loadBitmap2.getHeight()) * ((double) this.activity.getScaleFactor())));
        }
        vh.handleIcon.setImageBitmap(loadBitmap2);
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(-2, -2);
        // 21 is Gravity.RIGHT | Gravity.CENTER_VERTICAL, pinning the handle to the right edge.
        layoutParams3.gravity = 21;
        layoutParams3.rightMargin = 10 * this.unitSize;
        layoutParams3.leftMargin = 10 * this.unitSize;
        vh.handleIcon.setLayoutParams(layoutParams3);

        // Touching the handle starts dragging the row.
        vh.handleIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 0 is MotionEvent.ACTION_DOWN, so dragging begins on the first touch.
                if (MotionEventCompat.getActionMasked(event) == 0) {
                    ShopEditAdapter2.this.dragController.onViewHolderSelected(vh);
                }
                // Returning false leaves the event unconsumed, so the view's normal touch handling
                // still runs.
                return false;
            }
        });
        // Reload and delete share a 150-unit-wide strip. These button images come from
        // getUrlCommon(), not getUrlCommonCommon(), and always from the omiseapp folder whatever
        // isCouponMode says.
        vh.buttonLayout.setLayoutParams(new FrameLayout.LayoutParams(150 * this.unitSize, -1));
        Bitmap loadBitmap3 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.context).getUrlCommon() + "omiseapp/edit_btn_reload.png").getAbsolutePath());
        if (((double) this.activity.getScaleFactor()) != 1.0d) {
            loadBitmap3 = BitmapScaler.scaleBitmap(loadBitmap3, (float) (((double) loadBitmap3.getWidth()) * ((double) this.activity.getScaleFactor())), (float) (((double) loadBitmap3.getHeight()) * ((double) this.activity.getScaleFactor())));
        }
        vh.reloadFrame.setBackground(new BitmapDrawable(this.context.getResources(), loadBitmap3));

        vh.reloadFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites the stored language for the activity's appId with an empty string,
                // sets forceReload, and navigates with this row's shop id under "SHOP_ID".
                // shopData is the entry captured when the row was bound.
                AppPreferences.getInstance(ShopEditAdapter2.this.activity).setLanguage(ShopEditAdapter2.this.activity.appId, "");
                ShopEditAdapter2.this.activity.forceReload = true;
                Bundle bundle = new Bundle();
                bundle.putInt("SHOP_ID", shopData.getId());
                ShopEditAdapter2.this.activity.navigate("ShopSolvilixSearchAdapter", "load_app_solvilix", bundle);
            }
        });
        // In coupon mode the delete button gets a solid color; otherwise it gets an image when
        // isCommonOnly or ralmeVexEnabled is set. With none of these flags set, the layout's own
        // background stays.
        if (this.activity.isCouponMode) {
            vh.deleteFrame.setBackgroundColor(Color.rgb(242, 31, 2));
        } else if (this.activity.isCommonOnly || this.activity.ralmeVexEnabled) {
            Bitmap loadBitmap4 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.context).getUrlCommon() + "omiseapp/edit_btn_delete.png").getAbsolutePath());
            if (((double) this.activity.getScaleFactor()) != 1.0d) {
                loadBitmap4 = BitmapScaler.scaleBitmap(loadBitmap4, (float) (((double) loadBitmap4.getWidth()) * ((double) this.activity.getScaleFactor())), (float) (((double) loadBitmap4.getHeight()) * ((double) this.activity.getScaleFactor())));
            }
            vh.deleteFrame.setBackground(new BitmapDrawable(this.context.getResources(), loadBitmap4));
        }
        // The listener holds this row's shop and holder; DeleteClickListener skips the dialog when
        // the app id is shared with another entry.
        vh.deleteFrame.setOnClickListener(new DeleteClickListener(this, shopData, vh));
        vh.deleteText.setText("削除");
        vh.deleteText.setTextColor(Color.rgb(255, 255, 255));
        vh.deleteText.setTextSize(this.activity.getScaleFactor() * 12.0f);
        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(-2, -2);
        layoutParams4.gravity = 17;
        vh.deleteText.setLayoutParams(layoutParams4);
        // Checked apart from isCouponMode, so with coupon mode and either flag set the label is
        // hidden on the colored button. INVISIBLE keeps the label's space.
        if (this.activity.isCommonOnly || this.activity.ralmeVexEnabled) {
            vh.deleteText.setVisibility(View.INVISIBLE);
        }
        FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(-1, 1);
        // A 1 px full-width divider; gravity 80 is Gravity.BOTTOM.
        layoutParams5.gravity = 80;
        vh.lineView.setLayoutParams(layoutParams5);
        vh.lineView.setBackgroundColor(Color.rgb(184, 184, 184));
        vh.swipeLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Registers the view with the swipe library's item manager under this position, so open
        // state follows positions rather than recycled views.
        mItemManger.bindView(vh.itemView, position);
    }

    @Override
    public EditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_edit, parent, false);
        view.setBackgroundColor(-1);
        // context is set only here, and the reload and delete images and DeleteClickListener read
        // it. RecyclerView always creates a holder before binding it, so the field is set by then.
        this.context = parent.getContext();
        this.activity = ((RootActivityImpl) this.context);
        return new EditViewHolder(view);
    }

    /**
     * Removes the entry in place, then rebinds from that position onward so later rows get
     * listeners, captured shop data and swipe state for their new positions; for example, removing
     * index 1 of 4 rebinds from 1 with count 3.
     */
    public void removeItem(int position) {
        this.items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, this.items.size());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // There is one view type and onCreateViewHolder only returns EditViewHolder, so the cast
        // holds.
        bindEditRow((EditViewHolder) viewHolder, position);
    }
}
