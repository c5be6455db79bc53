/*
 * Binds a list of ShopSummary rows into a RecyclerView, each row filling four text views, and
 * sends a tap to ShopPagerAdapter.openShop, which picks the registered or not-registered detail
 * screen. The list is kept as passed, with no copy.
 */
package app.shopedit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model.ShopSummary;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;

/** The Apple-car shop list's rows: name, address, shop code and company; a tap opens the shop. */
public class ShopListAdapter3 extends RecyclerView.Adapter<ShopListAdapter3.Holder> {
    /**
     * May be null, which getItemCount counts as zero rows, so no row is ever bound from it.
     */
    private final ArrayList<ShopSummary> shops;

    public ShopListAdapter3(ArrayList<ShopSummary> shops) {
        this.shops = shops;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_row_solvilix_search, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ShopSummary shop = shops.get(position);
        holder.name.setText(shop.getShopName());
        holder.address.setText(shop.getAddress());
        holder.code.setText(shop.getShopCode());
        holder.company.setText(shop.getCompanyName());
        // The row view's context is cast to RootActivityImpl, so the list must be shown inside
        // that activity; "ShopAppleCarAdapter" goes to navigate as the sender tag.
        holder.itemView.setOnClickListener(v -> ShopPagerAdapter.openShop((RootActivityImpl) v.getContext(), "ShopAppleCarAdapter", shop));
    }

    @Override
    public int getItemCount() {
        return shops == null ? 0 : shops.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;
        final TextView code;
        final TextView company;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.text_detail);
            address = view.findViewById(R.id.text_address);
            code = view.findViewById(R.id.text_shop_code);
            // The company name is shown in the text_category view.
            company = view.findViewById(R.id.text_category);
        }
    }
}
