/*
 * Feeds a RecyclerView with swipeable, draggable rows, one per ShopAppInfoParser in items. bindRow
 * sizes each row from a unit derived from display metrics and the activity density, and loads the
 * minus and drag-handle icons from files, scaling them by the activity's scale factor. Tapping the
 * minus icon opens the swipe to reveal a single delete button, and tapping the row closes it; the
 * delete button hands off to ShopEditDeleteListener. Touching the handle starts a drag, whose
 * moves swap entries in items and report each new order to the OnDataChangedListener.
 */
package app.shopedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.model.ShopAppInfoParser;
import app.recycler.OnDataChangedListener;
import app.recycler.ViewHolderSelectListener;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

/**
 * Open and closed swipe state per row is kept by the library's mItemManger, which finds each row's
 * SwipeLayout through getSwipeLayoutResourceId.
 */
public class ShopEditAdapter extends RecyclerSwipeAdapter implements ItemActionListener
{

    /**
     * Holds the caller's own list: moves and removals change it in place, and every element is
     * cast to ShopAppInfoParser when bound.
     */
    List items;

    /* 行の寸法の基準単位 */
    int unitSize;

    /* コンテキスト */
    Context context;

    /* アクティビティ */
    RootActivityImpl activity;

    /* ディスプレイメトリックス */
    DisplayMetrics displayMetrics;

    /**
     * Receives the whole list after every drag swap.
     */
    private OnDataChangedListener orderListener;
    /**
     * Receives the holder whose drag handle got an ACTION_DOWN.
     */
    private ViewHolderSelectListener dragListener;

