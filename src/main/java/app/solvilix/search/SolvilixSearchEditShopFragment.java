/*
 * Lets the user reorder a stored list of shops by dragging rows in a RecyclerView and saves the
 * result. onCreateView builds the view once: a navigation bar with a title and a done button, then
 * the list, but only when the stored shop string is non-empty and not "null". The items come from
 * that JSON when it is "[]" or contains "[{", and from the shop repository otherwise. The adapter
 * calls onViewHolderSelected to start a drag and onDataUpdated after changes, which stores the
 * current id order. The done button saves the whole list as JSON, reloads historyFragment and goes
 * back.
 */
package app.solvilix.search;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import com.google.gson.reflect.TypeToken;
import app.model.ShopAppInfoParser;
import app.recycler.OnDataUpdatedListener;
import app.recycler.SwipeDragCallback;
import app.recycler.ViewHolderSelectListener;
import app.shopedit.ShopEditAdapter2;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * 店舗一覧の並べ替え編集画面
 */
public class SolvilixSearchEditShopFragment extends AbstractCommonFragment implements  ViewHolderSelectListener , OnDataUpdatedListener {

    private ShopEditAdapter2 adapter;
    protected RootActivityImpl activity;
    FrameLayout contentView;
    Resources resources;

    private ItemTouchHelper itemTouchHelper;
    /**
     * Shared with the adapter, which is built with this same list, so reordering in the adapter is
     * visible here when saving.
     */
    public List<ShopAppInfoParser> items = null;
    private RecyclerView recyclerView;
    DisplayMetrics displayMetrics;
    int itemMargin = 0;
    protected TextView titleLabel;
    protected TextView doneButton;


    /**
     * Needs the adapter that onCreateView creates only on the list path; before that, or when no
     * shop data was stored, the adapter is null.
     */
    public void setItems(List<ShopAppInfoParser> items) {
        this.items = items;
        adapter.notifyDataSetChanged();

    }

