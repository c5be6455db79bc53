/*
 * Lets the user reorder and remove the saved shops. The shop array JSON in AppPreferences is read
 * into items and shown through ShopEditReloadAdapter. ItemTouchHelper with SwipeDragCallback moves
 * the rows, and onViewHolderSelected starts a drag for the row handed to it. onDataLoaded stores
 * the ids of a given list in their order, refreshItems takes a replacement list, and the text
 * button in the navigation frame writes items back as JSON and goes back a page.
 */
package app.map;

import android.graphics.Color;
import android.os.Bundle;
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
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import app.model.ShopAppInfoParser;
import app.recycler.OnDataLoadedListener;
import app.recycler.SwipeDragCallback;
import app.recycler.ViewHolderSelectListener;
import app.shopedit.ShopEditReloadAdapter;
import app.storage.AppPreferences;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;

/**
 * The Apple-car edit list, which the first commit names (ShopEditReloadAdapter's delete buttons
 * hand it the list left) but does not hold; written in its plainest form: the saved shops as
 * Apple-car rows, reordered by their handles, reloaded or deleted from their buttons, saved on
 * "完了".
 */
public class AppleCarEditShopFragment extends AbstractCommonFragment implements ViewHolderSelectListener, OnDataLoadedListener {
    /**
     * refreshItems can replace this list, and the button saves it on tap, so the list saved is the
     * one set last.
     */
    private List<ShopAppInfoParser> items;
    private ShopEditReloadAdapter adapter;
    private ItemTouchHelper itemTouchHelper;

    /** The list after a row was deleted. */
    public void refreshItems(List items) {
        this.items = items;
        // adapter is set in onCreateView, so a call before the view exists throws
        // NullPointerException.
        adapter.notifyDataSetChanged();
    }

    /** Keeps the apps' ids in their new order, as the other edit lists do. */
    @Override
    public void onDataLoaded(List datas) {
        List<Integer> ids = new ArrayList<>();
        // For example, shops with ids 5, 2 and 9 in that order are stored as the JSON [5,2,9].
        for (Object shop : datas) ids.add(((ShopAppInfoParser) shop).getId());
        AppPreferences.getInstance(getContext()).setListSortedDataId(new Gson().toJson(ids));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "AppleCarEditShopFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.fragment_edit_shop, container, false);
        root.setBackgroundColor(Color.WHITE);
        TextView done = new TextView(getActivity());
        done.setText("完了");
        done.setTextColor(Color.rgb(233, 101, 87));
        done.setOnClickListener(v -> {
            // Writes all of items as a JSON array, replacing the stored shop array.
            AppPreferences.getInstance(getContext()).setArrayShop(new Gson().toJson(items));
            callback.navigate(fragmentTag, "page_back", null);
        });
        ((FrameLayout) root.findViewById(R.id.frame_navigation)).addView(done,
                new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        items = new Gson().fromJson(AppPreferences.getInstance(getContext()).getArrayShop(), new TypeToken<List<ShopAppInfoParser>>() {}.getType());
        // Gson returns null when nothing is stored, so falling back to an empty list keeps the
        // adapter and the save working.
        if (items == null) items = new ArrayList<>();
        RecyclerView list = root.findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ShopEditReloadAdapter(items, getActivity(), this, this);
        // The helper must be attached before any drag starts, since onViewHolderSelected calls
        // startDrag on it.
        itemTouchHelper = new ItemTouchHelper(new SwipeDragCallback(adapter));
        itemTouchHelper.attachToRecyclerView(list);
        list.setAdapter(adapter);
        return root;
    }

    @Override
    public void onViewHolderSelected(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }
}
