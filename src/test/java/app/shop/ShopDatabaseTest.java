/*
 * Writes shops through ShopDatabase2 and reads them back through both ShopDatabase and
 * ShopDatabase2 in the same database. The checks cover ordering by distance, keyword search on the
 * name, category filtering, and a demo shop that a keyword search skips but a search by its shop
 * code finds. A second test builds a version 3 shop_db by hand, with no demo_app column, and
 * checks that both classes still find its shop after opening it.
 */
package app.shop;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.ShopDetail;
import app.model.ShopSummary;
import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.RootActivityImpl;

@RunWith(RobolectricTestRunner.class)
public class ShopDatabaseTest extends AppTest {

    /**
     * Every shop gets the same longitude, so distance depends only on the north offset added to
     * the latitude. The app id is 700 plus id and the code is "C" plus id, so shop 3 is app 703
     * with code C3.
     */
    private static ShopDetail shop(int id, String name, double north, String categories, String demo) {
        ShopDetail shop = new ShopDetail();
        shop.setId(id);
        shop.setShopName(name);
        shop.setAddress("Kobe " + id);
        shop.setLatitude((float) (34.69 + north));
        shop.setLongitude(135.19f);
        shop.setIdCategory(categories);
        shop.setAppId(700 + id);
        shop.setShopCode("C" + id);
        shop.setKeyword("");
        shop.setDemoApp(demo);
        return shop;
    }

    private static List<String> names(List<?> shops) {
        List<String> names = new ArrayList<>();
        // Accepts both result types, since getShopList and getShops may hold summaries or details.
        for (Object shop : shops) names.add(shop instanceof ShopSummary ? ((ShopSummary) shop).getShopName() : ((ShopDetail) shop).getShopName());
        return names;
    }

    @Test
    public void storedShopsAreFoundNearestFirstByKeywordAndCategoryAndDemoShopsOnlyByTheirCode() {
        RootActivityImpl activity = launch();
        ShopDatabase2 store = new ShopDatabase2(activity);
        // "3+7" puts this shop in categories 3 and 7 at once.
        store.addShop(shop(1, "Far Bakery", 0.05, "3+7", "0"));
        store.addShop(shop(2, "Near Shoes", 0.001, "1", "0"));
        store.addShop(shop(3, "Mid Bakery", 0.01, "7", "0"));
        store.addShop(shop(4, "Demo Bakery", 0.0, "7", "1"));

        ShopDatabase shops = new ShopDatabase(activity);
        shops.findNearbyShops(34.69, 135.19, null, null);
        // North offsets 0.0, 0.001, 0.01 and 0.05 give this nearest-first order, and the demo shop
        // appears when no keyword or code is given.
        assertEquals(List.of("Demo Bakery", "Near Shoes", "Mid Bakery", "Far Bakery"), names(shops.getShopList()));
        shops.searchShops(34.69, 135.19, "Bakery", null);
        // The keyword leaves out Near Shoes, and the demo bakery is not returned even though its
        // name matches.
        assertEquals(List.of("Mid Bakery", "Far Bakery"), names(shops.getShopList()));
        shops.findNearbyShops(34.69, 135.19, null, "1-3");
        // The filter "1-3" keeps Near Shoes (category 1) and Far Bakery (3+7) and drops the shops
        // only in 7.
        assertEquals(List.of("Near Shoes", "Far Bakery"), names(shops.getShopList()));
        shops.findNearbyShops(34.69, 135.19, "C4", null);
        // The code C4 alone brings back the demo shop.
        assertEquals(List.of("Demo Bakery"), names(shops.getShopList()));

        store.searchNearby(34.69, 135.19, "Bakery", null);
        assertEquals(List.of("Mid Bakery", "Far Bakery"), names(store.getShops()));
        // Looks a shop up by app id 703 and code C3, which the shop helper gave to Mid Bakery.
        assertEquals("Mid Bakery", store.findShop(703, "C3").getShopName());
    }

    /** A shop_db as version 3 left it: the shops table without demo_app, holding one bakery. */
    private static void version3ShopDb(RootActivityImpl activity) {
        // Removes any earlier file so the hand-built version 3 schema is the only one present.
        activity.deleteDatabase("shop_db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("shop_db"), null);
        db.execSQL("CREATE TABLE shops (id integer primary key, shop_name TEXT, address TEXT, latitude FLOAT, "
                + "longitude FLOAT, company_name TEXT, id_category TEXT, text_explain TEXT, url TEXT, "
                + "phone_number TEXT, work_time TEXT, day_off TEXT, image1 TEXT, image2 TEXT, image3 TEXT, "
                + "image4 TEXT, app_icon TEXT, app_id integer, shop_code TEXT, keyword TEXT)");
        db.execSQL("insert into shops (id, shop_name, address, latitude, longitude, id_category, app_id, shop_code, keyword) "
                + "values (5, 'Old Bakery', 'Kobe 5', 34.69, 135.19, '7', 705, 'C5', '')");
        // Marks the file as version 3, so the shop classes must bring it forward when they open
        // it.
        db.setVersion(3);
        db.close();
    }

    @Test
    public void shopsStoredByVersion3AreStillFoundAfterTheUpgrade() {
        RootActivityImpl activity = launch();
        // The helper runs after launch, so the database file is replaced by the version 3 one
        // before either shop class opens it.
        version3ShopDb(activity);
        ShopDatabase shops = new ShopDatabase(activity);
        shops.searchShops(34.69, 135.19, "Bakery", null);
        assertEquals(List.of("Old Bakery"), names(shops.getShopList()));
        // Closed before the file is deleted and rebuilt for the second class.
        shops.close();

        // Rebuilt so ShopDatabase2 also starts from version 3, and not from the file ShopDatabase
        // has already brought forward.
        version3ShopDb(activity);
        ShopDatabase2 store = new ShopDatabase2(activity);
        store.searchNearby(34.69, 135.19, "Bakery", null);
        assertEquals(List.of("Old Bakery"), names(store.getShops()));
    }
}
