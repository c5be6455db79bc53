package app.solvilix.search;

import android.graphics.Bitmap;

/**
 * The shops' icons that the Solvilix map's banner pager (ShopBannerAdapter) shows, one for each
 * shop in the pager's order.
 */
public class ShopImages {

    /** One shop's icon. */
    public static class ShopImage {
        /**
         * Held as given; the pager pairs it with the shop at the same index.
         */
        private final Bitmap bitmap;

        public ShopImage(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
