/*
 * Shows a fixed, non-interactive map pinned at the given coordinates next to editable district and
 * detail-address fields, and hands the combined address line back to the hosting activity.
 * onCreate reads the factory arguments and starts a reverse-geocoding task whose result overwrites
 * the fields that onCreateView pre-filled. onViewCreated sets up the MapView, and the pause,
 * resume and destroy callbacks forward the lifecycle to it. confirm validates the fields. In
 * favourite-pick mode it sends the line to MainActivity; otherwise it either opens the
 * add-to-favourites dialog, which reports back through onAddToFavLocationFinished, or sets the
 * booking address directly.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.callback.AddToFavLocationCallback;
import org.welnedor.android.taxi.util.GetAddressDataTask;

public class BookingAddressEditFragment extends BaseFragment implements
        AddToFavLocationCallback {
    protected static final String TAG = "BookingAddressEditFragment";
    private static final String ADDRESS_TYPE = "addressType";
    private static final String DISTRICT = "district";
    private static final String ADDRESS = "address";
    private static final String CURRENT_LATITUDE = "currentLatitude";
    private static final String CURRENT_LONGITUDE = "currentLongitude";
    private static final String LEVEL = "level";
    private static final int MODE_CHOOSE_LOCATION = 2;

    private AQuery aq;
    private TaxiApp mTaxiApp;
    private String mDistrict, mAddress, fav_name;

    int mAddressType;
    private int mLevel;
    double mCurrentLatitude, mCurrentLongitude;
    /**
     * Keeps the district exactly as it was passed in; mDistrict changes with edits and geocoding,
     * but this copy is only compared in the focus listener.
     */
    private String mDistrictOriginal;
    private boolean isPickFavAddr;
    private MapView mMapView;

    public static BookingAddressEditFragment newInstance(int addressType,
                                                         String district, String address, double latitude,
                                                         double longitude, int level, boolean isPickFavAddr) {
        BookingAddressEditFragment f = new BookingAddressEditFragment();
        Bundle args = new Bundle();
        args.putInt(ADDRESS_TYPE, addressType);
        args.putString(DISTRICT, district);
        args.putString(ADDRESS, address);
        args.putInt(LEVEL, level);
        args.putDouble(CURRENT_LATITUDE, latitude);
        args.putDouble(CURRENT_LONGITUDE, longitude);
        args.putBoolean("isPickFavAddr", isPickFavAddr);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        mAddressType = getArguments().getInt(ADDRESS_TYPE);
        mDistrict = getArguments().getString(DISTRICT);
        mDistrictOriginal = getArguments().getString(DISTRICT);
        mAddress = getArguments().getString(ADDRESS);
        // When a coordinate is missing, -1 is used, and that value is then sent to the geocoder
        // and the map.
        mCurrentLatitude = getArguments().getDouble(CURRENT_LATITUDE, -1f);
        mCurrentLongitude = getArguments().getDouble(CURRENT_LONGITUDE, -1f);
        // Map zoom level; defaults to 19 when the caller gave none.
        mLevel = getArguments().getInt(LEVEL, 19);
        isPickFavAddr = getArguments().getBoolean("isPickFavAddr", false);
        setTitle(R.string.detail_address_input_hint);
        // The lookup starts before the view exists; its result is written through aq by
        // updateDistrict and updateAddress, replacing the argument values shown by onCreateView.
        getAddress(mCurrentLatitude, mCurrentLongitude);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackScreenName("/BookingAddressEdit");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_edit_fragment,
                container, false);
        aq = new AQuery(view);
        aq.id(R.id.edit_district).text(mDistrict);
        aq.id(R.id.edit_detail_address).text(mAddress);
        aq.id(R.id.confirm).clicked(this, "confirm");
        // In this mode confirm never reads the favourite checkbox, so it is hidden and the map
        // title changes.
        if (isPickFavAddr) {
            aq.id(R.id.chk_add_favorite_location).invisible();
            aq.id(R.id.text_map_title).text(R.string.save_location_map_title);
        }
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MapView mapView = view.findViewById(R.id.map);
        mMapView = mapView;
        mapView.setVisibility(View.VISIBLE);
        // A MapView has to receive its host's lifecycle calls itself; it is created and resumed
        // here, and later calls are forwarded from onPause, onResume and onDestroyView.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        MapsInitializer.initialize(getActivity());
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Log.d(TAG, "onMapReady");
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                UiSettings uiSettings = googleMap.getUiSettings();
                // Every gesture is turned off, so the map only shows the pinned point at mLevel
                // zoom and cannot be moved away from it.
                if (uiSettings != null) {
                    uiSettings.setZoomGesturesEnabled(false);
                    uiSettings.setTiltGesturesEnabled(false);
                    uiSettings.setScrollGesturesEnabled(false);
                    uiSettings.setCompassEnabled(false);
                    uiSettings.setRotateGesturesEnabled(false);
                }
                googleMap.moveCamera(CameraUpdateFactory
                        .newLatLngZoom(new LatLng(mCurrentLatitude,
                                        mCurrentLongitude),
                                mLevel));
                LatLng currentPosition = new LatLng(mCurrentLatitude,
                        mCurrentLongitude);
                googleMap.addMarker(new MarkerOptions()
                        .position(currentPosition).icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.pin_passanger_location)));

            }
        });
        aq.id(R.id.edit_district).getEditText()
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // is_empty is true when the trimmed text equals the original district:
                            // leaving "Central" unchanged shows the neutral hint, while typing
                            // "North" shows the district warning with a fade-in.
                            boolean is_empty = aq.id(R.id.edit_district).getText().toString().trim()
                                    .equals(mDistrictOriginal);
                            if (is_empty) {
                                aq.id(R.id.text_district_warning).text(R.string.district_edit_hint);
                                return;
                            }
                            aq.id(R.id.text_district_warning).text(R.string.district_warning).animate(android.R.anim.fade_in);
                        }
                    }
                });
    }

    /**
     * Trimmed values are kept in fields so that isDataOk and getAddressLine work on what the user
     * currently sees.
     */
    private void getEditData() {
        mAddress = aq.id(R.id.edit_detail_address).getText().toString().trim();
        mDistrict = aq.id(R.id.edit_district).getText().toString().trim();
    }

    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);

    }

    public void onPause() {
        super.onPause();
        // Saves the edits on pause, so mDistrict and mAddress still hold them after the view is
        // torn down.
        getEditData();
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onDestroyView() {
        // The reference is cleared after destroy because the next onViewCreated assigns a new
        // MapView.
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroyView();
    }

    /**
     * District is checked first, so if both fields are empty only the district toast appears.
     */
    private boolean isDataOk() {
        getEditData();
        if (mDistrict.isEmpty()) {
            Toast.makeText(getActivity(), R.string.district_input_hint,
                    Toast.LENGTH_SHORT).show();
            return false;
        } else if (mAddress.isEmpty()) {
            Toast.makeText(getActivity(), R.string.detail_address_input_hint,
                    Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    public void confirm() {
        Log.d(TAG, "@confirm");
        if (isPickFavAddr) {
            if (!isDataOk()) {
                return;
            }
            // isDataOk has just refreshed mDistrict and mAddress, so the line reflects the current
            // edits.
            String addrLine = getAddressLine();
            ((MainActivity) getActivity())
                    .setFavLocationAddressMapEdit(addrLine, mCurrentLatitude,
                            mCurrentLongitude);
            return;
        }
        if (isDataOk()) {
            // The checkbox decides the path: checked routes through the favourites dialog before
            // the address is set, unchecked sets it at once.
            if (aq.id(R.id.chk_add_favorite_location).getCheckBox()
                    .isChecked()) {
                showAddToFavLocationDialog();
            } else {
                setAddressData();
            }
        }
    }

    private void getAddress(double lat, double lon) {
        LocationChooserGetAddressTask task = new LocationChooserGetAddressTask(
                getActivity());
        task.execute(lat, lon);
    }

    private class LocationChooserGetAddressTask extends GetAddressDataTask {
        ProgressDialog pd;

        public LocationChooserGetAddressTask(Context context) {
            super(context);
            // ProgressDialog.show displays the dialog already in the constructor; onPreExecute
            // shows the same dialog again.
            pd = ProgressDialog.show(BookingAddressEditFragment.this.getActivity(), "",
                    BookingAddressEditFragment.this.getString(R.string.search_address));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
        }

        @Override
        protected void onPostExecute(String response) {
            pd.dismiss();
            // When the task records an error, a dialog explains it and the fields keep their
            // earlier text.
            if (error != null) {
                showGetAddressErrorDialog();
            } else {
                try {
                    // A JSON reply fills the district from main_address and the detail field from
                    // sub_address; missing keys give "" and are ignored, and a reply that is not
                    // JSON goes straight into the detail field.
                    JSONObject data = new JSONObject(response);
                    updateDistrict(data.optString("main_address"));
                    updateAddress(data.optString("sub_address"));
                } catch (JSONException e) {
                    // if not json, just display
                    updateAddress(response);
                }
            }
        }
    }

    public void showAddToFavLocationDialog() {
        String addr = getAddressLine();
        // This path requires the host to be a PassengerActivity, while the other paths cast it to
        // MainActivity; any other host throws ClassCastException.
        PassengerActivity activity = (PassengerActivity) getActivity();
        activity.showAddToFavLocationDialog(addr, mCurrentLatitude,
                mCurrentLongitude, null, this);
    }

    @Override
    public void onAddToFavLocationFinished() {
        // Pops two back-stack entries, removing this fragment and the entry beneath it.
        if (isPickFavAddr) {
            requireActivity().getSupportFragmentManager().popBackStack();
            requireActivity().getSupportFragmentManager().popBackStack();
        } else {
            setAddressData();
        }
    }

    private void updateAddress(String address) {
        // An empty or null value leaves the current text in place; mAddress is only updated later,
        // when getEditData runs.
        if (!TextUtils.isEmpty(address)) {
            aq.id(R.id.edit_detail_address).text(address);
        }
    }

    private void updateDistrict(String district) {
        if (!TextUtils.isEmpty(district)) {
            // Unlike updateAddress, this also updates mDistrict right away.
            mDistrict = district;
            aq.id(R.id.edit_district).text(district);
        }
    }

    private void showGetAddressErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.search_address_error_msg);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Only the language code is compared, so every Chinese region variant matches.
     */
    private boolean isCurrentLocaleChinese() {
        return Locale.getDefault().getLanguage()
                .equals(Locale.CHINESE.getLanguage());
    }

    /**
     * With district "Central" and address "12 Main St", a Chinese locale gives "Central12 Main St"
     * and any other locale gives "12 Main St, Central".
     */
    public String getAddressLine() {
        if (isCurrentLocaleChinese()) {
            return mDistrict + mAddress;
        } else {
            return mAddress + ", " + mDistrict;
        }
    }

    /**
     * mAddressType is passed back unchanged from the arguments, so the activity knows which
     * booking address field to fill.
     */
    private void setAddressData() {
        String addrLine = getAddressLine();
        ((MainActivity) getActivity())
                .setBookingAddressMapEdit(mAddressType, addrLine,
                        mCurrentLatitude, mCurrentLongitude);
    }
}
