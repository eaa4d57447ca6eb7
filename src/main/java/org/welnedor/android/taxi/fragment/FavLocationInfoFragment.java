/*
 * Shows a form for adding or editing one saved favorite location inside a list of favorites. The
 * whole list travels as a JSON string with an index, where -1 means a new entry. onCreate parses
 * that copy and picks either a fresh object or the entry at the index. The form shows the entry's
 * name, address and note, plus a fixed map preview when it has coordinates. The pick dialog opens
 * the activity's map-picker or history screens, which report back through setAddress. save checks
 * the fields, writes the entry into the array and passes the whole array to
 * PassengerActivity.postFavLocation; onAddToFavLocationFinished then leaves the screen.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.callback.AddToFavLocationCallback;

public class FavLocationInfoFragment extends BaseFragment implements AddToFavLocationCallback {

    private final static String TAG = FavLocationInfoFragment.class.getSimpleName();
    int REQUEST_PLACE_PICKER_FAVORITE_ADDRESS = 103;
    private int mAddressType = -1;

    private AQuery aq;
    private TaxiApp mTaxiApp;

    private JSONArray dataArray;
    private MapView mMapView;
    private JSONObject item;
    private boolean isEdit;
    private int index;
    /**
     * These default to 0 when the entry has no "loc", and they are also the start point passed to
     * the map picker.
     */
    double mCurrentLatitude = 0;
    double mCurrentLongitude = 0;
    /**
     * The array is passed as text and parsed again in onCreate, so edits change this fragment's
     * copy, not the caller's array.
     */
    public static FavLocationInfoFragment newEditInstance(JSONArray dataArray, int index) {
        FavLocationInfoFragment f = new FavLocationInfoFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putString("data", dataArray.toString());
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    public static FavLocationInfoFragment newAddInstance(JSONArray dataArray) {
        return newEditInstance(dataArray, -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            dataArray = new JSONArray(getArguments().getString("data"));
            index = getArguments().getInt("index");
            if (index == -1) { // 新增
                isEdit = false;
                item = new JSONObject();
                setTitle(R.string.add_fav_address);
            } else { // 編輯
                isEdit = true;
                // optJSONObject returns the array's own element, so later writes to item also
                // change that slot of dataArray.
                item = dataArray.optJSONObject(index);
                setTitle(R.string.edit_fav_address);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/FavLocationInfoFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fav_address_info_fragment, container, false);

        aq = new AQuery(view);

        aq.id(R.id.edit_name).text(item.optString("name"));
        // Tapping the address field opens the pick dialog instead of free typing; AQuery calls
        // openPickDialog and save by name, so both must stay public.
        aq.id(R.id.edit_text).text(item.optString("text")).clicked(this, "openPickDialog");
        aq.id(R.id.edit_note).getTextView().setText(item.optString("note"));
        aq.id(R.id.btn_save).clicked(this, "save");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map appears only when the entry has a "loc" object; a missing lat or lng falls back
        // to 0.
        if (item.isNull("loc")) {
            aq.id(R.id.layout_map).gone();
        } else {
            aq.id(R.id.layout_map).visible();
            JSONObject loc = item.optJSONObject("loc");
            mCurrentLatitude = loc.optDouble("lat", 0);
            mCurrentLongitude = loc.optDouble("lng", 0);

            MapView mapView = (MapView) view.findViewById(R.id.map);
            mapView.setVisibility(View.VISIBLE);

            // The MapView must get the fragment's lifecycle calls; it is created here and gets
            // onResume, onPause and onDestroy from the overrides above. After onDestroy it is set
            // to null so those calls skip it.
            mapView.onCreate(savedInstanceState);
            mMapView = mapView;

            MapsInitializer.initialize(getActivity());

            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    Log.d(TAG, "onMapReady");

                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    UiSettings settings = googleMap.getUiSettings();

                    if (settings != null) {
                        // With every gesture turned off, the map is a fixed preview of the saved
                        // point.
                        settings.setZoomGesturesEnabled(false);
                        settings.setTiltGesturesEnabled(false);
                        settings.setScrollGesturesEnabled(false);
                        settings.setCompassEnabled(false);
                        settings.setRotateGesturesEnabled(false);
                    }

                    // Zoom level 19 centres closely on the stored coordinates, where the passenger
                    // pin is placed.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLatitude, mCurrentLongitude), 19));
                    LatLng position = new LatLng(mCurrentLatitude, mCurrentLongitude);
                    googleMap.addMarker(new MarkerOptions()
                            .position(position)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_passanger_location)));

                }
            });
        }
    }

    public void openPickDialog() {
        final String[] mBookingArray = getResources().getStringArray(R.array.pick_fav_location_item);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mBookingArray);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.booking_location_dialog_title)
                .setCancelable(true)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choices are matched by label text, so the entries of
                        // R.array.pick_fav_location_item must equal these strings exactly; any
                        // other entry only closes the dialog.
                        if (mBookingArray[which].equals(getString(R.string.pick_from_map_and_edit))) {
                            ((BaseActivity) getActivity()).startBookingLocationPickerAreaFragmentPickFav(mCurrentLatitude, mCurrentLongitude, isEdit);
                        } else if (mBookingArray[which].equals(getString(R.string.pick_from_history))) {
                            ((PassengerActivity) FavLocationInfoFragment.this.getActivity()).startHistoryListFragmentPickFav();

                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
private boolean isDataOk() {
    // Both the name and the address text must be non-blank after trimming; a failed check shows a
    // toast and stops the save.
    if (aq.id(R.id.edit_name).getText().toString().trim().isEmpty()) {
        Toast.makeText(getActivity(), getString(R.string.add_to_fav_need_name), Toast.LENGTH_LONG).show();
        return false;
    }

    if (aq.id(R.id.edit_text).getText().toString().trim().isEmpty()) {
        Toast.makeText(getActivity(), getString(R.string.add_to_fav_need_name), Toast.LENGTH_LONG).show();
        return false;
    }
    return true;
}
    public void save() {
        if (isDataOk()) {
            try {
                // The address text and "loc" are not read from the form here; they were already
                // written into item by setAddress or came with the entry.
                item.put("name", aq.id(R.id.edit_name).getText().toString().trim())
                        .put("note", aq.id(R.id.edit_note).getText().toString().trim());

                // In edit mode the entry replaces the one at its index; a new entry is appended to
                // the end of the array.
                if (isEdit) {
                    dataArray.put(index, item);
                } else {
                    dataArray.put(item);
                }

                ((PassengerActivity) getActivity()).postFavLocation(dataArray, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setAddress(String address, double lat, double lng, String comment) {
        Log.d(TAG, "setAddress note:" + comment);
        try {
            // This writes to item only; the form fields are filled from item in onCreateView and
            // onViewCreated, so the new address appears when the view is rebuilt. An empty or null
            // comment keeps the existing note.
            item.put("text", address).put("loc", new JSONObject().put("lat", lat).put("lng", lng));
            if (comment != null && !comment.isEmpty()) {
                item.put("note", comment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAddToFavLocationFinished() {
        // Runs after postFavLocation finishes and pops this form off the back stack.
        requireActivity().getSupportFragmentManager().popBackStack();
    }
}
