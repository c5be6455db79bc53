/*
 * Keeps a local SQLite table of shops and fills one shared in-memory list with query results. The
 * helper creates and upgrades the "shops" table; addShop, updateShop, hasShop and findShop each
 * work on single rows and open and close the database inside the call. searchNearby,
 * searchOpenShops, loadShopsByCodes and reloadShopsByCodes each clear and refill the shops list,
 * and getShops and getFirstShops only read it, so a search or load must run before reading, and
 * each new one replaces the previous results. Nearby searches filter by text and category codes
 * and end with the list sorted by distance from the given point.
 */
package app.shop;

import android.content.ContentValues;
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

import app.model.ShopDetail;

/**
 * The database file is named shop_db and opened at the static version, so raising that number
 * makes the framework call onUpgrade on the next open of an older file.
 */
public class ShopDatabase2 extends SQLiteOpenHelper {

    private Context context = null;
    /**
     * Version 4 is the target that onUpgrade handles by adding the demo_app column instead of
     * rebuilding the table.
     */
    private static int version = 4;
    /**
     * The column-name fields feed the schema, every ContentValues and every cursor lookup, but the
     * select lists in loadNearby, findShop and loadShopsByCodes spell the names out literally, so
     * a rename has to change both places.
     */
    private String idColumn             = "id";
    private String shopNameColumn       = "shop_name";
    private String addressColumn        = "address";
    private String latitudeColumn       = "latitude";
    private String longitudeColumn      = "longitude";
    private String companyNameColumn    = "company_name";
    private String idCategoryColumn     = "id_category";
    private String textExplainColumn    = "text_explain";
    private String urlColumn            = "url";
    private String phoneNumberColumn    = "phone_number";
    private String workTimeColumn       = "work_time";
    private String dayOffColumn         = "day_off";
    private String image1Column         = "image1";
    private String image2Column         = "image2";
    private String image3Column         = "image3";
    private String image4Column         = "image4";
    private String appIconColumn        = "app_icon";
    private String appIdColumn          = "app_id";
    private String shopCodeColumn       = "shop_code";
    private String keywordColumn        = "keyword";
    private String demoAppColumn = "demo_app";

    RootActivityImpl activity;

    /**
     * Shared result list of ShopDetail objects; getShops hands out this same instance, so a caller
     * holding it sees later searches clear and refill it.
     */
    private ArrayList shops = new ArrayList<ShopDetail>();

    public ShopDatabase2(Context context){
        // The database is not opened here; that happens on the first getReadableDatabase or
        // getWritableDatabase call, which also triggers onCreate or onUpgrade when needed.
        super(context, "shop_db", null, version);
        this.context = context;
        // The context must be a RootActivityImpl, or this cast throws. The activity field keeps
        // it for later use.
        activity = (RootActivityImpl) context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first lets onCreate also serve as a reset: onUpgrade's rebuild branch calls it,
        // and on a fresh file the drop does nothing.
        db.execSQL("DROP TABLE IF EXISTS shops");
        // id is the integer primary key, so addShop with an id already stored inserts nothing;
        // latitude and longitude are FLOAT and are read back with getFloat, so stored coordinates
        // keep only float precision.
        db.execSQL("CREATE TABLE shops (" +
                idColumn + " integer primary key, " +
                shopNameColumn + " TEXT, " +
                addressColumn + " TEXT, "+
                latitudeColumn + " FLOAT, " +
                longitudeColumn + " FLOAT, "+
                companyNameColumn + " TEXT, " +
                idCategoryColumn + " TEXT, "+
                textExplainColumn + " TEXT, "+
                urlColumn + " TEXT, " +
                phoneNumberColumn + " TEXT, "+
                workTimeColumn + " TEXT, " +
                dayOffColumn + " TEXT, " +
                image1Column + " TEXT, "+
                image2Column + " TEXT," +
                image3Column + " TEXT, " +
                image4Column + " TEXT, " +
                appIconColumn + " TEXT, " +
                appIdColumn + " integer, " +
                shopCodeColumn + " TEXT, " +
                keywordColumn + " TEXT, " +
                demoAppColumn + " TEXT" +
                ")");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An SQLiteException in either branch is only logged; onUpgrade then returns normally, so
        // the framework still records the new version.
        try {
            // The only upgrade step that keeps data is the one to version 4: it adds demo_app with
            // a default of '0'. Any other target version drops and recreates the table, which
            // loses all stored shops.
            if (newVersion == 4) {
                //demo_app column追加
                db.execSQL("alter table shops add column demo_app text default '0'");
            } else {
                db.execSQL("DROP TABLE IF EXISTS shops");
                onCreate(db);
            }
        } catch (SQLiteException e) {
            // The log tag is used as it stands; the exception goes to logcat through the Sentry
            // adapter.
            SentryLogcatAdapter.e("SolvilixSearchDatabaseManager", "SQLiteException occurred:", e);
        }
    }