    /**
     * Reads ids from this.items in their current order rather than from newData. For example,
     * shops with ids 7, 3 and 9 are stored as "[7,3,9]".
     */
    @Override
    public void onDataUpdated(List newData) {
        List<Integer> idList = new ArrayList<>();

        for (ShopAppInfoParser shop : items) {
            idList.add(shop.getId());
        }
        Gson gson = new Gson();
        String idListJson = gson.toJson(idList);
        AppPreferences.getInstance(getContext()).setListSortedDataId(idListJson);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "SolvilixSearchEditShopFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;    // We can't do any work.
        }
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
            return contentView;
        }
        if (contentView == null) {
            contentView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_shop, null);
            contentView.setBackgroundColor(Color.WHITE);

            // One dp times the scale factor, divided by activity.density and truncated. For
            // example, at density 2.0 and factor 1.5, 2 × 1.5 / 2 = 1.5 becomes 1, so the done
            // button margin is 12 px.
            itemMargin = (int) ((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getScaleFactor()) / activity.density);
            //Navigation Bar
            FrameLayout naviLayoutFrame = null;
            naviLayoutFrame = (FrameLayout) contentView.findViewById(R.id.frame_navigation);

            File naviFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
            if(activity.isCouponMode)
                naviFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png");

            Bitmap bmp = ResourceUtil.loadBitmap(naviFile.getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {
                bmp = BitmapScaler.scaleBitmap(bmp, bmp.getWidth() * activity.getScaleFactor(), bmp.getHeight() * activity.getScaleFactor());
            }
            // The bar is exactly as tall as the scaled background, and that height is used again
            // as the list's top margin.
            FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bmp.getHeight());
            naviLayoutFrame.setLayoutParams(params0);
            naviLayoutFrame.setBackground(new BitmapDrawable(getResources(), bmp));

            titleLabel = new TextView(getActivity());
            titleLabel.setTextSize((int) (14 * activity.getScaleFactor())); //フォントサイズ
            titleLabel.setTextColor(Color.rgb(34, 34, 34)); //色の設定
            titleLabel.setText("編集");
            FrameLayout.LayoutParams params11 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params11.gravity = Gravity.CENTER;
            titleLabel.setLayoutParams(params11);
            naviLayoutFrame.addView(titleLabel);


            doneButton = new TextView(getActivity());
            doneButton.setTextSize((int) (14 * activity.getScaleFactor())); //フォントサイズ
            doneButton.setTextColor(Color.rgb(233, 101, 87)); //色の設定
            // In coupon mode the done label is redrawn in a different red.
            if(activity.isCouponMode)
                doneButton.setTextColor(Color.rgb(243, 31, 2)); //色の設定

            doneButton.setText("完了");
            FrameLayout.LayoutParams params12 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params12.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
            params12.rightMargin =itemMargin*12; //完了ボタンのマージン
            doneButton.setLayoutParams(params12);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //完了ボタン押下時、編集内容を保存
                    Gson gson= new Gson();
                    // Saves the edited order as JSON; the refresh target depends on
                    // ralmeVexEnabled.
                    String jsonStr = gson.toJson(items);
                    // Saves the full shop objects in their edited order, not just the ids that
                    // onDataUpdated stores.
                    AppPreferences.getInstance(getContext()).setArrayShop(jsonStr);

                    //検索結果をリフレッシュ
                    if(activity.ralmeVexEnabled){
                        if (activity.historyFragment != null){
                            activity.historyFragment.loadAllItems();
                        }
                    }else{
                        if (activity.historyFragment != null){
                            activity.historyFragment.loadAllItems();
                        }
                    }
                    // Goes back through the activity's navigate with the "page_back" target and no
                    // arguments.
                    activity.navigate(fragmentTag, "page_back", null);
                }
            });
            naviLayoutFrame.addView(doneButton);

            String viewShopDataStr=AppPreferences.getInstance(getContext()).getArrayShop();
            // With no stored data the list is not set up, so items, adapter and itemTouchHelper
            // all stay null.
            if(!viewShopDataStr.equals("") && !viewShopDataStr.equals("null")){
                recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
                LinearLayoutManager manager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(manager);

                // "[]" or a string holding "[{" is parsed as a JSON array of shop objects. Any
                // other value makes the list come from shopRepository instead.
                if(viewShopDataStr.equals("[]") || viewShopDataStr.contains("[{")){
                    Type listType = new TypeToken<List<ShopAppInfoParser>>() {}.getType();
                    Gson gson= new Gson();
                    items = gson.fromJson(viewShopDataStr,listType);
                }else{
                    items = RootActivityImpl.shopRepository.getShopDataSolvilix2List();
                }

                // This fragment is passed twice: once to receive row selections and once to
                // receive data updates.
                adapter = new ShopEditAdapter2(items, getContext(), this, this);

                // ItemTouchHelperを設定
                SwipeDragCallback callback = new SwipeDragCallback(adapter);
                itemTouchHelper = new ItemTouchHelper(callback);
                itemTouchHelper.attachToRecyclerView(recyclerView);

                // Sets the adapter's swipe mode to Single.
                adapter.setMode(com.daimajia.swipe.util.Attributes.Mode.Single);
                recyclerView.setAdapter(adapter);

                FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Pushes the list below the navigation bar by the bar's scaled height.
                layout_params.topMargin=bmp.getHeight(); // ナビゲーションバー下のリスト表示マージン
                recyclerView.setLayoutParams(layout_params);

            }

        }

        return contentView;
    }

    @Override
    public void onDestroy() {
        if (contentView != null) {
            contentView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clears the flag that onResume sets, so the activity knows this screen is gone once its
        // view is destroyed.
        activity.isEditShopShown = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            // Resets several activity flags and counters each time the screen becomes visible, and
            // marks the edit screen as shown.
            activity.isFirstGuideShown = false;

            activity.resetBusyFlag();
            activity.callRetryCount = 0;
            activity.runInBackground(false);

            // Sets the main fragment's left and right buttons to this screen's codes, 3 and 4.
            activity.mainFragment.updateLeftButton(3);
            activity.mainFragment.updateRightButton(4);

            if(activity.mainFragment2!=null)
                activity.setFragmentVisible(false);
            activity.isEmpty = false;
            activity.isEditShopShown = true;
            activity.runInBackground(false);
        }
    }



    @Override
    public void onStart() {
        super.onStart();
        activity.runInBackground(false);

    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewHolderSelected(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag for the row the adapter reports; itemTouchHelper exists only when the list
        // was built in onCreateView.
        itemTouchHelper.startDrag(viewHolder);
    }

}