    /**
     * The context must be a RootActivityImpl or the cast throws; the context field itself is not
     * set here and stays null until onCreateViewHolder runs.
     */
    public ShopEditAdapter(List item, Context context, ViewHolderSelectListener dragListener, OnDataChangedListener orderListener)
    {
        this.items = item;
        this.dragListener = dragListener;
        this.orderListener = orderListener;
        activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public int getSwipeLayoutResourceId(int i)
    {
        // Must match the SwipeLayout id that ShopEditHolder looks up, so the library can open and
        // close the right view.
        return R.id.swipe_layout;
    }

    // 削除
    @Override
    public void onItemDismiss(int position)
    {
    }

    // 移動
    @Override
    public void onItemMove(int fromPosition, int toPosition)
    {
        // Swaps just the two entries, so a move of more than one step does not shift the rows in
        // between.
        Collections.swap(items, fromPosition, toPosition);
        // The listener sees the list after the swap and before the view is told about the move.
        orderListener.onDataChanged(items);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * ViewHolderにデータを割り当てる
     *
     * @param holder   ViewHolder
     * @param position アイテムの場所
     */
    public void bindRow(final ShopEditAdapter.ShopEditHolder holder, final int position)
    {
        // Throws ClassCastException if the element is not a ShopAppInfoParser.
        final ShopAppInfoParser item = (ShopAppInfoParser) items.get(position);

        // 行(FrameLayout)
        unitSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.density);
        // unitSize is one dip in pixels divided by activity.density, truncated to int. With equal
        // densities, for example 3.0 and 3.0, the unit is 1 and the row is 66 pixels high; a ratio
        // below 1 truncates to 0.
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, unitSize * 66);
        holder.rowFrame.setLayoutParams(rowParams);
        // Tapping the row body closes an open swipe.
        holder.rowFrame.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                holder.swipeLayout.close();
            }
        });

        // The icon is read from a file under the common path from AppPreferences on every bind,
        // not from app resources.
        File directory = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/edit_icon_minus.png");
        Bitmap bitmap = ResourceUtil.loadBitmap(directory.getAbsolutePath());
        // Scaling is skipped at a factor of exactly 1; for example, a 40 by 40 icon at factor 1.5
        // is requested at 60 by 60.
        if (activity.getScaleFactor() != 1.0f)
        {
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());
        }
        holder.minusIcon.setImageBitmap(bitmap);
        // 削除アイコン画像
        FrameLayout.LayoutParams minusIconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        minusIconParams.gravity = Gravity.CENTER_VERTICAL;
        minusIconParams.leftMargin = unitSize * 10;
        holder.minusIcon.setLayoutParams(minusIconParams);
        holder.minusIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the minus icon opens the swipe to show the delete button.
                holder.swipeLayout.open();
            }
        });
        // 文字(FrameLayout)
        FrameLayout.LayoutParams textFrameParams = new FrameLayout.LayoutParams((int) (activity.getTouchX() * 0.75), FrameLayout.LayoutParams.WRAP_CONTENT);
        // The text frame is three quarters of activity.getTouchX() wide and starts 26 units plus
        // the scaled minus icon's width from the left; at unit 1 with a 60 pixel icon the margin
        // is 86.
        textFrameParams.gravity = Gravity.CENTER_VERTICAL;
        textFrameParams.leftMargin = unitSize * 26 + bitmap.getWidth();
        holder.textFrame.setLayoutParams(textFrameParams);

        // 文字
        holder.shopNameText.setTextSize(12 * activity.getScaleFactor());
        holder.shopNameText.setTypeface(Typeface.DEFAULT_BOLD);
        // The app name is shown bold on a single line, cut with an ellipsis at the end when too
        // long.
        holder.shopNameText.setText(item.getAppName());
        holder.shopNameText.setMaxLines(1);
        holder.shopNameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.shopNameText.setTextColor(Color.rgb(34, 34, 34));
        FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.shopNameText.setLayoutParams(textViewParams);

        // ドラッグアイコン画像
        File fileHandle = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/edit_icon_change.png");
        // The drag handle icon is loaded and scaled the same way as the minus icon.
        Bitmap bitmapHandle = ResourceUtil.loadBitmap(fileHandle.getAbsolutePath());
        if (activity.getScaleFactor() != 1)
        {
            bitmapHandle = BitmapScaler.scaleBitmap(bitmapHandle, bitmapHandle.getWidth() * activity.getScaleFactor(), bitmapHandle.getHeight() * activity.getScaleFactor());
        }

        holder.handleIcon.setImageBitmap(bitmapHandle);
        // ドラッグアイコン画像(FrameLayout)
        FrameLayout.LayoutParams dragIconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the right edge, 10 units in from it.
        dragIconParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        dragIconParams.rightMargin = unitSize * 10;
        dragIconParams.leftMargin = unitSize * 10;
        holder.handleIcon.setLayoutParams(dragIconParams);
        holder.handleIcon.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only the first touch reports the holder; returning false leaves the event
                // unconsumed for other handlers.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                    dragListener.onViewHolderSelected(holder);
                }
                return false;
            }
        });

        // 削除(FrameLayout)
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(70 * unitSize, FrameLayout.LayoutParams.MATCH_PARENT);
        // The delete area revealed by the swipe is 70 units wide and as high as the row.
        holder.deleteFrame.setLayoutParams(deleteParams);
        holder.deleteFrame.setBackgroundColor(Color.rgb(233, 101, 87));

        // A new listener is created on each bind and captures this row's item and holder.
        holder.deleteFrame.setOnClickListener(new ShopEditDeleteListener(this, item, holder));

        // 削除の文字
        holder.deleteText.setText("削除");
        holder.deleteText.setTextColor(Color.rgb(255, 255, 255));
        holder.deleteText.setTextSize(12 * activity.getScaleFactor());

        // 削除の文字の配置
        FrameLayout.LayoutParams deleteTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        deleteTextParams.gravity = Gravity.CENTER;
        holder.deleteText.setLayoutParams(deleteTextParams);
        // 下の線(FrameLayout)
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
        // A one pixel gray line along the bottom separates rows.
        lineParams.gravity = Gravity.BOTTOM;
        holder.lineFrame.setLayoutParams(lineParams);
        holder.lineFrame.setBackgroundColor(Color.rgb(184, 184, 184));

        // スワイプレイアウト(SwipeLayout)
        FrameLayout.LayoutParams swipeLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(swipeLayoutParams);
        // Registers this row with the swipe library's item manager for this position, so the open
        // state follows the position when the view is reused.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public ShopEditAdapter.ShopEditHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_edit, parent, false);
        v.setBackgroundColor(Color.WHITE);
        // context and activity are refreshed from the parent here, so ShopEditDeleteListener can
        // read adapter.context only after at least one holder has been created.
        context = parent.getContext();
        activity = (RootActivityImpl) context;
        return new ShopEditAdapter.ShopEditHolder(v);
    }

    public void removeItem(int position)
    {
        // Throws IndexOutOfBoundsException for a position outside the list, including -1 from a
        // holder no longer in the adapter.
        items.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from the removed position on, so their captured positions and listeners
        // match the shorter list.
        notifyItemRangeChanged(position, items.size());
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        bindRow((ShopEditAdapter.ShopEditHolder) holder, position);
    }

    /**
     * Looks up every row view once; the drag code calls highlight and clearHighlight through
     * ItemTouchViewHolder.
     */
    public static class ShopEditHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder
    {
        public final SwipeLayout swipeLayout;//削除のスワイプ機能用のレイアウト
        public final FrameLayout deleteFrame;//削除
        public final FrameLayout rowFrame; //行
        public final TextView deleteText;//削除の文字
        public final ImageView minusIcon;//削除のアイコン
        public final FrameLayout textFrame;//文字のレイアウト
        public final TextView shopNameText;//店舗名
        public final ImageView handleIcon;//ドラッグアイコン画像
        public final FrameLayout lineFrame;//下の線

        public ShopEditHolder(View v)
        {
            super(v);
            // All ids come from row_shop_edit; an id missing from that layout leaves its field
            // null, and bindRow then fails on it.
            swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe_layout);
            rowFrame = (FrameLayout) v.findViewById(R.id.frame_row_edit_shop);
            deleteFrame = (FrameLayout) v.findViewById(R.id.frame_delete);
            deleteText = (TextView) v.findViewById(R.id.text_delete);
            minusIcon = (ImageView) v.findViewById(R.id.img_icon_minus);
            textFrame = (FrameLayout) v.findViewById(R.id.frame_text);
            shopNameText = (TextView) v.findViewById(R.id.text_shop_name);
            handleIcon = (ImageView) v.findViewById(R.id.handle);
            lineFrame = (FrameLayout) v.findViewById(R.id.line);
        }

        @Override
        public void highlight()
        {
            // リストをドラッグしている時の背景色
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        /**
         * After a drag the row ends up transparent rather than the white it was given on
         * inflation.
         */
        @Override
        public void clearHighlight()
        {
            // 背景色の初期化
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

}
