/*
 * Reverse-geocodes a latitude/longitude pair on a background thread into one display string, at
 * full or coarse detail as chosen in the constructor. Failures are neither thrown nor returned as
 * null. An exception during the lookup returns ERROR_EXCEPTION and no match returns
 * ERROR_ADDRESS_NOTFOUND, so callers must compare the result with these constants before showing
 * it. Only the first geocoder result is used, and the part order depends on whether the default
 * language is Chinese.
 */
package org.welnedor.android.taxi.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetAddressTask extends AsyncTask<Double, Void, String> {
    private static final String TAG = GetAddressTask.class.getSimpleName();
    public static final String ERROR_EXCEPTION = "error_exception";
    public static final String ERROR_ADDRESS_NOTFOUND = "no_address_found";
    /**
     * Only HIGH_DETAIL selects the full address; LOW_DETAIL and any other value take the coarse
     * branch.
     */
    public static final int HIGH_DETAIL = 5;
    public static final int LOW_DETAIL = 1;
    int detailLevel;
    protected Context localContext;

    public GetAddressTask(Context context, int detailLevel) {
        super();
        localContext = context;
        this.detailLevel = detailLevel;
    }

    @Override
    protected String doInBackground(Double... params) {
        List<Address> addresses = null;

        // execute() must be given the latitude first, then the longitude.
        double latitude = params[0];
        double longitude = params[1];
        Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());

        try {
            //params comes from the execute() call: params[0] is the latitude, params[1] is the longitude, only care 1 result
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            Log.e(TAG, "IO_Exception_getFromLocation");
            e.printStackTrace();
            return ERROR_EXCEPTION;
        } catch (IllegalArgumentException e) {
            String errorString = "illegal_argument_exception " + latitude + ", " + longitude;
            Log.e(TAG, errorString);
            e.printStackTrace();
            return ERROR_EXCEPTION;
        }
        if (addresses != null && addresses.size() > 0) {
            Log.i(TAG, "@addresses:" + addresses.toString());
            Address addess = addresses.get(0);
            String adminArea = addess.getAdminArea();
            String subAdminArea = addess.getSubAdminArea();
            String locality = addess.getLocality();
            String road = addess.getThoroughfare();
            String houseNumber = addess.getFeatureName();

            // In the full Chinese form, admin area, sub-admin area, locality, road and house
            // number are joined with no separators, e.g. 台北市大安區信義路100號.
            if (detailLevel == HIGH_DETAIL) {
                StringBuffer stringBuffer = new StringBuffer();

                if (isCurrentLocaleChinese()) {
                    append(stringBuffer, adminArea);
                    append(stringBuffer, subAdminArea);
                    append(stringBuffer, locality);
                    append(stringBuffer, road);

                    // A feature name equal to the road is skipped so the road is not repeated;
                    // otherwise 號 is added unless the name already ends with it.
                    if (houseNumber != null && road != null) {
                        if (!houseNumber.equals(road)) {
                            stringBuffer.append(houseNumber);
                            if (!houseNumber.endsWith("號")) {
                                stringBuffer.append("號");
                            }
                        }
                    }
                } else {//英文地址順序: 門牌，道路，行政區，直轄市
                    // Starting with "No. 100" gives every later part a leading ", ", producing
                    // "No. 100, Xinyi Rd, Da'an District, Taipei City". Without a house number,
                    // the first part is added with no separator before it.
                    if (houseNumber != null && road != null) {
                        if (!houseNumber.equals(road)) {
                            stringBuffer.append("No. " + houseNumber);
                        }
                    }
                    appendEnglishAddess(stringBuffer, road);
                    appendEnglishAddess(stringBuffer, locality);
                    appendEnglishAddess(stringBuffer, subAdminArea);
                    appendEnglishAddess(stringBuffer, adminArea);
                }

                return stringBuffer.toString();
            } else {
                // Coarse detail pairs the admin area with the sub-admin area when that is
                // non-empty, and otherwise with the locality. For example, English yields "Da'an
                // District, Taipei City" when only the locality and the admin area are set.
                if (isCurrentLocaleChinese()) {
                    if (!TextUtils.isEmpty(subAdminArea)) {
                        return adminArea + subAdminArea;
                    } else if (!TextUtils.isEmpty(locality)) {
                        return adminArea + locality;
                    }
                } else {
                    if (!TextUtils.isEmpty(subAdminArea)) {
                        return subAdminArea + ", " + adminArea;
                    } else if (!TextUtils.isEmpty(locality)) {
                        return locality + ", " + adminArea;
                    }
                }

                // Reached when both the sub-admin area and the locality are empty, so only the
                // admin area is returned, and it may itself be null.
                return adminArea;
            }
        } else {
            return ERROR_ADDRESS_NOTFOUND;
        }
    }

    /**
     * Adds nothing for a null part, so missing parts leave no gap in the Chinese form.
     */
    private void append(StringBuffer stringBuffer, String content) {
        if (content != null) {
            stringBuffer.append(content);
        }
    }

    /**
     * Puts ", " only between parts; nothing precedes the first non-null part added to an empty
     * buffer.
     */
    private void appendEnglishAddess(StringBuffer stringBuffer, String content) {
        Log.d(TAG, "appendEnglishAddess: " + content);
        if (content != null) {
            if (stringBuffer.length() != 0) {
                stringBuffer.append(", ");
            }
            stringBuffer.append(content);
        }
    }

    @Override
    protected void onPostExecute(String address) {
        super.onPostExecute(address);
    }

    /**
     * Matches on the language alone, so every Chinese region uses the Chinese order.
     */
    private boolean isCurrentLocaleChinese() {
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
    }
}
