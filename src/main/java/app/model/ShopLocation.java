/*
 * Holds a shop's id, name, category name and map coordinates as doubles, all set and read through
 * plain accessors.
 */
package app.model;

public class ShopLocation {

    /**
     * Starts at -1 and keeps that value until setId is called; the strings start empty and the
     * coordinates at zero.
     */
    private int id = -1;

    // 店舗名
    private String name = "";

    // カテゴリー名
    private String category = "";

    // 緯度
    private double latitude = 0;

    // 経度
    private double longitude = 0;

    public int
    getId() {
        return id;
    }

    public String
    getName() {
        return name;
    }

    public double
    getLatitude() {
        return latitude;
    }

    public double
    getLongitude() {
        return longitude;
    }

    public String
    getCategory() {
        return category;
    }

    //setter
    public void
    setId(int id) {
        this.id = id;
    }

    public void
    setName(String name) {
        this.name = name;
    }

    public void
    setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void
    setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void
    setCategory(String category) {
        this.category = category;
    }

}
