/*
 * Shows the passenger's location and nearby drivers on an osmdroid map. Location arrives as a
 * sticky PassengerLocationEvent while the fragment is started. Each new location recentres the
 * map, redraws the passenger pin and requests the nearby-driver JSON array, which is kept in
 * locationArray and turned into driver markers. Choosing a service tag in ServiceTagFragment calls
 * back here, adds a tag filter to the request and fetches again. Location and drivers held before
 * the map exists are drawn when initMapView runs, and tapping a marker opens one shared info
 * window with name, rank and photo.
 */
package org.welnedor.android.taxi.fragment;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.event.PassengerLocationEvent;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.FacebookUtil;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.MenuUtil;
import org.welnedor.android.taxi.util.TagUtil;
import org.welnedor.android.taxi.util.TaxiUtil;
import org.welnedor.android.taxi.util.TileSource;
import org.welnedor.util.ArrayApiCallbackV4;

/**
 * Implements ServiceTagCallback so the tag dialog, opened with this fragment as its target, can
 * report the chosen position.
 */
public class NearbyDriverMapOSMFragment extends BaseFragment implements
        ServiceTagFragment.ServiceTagCallback {

    public static final String ARG_ID = "id";

    private TaxiApp mTaxiApp;
    private MapView mMapView;

    private ItemizedOverlayWithFocus<OverlayItem> mMyLocationOverlay;
    private InfoWindow mInfoWindow;
    private AQuery aq;
    /**
     * Driver markers currently on the map, kept so setMarkers can remove exactly these from the
     * overlay list before adding the next set.
     */
    private ArrayList<Marker> markerList = new ArrayList<Marker>();
    /**
     * Initial zoom, set to 14 in onCreate and applied once in initMapView.
     */
    int zoom;

    /**
     * Last passenger location from the event bus; null until the first event, and read without a
     * null check by getApiUrl and updateMapLocation.
     */
    protected Location mLocation;
    /**
     * Index into TagUtil.TAGS, passed to the tag dialog as its preselected entry and to speedCall
     * when booking.
     */
    protected int mTagPosition;

    /**
     * Latest nearby-driver response; each element is read for a loc object with lat and lng, and
     * for id, name and photo in the info window.
     */
    private JSONArray locationArray;

    public static final String TAG = NearbyDriverMapOSMFragment.class.getSimpleName();

    static DecimalFormat rankFormatter = new DecimalFormat( "0.0" );

    /**
     * Stays null until a tag is chosen, so requests made before then carry no tag parameter.
     */
    protected String mChooseTag;

    public NearbyDriverMapOSMFragment () {
        super();

    }

    public static NearbyDriverMapOSMFragment newInstance () {
        NearbyDriverMapOSMFragment f = new NearbyDriverMapOSMFragment();
        return f;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        Log.d( TAG, "onCreate " + savedInstanceState );
        super.onCreate( savedInstanceState );

        mTaxiApp = ((TaxiApp) getActivity().getApplication());

        zoom = 14;

        mTagPosition = 0; // no default tag for search

        setTitle( R.string.choose_role_passenger );

        mTaxiApp.trackScreenName( "/NearbyDriverMap" );
    }

    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d( TAG, "onCreateView " + savedInstanceState );
        View view = inflater.inflate( R.layout.nearby_map_osm_fragment, container, false );
        aq = new AQuery( view );
        initMapView( view );
        return view;
    }

    public void initMapView (View view) {
        mMapView = (MapView) view.findViewById( R.id.mapview );
        mMapView.setVisibility( View.VISIBLE );
        mMapView.setMultiTouchControls( true );
        TileSource.initTileSource( mMapView, getContext() );
        IMapController mapController = mMapView.getController();
        mapController.setZoom( zoom );

        initMyLocationOverlay();
        initMapEventsOverlay();

        mInfoWindow = new MyInfoWindow( mMapView );

        // Fields outlive the view, so a location and driver list already held are redrawn on a
        // newly created MapView.
        if ( mLocation != null ) {
            updateMapLocation();
        }

        if ( locationArray != null ) {
            setMarkers();
        }
    }

    public void initMapEventsOverlay () {
        MapEventsOverlay mapEventOvelay = new MapEventsOverlay( new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper (GeoPoint p) {
                // A tap on empty map closes any open driver info window; returning true consumes
                // the tap.
                InfoWindow.closeAllInfoWindowsOn( mMapView );
                return true;
            }

            @Override
            public boolean longPressHelper (GeoPoint p) {
                return false;
            }


        } );
        // Inserted at index 0, beneath the location overlay and markers, so it only sees taps that
        // no item above it consumed.
        mMapView.getOverlays().add( 0, mapEventOvelay );
    }

    public void initMyLocationOverlay () {

        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
        // Holds only the passenger pin; taps on it are consumed without action and long presses
        // pass through.
        mMyLocationOverlay = new ItemizedOverlayWithFocus<OverlayItem>( getContext(), items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

            @Override
            public boolean onItemLongPress (int index, OverlayItem item) {
                return false;
            }

            @Override
            public boolean onItemSingleTapUp (int index, OverlayItem item) {
                return true;
            }
        } );
        mMapView.getOverlays().add( mMyLocationOverlay );

    }

    public void updateMapLocation () {

        GeoPoint point = new GeoPoint( mLocation.getLatitude(), mLocation.getLongitude() );
        IMapController controller = mMapView.getController();
        controller.setCenter( point );


        // Clears the previous pin so only one "me" item exists after each update.
        mMyLocationOverlay.removeAllItems();
        OverlayItem overlayItem;

        overlayItem = new OverlayItem( "me", "my location", point );
        Drawable marker = getResources().getDrawable( R.drawable.pin_passanger_location );

        overlayItem.setMarker( marker );
        mMyLocationOverlay.addItem( overlayItem );

        // Redraw is needed because the overlay's item list changed.
        mMapView.invalidate();

    }

    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated( view, savedInstanceState );

        // AQuery binds the click to a method by its name, so renaming speedyBooking or
        // openChooseTagFragment silently breaks these buttons.
        aq.id( R.id.booking ).clicked( this, "speedyBooking" );

        setTagText();

        aq.id( R.id.relativeLayoutTagSpinnerContainer ).clicked( this, "openChooseTagFragment" );
    }

    public void openChooseTagFragment () {
        Log.d( TAG, "openChooseTagFragment" );
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Create and show the dialog.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag( "dialog" );
        if ( prev != null ) {
            // Removing any fragment tagged "dialog" in the same transaction keeps at most one tag
            // dialog open; the back-stack entry lets Back dismiss it.
            ft.remove( prev );
        }

        ft.addToBackStack( null );

        Bundle bundle = new Bundle();

        ServiceTagFragment tagFragment = ServiceTagFragment.newInstance( false, mTagPosition );
        // Setting this fragment as target is how the dialog reaches onServiceTagSelected.
        tagFragment.setTargetFragment( this, 0 );

        tagFragment.show( ft, "dialog" );
    }

    public void trackFilterTagEvent (String tag) {

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
            .setCategory( "browse" )
            .setAction( "filter tag" )
            .setLabel( tag );

        mTaxiApp.getTracker().send( builder.build() );
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        Log.d( TAG, "onActivityCreated " + savedInstanceState );
        super.onActivityCreated( savedInstanceState );

        setHasOptionsMenu( true );

    }

    @Override
    public void onStart () {
        super.onStart();

        // A sticky registration delivers the last posted PassengerLocationEvent at once, so a
        // location posted before this fragment started is still received.
        EventBus.getDefault().registerSticky( this );

        // With no location yet, asks the host activity, cast to MainActivity, to connect to Play
        // services.
        if ( mLocation == null ) {
            ((MainActivity) getActivity()).connectPlayService();
        }

    }

    @Override
    public void onStop () {
        // Unregisters before super, paired with the registration in onStart.
        EventBus.getDefault().unregister( this );
        super.onStop();
    }

    /**
     * EventBus finds this handler by its onEventMainThread name and runs it on the main thread.
     */
    public void onEventMainThread (PassengerLocationEvent event) {

        // The check compares references: a redelivered sticky event with the same object does
        // nothing, while any new Location object triggers a recentre and fetch even if its
        // coordinates are equal.
        if ( mLocation != event.location ) { // location changed
            mLocation = event.location;
            updateMapLocation();
            getNearbyServiceData();
        }
    }

    public void getNearbyServiceData () {
        Log.d( TAG, "getNearbyServiceData" );
        // The request is asynchronous, and the response is stored even when no map view exists;
        // markers are then drawn later by initMapView.
        aq.ajax( getApiUrl(), null, JSONArray.class, new ArrayApiCallbackV4( getActivity() ) {
            @Override
            public void onSuccess (String url, JSONArray json, AjaxStatus status) {
                try {
                    // Pretty-printing is the only call here that can throw JSONException, and if
                    // it does the array is not stored.
                    Log.d( TAG, json.toString( 2 ) );
                    locationArray = json;

                    if ( mMapView != null ) {
                        setMarkers();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onHttpError (AjaxStatus status) {}

            @Override
            public void onApiError (JSONArray json) {

            }

            @Override
            public void onFinish () {

            }

        } );

    }

    private String getTagFilter () {
        // A tag "x" gives "&tag=x"; a null tag gives an empty string.
        return mChooseTag != null ? "&tag=" + mChooseTag : "";
    }

    private String getApiUrl () {

        // API.format fills {0} and {1} with latitude and longitude, so 13.75 and 100.5 give
        // lat=13.75&lng=100.5, followed by any tag filter.
        String url = API.format(
            "https://api.example/api/v4/driver/nearby?lat={0}&lng={1}" + getTagFilter(),
            Double.toString(mLocation.getLatitude()), Double.toString(mLocation.getLongitude()) );

        return url;
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu( menu );
        MenuUtil.addDriverList( menu );
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        // Still falls through to super so other handlers also see the item.
        if ( item.getItemId() == R.id.nearby_list ) {
            startListView();
        }

        return super.onOptionsItemSelected( item );
    }

    private void startListView () {
        // The list opens only when both a driver response and a location are held; otherwise the
        // menu item does nothing.
        if ( locationArray == null || mLocation == null ) {

        } else {
            ((PassengerActivity) getActivity()).startNearbyDriverListFragment( locationArray, mLocation );
        }
    }

    @Override
    public void onServiceTagSelected (int position) {
        mTagPosition = position;
        // The position indexes TagUtil.TAGS directly, so it must lie within that array.
        mChooseTag = TagUtil.TAGS[ mTagPosition ];

        // Fetching needs a location for the URL; without one, the next location event fetches with
        // the new tag.
        if ( mLocation != null ) {
            getNearbyServiceData();
        }
        setTagText();
        trackFilterTagEvent( mChooseTag );
    }

    private void setTagText () {
        aq.id( R.id.text_tag )
            .text( TagUtil.getStringFromTag( getActivity(), mChooseTag ) );
    }

    /**
     * Returns the nested photo.photo string when present and non-empty; otherwise, for ids
     * TaxiUtil reports as Facebook accounts, a picture URL built from the id minus its first three
     * characters, else null.
     */
    public String getPhotoUrl (JSONObject item) {
        String uid = item.optString( "id" );
        String photoSource = "";

        // Leaves photoSource empty when photo, or its nested photo field, is missing or null.
        if ( item.isNull( "photo" ) || (item.isNull( "photo" ) ? true : item.optJSONObject( "photo" ).isNull( "photo" )) ) {
        } else {
            photoSource = item.optJSONObject( "photo" ).optString( "photo" );
        }

        if ( TaxiUtil.isFacebookAccount( uid ) ) {
            photoSource = photoSource.length() > 0 ? photoSource : FacebookUtil.pictureNormal( uid.substring( 3 ) );

        } else {

            // An empty string becomes null so the info window skips loading.
            photoSource = photoSource.length() > 0 ? photoSource : null;
        }

        return photoSource;
    }

    private void setMarkers () {

        Log.d( TAG, "locationArray:" + locationArray );

        // Open windows are closed first because they may be attached to markers about to be
        // removed.
        InfoWindow.closeAllInfoWindowsOn( mMapView );
        List<Overlay> overlays = mMapView.getOverlays();
        // Removes only the previous driver markers, leaving the events and location overlays in
        // place.
        overlays.removeAll( markerList );
        markerList.clear();

        for (int i = 0; i < locationArray.length(); i++) {

            JSONObject item = locationArray.optJSONObject( i );
            // optDouble gives NaN for a missing lat or lng.
            JSONObject loc = item.optJSONObject( "loc" );

            Marker marker = new Marker( mMapView );
            marker.setRelatedObject( item );
            marker.setPosition( new GeoPoint( loc.optDouble( "lat" ), loc.optDouble( "lng" ) ) );

            Drawable iconDrawable = getResources().getDrawable( R.drawable.pin_driver_location );

            marker.setIcon( iconDrawable );
            marker.setAnchor( Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM );
            // All markers share one info window, so only one driver's details show at a time.
            marker.setInfoWindow( mInfoWindow );
            markerList.add( marker );
        }

        overlays.addAll( markerList );
        mMapView.invalidate();
    }

    /**
     * Passes the current tag position and true to the activity's speedCall; it is reached through
     * the booking button's by-name binding.
     */
    public void speedyBooking () {
        ((MainActivity) getActivity()).speedCall( mTagPosition, true );
    }

    /**
     * onOpen receives the marker and fills the shared layout from the JSON item that setMarkers
     * attached to it.
     */
    private class MyInfoWindow extends InfoWindow {

        public MyInfoWindow (MapView mapView) {
            super( R.layout.map_info_item_osm, mapView );
        }

        @Override
        public void onOpen (Object arg0) {

            final JSONObject item = (JSONObject) ((Marker) arg0).getRelatedObject();

            AQuery iv = new AQuery( mView ); // create a aquery for the mView

            iv.id( R.id.name ).text( item.optString( "name" ) );
            LayoutUtil.setAvgRank( iv, item );

            (iv.id( R.id.info_layout )).clicked( new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    ((PassengerActivity) getActivity()).startDriverFragment( item, false, true );
                }
            } );

            // Hides the avatar before any load, so the previous driver's image is not left showing
            // for a driver without a photo URL.
            iv.id( R.id.avatar_driver ).invisible();

            if ( getPhotoUrl( item ) != null ) {

                // The image loads through AQuery with both memory and file caching enabled.
                iv.id( R.id.avatar_driver ).image( getPhotoUrl( item ), true, true, 0, 0, null, -1 );

            }
        }

        @Override
        public void onClose () {

        }
    }
}
