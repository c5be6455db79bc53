package app.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void shopCategoryParserReadsEachCategory() {
        ShopCategoryParser parser = new ShopCategoryParser();
        parser.parse("<shop_categories><resource><id>3</id><name>Shoes</name></resource>"
                + "<resource><id>5</id><name>Bags</name></resource></shop_categories>");
        assertEquals(2, parser.getCategories().size());
        assertEquals("Bags", ((ShopCategoryParser) parser.getCategories().get(1)).getName());
        assertEquals(3, ((ShopCategoryParser) parser.getCategories().get(0)).getId());
    }
}
