package app.mycar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.MyCarList;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BaseAdapter2;

/**
 * The pages of the car pager: one card per registered car (its number and name), a close mark
 * that asks to cancel the car (MyCarDialogFragment) and a history button that opens its
 * maintenance history. Each page's tag is its position.
 */
public class MyCarPagerAdapter extends BaseAdapter2 {
    private final RootActivityImpl activity;
    /**
     * A raw list; each element must be a MyCarList, since instantiateItem casts it.
     */
    private final ArrayList cars;
    /** A car's popup is open: another tap opens none. */
    public boolean dialogShown = false;

    public MyCarPagerAdapter(Activity activity, ArrayList cars) {
        this.activity = (RootActivityImpl) activity;
        this.cars = cars;
    }

    @Override
    public int getCount() {
        return cars.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as changed, so on a data change the pages are rebuilt, and the
        // positions captured in their listeners are renewed.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = activity.getLayoutInflater().inflate(R.layout.page_mycar, container, false);
        // The tag and both listeners hold the position the page was built for.
        page.setTag(position);
        MyCarList car = (MyCarList) cars.get(position);
        ((TextView) page.findViewById(R.id.mycar_number)).setText(car.getCarNumber());
        ((TextView) page.findViewById(R.id.mycar_name)).setText(car.getCarName());
        ImageView close = page.findViewById(R.id.img_button_close);
        close.setOnClickListener(v -> {
            // Stops a double tap from opening two popups. This class never sets it back to false.
            if (dialogShown) return;
            dialogShown = true;
            Bundle args = new Bundle();
            // The popup gets the lowercase keys "car_id" and "position", while the history screen
            // below gets "CAR_ID" and "POSITION".
            args.putString("car_id", car.getUserS_CAR_ID());
            args.putInt("position", position);
            MyCarDialogFragment dialog = MyCarDialogFragment.newInstance();
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), "MyCarDialogFragment");
        });
        page.findViewById(R.id.mycar_history).setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putString("CAR_ID", car.getUserS_CAR_ID());
            args.putInt("POSITION", position);
            activity.navigate("MyCarDataFragment", "move_mycar_maintenance_history", args);
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem returned as its object.
        container.removeView((View) object);
    }

    /** The popup's "yes" on a car of this pager: the activity cancels it. */
    public void select(String carId) {
        Bundle args = new Bundle();
        args.putInt("position", activity.updateRetryCount);
        args.putString("car_id", carId);
        // Sent with an empty sender tag; the activity acts on "MYCAR_UPDATE_LIST" with the car id.
        activity.navigate("", "MYCAR_UPDATE_LIST", args);
    }
}
