/*
 * Shows a map of driver locations passed in as a JSON array and opens a driver's details from
 * their marker. onCreate parses the arguments, onViewCreated adds a child map fragment once, and
 * onMapReady places one marker per entry. It also records a marker-id-to-entry table that the
 * click listeners and the info window adapter read. The custom info window fills a single reused
 * view with name, phone badge, taxi line, rank and an avatar that loads asynchronously. When the
 * avatar arrives, the window is hidden and reshown so the map redraws it.
 */
package org.welnedor.android.taxi.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.FacebookUtil;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.PermissionUtil;
import org.welnedor.android.taxi.util.TaxiUtil;

public class DriverMapFragment extends BaseFragment implements OnMapReadyCallback {
    public final static String ARG_ID = "id";
    public static final String TAG = DriverMapFragment.class.getSimpleName();
    private SupportMapFragment mMapFragment;
    /**
     * Marker id to the driver JSON entry it was built from; filled in onMapReady and read by both
     * click listeners and the info window.
     */
    private Hashtable<String, JSONObject> markers;
    private JSONArray locationArray;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private AQuery aq;
    private Marker marker;
    private TaxiApp mTaxiApp;
    /**
     * path holds the last avatar URL that finished loading and url the one most recently chosen;
     * comparing them keeps a finished load from starting again.
     */
    private String path = "";
    private String url = "";
    float zoom;  // map zoom

    LatLng latlng;

    public static DriverMapFragment newInstance(String provider, double lat, double lng, JSONArray data) {
        DriverMapFragment fragment = new DriverMapFragment();
        Bundle args = new Bundle();
        args.putString("type", provider);
        args.putDouble("lat", lat);
        args.putDouble("lng", lng);
        // The array is stored as a string because a Bundle has no JSON type; onCreate parses it
        // back.
        args.putString("data", data.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);
        mTaxiApp = (TaxiApp) getActivity().getApplication();

        markers = new Hashtable<>();
        zoom = 14;

        Bundle args = getArguments();
        String type = args.getString("type");

        try {
            // A malformed string yields an empty array, so the map opens with no markers instead
            // of failing.
            locationArray = new JSONArray(args.getString("data"));
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
            locationArray = new JSONArray();
        }

        // The center is used only when both coordinates are non-zero; a latitude of 0 with any
        // longitude leaves latlng null and the camera where the map starts.
        if (args.getDouble("lat") != 0 && args.getDouble("lng") != 0){
            double lat = args.getDouble("lat");
            double lng = args.getDouble("lng");
            this.latlng = new LatLng(lat, lng);
            Log.d(TAG, "use latlng " + latlng);
        }
        setTitle(R.string.choose_role_passenger);

        mTaxiApp.trackScreenName("/DriverMap");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + savedInstanceState);
        View v = inflater.inflate(R.layout.map_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The null check keeps the child map fragment from being added a second time when the view
        // is recreated while this instance survives.
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();

            FragmentTransaction fragmentTransaction =
                    getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.content_frame, mMapFragment);
            fragmentTransaction.commit();

            // Marker setup waits for onMapReady, which receives the map from this request.
            mMapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onMapReady(GoogleMap globeMap) {
        Log.d(TAG, "onMapReady");

        if (globeMap != null){
            globeMap.getUiSettings().setMapToolbarEnabled(false);

            // The my-location layer needs location access, so it is enabled only when permission
            // is granted.
            if (PermissionUtil.hasLocationPermissions(getActivity())) {
                globeMap.setMyLocationEnabled(true);
            }

            if (latlng != null) {
                // Moves the camera to the passed center at zoom 16.
                globeMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng,(float) 16.0));
            }

