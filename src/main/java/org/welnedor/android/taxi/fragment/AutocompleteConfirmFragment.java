/*
 * Lets the user confirm a place picked from autocomplete. It shows the name and address over a
 * non-interactive map preview pinned at the given coordinates, then returns the combined address
 * line and coordinates to MainActivity. In favourite-picking mode, confirm hands the location to
 * the favourite-address editor. Otherwise the user may first save the place as a favourite through
 * PassengerActivity's dialog, whose completion callback resumes the same booking path. The
 * MapView's lifecycle is forwarded by hand from the fragment's own callbacks.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;

import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.callback.AddToFavLocationCallback;

public class AutocompleteConfirmFragment extends BaseFragment implements AddToFavLocationCallback{
    protected static final String TAG = AutocompleteConfirmFragment.class.getSimpleName();

    private AQuery aq;
    private TaxiApp mTaxiApp;

    // variable for argument : bundle
    private final static String ADDRESS = "address";
    private final static String NAME = "name";
    private final static String ADDRESS_TYPE = "addressType";
    private final static String CURRENT_LATITUDE = "currentLatitude";
    private final static String CURRENT_LONGITUDE = "currentLongitude";
    private final static String LEVEL = "level";

    private final static int MODE_CHOOSE_LOCATION = 2;

    private String mAddress;
    private String mName;

    /**
     * Which booking address this place fills; it is passed through unchanged to
     * setBookingAddressAutocomplete.
     */
    int mAddressType;
    double mCurrentLatitude, mCurrentLongitude;
    private int mLevel;
    /**
     * True when the screen chooses a favourite location rather than a booking address. It hides
     * the add-to-favourites box and changes both the map title and what confirm does.
     */
    private boolean isPickFavAddr;
    /**
     * When true, setAddressData pops one extra back-stack entry, so the picker area screen is
     * removed along with this one.
     */
    private boolean isFromBookingLocationPickerAreaFragment;
    private MapView mMapView;

    public static AutocompleteConfirmFragment newInstance(int addressType,
                                        String name, String address,
                                        double currentLatitude,
                                        double currentLongitude,
                                        int level,
                                        boolean isPickFavAddr,
                                        boolean isFromBookingLocationPickerAreaFragment) {
        AutocompleteConfirmFragment fragment = new AutocompleteConfirmFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ADDRESS_TYPE, addressType);
        bundle.putString(NAME, name);
        bundle.putString(ADDRESS, address);
        bundle.putInt(LEVEL, level);
        bundle.putDouble(CURRENT_LATITUDE, currentLatitude);
        bundle.putDouble(CURRENT_LONGITUDE, currentLongitude);
        // These two flags use literal keys rather than constants, so onCreate must read them with
        // exactly the same strings.
        bundle.putBoolean("isPickFavAddr", isPickFavAddr);
        bundle.putBoolean("isFromBookingLocationPickerAreaFragment", isFromBookingLocationPickerAreaFragment);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        mAddressType = getArguments().getInt(ADDRESS_TYPE);
        mName = getArguments().getString(NAME);
        mAddress = getArguments().getString(ADDRESS);
        // A missing coordinate falls back to -1 and a missing zoom level to 19; onMapReady uses
        // these values directly.
        mCurrentLatitude = getArguments().getDouble(CURRENT_LATITUDE, -1);
        mCurrentLongitude = getArguments().getDouble(CURRENT_LONGITUDE, -1);

        mLevel = getArguments().getInt(LEVEL, 19);

        isPickFavAddr = getArguments().getBoolean("isPickFavAddr", false);
        isFromBookingLocationPickerAreaFragment = getArguments().getBoolean("isFromBookingLocationPickerAreaFragment", false);

        setTitle(R.string.confirm_detail_address);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackScreenName("/AutocompleteConfirm");
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_autocomplete_confirm, container, false);

        aq = new AQuery(view);
        aq.id(R.id.text_name).text(mName);
        aq.id(R.id.text_address).text(mAddress);
        aq.id(R.id.confirm).clicked(this, "confirm");

        // In favourite mode the add-to-favourites checkbox is hidden, and confirm returns before
        // reading it.
        if(isPickFavAddr)
        {
            aq.id(R.id.chk_add_favorite_location).gone();
        }

        if(isPickFavAddr)
        {
            aq.id(R.id.text_map_title).text(R.string.save_location_map_title);
        }


        // Registered against the view lifecycle, so the callback is removed when this view is
        // destroyed. Back pops this entry and, if a fragment tagged booking_location_picker_area
        // is found, relaunches its autocomplete so the user returns to the search.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                requireActivity().getSupportFragmentManager().popBackStack();
                BookingLocationPickerAreaFragment bookingLocationPickerAreaFragment = (BookingLocationPickerAreaFragment) getActivity().getSupportFragmentManager().findFragmentByTag("booking_location_picker_area");
                if (bookingLocationPickerAreaFragment != null) {
                    bookingLocationPickerAreaFragment.startAutocompleteActivity();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initialize the map view directly instead of through a map fragment
        MapView mapView = view.findViewById(R.id.map);
        // Kept in a field so that onResume, onPause and onDestroyView can forward lifecycle events
        // to it.
        mMapView = mapView;
        mapView.setVisibility(View.VISIBLE);
        // A bare MapView needs its owner to call onCreate and onResume; here they run as soon as
        // the view exists.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        // Maps are initialised before getMapAsync so that BitmapDescriptorFactory can be used
        // inside onMapReady.
        MapsInitializer.initialize(getActivity());
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                Log.d(TAG, "onMapReady");
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                UiSettings settings = googleMap.getUiSettings();
                // All gestures and the compass are turned off, so the map serves only as a fixed
                // preview of the chosen point.
                if (settings != null) {
                    settings.setZoomGesturesEnabled(false);
                    settings.setTiltGesturesEnabled(false);
                    settings.setScrollGesturesEnabled(false);
                    settings.setCompassEnabled(false);
                    settings.setRotateGesturesEnabled(false);
                }

                // Example: arguments 25.0, 121.5 with level 19 centre the camera on that point at
                // zoom 19 and drop the passenger pin there. Without coordinates, both values fall
                // back to -1.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLatitude, mCurrentLongitude), mLevel));
                LatLng currentLatLng = new LatLng(mCurrentLatitude, mCurrentLongitude);

                googleMap.addMarker(new MarkerOptions()
                        .position(currentLatLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_passanger_location)));
            }
        });

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



    @Override
    public void onResume() {
        super.onResume();
        // mMapView is null before onViewCreated and after onDestroyView, so each forward is
        // guarded.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Nulling the field after onDestroy keeps later lifecycle calls from reaching the
        // destroyed map.
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        super.onDestroyView();
    }


    /**
     * Three outcomes. Favourite mode sends the address line and coordinates to MainActivity's
     * favourite editor without popping anything here. A ticked favourite box opens the save
     * dialog, which continues in onAddToFavLocationFinished. Otherwise the booking address is set
     * immediately.
     */
    public void confirm() {
        Log.d(TAG, "@confirm");

        if (isPickFavAddr) {
            ((MainActivity) getActivity()).setFavLocationAddressMapEdit(getAddressLine(), mCurrentLatitude, mCurrentLongitude);
            return;
        }

        if (aq.id(R.id.chk_add_favorite_location).getCheckBox().isChecked()) {
            showAddToFavLocationDialog();
        } else {
            setAddressData();
        }

    }

    /**
     * Passes this fragment as the callback so that onAddToFavLocationFinished runs once the dialog
     * completes; the host must be a PassengerActivity.
     */
    public void showAddToFavLocationDialog(){
        ((PassengerActivity) getActivity()).showAddToFavLocationDialog(getAddressLine(), mCurrentLatitude, mCurrentLongitude, null, this);
    }

    /**
     * Called by the favourite dialog. In favourite mode two entries are popped; otherwise the
     * booking path continues exactly as if the box had been unchecked.
     */
    @Override
    public void onAddToFavLocationFinished() {
        if (isPickFavAddr) {
            requireActivity().getSupportFragmentManager().popBackStack();
            requireActivity().getSupportFragmentManager().popBackStack();
            return;
        }
         setAddressData();
    }

    /**
     * Joins name and address with a comma, or returns the name alone when the address is empty.
     * Example: name Central Station and address 1 Main Rd give Central Station, 1 Main Rd.
     */
    public String getAddressLine(){
        if(!mAddress.isEmpty()){
            return mName + ", " + mAddress;
        }else{
            return mName;
        }
    }

    private void setAddressData(){
        // Coming from the picker area, two entries are popped instead of one. Each popBackStack is
        // only enqueued, so setBookingAddressAutocomplete below runs before the entries are
        // actually removed.
        if(isFromBookingLocationPickerAreaFragment){
            requireActivity().getSupportFragmentManager().popBackStack();
        }
        requireActivity().getSupportFragmentManager().popBackStack();
        ((MainActivity) getActivity()).setBookingAddressAutocomplete(mAddressType, getAddressLine(), mCurrentLatitude, mCurrentLongitude);
    }    
}
