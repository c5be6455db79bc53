/*
 * Keeps a local SQLite table of shops and loads query results into one shared list that callers
 * read afterwards. The keyword search and the nearby search both go through onSqlShopQuery, which
 * filters in SQL by keyword, orders roughly by coordinates, then filters by category in Java and
 * sorts by true distance. A search, a getShop lookup by app id and code, or a load by shop codes
 * each opens the database, reads rows into ShopSummary objects and closes it. Callers run one of
 * the loading methods first, then read the list with getShopList or getFirstShops.
 */
package app.shop;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.gartador.kobeshoes.RootActivityImpl;

import app.model.ShopSummary;

public class ShopDatabase extends SQLiteOpenHelper {

    /**
     * Passed to the helper on construction; when it is above the version stored in the file,
     * onUpgrade runs with newV equal to this value.
     */
    private static int databaseVersion = 4;

    /**
     * These names are used both by onCreate and by every getColumnIndex read, but the select lists
     * in the query methods spell the same names literally, so renaming a field also needs those
     * strings edited.
     */
    private String idColumn = "id";
    private String shopNameColumn = "shop_name";
    private String addressColumn = "address";
    private String latitudeColumn = "latitude";
    private String longitudeColumn = "longitude";
    private String companyNameColumn = "company_name";
    private String idCategoryColumn = "id_category";
    private String textExplainColumn = "text_explain";
    private String urlColumn = "url";
    private String phoneNumberColumn = "phone_number";
    private String workTimeColumn = "work_time";
    private String dayOffColumn = "day_off";
    private String image1Column = "image1";
    private String image2Column = "image2";
    private String image3Column = "image3";
    private String image4Column = "image4";
    private String appIconColumn = "app_icon";
    private String appIdColumn = "app_id";
    private String shopCodeColumn = "shop_code";
    private String keywordColumn = "keyword";
    private String demoAppColumn = "demo_app";

    private Context context;
    /**
     * Set by casting the constructor's context, so the context passed in must be a
     * RootActivityImpl or construction throws ClassCastException.
     */
    RootActivityImpl rootactivity;

    /**
     * Result buffer shared by all loading methods; each load clears and refills it, and
     * getShopList hands out this same object.
     */
    private ArrayList<ShopSummary> shopList = new ArrayList<>();

    public ShopDatabase(Context context) {
        super(context, "shop_db", null, databaseVersion);
        this.context = context;
        rootactivity = (RootActivityImpl) context;
    }

