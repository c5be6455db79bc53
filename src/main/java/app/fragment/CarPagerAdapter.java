/*
 * Gives a pager one inflated page per car in a raw list, filling in the user name, car name and
 * car number of each AccountList.CarItem.
 */
package app.fragment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.AccountList;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.common.method.BaseAdapter2;

/** The pages of the Zuttoride member car list: one card per car (member name, car name, number). */
public class CarPagerAdapter extends BaseAdapter2 {
    private final Activity activity;
    /**
     * Kept as given, not copied. Every element must be a CarItem, or the cast in instantiateItem
     * throws.
     */
    private final ArrayList cars;

    public CarPagerAdapter(Activity activity, ArrayList cars) {
        this.activity = activity;
        this.cars = cars;
    }

    @Override
    public int getCount() {
        return cars.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity check matches
        // the two.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = activity.getLayoutInflater().inflate(R.layout.page_member_car, container, false);
        // The position tag lets a page's index be read back from its view.
        page.setTag(position);
        AccountList.CarItem car = (AccountList.CarItem) cars.get(position);
        ((TextView) page.findViewById(R.id.member_car_user)).setText(car.getUserName());
        ((TextView) page.findViewById(R.id.member_car_name)).setText(car.getCarName());
        ((TextView) page.findViewById(R.id.member_car_number)).setText(car.getCarNumber());
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added.
        container.removeView((View) object);
    }
}
