/*
 * Serializable holder for one shop's details, with a getter and a setter for most fields, plus an
 * optional nested list of ShopDetail and a current page number. Strings start empty and numbers at
 * zero, so getters return no null until a setter passes one. The nested list is the exception:
 * resetShopList is the only method that creates or empties it.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializing writes every field, including the nested list and each ShopDetail in it.
 */
public class ShopDetail implements Serializable {
    private int ID = 0;
    private String SHOP_NAME = "";
    private String ADDRESS = "";
    /**
     * Latitude and longitude are floats, so they keep about seven significant digits.
     */
    private float LATITUDE = 0.0F;
    private float LONGITUDE = 0.0F;
    private String COMPANY_NAME = "";
    private String ID_CATEGORY = "";
    private String TEXT_EXPLAIN = "";
    private String URL = "";
    private String PHONE_NUMBER = "";
    private String WORK_TIME = "";
    private String DAY_OFF = "";
    private String IMAGE1 = "";
    private String IMAGE2 = "";
    private String IMAGE3 = "";
    private String IMAGE4 = "";
    private String APP_ICON = "";
    private int APP_ID = 0;
    private String SHOP_CODE = "";
    private String KEYWORD = "";
    private String DEMO_APP = "";
    /**
     * Stays null until resetShopList is called, so getShopDataSolvilix2List can return null.
     */
    private ArrayList<ShopDetail> SHOP_DATA_SOLVILIX_2_LIST = null;
    /**
     * Stored and returned as given; nothing in this class advances it.
     */
    private int currentPage = 0;
    private int nextPage = 0;

    /**
     * APP_ID and ID are separate fields, and each one is set only by its own setter.
     */
    public void setAppId(int value) {
        this.APP_ID = value;
    }

    public void setCompanyName(String value) {
        this.COMPANY_NAME = value;
    }

    public void setCurrentPage(int value) {
        this.currentPage = value;
    }

    public void setDayOff(String value) {
        this.DAY_OFF = value;
    }

    public void setDemoApp(String value) {
        this.DEMO_APP = value;
    }

    public void setId(int value) {
        this.ID = value;
    }

    public void setIdCategory(String value) {
        this.ID_CATEGORY = value;
    }

    public void setImage1(String value) {
        this.IMAGE1 = value;
    }

    public void setImage2(String value) {
        this.IMAGE2 = value;
    }

    public void setImage3(String value) {
        this.IMAGE3 = value;
    }

    public void setImage4(String value) {
        this.IMAGE4 = value;
    }

    public void setKeyword(String value) {
        this.KEYWORD = value;
    }

    public void setLatitude(float value) {
        this.LATITUDE = value;
    }

    public void setLongitude(float value) {
        this.LONGITUDE = value;
    }

    public void setPhoneNumber(String value) {
        this.PHONE_NUMBER = value;
    }

    public void setShopCode(String value) {
        this.SHOP_CODE = value;
    }

    public void setShopName(String value) {
        this.SHOP_NAME = value;
    }

    public void setTextExplain(String value) {
        this.TEXT_EXPLAIN = value;
    }

    public void setUrl(String value) {
        this.URL = value;
    }

    public void setWorkTime(String value) {
        this.WORK_TIME = value;
    }

    public String getAddress() {
        return this.ADDRESS;
    }

    public String getAppIcon() {
        return this.APP_ICON;
    }

    public int getAppId() {
        return this.APP_ID;
    }

    public String getCompanyName() {
        return this.COMPANY_NAME;
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    public String getDayOff() {
        return this.DAY_OFF;
    }

    public String getDemoApp() {
        return this.DEMO_APP;
    }

    public int getId() {
        return this.ID;
    }

    public String getIdCategory() {
        return this.ID_CATEGORY;
    }

    public String getImage1() {
        return this.IMAGE1;
    }

    public String getImage2() {
        return this.IMAGE2;
    }

    public String getImage3() {
        return this.IMAGE3;
    }

    public String getImage4() {
        return this.IMAGE4;
    }

    public String getKeyword() {
        return this.KEYWORD;
    }

    public float getLatitude() {
        return this.LATITUDE;
    }

    public float getLongitude() {
        return this.LONGITUDE;
    }

    public String getPhoneNumber() {
        return this.PHONE_NUMBER;
    }

    public String getShopCode() {
        return this.SHOP_CODE;
    }

    /**
     * Returns the live list, so changes a caller makes to it are made to this object's list.
     */
    public ArrayList getShopDataSolvilix2List() {
        return this.SHOP_DATA_SOLVILIX_2_LIST;
    }

    public String getShopName() {
        return this.SHOP_NAME;
    }

    public String getTextExplain() {
        return this.TEXT_EXPLAIN;
    }

    public String getUrl() {
        return this.URL;
    }

    public String getWorkTime() {
        return this.WORK_TIME;
    }

    /**
     * Empties the list in place when it holds items, and otherwise creates a new one. A null list
     * becomes a new empty list. An existing empty list is also replaced, so an earlier reference
     * to it stops being the live list. A list of three items is cleared and stays the same object.
     */
    public void resetShopList() {
        ArrayList list = this.SHOP_DATA_SOLVILIX_2_LIST;
        if(list != null && list.size() > 0) {
            this.SHOP_DATA_SOLVILIX_2_LIST.clear();
        } else {
            this.SHOP_DATA_SOLVILIX_2_LIST = new ArrayList();
        }
    }

    public void setAddress(String value) {
        this.ADDRESS = value;
    }

    public void setAppIcon(String value) {
        this.APP_ICON = value;
    }
}
