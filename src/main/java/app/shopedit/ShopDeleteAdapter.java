/*
 * Backs a RecyclerView of shops whose rows can be dragged by a handle to reorder and swiped open
 * to reveal one delete button. onCreateViewHolder inflates each row and takes context and activity
 * from the parent. bindPlainRow then sizes and styles the row from the activity's density and
 * scale factor, loading its icons from files. Drag moves swap entries in the shared items list and
 * report the new order to orderSaver. A delete goes through PlainDeleteClickListener's dialog and
 * ends in removeItem.
 */
package app.shopedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.Collections;
import java.util.List;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import app.model.ShopAppInfoParser;
import app.recycler.OnDataChangedListener;
import app.recycler.ViewHolderSelectListener;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

public class ShopDeleteAdapter extends RecyclerSwipeAdapter implements ItemActionListener {
    RootActivityImpl activity;
    Context context;
    DisplayMetrics metrics;
    int unitSize;
    List items;
    private ViewHolderSelectListener dragController;
    private OnDataChangedListener orderSaver;

    public ShopDeleteAdapter(List items, Context ctx, ViewHolderSelectListener dragController, OnDataChangedListener listener) {
        this.items = items;
        this.dragController = dragController;
        this.orderSaver = listener;
        // Throws ClassCastException unless ctx is a RootActivityImpl; onCreateViewHolder later
        // replaces this with the parent's context.
        this.activity = ((RootActivityImpl) ctx);
        this.metrics = ctx.getResources().getDisplayMetrics();
    }

    public static class PlainEditViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        public final SwipeLayout swipeLayout;
        public final FrameLayout rowFrame;
        public final FrameLayout deleteFrame;
        public final TextView deleteText;
        public final ImageView minusIcon;
        public final FrameLayout textFrame;
        public final TextView shopNameText;
        public final ImageView handleIcon;
        public final FrameLayout lineView;

        public PlainEditViewHolder(View view) {
            super(view);
            this.swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            this.rowFrame = (FrameLayout) view.findViewById(R.id.frame_row_edit_shop);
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
            // Drag highlight color; clearHighlight sets 0, which is fully transparent.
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
        // Exchanges just the two positions, so rows in between keep their places. orderSaver gets
        // the list after the swap and before the view is notified.
        Collections.swap(this.items, from, to);
        this.orderSaver.onDataChanged(this.items);
        notifyItemMoved(from, to);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void bindPlainRow(final PlainEditViewHolder vh, int position) {
        final ShopAppInfoParser shopData;
        shopData = (ShopAppInfoParser) this.items.get(position);
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the dividend is the display density. Dividing
        // by the activity's density field and truncating gives, for example, 3.0 / 1.5 = 2, making
        // rows 132 px tall; a ratio such as 1.3 truncates to 1.
        this.unitSize = (int) (TypedValue.applyDimension(1, 1.0f, this.metrics) / this.activity.density);
        vh.rowFrame.setLayoutParams(new FrameLayout.LayoutParams(-1, 66 * this.unitSize));
        vh.rowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vh.swipeLayout.close();
            }
        });
        // The icon is read from a file under the common URL. It is scaled only when the scale
        // factor isn't exactly 1; for example, 1.5 turns 40×40 into 60×60.
        Bitmap loadBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "wagamachi/edit_icon_minus.png").getAbsolutePath());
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
        // The name area is three quarters of the activity's touchX, e.g. 1080 gives 810 px. Its
        // left margin clears the icon: 26 units plus the scaled icon width. With unit 1 and a 60
        // px icon it starts at 86, which is 16 px past the icon's right edge at 70.
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams((int) (((double) this.activity.getTouchX()) * 0.75d), -2);
        layoutParams2.gravity = 16;
        layoutParams2.leftMargin = (26 * this.unitSize) + loadBitmap.getWidth();
        vh.textFrame.setLayoutParams(layoutParams2);
        // Size is in sp, 12 times the scale factor; the name is bold and kept to one line ending
        // in an ellipsis.
        float scaleFactor = 12.0f * this.activity.getScaleFactor();
        vh.shopNameText.setTextSize(scaleFactor);
        vh.shopNameText.setTypeface(Typeface.DEFAULT_BOLD);
        vh.shopNameText.setText(shopData.getAppName());
        vh.shopNameText.setMaxLines(1);
        vh.shopNameText.setEllipsize(TextUtils.TruncateAt.END);
        vh.shopNameText.setTextColor(Color.rgb(34, 34, 34));
        vh.shopNameText.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        Bitmap loadBitmap2 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "wagamachi/edit_icon_change.png").getAbsolutePath());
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
                // 0 is MotionEvent.ACTION_DOWN, so dragging starts on the first touch.
                if (MotionEventCompat.getActionMasked(event) == 0) {
                    ShopDeleteAdapter.this.dragController.onViewHolderSelected(vh);
                }
                // Returning false leaves the event unconsumed, so the view's normal touch handling
                // still runs.
                return false;
            }
        });
        // 70 units wide and full row height; the listener captures this row's shop and holder.
        vh.deleteFrame.setLayoutParams(new FrameLayout.LayoutParams(70 * this.unitSize, -1));
        vh.deleteFrame.setBackgroundColor(Color.rgb(243, 118, 0));
        vh.deleteFrame.setOnClickListener(new PlainDeleteClickListener(this, shopData, vh));
        vh.deleteText.setText("削除");
        vh.deleteText.setTextColor(Color.rgb(255, 255, 255));
        vh.deleteText.setTextSize(this.activity.getScaleFactor() * 14.0f);
        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(-2, -2);
        layoutParams4.gravity = 17;
        vh.deleteText.setLayoutParams(layoutParams4);
        // A 1 px full-width divider; gravity 80 is Gravity.BOTTOM.
        FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(-1, 1);
        layoutParams5.gravity = 80;
        vh.lineView.setLayoutParams(layoutParams5);
        vh.lineView.setBackgroundColor(Color.rgb(184, 184, 184));
        vh.swipeLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Registers the view with the swipe library's item manager under this position, so open
        // state follows positions rather than recycled views.
        mItemManger.bindView(vh.itemView, position);
    }

    @Override
    public PlainEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_edit, parent, false);
        view.setBackgroundColor(-1);
        // Each row gets an opaque white background (-1). The context set here is the one bind code
        // and delete listeners read.
        this.context = parent.getContext();
        this.activity = ((RootActivityImpl) this.context);
        return new PlainEditViewHolder(view);
    }

    /**
     * Removes the entry in place, then rebinds from that position onward so later rows get
     * listeners and swipe state for their new positions; for example, removing index 1 of 4
     * rebinds from 1 with count 3.
     */
    public void removeItem(int position) {
        this.items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, this.items.size());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // onCreateViewHolder only ever returns PlainEditViewHolder and there is one view type, so
        // the cast holds.
        bindPlainRow((PlainEditViewHolder) viewHolder, position);
    }
}
