/*
 * Shows the stored shop list in a RecyclerView with drag and swipe support, under a navigation bar
 * built in code, and writes the list back to preferences when the right-hand header label is
 * tapped. onCreateView builds the view once and caches it in rootLayout, and later calls reuse
 * that view until onDestroy clears it. The shops field is the list handed to the adapter, and
 * updateShops keeps that same instance, so the save handler serializes whatever that list holds at
 * tap time. onDataChanged stores only the id order, as a separate preference.
 */
package app.mylist;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model.ShopAppInfoParser;
import app.recycler.OnDataChangedListener;
import app.recycler.SwipeDragCallback;
import app.recycler.ViewHolderSelectListener;
import app.shopedit.ShopEditAdapter;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

public class EditShopFragment extends AbstractCommonFragment implements ViewHolderSelectListener, OnDataChangedListener {


     FrameLayout rootLayout;

     RootActivityImpl activity;

     Resources resources;

    private RecyclerView recyclerView;

    private ShopEditAdapter adapter;

    private ItemTouchHelper itemTouchHelper;

    DisplayMetrics displayMetrics;
    int dpScale;

    /**
     * Null until loadShops or updateShops sets it; it stays null when the stored JSON is empty or
     * the literal null, and then the save handler writes the text null.
     */
    public List shops = null;

    /**
     * Assigns the parsed list to shops as well as returning it. The anonymous TypeToken captures
     * List<ShopAppInfoParser>, so Gson builds ShopAppInfoParser objects instead of generic maps.
     * The JSON text null parses to null.
     */
    private List loadShops() {
        String json =AppPreferences.getInstance( getContext()).getArrayShop();
        Gson gson = new Gson();
        shops = gson.fromJson(json, new com.google.gson.reflect.TypeToken<List<ShopAppInfoParser>>(){}.getType());
        return  shops;
    }

    // Stores the current order of the shops as a JSON list of their ids.
    @Override
    public void onDataChanged(List items) {
        // Every item must be a ShopAppInfoParser or the cast throws ClassCastException; ids keep
        // list order, so items with ids 7 then 3 are stored as a JSON array holding 7 then 3.
        List listID = new ArrayList();
        for (Object item : items) {
            ShopAppInfoParser shopItem = (ShopAppInfoParser) item;
            listID.add(shopItem.getId());
        }
        String arrayListToJson = new Gson().toJson(listID);
        AppPreferences.getInstance(getContext()).setListSortedDataId(arrayListToJson);
    }