    /**
     * Delegates directly, so it has exactly the effects of loadShopsByCodes on the shops list.
     */
    public void reloadShopsByCodes(ArrayList codes){
        loadShopsByCodes(codes);
    }

    /**
     * Builds one select over the whole table, optionally filtered by text, ordered by a flat
     * squared-degree distance and limited by paging, then fills shops, closes the database,
     * filters by category codes in memory and re-sorts by real distance. The shown callers always
     * pass 0 for both paging values, so no limit is applied from them.
     */
    private void loadNearby(double currentLatitude, double currentLongitude,
                                    String searchText,
                                    String idCategoryText,
                                    int numberPerPage,
                                    int pageNumber) {
        SQLiteDatabase db = this.getReadableDatabase();
        String baseQuery = new StringBuilder()
                .append("select id,shop_name,address,latitude,longitude,company_name,id_category,")
                .append("text_explain,url,phone_number,work_time,day_off,image1,image2,image3,image4,")
                .append("app_icon,app_id,shop_code,keyword,demo_app").append(" ")
                .append("from").append(" ")
                .append("shops")
                .append(" ")
                .toString();
        //名前検索
        if(searchText != null ){
            // The where keyword is added only for non-null text; an empty string still builds the
            // conditions, and "%%" then matches every row whose searched columns are not null.
            baseQuery = baseQuery + "where" + " ";
        }

        if(searchText != null){
            // Text containing '%' anywhere gives an empty result list and returns before any query
            // runs, so user text cannot add its own wildcards to the like patterns.
            if (searchText.startsWith("%") || searchText.endsWith("%") || searchText.contains("%")){
                shops.clear();
                return;
            }
            // Doubling single quotes keeps the text inside the quoted SQL literal: O'Neil becomes
            // O''Neil, which SQLite reads back as O'Neil. An underscore is left as is, so like
            // still treats it as a one-character wildcard.
            searchText = searchText.replace("'", "''");
            // Partial matches on shop code, name, address or keyword count only for rows whose
            // demo_app is '0' or empty, while an exact shop_code match is accepted whatever
            // demo_app holds. Example: text "A12" finds code "A12" even with demo_app '1', but
            // "A1" finds it only when demo_app is '0' or ''.
            baseQuery = baseQuery + "((" +
                shopCodeColumn + " like " + "'" + "%" + searchText + "%' and (demo_app like '0' or demo_app like '')" + ")" + " " +
                "or " + shopCodeColumn + " like " + "'" + searchText + "'" + ") " +
                "or " + "(" + shopNameColumn + " like " + "'" + "%" + searchText + "%' and (demo_app like '0' or demo_app like ''))" + " " +
                "or " + "(" + addressColumn + " like " + "'" + "%" + searchText + "%' and (demo_app like '0' or demo_app like ''))" + " " +
                "or " + "(" + keywordColumn + " like " + "'" + "%" + searchText + "%' and (demo_app like '0' or demo_app like ''))" + " ";
        }

        // Orders by squared degree differences, a flat approximation of distance. At (35.0, 135.0)
        // a shop at (35.1, 135.0) scores 0.01 and one at (35.0, 135.2) scores 0.04, so the first
        // comes earlier. The coordinates are wrapped in parentheses so a negative value reads as
        // latitude-(-33.8).
        baseQuery = baseQuery +
                "order by" + " " +
                "(((latitude-" + "(" + currentLatitude + ")" + ")" + "*(latitude-" + "(" + currentLatitude + ")" + "))" +
                "+((longitude-" + "(" + currentLongitude + ")" + ")" + "*(longitude-" + "(" + currentLongitude + ")" + ")))" +
                " " + "asc";
        // The limit is pageNumber times numberPerPage, every row up to the end of the requested
        // page: 20 per page and page 3 give limit 60. Zero or a negative value in either argument
        // means no limit.
        if(pageNumber > 0 && numberPerPage > 0){
            baseQuery = baseQuery + " " + "limit" + " "  + (pageNumber * numberPerPage);
        }

        Cursor cursor = db.rawQuery(baseQuery, null);
        // The list is cleared only after the query runs, and the same list instance is reused
        // rather than replaced.
        if(shops.size() > 0){
            shops.clear();
        }
        if(cursor != null){
            if (cursor.moveToFirst()) {
                do {
                    // Each row appends a blank ShopDetail, and the following setters fill it
                    // through the last index, size-1.
                    shops.add(new ShopDetail());
                    ((ShopDetail)(shops.get(shops.size()-1))).setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setShopName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setCompanyName(cursor.getString(cursor.getColumnIndex(companyNameColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setIdCategory(cursor.getString(cursor.getColumnIndex(idCategoryColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setTextExplain(cursor.getString(cursor.getColumnIndex(textExplainColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setPhoneNumber(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setWorkTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setImage1(cursor.getString(cursor.getColumnIndex(image1Column)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setImage2(cursor.getString(cursor.getColumnIndex(image2Column)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setImage3(cursor.getString(cursor.getColumnIndex(image3Column)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setImage4(cursor.getString(cursor.getColumnIndex(image4Column)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setAppIcon(cursor.getString(cursor.getColumnIndex(appIconColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));
                    ((ShopDetail)(shops.get(shops.size()-1))).setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));
                } while (cursor.moveToNext());
            }
        }

        if (cursor!=null){
            cursor.close();
        }

        // Everything after this works only on the in-memory list, so the database can be closed
        // before the category filter and the sort.
        db.close();
        //単体以上のカテゴリが送られて来た場合の処理それぞれで検索時の判定を変更
        if(idCategoryText != null){
            ArrayList<ShopDetail> serchedList = new ArrayList<ShopDetail>();
            List list_idCategoryText = Arrays.asList(idCategoryText.split("-"));
            for (ShopDetail shop: (ArrayList<ShopDetail>)shops){
                // split takes a regular expression, so '+' must be escaped to split on the literal
                // character.
                String []category_codes = shop.getIdCategory().split("\\+");
                for (String code : category_codes){
                    if(list_idCategoryText.contains(code)){
                        serchedList.add(shop);
                        // Stopping at the first shared code adds each shop at most once, even when
                        // it shares several codes.
                        break;
                    }
                }
            }
            shops.clear();
            shops.addAll(serchedList);
        }
        // Location.distanceBetween writes the distance in metres into element 0 of the array, and
        // the comparator orders shops nearest first; equal distances compare as 0.
        Comparator<ShopDetail> comparator = new Comparator<ShopDetail>() {
            @Override
            public int compare(ShopDetail p1, ShopDetail p2) {
                return compareDistance(p1, p2);
            }

            public int compareDistance(ShopDetail p1, ShopDetail p2) {
                float res1[] = new float[1];
                float res2[] = new float[1];
                Location.distanceBetween(currentLatitude, currentLongitude, p1.getLatitude(), p1.getLongitude(), res1);
                Location.distanceBetween(currentLatitude, currentLongitude, p2.getLatitude(), p2.getLongitude(), res2);
                return (res1[0] > res2[0])?  1 :
                        (res1[0] < res2[0])? -1 :
                                0;
            }
        };
        // Collections.sort is stable, so shops at equal distance keep their SQL order. When a
        // limit was applied, which rows are present was still decided by the flat squared-degree
        // order in SQL.
        Collections.sort(shops, comparator);

    }

    /**
     * ShopDetail型でデータベースに保存
     * @param shopDetail 保存する店舗情報
     */
    public void addShop(ShopDetail shopDetail){
        //データを追加
        SQLiteDatabase db = this.getWritableDatabase();
        // Every column is written, id included, so the caller chooses the row's primary key.
        ContentValues values = new ContentValues();
        values.put(idColumn,shopDetail.getId());
        values.put(shopNameColumn, shopDetail.getShopName());
        values.put(addressColumn,shopDetail.getAddress());
        values.put(latitudeColumn,shopDetail.getLatitude());
        values.put(longitudeColumn,shopDetail.getLongitude());
        values.put(companyNameColumn,shopDetail.getCompanyName());
        values.put(idCategoryColumn,shopDetail.getIdCategory());
        values.put(textExplainColumn,shopDetail.getTextExplain());
        values.put(urlColumn,shopDetail.getUrl());
        values.put(phoneNumberColumn,shopDetail.getPhoneNumber());
        values.put(workTimeColumn,shopDetail.getWorkTime());
        values.put(dayOffColumn,shopDetail.getDayOff());
        values.put(image1Column,shopDetail.getImage1());
        values.put(image2Column,shopDetail.getImage2());
        values.put(image3Column,shopDetail.getImage3());
        values.put(image4Column,shopDetail.getImage4());
        values.put(appIconColumn,shopDetail.getAppIcon());
        values.put(appIdColumn,shopDetail.getAppId());
        values.put(shopCodeColumn,shopDetail.getShopCode());
        values.put(keywordColumn,shopDetail.getKeyword());
        values.put(demoAppColumn,shopDetail.getDemoApp());
        // insert returns the new row id, or -1 when the row could not be inserted, such as a
        // duplicate id; this method discards that value.
        db.insert("shops", null, values);
        db.close();
    }

    /**
     * 位置情報でshops配列中の店舗情報を更新
     */
    public void searchNearby(double latitude, double longitude, String nameText, String idText) {
        // Paging values of 0 mean no limit, so shops receives every match, category-filtered and
        // sorted by distance.
        loadNearby(latitude, longitude, nameText, idText, 0, 0);
    }

    /**
     * 稼働中の店舗を表示する
     */
    public void searchOpenShops(double latitude, double longitude, String nameText, String idText) {
        // Runs the full nearby search first, then keeps only shops whose demo_app is '0' or empty.
        // This also drops exact shop_code matches that the SQL accepted for other demo_app values.
        // Every loaded shop needs a non-null demo_app here, since equals is called on it.
        loadNearby(latitude, longitude, nameText, idText, 0, 0);
        ArrayList<ShopDetail> selectOpenShops = new ArrayList<ShopDetail>();
        for (ShopDetail spot: (ArrayList<ShopDetail>)shops){
            //稼働中の店舗のみリストに格納
            if(spot.getDemoApp().equals("0") || spot.getDemoApp().equals("")) selectOpenShops.add(spot);
        }
        shops.clear();
        shops.addAll(selectOpenShops);
    }

    /**
     * IDで店舗がデータベースに保存されているか確認
     * @param code 店舗ID
     * @return 存在するデータ・・・true
    * 　　　　存在しないデータ・・・false
     */
    public boolean hasShop(int code) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is compared with a quoted number; the column's integer affinity turns text such
        // as '5' into 5 before comparing, so the match still works.
        String query = "SELECT * FROM shops WHERE "+idColumn+"='" + code + "'";
        Cursor cursor = db.rawQuery(query,null);

        // Only checks whether at least one row exists; the row's contents are not read.
        if (cursor.moveToFirst()){
            //レコードが存在している場合・・・
            db.close();
            cursor.close();
            return true;
        }
        //レコードが存在していない場合・・・
        db.close();
        cursor.close();
        return false;
    }

    /**
     * shop_code から　店舗情報を取得
     * @param demoAppID 店舗情報のapp_id
     * @param shopCode 店番号
     * @return 対応する店舗情報
     */
    public ShopDetail findShop(int demoAppID , String shopCode){
        // String.valueOf turns a null shopCode into the text "null" before the quotes are doubled,
        // and app_id is compared with a quoted number that the column's integer affinity converts
        // back to an integer.
        SQLiteDatabase db = this.getReadableDatabase();
        String baseQuery = new StringBuilder()
                .append("select id,shop_name,address,latitude,longitude,company_name,id_category,")
                .append("text_explain,url,phone_number,work_time,day_off,image1,image2,image3,image4,")
                .append("app_icon,app_id,shop_code,keyword,demo_app").append(" ")
                .append("from shops ")
                .append(" where app_id = '")
                .append(demoAppID)
                .append("' and shop_code = '")
                .append(String.valueOf(shopCode).replace("'", "''"))
                .append("'")
                .toString();
        Cursor cursor = db.rawQuery(baseQuery, null);
        ShopDetail shopDetail = new ShopDetail();
        // Only the first matching row is read when several share app_id and shop_code; with no
        // match the setters are skipped.
        if(cursor.moveToFirst()){
            shopDetail.setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
            shopDetail.setShopName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));
            shopDetail.setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));
            shopDetail.setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));
            shopDetail.setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));
            shopDetail.setCompanyName(cursor.getString(cursor.getColumnIndex(companyNameColumn)));
            shopDetail.setIdCategory(cursor.getString(cursor.getColumnIndex(idCategoryColumn)));
            shopDetail.setTextExplain(cursor.getString(cursor.getColumnIndex(textExplainColumn)));
            shopDetail.setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));
            shopDetail.setPhoneNumber(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));
            shopDetail.setWorkTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));
            shopDetail.setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));
            shopDetail.setImage1(cursor.getString(cursor.getColumnIndex(image1Column)));
            shopDetail.setImage2(cursor.getString(cursor.getColumnIndex(image2Column)));
            shopDetail.setImage3(cursor.getString(cursor.getColumnIndex(image3Column)));
            shopDetail.setImage4(cursor.getString(cursor.getColumnIndex(image4Column)));
            shopDetail.setAppIcon(cursor.getString(cursor.getColumnIndex(appIconColumn)));
            shopDetail.setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));
            shopDetail.setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));
            shopDetail.setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));
            shopDetail.setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));
        }
        if (cursor!=null){
            cursor.close();
        }
        db.close();
        // Never returns null: when nothing matched, the caller receives a freshly constructed
        // ShopDetail with no values set from the database.
        return shopDetail;
    }

    /**
     * SQLiteで更新する
     * @param shopDetail 現在の店舗情報
     * @return 更新された行数を返します
     */
    public int updateShop(ShopDetail shopDetail) {
        // Writes every column except id, which only selects the row through the bound argument.
        // Returns the number of rows changed, 0 when the id is absent; no row is inserted in that
        // case.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(shopNameColumn, shopDetail.getShopName());
        values.put(addressColumn, shopDetail.getAddress());
        values.put(latitudeColumn, shopDetail.getLatitude());
        values.put(longitudeColumn, shopDetail.getLongitude());
        values.put(companyNameColumn, shopDetail.getCompanyName());
        values.put(idCategoryColumn, shopDetail.getIdCategory());
        values.put(textExplainColumn, shopDetail.getTextExplain());
        values.put(urlColumn, shopDetail.getUrl());
        values.put(phoneNumberColumn, shopDetail.getPhoneNumber());
        values.put(workTimeColumn, shopDetail.getWorkTime());
        values.put(dayOffColumn, shopDetail.getDayOff());
        values.put(image1Column, shopDetail.getImage1());
        values.put(image2Column, shopDetail.getImage2());
        values.put(image3Column, shopDetail.getImage3());
        values.put(image4Column, shopDetail.getImage4());
        values.put(appIconColumn, shopDetail.getAppIcon());
        values.put(appIdColumn, shopDetail.getAppId());
        values.put(shopCodeColumn, shopDetail.getShopCode());
        values.put(keywordColumn, shopDetail.getKeyword());
        values.put(demoAppColumn, shopDetail.getDemoApp());
        String strFilter = idColumn + "=?";
        int result = db.update("shops", values,strFilter,new String[]{String.valueOf(shopDetail.getId())});
        db.close();
        return result;
    }

    /**
     * Fills shops with rows whose shop_code is in the list, in table order with no distance sort.
     * A null or empty list adds no where clause and loads every shop. Each element must be a
     * String, or the cast throws a ClassCastException.
     */
    public void loadShopsByCodes(ArrayList codes){
        SQLiteDatabase db = this.getReadableDatabase();
        String baseQuery = new StringBuilder()
                .append("select id,shop_name,address,latitude,longitude,company_name,id_category,")
                .append("text_explain,url,phone_number,work_time,day_off,image1,image2,image3,image4,")
                .append("app_icon,app_id,shop_code,keyword,demo_app").append(" ")
                .append("from").append(" ")
                .append("shops")
                .append(" ")
                .toString();

        // 店番号はプレースホルダとしてカンマ区切りで in 句に並べる
        String[] codeArgs = null;
        // One "?" is emitted per code and each code is bound as an argument, so codes need no
        // quote escaping: three codes build "shop_code in (?,?,?)".
        if(codes != null && codes.size() > 0){
            codeArgs = new String[codes.size()];
            baseQuery = baseQuery + "where" + " ";
            baseQuery = baseQuery + shopCodeColumn + " in (";
            for (int i = 0 ; i < codes.size(); i++){
                String code =  (String)codes.get(i);
                codeArgs[i] = code;
                if(i == codes.size() - 1){
                    baseQuery = baseQuery + "?";
                }else{
                    baseQuery = baseQuery + "?" + ",";
                }
            }
            baseQuery = baseQuery + ")";
        }

        // codeArgs stays null when no codes were given, which rawQuery accepts as no bound
        // arguments.
        Cursor cursor = db.rawQuery(baseQuery, codeArgs);
        if(shops.size() > 0){
            shops.clear();
        }
        if(cursor != null){
            if (cursor.moveToFirst()) {
                do {
                    ShopDetail shopDetail = new ShopDetail();
                    shopDetail.setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
                    shopDetail.setShopName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));
                    shopDetail.setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));
                    shopDetail.setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));
                    shopDetail.setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));
                    shopDetail.setCompanyName(cursor.getString(cursor.getColumnIndex(companyNameColumn)));
                    shopDetail.setIdCategory(cursor.getString(cursor.getColumnIndex(idCategoryColumn)));
                    shopDetail.setTextExplain(cursor.getString(cursor.getColumnIndex(textExplainColumn)));
                    shopDetail.setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));
                    shopDetail.setPhoneNumber(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));
                    shopDetail.setWorkTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));
                    shopDetail.setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));
                    shopDetail.setImage1(cursor.getString(cursor.getColumnIndex(image1Column)));
                    shopDetail.setImage2(cursor.getString(cursor.getColumnIndex(image2Column)));
                    shopDetail.setImage3(cursor.getString(cursor.getColumnIndex(image3Column)));
                    shopDetail.setImage4(cursor.getString(cursor.getColumnIndex(image4Column)));
                    shopDetail.setAppIcon(cursor.getString(cursor.getColumnIndex(appIconColumn)));
                    shopDetail.setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));
                    shopDetail.setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));
                    shopDetail.setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));
                    shopDetail.setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));
                    shops.add(shopDetail);
                } while (cursor.moveToNext());
            }
        }

        if (cursor!=null){
            cursor.close();
        }
        db.close();
    }

    // 先頭から numberPerPage * pageNumber 件までを返す
    public ArrayList getFirstShops(int numberPerPage,int pageNumber) {
        ArrayList firstShops = new ArrayList<ShopDetail>();
        // The loop stops at whichever comes first, the page total or the list size: 10 per page
        // and page 2 give the first 20 shops, or all 15 when only 15 are loaded; a zero argument
        // gives an empty list.
        for(int i = 0; i < (numberPerPage * pageNumber) && i < shops.size(); i++){
            firstShops.add((ShopDetail)shops.get(i));
        }
        return firstShops;
    }

    /**
     * Returns the shared list itself, not a copy, so the next search or load changes what the
     * caller holds.
     */
    public ArrayList getShops() {
        return shops;
    }

}
