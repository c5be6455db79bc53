/*
 * Binds swipe-and-drag rows like the shop edit list, but the swiped area holds a reload button and
 * a delete button side by side. Reload clears the stored language for activity.appId, sets
 * activity.forceReload and navigates with the row's id as SHOP_ID. Delete goes through
 * ReloadDeleteListener, which uses hasDuplicateApp to decide whether to ask first. Drag swaps
 * change items in place and report the list to an OnDataLoadedListener. Row icons come from files
 * under activity.getCommonRootPath(), and the button images come from under
 * AppPreferences.getUrlCommon().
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.Collections;
import java.util.List;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import app.model.ShopAppInfoParser;
import app.recycler.OnDataLoadedListener;
import app.recycler.ViewHolderSelectListener;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

/**
 * Swipeable, reorderable list of ShopAppInfoParser rows. Swiping reveals two buttons, reload and delete.
 */
public class ShopEditReloadAdapter extends RecyclerSwipeAdapter implements ItemActionListener
{
    /**
     * Every element must be a ShopAppInfoParser. hasDuplicateApp and bindRow both cast it.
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
    private OnDataLoadedListener orderListener;
    /**
     * Receives the holder whose drag handle got an ACTION_DOWN.
     */
    private ViewHolderSelectListener dragListener;

