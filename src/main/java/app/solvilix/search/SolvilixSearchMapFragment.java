/*
 * Shows a MapView with a banner pager over it. When the map is ready it copies the shop list from
 * RootActivityImpl.lowerLimitStore, adds a titled marker for each shop, centres the camera on the
 * activity's location, and attaches a ShopBannerAdapter over the same shops and icon list. The
 * fragment forwards its create, resume, pause and destroy to the MapView, which needs those calls
 * to draw. The progress indicator is turned off only after this setup.
 */
package app.solvilix.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import app.model.ShopDetail;
import app.shopedit.ShopBannerAdapter;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.ViewPager;

/**
 * The Solvilix search's map (search_all_app_solvilix_search_map), which the first commit sends
 * to and builds the banner pager for (ShopBannerAdapter) but does not hold; written in its
 * plainest form: a marker for each shop found, and their banners below, a tap opening the shop.
 */
public class SolvilixSearchMapFragment extends AbstractCommonFragment implements OnMapReadyCallback {
    private MapView mapView;
    private ViewPager shopPager;
    private final List<ShopDetail> shops = new ArrayList<>();
    /** The shops' icons; none loaded, so the banners show the placeholder. */
    private final List<ShopImages.ShopImage> shopImages = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "SolvilixSearchMapFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_solvilix_search_map, container, false);
        shopPager = root.findViewById(R.id.viewpager);
        mapView = root.findViewById(R.id.map_view);
        // The MapView must get the saved state in onCreate before getMapAsync; the map arrives
        // later in onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return root;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        RootActivityImpl activity = (RootActivityImpl) getActivity();
        // Cleared first so a repeated onMapReady does not add the shops twice to the pager's list.
        shops.clear();
        shops.addAll(RootActivityImpl.lowerLimitStore.getShopDataSolvilix2List());
        for (ShopDetail shop : shops) {
            googleMap.addMarker(new MarkerOptions().position(new LatLng(shop.getLatitude(), shop.getLongitude())).title(shop.getShopName()));
        }
        // Called before latitude and longitude are read for the camera below.
        activity.updateLocation();
        // Zoom 12 centred on the member's position, not on the shops.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(activity.latitude, activity.longitude), 12.0f));
        // The adapter gets the same shops list the markers came from, so banner order matches the
        // list order.
        shopPager.setAdapter(new ShopBannerAdapter(activity, shops, shopImages));
        // With no shops found the pager is GONE, so no empty strip covers the map.
        shopPager.setVisibility(shops.isEmpty() ? View.GONE : View.VISIBLE);
        activity.showProgress(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // The MapView is paused before the fragment's own pause, the reverse of onResume's order.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the map's resources before the fragment is destroyed.
        mapView.onDestroy();
        super.onDestroy();
    }
}
