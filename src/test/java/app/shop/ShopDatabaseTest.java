package app.shop;

import static org.junit.Assert.assertEquals;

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
        for (Object shop : shops) names.add(shop instanceof ShopSummary ? ((ShopSummary) shop).getShopName() : ((ShopDetail) shop).getShopName());
        return names;
    }

    @Test
    public void storedShopsAreFoundNearestFirstByKeywordAndCategoryAndDemoShopsOnlyByTheirCode() {
        RootActivityImpl activity = launch();
        ShopDatabase2 store = new ShopDatabase2(activity);
        store.addShop(shop(1, "Far Bakery", 0.05, "3+7", "0"));
        store.addShop(shop(2, "Near Shoes", 0.001, "1", "0"));
        store.addShop(shop(3, "Mid Bakery", 0.01, "7", "0"));
        store.addShop(shop(4, "Demo Bakery", 0.0, "7", "1"));

        ShopDatabase shops = new ShopDatabase(activity);
        shops.findNearbyShops(34.69, 135.19, null, null);
        assertEquals(List.of("Demo Bakery", "Near Shoes", "Mid Bakery", "Far Bakery"), names(shops.getShopList()));
        shops.searchShops(34.69, 135.19, "Bakery", null);
        assertEquals(List.of("Mid Bakery", "Far Bakery"), names(shops.getShopList()));
        shops.findNearbyShops(34.69, 135.19, null, "1-3");
        assertEquals(List.of("Near Shoes", "Far Bakery"), names(shops.getShopList()));
        shops.findNearbyShops(34.69, 135.19, "C4", null);
        assertEquals(List.of("Demo Bakery"), names(shops.getShopList()));

        store.searchNearby(34.69, 135.19, "Bakery", null);
        assertEquals(List.of("Mid Bakery", "Far Bakery"), names(store.getShops()));
        assertEquals("Mid Bakery", store.findShop(703, "C3").getShopName());
    }
}
