package app.model;

import java.util.ArrayList;

/**
 * The member's cars registered with the my-car service: the answer of its login and list calls
 * ({@code <mycar><result_code>100</result_code><cars><resource><car_id>..</car_id>
 * <car_number>..</car_number><car_name>..</car_name></resource>...</cars></mycar>}). Each car is
 * one entry of {@link #APP_DATA_MYCAR_LIST}; the list object stays the same across answers.
 */
public class MyCarList extends MyCarUpdate {
    /**
     * Each entry is itself a MyCarList with only its id, number and name filled. The list is final
     * and is refilled in place, so a holder of it sees every new answer.
     */
    public final ArrayList<MyCarList> APP_DATA_MYCAR_LIST = new ArrayList<>();
    private final ArrayList<String[]> records = new ArrayList<>();
    private String carId = "";
    private String carNumber = "";
    private String carName = "";

    @Override
    public void clear() {
        // Empties the parsed cars but not APP_DATA_MYCAR_LIST, so the shown cars stay until
        // setupCarList() runs again.
        super.clear();
        records.clear();
    }

    /** The list the car pager shows. */
    public ArrayList getItems() {
        return APP_DATA_MYCAR_LIST;
    }

    @Override
    protected void onResourceStart(String parent) {
        // The three slots are id, number and name, in that order, and each starts as "".
        if (parent.equals("cars")) records.add(new String[]{"", "", ""});
    }

    @Override
    protected void onElementText(String parent, String tag, String value) {
        // The superclass reads its own fields, such as the result code, first.
        super.onElementText(parent, tag, value);
        if (!parent.equals("cars") || records.isEmpty()) return;
        String[] car = records.get(records.size() - 1);
        // Text is appended, so an element's text given in several calls joins up. Each piece is
        // trimmed first, so spaces between pieces are lost.
        if (tag.equals("car_id")) car[0] += value.trim();
        if (tag.equals("car_number")) car[1] += value.trim();
        if (tag.equals("car_name")) car[2] += value.trim();
    }

    /** Makes one entry per car of the answer. */
    public void setupCarList() {
        APP_DATA_MYCAR_LIST.clear();
        for (int i = 0; i < records.size(); i++) APP_DATA_MYCAR_LIST.add(new MyCarList());
    }

    /** Fills each entry with its car's id, number and name. */
    public void setupCarInfo() {
        // Stops at the shorter list, so an entry with no record keeps "" and a record with no
        // entry is skipped.
        for (int i = 0; i < records.size() && i < APP_DATA_MYCAR_LIST.size(); i++) {
            MyCarList car = APP_DATA_MYCAR_LIST.get(i);
            car.carId = records.get(i)[0];
            car.carNumber = records.get(i)[1];
            car.carName = records.get(i)[2];
        }
    }

    /** The car's id at the my-car service (what a cancel names). */
    public String getUserS_CAR_ID() {
        return carId;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getCarName() {
        return carName;
    }
}