            // set markers on map
            Log.d(TAG, "locationArray:"+locationArray);
            for (int i = 0; i < locationArray.length(); i++) {
                JSONObject obj = locationArray.optJSONObject(i);
                JSONObject loc = obj.optJSONObject("loc");
                double lat = loc.optDouble("lat");
                double lng = loc.optDouble("lng");

                LatLng location = new LatLng(lat, lng);
                Marker m = globeMap.addMarker(new MarkerOptions().position(location).title(obj.optString("name"))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_driver_location)));
                // The marker's own id is the key, because the listeners and adapter receive only
                // the Marker.
                markers.put(m.getId(), obj);
            }

            globeMap.setOnMarkerClickListener(mMap_OnMarkerClickListener);
            globeMap.setOnInfoWindowClickListener(mMap_OnInfoWindowClickListener);

            // Set a custom info window adapter for the map
            globeMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
        }
    }

    private void initImageLoader() {
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();
        // The cache is one eighth of the app's memory class in MB, e.g. a class of 64 gives 8 ×
        // 1,048,576 = 8,388,608 bytes, and the FIFO cache is capped 1,000,000 bytes lower at
        // 7,388,608.
        int cacheSize = (1024 * 1024) * (memoryClass / 8);

        ImageLoaderConfiguration config =
                new ImageLoaderConfiguration.Builder(getActivity())
                        .threadPoolSize(5)
                        .threadPriority(Thread.NORM_PRIORITY - 2)
                        .memoryCacheSize(cacheSize)
                        .memoryCache(new FIFOLimitedMemoryCache(cacheSize - 1000000))
                        .denyCacheImageMultipleSizesInMemory()
                        .discCacheFileNameGenerator(new Md5FileNameGenerator())
                        .build();

        // ImageLoader is a process-wide singleton, so this configuration applies wherever it is
        // used later.
        ImageLoader.getInstance().init(config);
    }

    private GoogleMap.OnMarkerClickListener mMap_OnMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            Log.d(TAG, "onMarkerClick " + marker.getTitle());

            // A tap while the window is already shown opens the driver screen for that entry; a
            // first tap only shows the window. Returning false keeps the map's default click
            // handling, which also centers the camera on the marker.
            if (marker.isInfoWindowShown()) {
                JSONObject obj = markers.get(marker.getId());

                ((PassengerActivity) getActivity()).startDriverFragment(obj);
            }
            else {
                marker.showInfoWindow();

                JSONObject obj = markers.get(marker.getId());
            }
            return false;
        }
    };

    //set onclick event for info window
    private GoogleMap.OnInfoWindowClickListener mMap_OnInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker pin) {
            JSONObject obj = markers.get(pin.getId());
            ((PassengerActivity)getActivity()).startDriverFragment(obj);
        }
    };

    public class MarkerInfoWindowAdapter
            implements GoogleMap.InfoWindowAdapter {
        View infoView;
        private Marker markerShowingInfoWindow;

        public MarkerInfoWindowAdapter() {
            Log.d(TAG, "@MarkerInfoWindowAdapter");
            initImageLoader();
            imageLoader = ImageLoader.getInstance();

            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.img_profile_placeholder)
                    .showImageOnFail(R.drawable.img_profile_placeholder)
                    .showImageOnLoading(R.drawable.img_profile_placeholder)
                    .build();

            // One view is inflated and reused for every marker, so getInfoWindow has to set or
            // hide each field on every call.
            this.infoView = getActivity().getLayoutInflater().inflate(
                    R.layout.map_info_item, null);
            aq = new AQuery(this.infoView);
        }

        @Override
        public View getInfoContents(Marker marker) {
            Log.d(TAG, "@getInfoContents");

            // Redraws the last marker's window by hiding and reshowing it, because the map draws
            // an info window as a snapshot that does not update when the avatar image changes
            // later.
            if (DriverMapFragment.this.marker != null && DriverMapFragment.this.marker.isInfoWindowShown()) {
                DriverMapFragment.this.marker.hideInfoWindow();
                DriverMapFragment.this.marker.showInfoWindow();
            }

            // getInfoWindow returns a view on each call, so the map uses that and this null is not
            // used for display; the method serves only as the refresh helper.
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            Log.d(TAG, "@getInfoWindow");

            // Remembers the marker whose window is showing, for the refresh in getInfoContents.
            DriverMapFragment.this.marker = marker;

            JSONObject obj = markers.get(marker.getId());

            aq.id(R.id.taxiline).gone();
            aq.id(R.id.name).text(obj.optString("name"));

            String id = obj.optString("id");
            String photo = "";
            // The nested photo.photo URL is used only when both levels are non-null.
            if (!obj.isNull("photo") && !obj.optJSONObject("photo").isNull("photo")) {
                JSONObject photoObj = obj.optJSONObject("photo");
                photo = photoObj.optString("photo");
            }

            aq.id(R.id.ratingBarAvgRank).gone();
            aq.id(R.id.avatar_taxiline).gone();
            aq.id(R.id.avatar_driver).visible();

            if (obj.optBoolean("validation_phone")) {
                aq.id(R.id.img_phone_validate).visible();
            } else {
                aq.id(R.id.img_phone_validate).gone();
            }

            // A stored photo is used first. Otherwise a Facebook account gets a picture URL built
            // from its id after the first three characters, and any other account shows the
            // placeholder and clears both URLs.
            if (TaxiUtil.isFacebookAccount(id)) {
                if (photo.length() > 0) {
                    url = photo;
                } else {
                    url = FacebookUtil.pictureNormal(id.substring(3));
                }
            } else {
                if (photo.length() > 0)
                {
                    url=photo;
                }
                else
                {
                    aq.id(R.id.avatar_driver).image(R.drawable.img_profile_placeholder);
                    path = "";
                    url = "";
                }
            }

            // Loads only a new, non-empty URL. On the first show, the load starts; when it
            // completes, path becomes url and the window is reshown, which calls this method
            // again. Now url equals path, so no second load starts.
            if (!url.isEmpty() && !url.equals(path)) {
                imageLoader.displayImage(url, aq.id(R.id.avatar_driver).getImageView(), options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imgUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imgUri, view, loadedImage);
                        Log.d(TAG, "@onLoadingComplete");

                        path = url;
                        getInfoContents(marker);
                    }
                });
            }

            // The taxi line row stays hidden unless the entry has a taxiline object with a
            // non-empty name.
            if (obj.has("taxiline") && obj.optJSONObject("taxiline") != null) {
                String taxiline = obj.optJSONObject("taxiline").optString("name");
                if (taxiline.length() > 0) {
                    aq.id(R.id.taxiline).text(taxiline).visible();
                }
            }

            LayoutUtil.setAvgRank(aq, obj);

            return infoView;
        }
    }
}
