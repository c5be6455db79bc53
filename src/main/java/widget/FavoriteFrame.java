package widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.model.ShopCategory;
import jp.gartador.kobeshoes.RootActivityImpl;

/**
 * The app's shops, each with a box the user ticks to make it a favourite. Each change is told to
 * the listener with the shop's id (FAVORITE_ID) and whether it is now a favourite
 * (FAVORITE_REGIST).
 */
public class FavoriteFrame extends LinearLayout {

    public interface FavoriteChangeListener {
        void onFavoriteChanged(Bundle bundle);
    }

    public int frameHeight;
    private FavoriteChangeListener listener;

    public FavoriteFrame(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** Lists the shops of the app; on registration no shop starts as a favourite, else the member's favourites start ticked. */
    public void init(RootActivityImpl activity, boolean registration) {
        // Views are cleared first, so calling init again does not duplicate rows.
        removeAllViews();
        // 48 dp in pixels: at density 2.0 each row is 96 px.
        int rowHeight = (int) (48 * getResources().getDisplayMetrics().density);
        for (Object item : RootActivityImpl.shopCategory.getShopList()) {
            // Every item of the shop list must be a ShopCategory, or this cast throws.
            ShopCategory shop = (ShopCategory) item;
            CheckBox box = new CheckBox(getContext());
            box.setText(shop.getShopName());
            box.setTag(shop.getId());
            // The box is ticked before its listener is set, so the starting state is not reported
            // as a change.
            box.setChecked(!registration && RootActivityImpl.primaryTracker.getFavoriteIds().contains(shop.getId()));
            box.setOnCheckedChangeListener((view, checked) -> {
                Bundle bundle = new Bundle();
                bundle.putBoolean("FAVORITE_REGIST", checked);
                bundle.putInt("FAVORITE_ID", shop.getId());
                // The listener is read on each change, so one set after init still hears it.
                if (listener != null) listener.onFavoriteChanged(bundle);
            });
            addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
        }
        // Known only after init: 5 shops at 96 px give 480.
        frameHeight = rowHeight * getChildCount();
    }

    public void setOnFavoriteChangeFrameCallbackListener(FavoriteChangeListener listener) {
        this.listener = listener;
    }
}
