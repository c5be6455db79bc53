/*
 * Shows shops on a map and a horizontal pager of shop cards, keeping the two in step. Once the map
 * is ready, initMap loads every shop and centres the camera; each time the camera comes to rest,
 * filterShopsInView picks the shops inside the visible bounds. When that set changes,
 * ShopMarkerLoader fetches each shop's icon off the main thread and builds a shadowed pin bitmap.
 * It then adds the markers and shows the pager. Marker taps and page swipes both resize pins
 * through the shared fields selectedIndex, selectedShop and bitmapCache, with the markerSelecting
 * and markersLoading flags deciding which side does the resizing.
 */
package app.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.ViewPager;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import app.model.AppConfig;
import app.model.ShopAppInfoParser;
import app.model.ShopSummary;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import app.shopedit.ShopPagerAdapter;

import com.google.gson.reflect.TypeToken;

import z5.MarkerManager;

/**
 * The fragment is its own map callback: getMapAsync(this) in onCreateView leads to onMapReady,
 * which also registers this as the marker click listener. The two my-location callbacks are
 * implemented with no action of their own.
 */
public class AppleCarMapFragment extends AbstractCommonFragment
        implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMyLocationClickListener {
    /**
     * Kept across onCreateView calls so the same hierarchy is handed back instead of reinflated;
     * onDestroy sets it to null so the next creation inflates afresh.
     */
    RelativeLayout rootView;
    private MapView mapView;

    private GoogleMap googleMap;
    private Bitmap pinBitmap;
    Bitmap noImageBitmap;
    private ViewPager shopPager;
    private ShopPagerAdapter pagerAdapter;
    private TextView noShopText;
    /**
     * Obtained once when the fragment is constructed; addMarker, updateMarker and reset are called
     * on it as markers are created, resized and reloaded.
     */
    private MarkerManager markerManager = MarkerManager.getInstance();
    /**
     * Public, so code outside this class can clear it; inside this class it is only ever set to
     * true, by the list button, to ignore repeated taps.
     */
    public boolean listRequested = false;

    /**
     * Used as the loop counter of onPostExecute; it starts there at -1 and finishes equal to
     * mapShops.size().
     */
    int currentIndex = 0;
    /**
     * Set when the user opens the system location settings from the dialog in
     * checkLocationEnabled; onResume reads it and clears it.
     */
    boolean returnFromLocationSettings = false;
    /**
     * Index into mapShops of the pin currently drawn at full size; loadShopMarkers resets it to 0
     * to match the first pin, which onPostExecute draws at 100%.
     */
    private int selectedIndex = 0;
    /**
     * True while a marker tap is moving the pager, so onPageSelected only records the index
     * instead of resizing pins a second time; any pager touch clears it.
     */
    private boolean markerSelecting = false;
    /**
     * Set by loadShopMarkers and cleared only by the pager's touch listener, so page changes
     * before the user touches the pager do not resize pins.
     */
    private boolean markersLoading = false;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP; onPageScrolled consumes it when exactly one
     * shop is visible.
     */
    private boolean pagerTouched = false;

    private ArrayList allShops = new ArrayList(); //全アプリリスト
    private ArrayList visibleShops = new ArrayList(); //画面上に表示されているショップリスト
    /**
     * The loader creates one MapShop for each visible shop in the same order, so an index means
     * the same shop in visibleShops, mapShops and markerList.
     */
    private List mapShops = new ArrayList(); //表示されているショップから作られたマップ上アイテムリスト
    /**
     * Markers in the same order as mapShops; onMarkerClick turns a tapped marker into a pager and
     * mapShops index with indexOf.
     */
    private List markerList = new ArrayList();
    /**
     * Keyed by icon URL and holding the decoded download, or null when it failed; since get
     * returns null for both, a failed icon is fetched again on the next load.
     */
    private HashMap iconCache = new HashMap();
    /**
     * Keyed by icon URL or "SHOP_NO_ICON" and holding the full-size shadowed pin. Every 80% and
     * 100% icon is scaled from this entry, so repeated selections never shrink an already shrunk
     * bitmap.
     */
    private HashMap bitmapCache = new HashMap();
    /**
     * The MapShop whose pin was last enlarged; onMarkerClick shrinks its marker before enlarging
     * the newly tapped one.
     */
    private MapShop selectedShop = null;
    DisplayMetrics displayMetrics;
    RootActivityImpl activity;

    /**
     * Registered in initMap but it does nothing; refiltering waits for the camera to stop.
     */
    GoogleMap.OnCameraMoveListener cameraMoveListener = new GoogleMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {
        }
    };
    /**
     * Fires after every pan or zoom, including the first moveCamera in initMap, so this is also
     * what triggers the first marker load.
     */
    GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            filterShopsInView();
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // With zero or one visible shop, page selection changes no pins.
            if (visibleShops.size() > 1) {
                if (!markerSelecting) {
                    if (!markersLoading) {
                        // Reached only for page changes not started by a marker tap and not before
                        // the first pager touch after a reload.
                        selectPage(position);
                    }
                } else {
                    // onMarkerClick has already resized both pins for a tapped marker, so only the
                    // index is kept in step here.
                    selectedIndex = position;
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // With a single card, any scroll that follows a touch opens that shop; pagerTouched is
            // cleared first so one touch opens it only once.
            if (visibleShops.size() == 1 && pagerTouched) {
                pagerTouched = false;
                openShopDetails((ShopSummary) visibleShops.get(0));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Builds a pin image: the custom_marker layout gets pinBitmap as the background of map_pin and
     * the shop image in shop_icon. It is then measured, laid out and drawn into a new ARGB_8888
     * bitmap of its measured size. pinBitmap must already be loaded, as onCreateView does before
     * the map is requested.
     */
    private Bitmap createMarkerIcon(Bitmap bitmap) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_marker, null);
        FrameLayout mapPinLayout = ((FrameLayout) layout.findViewById(R.id.map_pin));
        mapPinLayout.setBackground(new BitmapDrawable(getResources(), pinBitmap));
        ((ImageView) layout.findViewById(R.id.shop_icon)).setImageBitmap(bitmap);
        // measure(0, 0) passes MeasureSpec UNSPECIFIED with size 0, so each view takes its natural
        // size; layout must follow before drawing, or the views stay at zero size and draw
        // nothing.
        layout.measure(0, 0);
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        layout.buildDrawingCache();
        Bitmap bmp = Bitmap.createBitmap(layout.getMeasuredWidth(), layout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable bgDrawable = layout.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        layout.draw(canvas);
        return bmp;
    }

    /**
     * Called once from onMapReady. allShops is filled before the camera moves, so the idle
     * callback that follows the move has shops to filter. The camera starts at zoom 12 on the
     * activity's latitude and longitude as they stand after updateLocation.
     */
    private void initMap() {

        checkLocationEnabled();
        allShops.clear();
        allShops.addAll(RootActivityImpl.appleCarShopRepository.getShopDataAppleCar()); //全アプリのリストを取得します。

        activity.updateLocation(); //位置情報を更新
        LatLng currentCoords = new LatLng(activity.latitude, activity.longitude);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentCoords, 12.0f));
        googleMap.setOnCameraMoveListener(cameraMoveListener);
        googleMap.setOnCameraIdleListener(cameraIdleListener);
        mapView.onResume();
    }

    /**
     * Two routes. A shop with a non-empty code goes to the registered-shop details with a REGISTER
     * flag; a shop with an empty code goes to the not-registered details with only the SHOP entry.
     * For example, code "A1" with a stored list that contains "A1" sends REGISTER true; an empty
     * stored list sends false.
     */
    private void openShopDetails(ShopSummary shopSummary) {
        if (!shopSummary.getShopCode().equals("")) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("REGISTER", false);
            bundle.putSerializable("SHOP", shopSummary);
            bundle.putString("SHOP_CODE", String.valueOf(shopSummary.getShopCode()));
            bundle.putInt("APP_ID", shopSummary.getAppId());
            AppPreferences appPreferences = AppPreferences.getInstance(activity.getApplicationContext());
            String json = appPreferences.getArrayShop();
            Gson gson = new Gson();
            Type type = new TypeToken<List<ShopAppInfoParser>>() {}.getType();
            // Gson returns null for a null or empty JSON string, so with nothing stored the loop
            // is skipped and REGISTER stays false.
            List<ShopAppInfoParser> lst_shopSummary = (List) gson.fromJson(json, type);
            if (lst_shopSummary != null && !lst_shopSummary.equals("")) {
                // The loop does not stop at the first match; a second match only sets the same
                // flag to true again.
                for (int i = 0; i < lst_shopSummary.size(); i++) {
                    if (shopSummary.getShopCode().equals(lst_shopSummary.get(i).getShopCode())) {
                        bundle.putBoolean("REGISTER", true);
                    }
                }
            }

            activity.navigate("ShopBannerAppleCarAdapter", "move_shop_details_apple_car", bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("SHOP", shopSummary);
            activity.navigate("ShopBannerAppleCarAdapter", "move_shop_details_not_registered_apple_car", bundle);
        }

    }

    /**
     * Multiplies both sides by the activity's scale factor; a factor of exactly 1 returns the same
     * bitmap. Example: a 40x30 image with factor 1.5 becomes 60x45.
     */
    private Bitmap scaleBitmapToScreen(Bitmap bitmap) {
        if (this.activity.getScaleFactor() != 1.0f) {
            return BitmapScaler.scaleBitmap(bitmap, ((float) bitmap.getWidth()) * this.activity.getScaleFactor(), ((float) bitmap.getHeight()) * this.activity.getScaleFactor());
        }
        return bitmap;
    }

    /**
     * Runs on a copy of visibleShops and turns each ShopSummary into a MapShop with a cached pin.
     * Downloads run in doInBackground; marker creation and pager display happen in onPostExecute
     * on the main thread.
     */
    class ShopMarkerLoader extends AsyncTask<List, Void, List> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.showProgress(true);
        }

        @Override
        protected List doInBackground(List... params) {
            // A null list makes onPostExecute treat the load as empty.
            List mapShops = params[0];
            List result = new ArrayList();
            InputStream is = null;
            if (mapShops == null) {
                return null;
            }
            try {
                // An empty list also returns null, which onPostExecute handles the same as a
                // failed load: no markers and an empty mapShops.
                if (mapShops.size() > 0) {
                    for (int i = 0; i < mapShops.size(); i++) {
                        ShopSummary shopSummary = (ShopSummary) mapShops.get(i);
                        MapShop mapShop = null;
                        // Three outcomes: a URL whose image decodes, a URL whose download or
                        // decode gives null, and an empty URL. The last two both use the no-image
                        // pin.
                        if (!shopSummary.getAppIcon().equals("")) {
                            Bitmap bitmap;
                            // Only a cache miss starts a download; a cached bitmap for the same
                            // URL is reused across reloads.
                            if (iconCache.get(shopSummary.getAppIcon()) == null) {
                                String user = AppConfig.getInstance().getBasicAuthUser();
                                String pass = AppConfig.getInstance().getBasicAuthPassword();
                                URL url = new URL(shopSummary.getAppIcon());
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setRequestMethod("GET");
                                // Basic credentials are encoded with NO_WRAP so the header value
                                // has no trailing newline.
                                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_WRAP));
                                // Each of connect and read may take up to 30 seconds per icon, and
                                // icons load one after another.
                                connection.setConnectTimeout(30000);
                                connection.setReadTimeout(30000);
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                try {
                                    is = (InputStream) connection.getContent();
                                    // decodeStream returns null for data it cannot decode, which
                                    // sends the shop to the no-image branch below.
                                    bitmap = BitmapFactory.decodeStream(is);
                                } catch (IOException e) {
                                    // A failed download takes the no-image pin, as a failed decode does.
                                    bitmap = null;
                                }
                                // Stores the result even when null.
                                iconCache.put(shopSummary.getAppIcon(), bitmap);
                            } else {
                                bitmap = (Bitmap) iconCache.get(shopSummary.getAppIcon());
                            }
                            if (bitmap != null) {
                                mapShop = new MapShop(new LatLng(shopSummary.getLatitude(), shopSummary.getLongitude()), bitmap, shopSummary.getShopName(), shopSummary.getAppIcon());
                                // The shop image is squared to 88% of the pin width, wrapped in
                                // the pin layout, then shadowed. Example: pin width 100 gives an
                                // 88x88 image, since 100 × 0.88 truncates to 88.
                                Bitmap shadowBitmap = createMarkerIcon(resizeBitmap(mapShop.getPinBitmap(), (int) (((double) ((float) pinBitmap.getWidth())) * 0.88d), (int) (((double) ((float) pinBitmap.getWidth())) * 0.88d)));
                                int h = shadowBitmap.getHeight();
                                int w = shadowBitmap.getWidth();
                                // The shadow is grey 127, blur radius 5, offset 0 across and 5
                                // down; the result keeps the size of the marker image.
                                bitmap = createShadowBitmap(shadowBitmap, h, w, Color.rgb(127, 127, 127), 5, 0.0F, 5.0F);
                                // Keyed by URL, which the MapShop above also carries as its
                                // shopId, so onPostExecute and selectPage find this entry through
                                // getShopId.
                                bitmapCache.put(shopSummary.getAppIcon(), bitmap);
                            } else {
                                // Fallback when the download fails or decodes to null. It uses the shared
                                // no-image bitmap under the fixed key "SHOP_NO_ICON".
                                mapShop = new MapShop(new LatLng(shopSummary.getLatitude(), shopSummary.getLongitude()), noImageBitmap, shopSummary.getShopName(), "SHOP_NO_ICON");
                                // noImageBitmap was already squared to 80% of the pin width in
                                // onCreateView; here it is squared again to 88%, like a downloaded
                                // icon.
                                Bitmap shadowBitmap = createMarkerIcon(resizeBitmap(noImageBitmap, (int) (((double) ((float) pinBitmap.getWidth())) * 0.88d), (int) (((double) ((float) pinBitmap.getWidth())) * 0.88d)));
                                int h = shadowBitmap.getHeight();
                                int w = shadowBitmap.getWidth();
                                bitmap = createShadowBitmap(shadowBitmap, h, w, Color.rgb(127, 127, 127), 5, 0.0F, 5.0F);
                                bitmapCache.put("SHOP_NO_ICON", bitmap);
                            }
                        }
                        else{
                            // An empty icon URL takes the same no-image pin and cache key as a
                            // failed download.
                            mapShop = new MapShop(new LatLng(shopSummary.getLatitude(), shopSummary.getLongitude()), noImageBitmap, shopSummary.getShopName(), "SHOP_NO_ICON");
                            Bitmap shadowBitmap = createMarkerIcon(resizeBitmap(noImageBitmap, (int) (((double) ((float) pinBitmap.getWidth())) * 0.88d), (int) (((double) ((float) pinBitmap.getWidth())) * 0.88d)));
                            int h = shadowBitmap.getHeight();
                            int w = shadowBitmap.getWidth();
                            Bitmap bitmap = createShadowBitmap(shadowBitmap, h, w, Color.rgb(127, 127, 127), 5, 0.0F, 5.0F);
                            bitmapCache.put("SHOP_NO_ICON", bitmap);
                        }

                        // Each branch above assigns mapShop, so the result has exactly one entry
                        // per input shop, in input order.
                        result.add(mapShop);
                    }
                    return result;
                }
                return null;
            } catch (IOException ex) {
                // 取得に失敗した場合は null を返す
                return null;
            } finally {
                // Closes the stream held in is; an error while closing is logged through
                // SentryLogcatAdapter under fragmentTag.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex2) {
                        SentryLogcatAdapter.e(fragmentTag, "IOException occurred:", ex2);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(List result) {
            super.onPostExecute(result);

            if (result != null) {
                // A fresh list replaces mapShops; the pager adapter built 300 ms later in
                // showShopPager receives this list.
                mapShops = new ArrayList(result);
            } else {
                mapShops = new ArrayList();
            }
            markerList.clear();
            // Starts at -1 because the loop increments before use. With three shops it takes 0, 1
            // and 2, then reaches 3, where the inner test skips the body and the loop ends.
            currentIndex = -1;
            if (mapShops.size() > 0) {
                while (currentIndex < mapShops.size()) {
                    currentIndex++;
                    if (currentIndex < mapShops.size()) {

                        MapShop mapShop = (MapShop) mapShops.get(currentIndex);
                        Bitmap bitmap = (Bitmap) bitmapCache.get(mapShop.getShopId());
                        // Only the first pin is full size, matching pager item 0 and the
                        // selectedIndex of 0 set by loadShopMarkers; the others are drawn at 80%.
                        if (currentIndex == 0) {
                            mapShop.setIcon(scaleBitmapByPercent(bitmap, 100.0f));
                        } else {
                            mapShop.setIcon(scaleBitmapByPercent(bitmap, 80.0f));
                        }
                        Marker newMarker = addShopMarker(mapShop.getPosition(), mapShop.getIcon(), mapShop.getName());
                        mapShop.setMarker(newMarker);
                        markerList.add(mapShop.getMarker());

                    }
                }
            }
            // The progress indicator is hidden before the pager appears.
            activity.showProgress(false);

            // new Handler() binds to the current thread's looper, the main one here. After 300 ms
            // the pager is rebuilt whether or not the fragment is visible; only showing and
            // animating it depend on isVisible.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShopPager();
                    if (shopPager != null && isVisible()) {
                        shopPager.setVisibility(View.VISIBLE);
                        shopPager.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_slide_left_enter));
                    }
                }
            }, 300);
        }
    }

    /**
     * Scales to exactly size × size2 with a matrix, ignoring the aspect ratio; filter false means
     * no bitmap filtering. Example: a 200x100 image to 80x80 uses factors 0.4 and 0.8.
     */
    private Bitmap resizeBitmap(Bitmap drawableIcon, int size, int size2) {
        // Bitmap作成
        float orgWidth = drawableIcon.getWidth(); // 画像の元サイズ（幅）
        float orgHeight = drawableIcon.getHeight(); // 画像の元サイズ（高さ）
        float scaleWidth = size; // リサイズ後のサイズ
        float scaleHeight = size2; // リサイズ後のサイズ
        Matrix mtx = new Matrix();
        mtx.postScale(scaleWidth / orgWidth, scaleHeight / orgHeight);
        drawableIcon = Bitmap.createBitmap(drawableIcon, 0, 0, (int) orgWidth, (int) orgHeight, mtx, false);
        return drawableIcon;
    }

    /**
     * Shrinks the pin at selectedIndex to 80%, enlarges the pin at index to 100% and records it as
     * selectedShop. Both indexes must be valid positions in mapShops, whose markers onPostExecute
     * has already set.
     */
    private void selectPage(int index) {
        if (mapShops.size() > 0) {
            if (selectedIndex != -1) {
                MapShop oldMapShop = (MapShop) mapShops.get(selectedIndex);
                Bitmap bitmap = scaleBitmapByPercent((Bitmap) bitmapCache.get(oldMapShop.getShopId()), 80.0f);
                oldMapShop.setIcon(bitmap);
                Marker marker = oldMapShop.getMarker();
                // A new descriptor is made from each freshly scaled bitmap; the anchor at bottom
                // centre keeps the pin tip on the shop's position.
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                marker.setAnchor(0.5f, 1.0f);
                markerManager.updateMarker(marker);
            }
            selectedIndex = index;
            MapShop newMapShop = (MapShop) mapShops.get(selectedIndex);
            Bitmap bitmap = scaleBitmapByPercent((Bitmap) bitmapCache.get(newMapShop.getShopId()), 100.0f);
            newMapShop.setIcon(bitmap);
            Marker marker = newMapShop.getMarker();
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            markerManager.updateMarker(marker);
            selectedShop = newMapShop;
        }
    }

    /**
     * Scales both sides by the same percentage with filtering; each side is truncated to an int.
     * Example: 100x120 at 80 gives 80x96.
     */
    private Bitmap scaleBitmapByPercent(Bitmap bitmap, float percentToScaleTo) {
        return Bitmap.createScaledBitmap(bitmap, (int) ((((float) bitmap.getWidth())) * (percentToScaleTo / 100.0f)), (int) ((((float) bitmap.getHeight())) * (percentToScaleTo / 100.0f)), true);
    }

    private void showShopPager() {
        // Old pages are removed before a new adapter is set, so cards from the previous shop set
        // do not remain.
        shopPager.removeAllViews();
        if (visibleShops.size() > 0) {
            // 8 is View.GONE.
            noShopText.setVisibility(8);
            pagerAdapter = new ShopPagerAdapter(getContext(), visibleShops, mapShops);
            shopPager.setAdapter(pagerAdapter);
            // Keeps one neighbouring page on each side; the pager starts on item 0, the shop whose
            // pin is full size.
            shopPager.setOffscreenPageLimit(1);
            shopPager.initPages();
            shopPager.setCurrentItemInCenter(0);

            shopPager.setBackground(null);
        } else {
            // With no visible shops, the pager shows a white background and the "not found" text
            // slides in instead.
            shopPager.setBackgroundColor(Color.rgb(255, 255, 255));
            noShopText.setVisibility(View.VISIBLE);
            noShopText.setAnimation(AnimationUtils.loadAnimation(mapView.getContext(), R.anim.fragment_slide_left_enter));
        }
    }

    /**
     * Clears the map, the MapShop list and the selection, then starts the loader. The loader gets
     * a copy of visibleShops, so later filtering cannot change the list it is iterating.
     */
    private void loadShopMarkers() {
        googleMap.clear();
        mapShops.clear();
        selectedShop = null;
        selectedIndex = 0;
        markersLoading = true;
        new ShopMarkerLoader().execute(new List[]{new ArrayList(this.visibleShops)});

    }

    /**
     * Keeps the shops whose coordinates fall inside the visible bounds. Example: bounds from
     * latitude 34.6 to 34.8 keep a shop at 34.7 and drop one at 35.0. The markers reload only when
     * the result differs from the last one.
     */
    private void filterShopsInView() {
        activity.updateLocation();
        Projection projection = googleMap.getProjection();
        LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
        int listCount = this.allShops.size();
        List previousShops = new ArrayList();
        previousShops.addAll(this.visibleShops);
        this.visibleShops.clear();
        for (int i = 0; i < listCount; i++) {
            ShopSummary shopSummary = (ShopSummary) this.allShops.get(i);
            if (bounds.contains(new LatLng(shopSummary.getLatitude(), shopSummary.getLongitude()))) {
                this.visibleShops.add(shopSummary);
            }
        }
        // ArrayList equality compares element by element in order, so the same shops in the same
        // order leave the markers alone. An empty result reloads on every idle, so the "not found"
        // text is shown again each time.
        if (!previousShops.equals(this.visibleShops) || this.visibleShops.size() == 0) {
            String.valueOf(this.visibleShops.size());
            View view = this.shopPager;
            if (view != null) {
                // Hides the pager until the loader's delayed runnable shows it again.
                view.setVisibility(8);
            }
            noShopText.setVisibility(View.GONE);
            loadShopMarkers();
            // Called after the loader is started; new markers reach markerManager later, from
            // onPostExecute.
            markerManager.reset();
        }
    }

    /**
     * Adds a draggable marker titled with the shop name and registers it with markerManager
     * together with the map.
     */
    private Marker addShopMarker(LatLng coords, Bitmap icon, String title) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.draggable(true);
        markerOptions.position(coords);
        //コンテツのタイトルをマーカーに設定
        markerOptions.title(title);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        Marker marker = googleMap.addMarker(markerOptions);
        markerManager.addMarker(marker, this.googleMap);
        return marker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity is cast to RootActivityImpl, so the fragment can only be hosted by
        // that activity type; the cast fails otherwise.
        super.onCreate(savedInstanceState);

        // フラグメント名を設定
        fragmentTag = "AppleCarMapFragment";

        activity = (RootActivityImpl) getActivity();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if(container == null) {
            // No parent container means no view is created.
            return null;
        }

        // A view can have only one parent, so the kept rootView is detached from its old parent
        // before it is returned. Returning here skips mapView.onCreate and getMapAsync, so the
        // existing map is reused.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        if (rootView == null) {
            // inflate view from template
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_solvilix_search_map, null);
            rootView.setBackgroundColor(Color.rgb(255, 255, 255));
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP: one dp in pixels divided by activity.density,
            // truncated to an int. The navigation margins are multiples of it (4, 30 and 5), so a
            // result of 0 makes them all 0.
            int navBarHeight = (int) (TypedValue.applyDimension(1, 1.0f, displayMetrics) / activity.density);
            FrameLayout navBar = ((FrameLayout) rootView.findViewById(R.id.navigation));
            // The bar background and button icons are files under the activity's common root path,
            // scaled by the same screen factor as other images.
            Bitmap icon_bg = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "omiseapp/nav_bar_bg.png").getAbsolutePath());
            icon_bg = this.scaleBitmapToScreen(icon_bg);
            navBar.setBackground(new BitmapDrawable(getResources(), icon_bg));
            TextView text = new TextView(getActivity());
            text.setTextColor(Color.rgb(255, 255, 255));
            text.setText("地図から探す");
            text.setTypeface(null, Typeface.BOLD);
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp1.gravity = Gravity.CENTER;
            text.setLayoutParams(lp1);
            navBar.addView(text);

            //左余白の計算
            Bitmap leftButtonBitmap = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "omiseapp/nav_icon_back.png").getAbsolutePath());        leftButtonBitmap = this.scaleBitmapToScreen(leftButtonBitmap);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL; //左寄せ
            // Also used below as the list button's right margin, so both buttons sit the same
            // distance from the edges.
            int leftMarginInDp = (int)(navBarHeight * 4);
            lp.leftMargin = leftMarginInDp;
            ImageView leftButton = new ImageView(getActivity());
            leftButton.setImageBitmap(leftButtonBitmap);
            leftButton.setLayoutParams(lp);
            leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.navigate(fragmentTag, "page_back", null);
                    }
                });
            navBar.addView(leftButton);

            //右余白の計算
            Bitmap rightButtonBitmap = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "omiseapp/nav_icon_list.png").getAbsolutePath());        rightButtonBitmap = this.scaleBitmapToScreen(rightButtonBitmap);
            FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            rp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL; //右寄せ
            rp.rightMargin = leftMarginInDp;
            ImageView rightButton = new ImageView(getActivity());
            rightButton.setImageBitmap(rightButtonBitmap);
            rightButton.setLayoutParams(rp);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The guard ignores further taps once the list is requested; the progress
                    // indicator shows while navigation takes place.
                    if (!listRequested) {
                        listRequested = true;
                        callback.navigate(fragmentTag, "search_all_app_apple_car", null);
                        activity.showProgress(true);
                    }
                }
            });
            navBar.addView(rightButton);

            shopPager = (ViewPager) rootView.findViewById(R.id.viewpager);
            // The pager is as tall as 20% of getTouchX(), sits 30 units above the bottom, and has
            // 5 units between pages.
            FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.getTouchX() * 0.2));
            plp.gravity = android.view.Gravity.BOTTOM;
            plp.bottomMargin = (int) (navBarHeight * 30);
            this.shopPager.setLayoutParams(plp);
            this.shopPager.setPageMargin((int) (navBarHeight * 5));
            // Every touch clears markerSelecting and markersLoading, so page changes started by
            // the user go through selectPage. Action 0 is DOWN, 1 is UP and 2 is MOVE. A move past
            // 30 px decides the direction: 40 px across and 10 down stops the parent from
            // intercepting; the reverse lets it. Returning false lets the pager handle the event
            // too.
            this.shopPager.setOnTouchListener(new View.OnTouchListener() {
                int md = 30;
                int sx = 0;
                int sy = 0;

                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    markerSelecting = false;
                    markersLoading = false;
                    switch (motionEvent.getAction()) {
                        case 0:
                            this.sx = (int) motionEvent.getRawX();
                            this.sy = (int) motionEvent.getRawY();
                            pagerTouched = true;
                            break;
                        case 1:
                            pagerTouched = false;
                            shopPager.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        case 2:
                            int dx = Math.abs(((int) motionEvent.getRawX()) - this.sx);
                            int dy = Math.abs(((int) motionEvent.getRawY()) - this.sy);
                            if (dy > dx && dy > this.md) {
                                shopPager.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                            } else if (dx > dy && dx > this.md) {
                                shopPager.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                            }
                    }
                    return false;
                }
            });
            this.shopPager.setOnPageChangeListener(pageChangeListener);

            this.noShopText = (TextView) this.rootView.findViewById(R.id.text_no_shop_found);
            // The "not found" text uses the pager's height, so it sits where the cards would be.
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (activity.getTouchX() * 0.2));
            lp2.gravity = android.view.Gravity.BOTTOM | Gravity.CENTER;
            this.noShopText.setLayoutParams(lp2);
            // The 14 sp text size is multiplied by the same scale factor as the images.
            this.noShopText.setTextSize(14.0f * activity.getScaleFactor());
            this.noShopText.setTextColor(Color.rgb(34, 34, 34));
            this.noShopText.setText(getResources().getString(R.string.app_search_map_not_found_shop));
            this.noShopText.setVisibility(View.GONE);

            // pinBitmap and noImageBitmap are loaded here, before getMapAsync, because every pin
            // size the loader computes derives from the pin width.
            pinBitmap = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "omiseapp/map_pin.png").getAbsolutePath());
            pinBitmap = this.scaleBitmapToScreen(pinBitmap);
            noImageBitmap = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "news/news_list_no_img.png").getAbsolutePath());
            // The no-image picture is squared to 80% of the pin width; a pin 100 wide gives 80x80.
            noImageBitmap = resizeBitmap(noImageBitmap, (int) (((double) pinBitmap.getWidth())*0.8d), (int) (((double) pinBitmap.getWidth())*0.8d)); //サイズ調整

            mapView = (MapView) rootView.findViewById(R.id.map_view);
        }

        // getMapAsync later calls onMapReady, which sets googleMap; nothing else uses googleMap
        // before that.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rootView != null) { rootView = null; }
        // After rootView is set to null, the next onCreateView inflates a new layout and MapView.
        mapView.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * The my-location layer is switched on only when fine location permission is granted; the
     * button, a minimum zoom of 1 and no zoom controls are set either way, and then initMap runs.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (RootActivityImpl.hasPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION})) {
            this.googleMap.setMyLocationEnabled(true);
        }
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        this.googleMap.setOnMarkerClickListener(this);
        this.googleMap.setMinZoomPreference(1.0f);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.initMap();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        int m_i = this.markerList.indexOf(marker);
        this.markerSelecting = true;
        float px = TypedValue.applyDimension(1, 1.0f, this.displayMetrics);
        float density  = this.activity.density;
        this.markerManager.reset();
        this.shopPager.setCurrentItem(m_i, true);
        if (this.selectedShop != null) {
            Bitmap bitmap = scaleBitmapByPercent((Bitmap) this.bitmapCache.get(this.selectedShop.getShopId()), 80.0f);
            Marker marker_unselected = this.selectedShop.getMarker();
            marker_unselected.setAnchor(0.5f, 1.0f);
            marker_unselected.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }
        MapShop newSelectedShop = (MapShop) this.mapShops.get(m_i);
        Bitmap bitmap = scaleBitmapByPercent((Bitmap) this.bitmapCache.get(newSelectedShop.getShopId()), 100.0f);
        newSelectedShop.setIcon(bitmap);
        Marker marker_selected = newSelectedShop.getMarker();
        marker_selected.setAnchor(0.5f, 1.0f);
        marker_selected.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        this.selectedShop = newSelectedShop;

        return true;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void onMyLocationClick(Location location) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // MapView needs each lifecycle event passed on by its host; onCreate, onStart, onResume,
        // onPause, onSaveInstanceState, onLowMemory and onDestroy are all forwarded.
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map resumes before the null check on activity, so it is resumed even when the rest
        // of this method is skipped.
        mapView.onResume();
        if (activity == null) {
            return;
        }

        activity.isFirstGuideShown = false;
        activity.resetBusyFlag();
        activity.callRetryCount = 0;

        if(activity.mainFragment!=null) {
            activity.mainFragment.updateLeftButton(3);
            activity.mainFragment.setLeftClickListener(3);
            activity.mainFragment.updateRightButton(4);
            activity.mainFragment.setRightClickListener(4);
        }
        if(activity.mainFragment2!=null) {
            activity.setFragmentVisible(false); //Fragmentを消す
        }

        // 位置情報設定画面から戻った場合、再取得
        if (returnFromLocationSettings) {
            // The flag is cleared first so that only one return from the settings screen triggers
            // a refresh.
            returnFromLocationSettings = false;
            activity.showProgress(true); //ロケーション更新中のダイアログ

            // メインスレッドでの遅延実行に必要なHandler設定
            Handler handler = new Handler(Looper.getMainLooper());
            // Runs 7000 ms later on the main looper. The camera moves to the new position and the
            // indicator closes only when both coordinates are non-zero; otherwise the camera stays
            // where it is.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                      activity.updateLocation();
                      if (activity.latitude != 0 && activity.longitude != 0) {
                          LatLng currentCoords = new LatLng(activity.latitude, activity.longitude);
                          googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentCoords));
                          activity.showProgress(false); //ダイアログを閉じる
                      }
                }
            }, 7000);
        }
        activity.showProgress(false);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    /**
     * Returns an image heightSize wide and shadowSize tall, so callers pass the height as
     * shadowSize and the width as heightSize. The source is fitted, centred, into the area less
     * (dx, dy). A copy shifted by (dx, dy) is drawn with SRC_OUT, which leaves only the part of
     * the copy not covered by the original. That sliver is blurred in shadowColor, and the
     * original is drawn on top. Example: a 90x120 marker with dy 5 fits into 90x115 with the
     * shadow 5 px below.
     */
    public Bitmap createShadowBitmap(Bitmap bitmap, int shadowSize, int heightSize, int shadowColor, int shadowRadius, float dx,  float dy) {

        // ALPHA_8 keeps only coverage; when drawn with a coloured paint later, the paint's colour
        // fills that coverage.
        Bitmap shadowBitmap = Bitmap.createBitmap(heightSize, shadowSize, Bitmap.Config.ALPHA_8);
        Matrix shadowMat = new Matrix();

        shadowMat.setRectToRect(
                new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, heightSize - dx, shadowSize - dy),
                Matrix.ScaleToFit.CENTER);

        Matrix ptMat = new Matrix(shadowMat); // ベースとなる行列をコピー
        ptMat.postTranslate(dx, dy);  // コピーした行列を(dx, dy)分移動

        Canvas canvas = new Canvas(shadowBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        canvas.drawBitmap(bitmap, shadowMat, paint);
        // SRC_OUT keeps shifted pixels only where the first drawing is transparent and clears the
        // rest, so the mask becomes the shifted shape minus the original.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvas.drawBitmap(bitmap, ptMat, paint);
        BlurMaskFilter filter = new BlurMaskFilter(shadowRadius,
                BlurMaskFilter.Blur.NORMAL);
        // The paint is reset so the SRC_OUT mode is not applied to the final drawing.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(shadowColor);
        paint.setMaskFilter(filter);
        paint.setFilterBitmap(true);

        Bitmap b = Bitmap.createBitmap(heightSize, shadowSize, Bitmap.Config.ARGB_8888);
        Canvas cs = new Canvas(b);
        cs.drawBitmap(shadowBitmap, 0, 0, paint);
        cs.drawBitmap(bitmap, shadowMat, null);
        // Only the ARGB result b is returned; the intermediate mask is recycled here.
        shadowBitmap.recycle();
        return b;
    }

    /**
     *  位置情報サービスが有効か検査
     *  無効の場合、設定画面へ誘導するダイアログを表示する
     */
    public void checkLocationEnabled() {
        // Each provider check runs in its own try, so an exception from either counts as that
        // provider being off. The dialog appears only when both GPS and network are off.
        LocationManager mLocationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {

        }

        try {
            network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {

        }

        if (!gps_enabled && !network_enabled) {
            String title = this.getResources().getString(R.string.dialog_confirm);
            String message = this.getResources().getString(R.string.app_search_enable_location);
            String appName = this.getResources().getString(R.string.app_name);
            String on = this.getResources().getString(R.string.button_location_on);
            String off = this.getResources().getString(R.string.button_location_off);

            //ダイアログの作成
            AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
            // The app name is placed in full-width quotation marks in front of the message; the
            // dialog has no title set.
            bld.setMessage("＂"+appName+"＂" + message);
            bld.setPositiveButton(on,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            getContext().startActivity(intent);
                            // The flag is set after the settings screen starts; onResume reads it
                            // when the user comes back.
                            returnFromLocationSettings = true; // 設定画面から戻った際に現在地を再取得する
                        }
                    });
            bld.setNegativeButton(off,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            bld.show();
        }
    }

    /**
     * Per-shop map data: position, name, shopId, the undecorated image in pinBitmap, the scaled
     * icon currently shown, and the marker, which is set only once onPostExecute adds it to the
     * map.
     */
    public class MapShop{
        private LatLng position;
        private Marker marker;
        private Bitmap icon;
        private Bitmap pinBitmap;
        private String name;
        /**
         * The icon URL or "SHOP_NO_ICON", used as the bitmapCache key; shops that share an icon
         * URL, and all shops without an icon, share one entry.
         */
        private String shopId;

        MapShop(LatLng position, Bitmap pinBitmap, String name, String shopId){
            this.position = position;
            this.pinBitmap = pinBitmap;
            this.name = name;
            this.shopId = shopId;
        }

        /**
         * The image before framing and shadowing, either the decoded download or noImageBitmap.
         */
        public Bitmap getPinBitmap() { return pinBitmap; }

        public String getShopId() { return shopId; }

        public Marker getMarker() { return marker; }

        public Bitmap getIcon() { return icon; }

        public LatLng getPosition() { return position; }

        public String getName() { return name; }

        public void setMarker(Marker marker) { this.marker = marker; }

        public void setIcon(Bitmap icon) { this.icon = icon; }

    }
}