    /**
     * The context must be a RootActivityImpl or the cast throws; the context field stays null
     * until onCreateViewHolder sets it, and bindRow and ReloadDeleteListener both use it.
     */
    public ShopEditReloadAdapter(List item, Context context, ViewHolderSelectListener dragListener, OnDataLoadedListener orderListener)
    {
        this.items = item;
        this.dragListener = dragListener;
        this.orderListener = orderListener;
        activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    /**
     * APPが重複しているかを判定する
     *
     * @param shopCode 対象のAPPのコード
     * @param appId    APPのID
     * @return trueなら重複している・falseなら重複していない
     */
    final boolean hasDuplicateApp(String shopCode, int appId)
    {
        // Unchecked cast; the loop throws ClassCastException when it reaches an element of another
        // type.
        List<ShopAppInfoParser> list = (List<ShopAppInfoParser>) items;
        for (ShopAppInfoParser info : list)
        {
            // A row matches when it has the same id and a different shop code, so the row being
            // checked never matches itself. For ("A",5), a list ("A",5),("B",5) gives true, while
            // ("A",5),("A",5) gives false. A row with a null shop code that reaches this test
            // throws NullPointerException.
            if (info.getId() == appId && !info.getShopCode().equals(shopCode))
                return true;
        }
        // Also false for an empty list.
        return false;
    }

    @Override
    public int getSwipeLayoutResourceId(int i)
    {
        // Must match the SwipeLayout id that ReloadShopEditHolder looks up, so the library can
        // open and close the right view.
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
        // The listener gets the reordered list before the view is told about the move.
        orderListener.onDataLoaded(items);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount()
    {
        // Throws NullPointerException if the list given to the constructor was null.
        return items.size();
    }

    /**
     * ViewHolderにデータを割り当てる
     *
     * @param holder   ViewHolder
     * @param position アイテムの場所
     */
    public void bindRow(final ShopEditReloadAdapter.ReloadShopEditHolder holder, final int position)
    {
        // Throws ClassCastException if an element is not a ShopAppInfoParser.
        final ShopAppInfoParser item = (ShopAppInfoParser) items.get(position);

        // 行(FrameLayout)
        unitSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.density);
        // unitSize is one dip in pixels divided by activity.density, truncated to int. With equal
        // densities the unit is 1 and the row is 66 pixels high; a ratio below 1 truncates to 0.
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

        // Read from a file on every bind; the scaled width is used again below for the text
        // margin.
        File directory = new File(activity.getCommonRootPath() + "omiseapp/edit_icon_minus.png");
        Bitmap bitmap = ResourceUtil.loadBitmap(directory.getAbsolutePath());
        // Scaling is skipped at a factor of exactly 1; for example, a 40 by 40 icon at factor 2 is
        // requested at 80 by 80.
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
        // Tapping the minus icon opens the swipe to show the reload and delete buttons.
        holder.minusIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                holder.swipeLayout.open();
            }
        });
        // 文字(FrameLayout)
        FrameLayout.LayoutParams textFrameParams = new FrameLayout.LayoutParams((int) (activity.getTouchX() * 0.75), FrameLayout.LayoutParams.WRAP_CONTENT);
        // The text frame is three quarters of activity.getTouchX() wide and starts 26 units plus
        // the minus icon's width from the left; at unit 1 with an 80 pixel icon the margin is 106.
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
        File fileHandle = new File(activity.getCommonRootPath() + "omiseapp/edit_icon_change.png");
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

        // 2つ分のボタン(LinearLayout)
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(150 * unitSize, FrameLayout.LayoutParams.MATCH_PARENT);
        // The two-button area is 150 units wide, which is 150 pixels at unit 1, and as high as the
        // row.
        holder.buttonLayout.setLayoutParams(buttonParams);

        // リロード用のボタン(FrameLayout)
        Bitmap bitmap2 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/edit_btn_reload.png").getAbsolutePath());
        if (activity.getScaleFactor() != 1)
        {
            bitmap2 = BitmapScaler.scaleBitmap(bitmap2, bitmap2.getWidth() * activity.getScaleFactor(), bitmap2.getHeight() * activity.getScaleFactor());
        }
        // The image is the frame's background, so it stretches to fill the frame rather than
        // keeping its own size.
        holder.reloadFrame.setBackground(new BitmapDrawable(context.getResources(), bitmap2));
        // タップでAPPを読み込み直す
        holder.reloadFrame.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Empties the stored language for the current activity.appId before the reload
                // starts.
                AppPreferences.getInstance(activity).setLanguage(activity.appId, "");
                // Set before navigate so that the flag is already on when the navigation begins.
                activity.forceReload = true;

                Bundle bundle = new Bundle();
                // Only the row's id is passed, under the key SHOP_ID; items is not changed by a
                // reload.
                bundle.putInt("SHOP_ID", item.getId());
                activity.navigate("ShopAppleCarAdapter", "load_app_solvilix", bundle);
            }
        });


        // 削除用のボタン(FrameLayout)
        Bitmap bitmap3 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/edit_btn_delete.png").getAbsolutePath());
        // The delete button image is loaded and scaled the same way as the reload image.
        if (activity.getScaleFactor() != 1)
        {
            bitmap3 = BitmapScaler.scaleBitmap(bitmap3, bitmap3.getWidth() * activity.getScaleFactor(), bitmap3.getHeight() * activity.getScaleFactor());
        }
        holder.deleteFrame.setBackground(new BitmapDrawable(context.getResources(), bitmap3));
        // A new ReloadDeleteListener on each bind captures this row's item and holder, and decides
        // whether a confirmation is needed.
        holder.deleteFrame.setOnClickListener(new ReloadDeleteListener(this, item, holder));
        // 削除の文字
        holder.deleteText.setText("");
        // The label text is empty, so only the background image shows, though its color and size
        // are still set.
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
    public ShopEditReloadAdapter.ReloadShopEditHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The holder also looks up liner_button and frame_reload in this layout, and bindRow uses
        // both of them.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_edit, parent, false);
        v.setBackgroundColor(Color.WHITE);
        // context and activity are refreshed from the parent here, before bindRow or any listener
        // on this row reads them.
        context = parent.getContext();
        activity = (RootActivityImpl) context;
        return new ShopEditReloadAdapter.ReloadShopEditHolder(v);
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
        // The cast holds because onCreateViewHolder only creates ReloadShopEditHolder.
        bindRow((ReloadShopEditHolder) holder, position);
    }

    /**
     * Looks up every row view once; the drag code calls highlight and clearHighlight through
     * ItemTouchViewHolder.
     */
    public static class ReloadShopEditHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder
    {
        public final SwipeLayout swipeLayout;//削除のスワイプ機能用のレイアウト
        public final FrameLayout deleteFrame;//削除
        public final FrameLayout rowFrame; //行
        public final FrameLayout reloadFrame;//リロード用のボタン
        public final TextView deleteText;//削除の文字
        public final ImageView minusIcon;//削除のアイコン
        public final FrameLayout textFrame;//文字のレイアウト
        public final TextView shopNameText;//店舗名
        public final ImageView handleIcon;//ドラッグアイコン画像
        public final FrameLayout lineFrame;//下の線
        public final LinearLayout buttonLayout;//2つ分のボタンのレイアウト

        public ReloadShopEditHolder(View v)
        {
            super(v);
            swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe_layout);
            rowFrame = (FrameLayout) v.findViewById(R.id.frame_row_edit_shop);
            // The liner_button view must be a LinearLayout, or this cast throws when the holder is
            // built.
            buttonLayout = (LinearLayout) v.findViewById(R.id.liner_button);
            reloadFrame = (FrameLayout) v.findViewById(R.id.frame_reload);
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
