package app.model;

import java.util.ArrayList;

import app.xml.BaseXmlParser;

/**
 * The Zuttoride members' cars the app has logged in with: each answer of the member login
 * ({@code <zuttoride><result_code>100</result_code><token>..</token><cars><resource>
 * <user_name>..</user_name><car_name>..</car_name><car_number>..</car_number></resource>
 * </cars></zuttoride>}) adds its cars. {@link #items} and {@link #carList} are one list.
 */
public class AccountList extends BaseXmlParser {
    /**
     * items and carList are the same list, so reset() clears both.
     */
    public final ArrayList carList = new ArrayList();
    public final ArrayList items = carList;
    private String resultCode = "";
    private String token = "";

    /** One member car (kept as JSON in the settings too). */
    public static class CarItem {
        String user_name = "";
        String car_name = "";
        String car_number = "";

        public String getUserName() {
            return user_name;
        }

        public String getCarName() {
            return car_name;
        }

        public String getCarNumber() {
            return car_number;
        }
    }

    @Override
    public void parse(String xml) {
        // Clears the result code and token only. Cars from earlier answers stay until reset(), so
        // each login adds to the list.
        resultCode = "";
        token = "";
        super.parse(xml);
    }

    public void reset() {
        carList.clear();
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getToken() {
        return token;
    }

    @Override
    protected void onResourceStart(String parent) {
        // Each resource under cars starts a new car, and the element texts that follow fill it in.
        if (parent.equals("cars")) carList.add(new CarItem());
    }

    @Override
    protected void onElementText(String parent, String tag, String value) {
        // result_code and token are taken wherever they appear; a later one overwrites an earlier
        // one.
        if (tag.equals("result_code")) resultCode = value.trim();
        if (tag.equals("token")) token = value.trim();
        // Text outside cars, or before the first resource, is not added to any car.
        if (!parent.equals("cars") || carList.isEmpty()) return;
        CarItem car = (CarItem) carList.get(carList.size() - 1);
        // Pieces are trimmed and appended, so text delivered in parts joins up. "AB " and "C" give
        // "ABC".
        if (tag.equals("user_name")) car.user_name += value.trim();
        if (tag.equals("car_name")) car.car_name += value.trim();
        if (tag.equals("car_number")) car.car_number += value.trim();
    }
}