    /**
     * Fills shopList with shops matching the keyword and categories, closest first; a null keyword
     * or null categories skips that filter. It returns nothing, so results are read from shopList
     * afterwards.
     */
    private void onSqlShopQuery(double latitude, double longitude, String searchKeyword, String categories, int offSet, int rows) {

        SQLiteDatabase db = getReadableDatabase();
        StringBuilder queryBuilder = new StringBuilder();
        List<String> queryArgs = new ArrayList<>();

        queryBuilder.append("select id,shop_name,address,latitude,longitude,company_name,id_category,");
        queryBuilder.append("text_explain,url,phone_number,work_time,day_off,image1,image2,image3,image4,");
        queryBuilder.append("app_icon,app_id,shop_code,keyword,demo_app").append(" ");
        queryBuilder.append("from").append(" ").append("shops").append(" ");

        // The where clause is opened only for a keyword, so a null keyword selects every row
        // before the category filter.
        if (searchKeyword != null) {
            queryBuilder.append(" ").append("where").append(" ");
        }

        if (searchKeyword != null) {

            // A keyword containing a wildcard yields no results
            if (searchKeyword.startsWith("%") ||
                    searchKeyword.endsWith("%") ||
                    searchKeyword.contains("%")) {

                shopList = new ArrayList<>();
                return;
            }
            // For keyword "ab" this binds "%ab%", matching the text anywhere in shop_code,
            // shop_name, address or keyword.
            String likeKeyword = "%" + searchKeyword + "%";
            // The second clause binds the bare keyword, so it matches only a shop_code equal to
            // the keyword (SQLite LIKE ignores ASCII case) and, unlike the other clauses, ignores
            // demo_app, so an exact code can return a demo shop here.
            queryBuilder.append("((shop_code like ? and (demo_app like '0' or demo_app like ''))").append(" ")
                    .append("or shop_code like ?) ")
                    .append("or (shop_name like ? and (demo_app like '0' or demo_app like ''))").append(" ")
                    .append("or (address like ? and (demo_app like '0' or demo_app like ''))").append(" ")
                    .append("or (keyword like ? and (demo_app like '0' or demo_app like ''))").append(" ");
            // Argument order must follow the five placeholders: wildcard, bare keyword, then three
            // wildcard values.
            queryArgs.add(likeKeyword);
            queryArgs.add(searchKeyword);
            queryArgs.add(likeKeyword);
            queryArgs.add(likeKeyword);
            queryArgs.add(likeKeyword);
        }


        // Rough ordering by squared coordinate distance; refined by the comparator below
        queryBuilder.append("order by (((latitude-").append("("+latitude+")").append(")*(latitude-")
                .append("("+latitude+")").append("))+((longitude-").append("("+longitude+")")
                .append(")*(longitude-").append("("+longitude+")").append("))) asc");

        // The limit counts from the first row rather than skipping rows: offSet 2 and rows 10 give
        // "limit 20", the first twenty. Both callers shown pass 0 and 0, so no limit is added by
        // them.
        if (offSet > 0 && rows > 0) {

            queryBuilder.append(" ").append("limit").append(" ").append(offSet * rows);
        }

        Cursor cursor = db.rawQuery(queryBuilder.toString(), queryArgs.toArray(new String[0]));

        // Cleared only after the query, so on the early return above the previous list object is
        // replaced, not cleared.
        if (shopList.size() > 0) shopList.clear();

        if (cursor != null && cursor.moveToFirst()) {
            do {

                // Each row first appends an empty ShopSummary, and the calls below fill the last
                // element.
                shopList.add(new ShopSummary());
                shopList.get(shopList.size() - 1).setId(cursor.getInt(cursor.getColumnIndex(idColumn)));

                shopList.get(shopList.size() - 1).setShopName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));

                shopList.get(shopList.size() - 1).setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));

                // Coordinates are read with getFloat, so they carry float precision into the
                // distance sort below.
                shopList.get(shopList.size() - 1).setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));

                shopList.get(shopList.size() - 1).setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));

                shopList.get(shopList.size() - 1).setCompanyName(cursor.getString(cursor.getColumnIndex(companyNameColumn)));

                shopList.get(shopList.size() - 1).setIdCategory(cursor.getString(cursor.getColumnIndex(idCategoryColumn)));

                shopList.get(shopList.size() - 1).setTextExplain(cursor.getString(cursor.getColumnIndex(textExplainColumn)));

                shopList.get(shopList.size() - 1).setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));

                shopList.get(shopList.size() - 1).setPhoneNumber(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));

                shopList.get(shopList.size() - 1).setWorkTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));

                shopList.get(shopList.size() - 1).setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));

                shopList.get(shopList.size() - 1).setImage1(cursor.getString(cursor.getColumnIndex(image1Column)));

                shopList.get(shopList.size() - 1).setImage2(cursor.getString(cursor.getColumnIndex(image2Column)));

                shopList.get(shopList.size() - 1).setImage3(cursor.getString(cursor.getColumnIndex(image3Column)));
                shopList.get(shopList.size() - 1).setImage4(cursor.getString(cursor.getColumnIndex(image4Column)));

                shopList.get(shopList.size() - 1).setAppIcon(cursor.getString(cursor.getColumnIndex(appIconColumn)));

                shopList.get(shopList.size() - 1).setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));

                shopList.get(shopList.size() - 1).setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));

                shopList.get(shopList.size() - 1).setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));

                shopList.get(shopList.size() - 1).setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));

            } while (cursor.moveToNext());
        }

        // The database is closed after every read; the next getReadableDatabase call reopens it.
        if(cursor != null) cursor.close();
        db.close();

        // With categories "3-7" the wanted list is [3, 7]; a shop whose id_category is "2+7"
        // splits into [2, 7], matches on 7 and is kept once thanks to the break.
        if(categories != null) {

            ArrayList newList = new ArrayList();
            List<String> categoryList = Arrays.asList(categories.split("-"));

            // Keep shops having at least one of the requested categories
            for (ShopSummary shop : (ArrayList<ShopSummary>) shopList) {
                // The plus sign is escaped because split takes a regular expression, where + is a
                // quantifier.
                String[] cates = shop.getIdCategory().split("\\+");
                for(String cate: cates) {

                    if(categoryList.contains(cate)) {

                        newList.add(shop);
                        break;
                    }
                }
            }

            // Contents are replaced in place, so a list already obtained from getShopList reflects
            // the filter.
            shopList.clear();
            shopList.addAll(newList);
        }

        // Reorders by true distance in meters from the query point; Collections.sort is stable, so
        // shops at equal distance keep the SQL order.
        Collections.sort(shopList, new Comparator() {
            int compareDistance (ShopSummary o1, ShopSummary o2) {

                float[] distances = new float[1];
                float[] distances2 = new float[1];

                // distanceBetween writes the distance in meters into element 0 of the array it is
                // given.
                Location.distanceBetween(latitude, longitude, o1.getLatitude(), o1.getLongitude(), distances);
                Location.distanceBetween(latitude, longitude, o2.getLatitude(), o2.getLongitude(), distances2);

                return (distances[0] > distances2[0]) ? 1 : ((distances[0] < distances2[0]) ? -1 : 0);
            }
            @Override
            public int compare(Object shop1, Object shop2) {

                return compareDistance((ShopSummary) shop1, (ShopSummary) shop2);
            }
        });
    }

    /**
     * Returns the shop with this app id and shop code; when no row matches, a fresh ShopSummary
     * with unset fields is returned rather than null. Only the first matching row is read.
     */
    public ShopSummary getShop(int appId, String shopCode){

        SQLiteDatabase db = getReadableDatabase();
        StringBuilder queryBuilder = new StringBuilder();
        StringBuilder onQueryBuilder = new StringBuilder();

        queryBuilder.append("select id,shop_name,address,latitude,longitude,company_name,id_category,");
        queryBuilder.append("text_explain,url,phone_number,work_time,day_off,image1,image2,image3,image4,");
        queryBuilder.append("app_icon,app_id,shop_code,keyword,demo_app from shops ");

        // The int app id is written into the SQL text, while the shop code is bound as a
        // parameter.
        onQueryBuilder.append(" where app_id = '"+appId+"'")
                .append(" and shop_code = ?");


        String query = queryBuilder.toString()+onQueryBuilder.toString();

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(shopCode)});
        ShopSummary shopSummary = new ShopSummary();

        if (cursor.moveToFirst()) {
            shopSummary.setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
            shopSummary.setShopName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));
            shopSummary.setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));
            shopSummary.setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));
            shopSummary.setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));
            shopSummary.setCompanyName(cursor.getString(cursor.getColumnIndex(companyNameColumn)));
            shopSummary.setIdCategory(cursor.getString(cursor.getColumnIndex(idCategoryColumn)));
            shopSummary.setTextExplain(cursor.getString(cursor.getColumnIndex(textExplainColumn)));
            shopSummary.setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));
            shopSummary.setPhoneNumber(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));
            shopSummary.setWorkTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));
            shopSummary.setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));
            shopSummary.setImage1(cursor.getString(cursor.getColumnIndex(image1Column)));
            shopSummary.setImage2(cursor.getString(cursor.getColumnIndex(image2Column)));
            shopSummary.setImage3(cursor.getString(cursor.getColumnIndex(image3Column)));
            shopSummary.setImage4(cursor.getString(cursor.getColumnIndex(image4Column)));
            shopSummary.setAppIcon(cursor.getString(cursor.getColumnIndex(appIconColumn)));
            shopSummary.setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));
            shopSummary.setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));
            shopSummary.setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));
            shopSummary.setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));
        }

        cursor.close();
        db.close();

        return shopSummary;
    }

    /**
     * Runs the shared query without a limit; the keyword clauses themselves exclude demo shops
     * except on an exact shop code match.
     */
    public void findNearbyShops(double latitude, double longitude, String selectedKeyword, String concatCategories) {

        onSqlShopQuery(latitude, longitude, selectedKeyword, concatCategories,0,0);
    }

    /**
     * Same query as findNearbyShops, then keeps only shops whose demo_app is "0" or empty, which
     * also removes demo shops found by exact shop code.
     */
    public void searchShops(double latitude, double longitude, String selectedKeyword, String concatCategories) {

        onSqlShopQuery(latitude, longitude, selectedKeyword, concatCategories,0,0);

        // Drop demo shops
        List newShops = new ArrayList();
        for(ShopSummary shop: (ArrayList<ShopSummary>) shopList) {

            // Assumes demo_app is never null for any row loaded.
            if(shop.getDemoApp().equals("0") || shop.getDemoApp().equals("")) newShops.add(shop);
        }

        shopList.clear();
        shopList.addAll(newShops);

    }

    /**
     * Loads the shops whose code is in the given list into shopList, in the order SQLite returns
     * them, with no distance sort. A null or empty list adds no where clause, so every shop is
     * loaded.
     */
    public void loadShopsByCodes(ArrayList shopsListCode) {

        SQLiteDatabase db = getReadableDatabase();
        StringBuilder queryBuilder = new StringBuilder();
        List<String> queryArgs = new ArrayList<>();

        queryBuilder.append("select id,shop_name,address,latitude,longitude,company_name,id_category,");
        queryBuilder.append("text_explain,url,phone_number,work_time,day_off,image1,image2,image3,image4,");
        queryBuilder.append("app_icon,app_id,shop_code,keyword,demo_app").append(" ");
        queryBuilder.append("from").append(" ").append("shops").append(" ");

        if (shopsListCode != null && shopsListCode.size()>0) {

            queryBuilder.append(" ").append("where").append(" ");
            queryBuilder.append("shop_code in (");

            for(int i = 0; i < shopsListCode.size(); i++) {

                // Each element must be a String, or the cast throws ClassCastException.
                String sh = (String) shopsListCode.get(i);
                queryArgs.add(sh);
                // Three codes build "shop_code in (?,?,?)", with one bound argument per
                // placeholder.
                if(i == shopsListCode.size() - 1)  queryBuilder.append("?");
                else queryBuilder.append("?").append(",");

            }
            queryBuilder.append(")");
        }

        Cursor cursor = db.rawQuery(queryBuilder.toString(), queryArgs.toArray(new String[0]));

        // Cleared before the rows are read, so a query with no rows leaves shopList empty.
        if (shopList.size() > 0) shopList.clear();

        if (cursor != null && cursor.moveToFirst()) {

            do {

                ShopSummary bookM = new ShopSummary();

                bookM.setId(cursor.getInt(cursor.getColumnIndex(idColumn)));

                bookM.setShopName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));

                bookM.setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));

                bookM.setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));

                bookM.setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));

                bookM.setCompanyName(cursor.getString(cursor.getColumnIndex(companyNameColumn)));

                bookM.setIdCategory(cursor.getString(cursor.getColumnIndex(idCategoryColumn)));

                bookM.setTextExplain(cursor.getString(cursor.getColumnIndex(textExplainColumn)));

                bookM.setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));

                bookM.setPhoneNumber(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));

                bookM.setWorkTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));

                bookM.setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));

                bookM.setImage1(cursor.getString(cursor.getColumnIndex(image1Column)));

                bookM.setImage2(cursor.getString(cursor.getColumnIndex(image2Column)));
                bookM.setImage3(cursor.getString(cursor.getColumnIndex(image3Column)));
                bookM.setImage4(cursor.getString(cursor.getColumnIndex(image4Column)));

                bookM.setAppIcon(cursor.getString(cursor.getColumnIndex(appIconColumn)));

                bookM.setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));

                bookM.setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));

                bookM.setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));

                bookM.setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));

                shopList.add(bookM);

            }while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
    }

    /**
     * Copies up to offSet times rows leading entries of shopList: offSet 2 and rows 10 give the
     * first 20, or all shops if fewer exist. A zero or negative product gives an empty list.
     */
    public ArrayList getFirstShops(int offSet, int rows) {

        ArrayList newliList = new ArrayList();

        for(int i = 0; i<offSet*rows; i++) {

            // Returns as soon as the index passes the end of shopList, since every later index
            // would too.
            if(i<shopList.size()) {

                ShopSummary ob = (ShopSummary) shopList.get(i);
                newliList.add(ob);

            }else return newliList;
        }

        return newliList;
    }

    /**
     * Returns the live shared list, so later loads change what the caller holds, except after an
     * early return in onSqlShopQuery, which replaces the list object.
     */
    public ArrayList getShopList() {

        return shopList;
    }

    /**
     * Delegates unchanged to loadShopsByCodes.
     */
    public void reloadShopsByCodes(ArrayList shopsListCode) {

        loadShopsByCodes(shopsListCode);
    }

    /**
     * Drops any existing shops table first, so onCreate also serves as the rebuild step that
     * onUpgrade calls.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS shops");

        // The id column is an integer primary key, so SQLite assigns it when an insert leaves it
        // out.
        String CREATE_LOCATION_TABLE = "CREATE TABLE shops (" +
                idColumn + " integer primary key, "+
                shopNameColumn + " TEXT, " +
                addressColumn + " TEXT, " +
                latitudeColumn + " FLOAT, " +
                longitudeColumn + " FLOAT, " +
                companyNameColumn + " TEXT, " +
                idCategoryColumn + " TEXT, " +
                textExplainColumn + " TEXT, " +
                urlColumn + " TEXT, " +
                phoneNumberColumn + " TEXT, " +
                workTimeColumn + " TEXT, " +
                dayOffColumn + " TEXT, " +
                image1Column + " TEXT, " +
                image2Column + " TEXT," +
                image3Column + " TEXT, " +
                image4Column + " TEXT, " +
                appIconColumn + " TEXT, " +
                appIdColumn + " integer, " +
                shopCodeColumn + " TEXT, " +
                keywordColumn + " TEXT, " +
                demoAppColumn + " TEXT)";


        db.execSQL(CREATE_LOCATION_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {

        // Drops and rebuilds the table when the target version differs from 4. The upgrade to 4
        // keeps the stored shops and adds demo_app with a default of '0', as ShopDatabase2 does on
        // the same file. Failures are logged and not rethrown.
        if (newV != 4) {

            try {
                db.execSQL("DROP TABLE IF EXISTS shops");

                onCreate(db);
            } catch (SQLiteException onException) {
                // The exception is only logged, so the database still opens at the new version
                // even when the rebuild failed.
                SentryLogcatAdapter.e("AppleCarDatabaseManager", "JSONException occurred:", onException);
            }
        } else {
            try {
                // If demo_app already exists SQLite rejects this ALTER with an SQLiteException;
                // the catch below logs it and the upgrade still completes.
                db.execSQL("alter table shops add column demo_app text default '0'");
            } catch (SQLiteException onException) {
                SentryLogcatAdapter.e("AppleCarDatabaseManager", "JSONException occurred:", onException);
            }
        }
    }
}