    /**
     * Copies the new data into the list the adapter was built with, so the adapter and the
     * list saved on done stay the same instance.
     */
    public void updateShops(List newShops) {
        // With no adapter yet, or with either list null, the reference is replaced instead of
        // being copied into.
        if (adapter == null || shops == null || newShops == null) {
            shops = newShops;
        } else if (newShops != shops) {
            shops.clear();
            shops.addAll(newShops);
        }
        // The adapter stays null when the view was never built with a stored shop list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentTag= "EditShopFragment";

        activity=(RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics=getActivity().getResources().getDisplayMetrics();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container there is no parent to attach to, so no view is produced.
        if (container == null) {
            return null;
        }

        // The cached view is detached from its old parent first, because a View can have only one
        // parent and adding it elsewhere while still attached throws IllegalStateException.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }



        // With no cached root the view is built here, whether or not the fragment was restored.
        if(rootLayout==null) {

            rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_shop, null);

            rootLayout.setBackgroundColor(Color.WHITE);

            // Display density divided by activity.density, truncated to int: with 3.0 and 1.5 it
            // is 2, so the 12 * dpScale margin below becomes 24 pixels; a ratio under 1 gives 0.
            dpScale = (int) (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1,
                    displayMetrics) / activity.density);


            FrameLayout navigation = (FrameLayout) rootLayout.findViewById(R.id.frame_navigation);

            String headerImgPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()  + "omiseapp/nav_bar_bg.png";
            File headerImgFile = new File(headerImgPath);
            Bitmap headerBitmap = ResourceUtil.loadBitmap(headerImgFile.getAbsolutePath());
            // Scaling happens only from API 24 on and only for a scale factor other than 1; the
            // resulting bitmap height sizes the bar here and sets the list's top margin later.
            if (Build.VERSION.SDK_INT >= 24 && activity.getScaleFactor() != 1.0f)
                headerBitmap = BitmapScaler.scaleBitmap(headerBitmap, headerBitmap.getWidth() * activity.getScaleFactor(), headerBitmap.getHeight() * activity.getScaleFactor());

            navigation.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerBitmap.getHeight()));
            navigation.setBackground(new BitmapDrawable(getResources(), headerBitmap));

            ImageView homeIcon = new ImageView(getActivity());
            String homeIconPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_top.png";
            File homeIconFile = new File(homeIconPath);
            Bitmap homeIconBitmap = ResourceUtil.loadBitmap(homeIconFile.getAbsolutePath());
            if (Build.VERSION.SDK_INT >= 24 && activity.getScaleFactor() != 1.0f)
                homeIconBitmap = BitmapScaler.scaleBitmap(homeIconBitmap, homeIconBitmap.getWidth() * activity.getScaleFactor(), homeIconBitmap.getHeight() * activity.getScaleFactor());
            final Bitmap homeIconBitmap2 = homeIconBitmap;

            homeIcon.setImageBitmap(homeIconBitmap2);

            homeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navigate(fragmentTag,"move_app_solvilix",null);
                }
            });

            FrameLayout.LayoutParams headerLayoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            headerLayoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            homeIcon.setLayoutParams(headerLayoutParams2);
            navigation.addView(homeIcon);



            TextView title = new TextView(getActivity());
            title.setTextSize(14.0f * activity.getScaleFactor());
            title.setTextColor(Color.rgb(34,34,34));
            title.setText("編集");
            FrameLayout.LayoutParams headerLayoutParams5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            headerLayoutParams5.gravity = Gravity.CENTER;
            title.setLayoutParams(headerLayoutParams5);
            navigation.addView(title);


            TextView back = new TextView(getActivity());
            back.setTextSize(14.0f * activity.getScaleFactor());
            back.setTextColor(Color.rgb(233, 101, 87));
            back.setText("完了");
            FrameLayout.LayoutParams headerLayoutParams6 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            headerLayoutParams6.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            headerLayoutParams6.rightMargin = 12 * dpScale;
            back.setLayoutParams(headerLayoutParams6);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Gson gson = new Gson();
                    // If no list was built, shops is null and Gson writes the text null, which the
                    // check before building the list treats as no list on the next build.
                    String json = gson.toJson(shops);
                    AppPreferences.getInstance(getContext()).setArrayShop(json);
                    activity.historyFragment.loadAllItems();
                    activity.navigate(fragmentTag, "page_back", null);
                }
            });

            navigation.addView(back);


            String shopsJson = AppPreferences.getInstance(getContext()).getArrayShop();

            // Only a stored value that is neither empty nor the literal null builds the list;
            // otherwise recyclerView, adapter and itemTouchHelper stay null. getArrayShop must not
            // return null here, since equals is called on it.
            if (!shopsJson.equals("") && !shopsJson.equals("null")) {

                recyclerView = (RecyclerView) rootLayout.findViewById(R.id.recycler_view);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(layoutManager);

                int basePadding = (int) (TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 1,
                        displayMetrics) / activity.density);

                shops = loadShops();
                adapter = new ShopEditAdapter(shops, getContext(), this, this);
                // The helper built from this callback is the same one onViewHolderSelected uses to
                // start a drag.
                SwipeDragCallback callback = new SwipeDragCallback(adapter);
                itemTouchHelper = new ItemTouchHelper(callback);
                itemTouchHelper.attachToRecyclerView(recyclerView);
                // Single mode of the swipe library keeps at most one row swiped open at a time.
                adapter.setMode(com.daimajia.swipe.util.Attributes.Mode.Single);
                recyclerView.setAdapter(adapter);

                FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                // Puts the list below the navigation bar, whose height came from the same bitmap.
                layoutParams4.topMargin = headerBitmap.getHeight();

                recyclerView.setLayoutParams(layoutParams4);
            }


        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {

        if(rootLayout != null) {

            // Clearing the cache here rather than in onDestroyView lets the view outlive view
            // destruction and be reused through the cached branch of onCreateView for as long as
            // the fragment lives.
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        if(activity!=null) {

            // These shared activity flags and header buttons are reset each time the screen
            // returns to the foreground.
            activity.isFirstGuideShown=false;
            activity.resetBusyFlag();
            activity.callRetryCount=0;
            activity.runInBackground(false);
            activity.mainFragment.updateLeftButton(3);
            activity.mainFragment.updateRightButton(4);

            // The visibility call is made only when mainFragment2 exists.
            if(activity.mainFragment2 != null){
                activity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * The adapter calls this back because it received this fragment as listener when built in
     * onCreateView; itemTouchHelper is assigned in that same branch, so it is set whenever an
     * adapter exists to call this.
     */
    @Override
    public void onViewHolderSelected(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }
}
