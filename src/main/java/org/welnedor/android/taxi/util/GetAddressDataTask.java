/*
 * Reverse-geocodes a latitude/longitude pair on a background thread into a JSON string holding
 * three address forms, under DETAIL_ADDRESS, MAIN_ADDRESS and SUB_ADDRESS. Only the first Geocoder
 * result is used. With a Chinese default locale its parts run from largest to smallest with no
 * separators; otherwise they run from smallest to largest with commas. On a geocoder failure or
 * when nothing matches, the result is null and the error field holds an exception whose message
 * comes from string resources.
 */
package org.welnedor.android.taxi.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;

public class GetAddressDataTask extends AsyncTask<Double, Void, String> {
    private static final String TAG = GetAddressDataTask.class.getSimpleName();

    public static final String DETAIL_ADDRESS = "detail_address";
    public static final String MAIN_ADDRESS = "main_address";
    public static final String SUB_ADDRESS = "sub_address";
    protected Context localContext;
    /**
     * Set only on the paths where doInBackground returns null; it is left untouched when a string
     * is returned.
     */
    protected Exception error;

    public GetAddressDataTask(Context context) {
        super();
        localContext = context;
    }

    @Override
    protected String doInBackground(Double... params) {
        List<Address> addresses = null;

        // execute() must receive the latitude first and the longitude second; passing fewer than
        // two values throws ArrayIndexOutOfBoundsException here.
        double latitude = params[0];
        double longitude = params[1];
        Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());

        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            error = new IOException(localContext.getString(R.string.geocoder_error_message));
            Log.e(TAG, "IO_Exception_getFromLocation");
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            error = new IllegalArgumentException(localContext.getString(R.string.geocoder_error_message));
            String errorString = "illegal_argument_exception " + latitude + ", " + longitude;
            Log.e(TAG, errorString);
            e.printStackTrace();
            return null;
        }
        if (addresses != null && addresses.size() > 0) {
            Log.i(TAG, "@addresses:" + addresses.toString());
            Address addess = addresses.get(0);
            String adminArea = addess.getAdminArea();
            String subAdminArea = addess.getSubAdminArea();
            String locality = addess.getLocality();
            String road = addess.getThoroughfare();
            String houseNumber = addess.getFeatureName();

            StringBuffer detailAddress = new StringBuffer();
            StringBuffer mainAddress = new StringBuffer();
            StringBuffer subAddress = new StringBuffer();

            // Chinese form. For example, admin area 台北市, locality 大安區, road 信義路 and feature 100
            // give detail 台北市大安區信義路100號, main 台北市大安區 and sub 信義路100號.
            if (isCurrentLocaleChinese()) {
                if (adminArea != null) {
                    mainAddress.append(adminArea);
                    detailAddress.append(adminArea);
                }
                if (subAdminArea != null) {
                    mainAddress.append(subAdminArea);
                    detailAddress.append(subAdminArea);
                }
                if (locality != null) {
                    mainAddress.append(locality);
                    detailAddress.append(locality);
                }
                if (road != null) {
                    subAddress.append(road);
                    detailAddress.append(road);
                }
                // The feature name is used as a house number only when a road exists and the two
                // differ, so the road never appears twice. 號 is appended unless the name already
                // ends with it.
                if (houseNumber != null && road != null) {
                    if (!houseNumber.equals(road)) {
                        subAddress.append(houseNumber);
                        detailAddress.append(houseNumber);
                        if (!houseNumber.endsWith("號")) {
                            subAddress.append("號");
                            detailAddress.append("號");
                        }
                    }
                }
            } else {//英文地址順序: 門牌，道路，行政區，直轄市
                // English form. The same place with English names gives detail "No. 100, Xinyi Rd,
                // Da'an District, Taipei City", main "Da'an District, Taipei City" and sub "No.
                // 100, Xinyi Rd, ", with that trailing separator kept.
                if (houseNumber != null && road != null) {
                    if (!houseNumber.equals(road)) {
                        subAddress.append("No. " + houseNumber + ", ");
                        detailAddress.append("No. " + houseNumber + ", ");
                    }
                }
                if (road != null) {
                    subAddress.append(road + ", ");
                    detailAddress.append(road + ", ");
                }
                if (locality != null) {
                    mainAddress.append(locality + ", ");
                    detailAddress.append(locality + ", ");
                }
                if (subAdminArea != null) {
                    mainAddress.append(subAdminArea + ", ");
                    detailAddress.append(subAdminArea + ", ");
                }
                if (adminArea != null) {
                    mainAddress.append(adminArea);
                    detailAddress.append(adminArea);
                }
            }
            try {
                JSONObject json = new JSONObject();
                // A form whose parts were all null is still stored, as an empty string under its
                // key, rather than left out.
                json.put(DETAIL_ADDRESS, detailAddress.toString());
                json.put(MAIN_ADDRESS, mainAddress.toString());
                json.put(SUB_ADDRESS, subAddress.toString());
                return json.toString();
            } catch (JSONException e) {//unlikely happen
                e.printStackTrace();
                // Falls back to the plain detail text, so a caller parsing the result as JSON can
                // receive a non-JSON string here.
                return detailAddress.toString();
            }
        } else {
            // Also reached when getFromLocation returns null or an empty list.
            error = new Exception(localContext.getString(R.string.geocoder_not_found));
            return null;
        }
    }

    @Override
    protected void onPostExecute(String address) {
        super.onPostExecute(address);
    }

    /**
     * Compares only the language code, so any Chinese region, such as zh_TW or zh_CN, takes the
     * Chinese ordering.
     */
    private boolean isCurrentLocaleChinese() {
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
    }
}
